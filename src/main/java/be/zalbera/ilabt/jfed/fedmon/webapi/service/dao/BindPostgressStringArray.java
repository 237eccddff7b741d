/*
 * Defines a JDBI parameter annotation that binds a Java collection of strings as a single SQL
 * varchar array parameter. When JDBI invokes the binder for an annotated parameter, the binder
 * builds a java.sql.Array from the statement's own connection and binds it under the name given by
 * value(). A null collection is bound as an SQL NULL of array type instead of an array.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@BindingAnnotation(BindPostgressStringArray.BindFactory.class)
public @interface BindPostgressStringArray {
    /**
     * Name of the SQL parameter to bind, so the default expects :it in the statement.
     */
    String value() default "it";

    class BindFactory implements BinderFactory {
        public Binder build(final Annotation annotation) {
            return new Binder<BindPostgressStringArray, Collection<String>>() {

                public void bind(final SQLStatement<?> q,
                                 final BindPostgressStringArray bind,
                                 final Collection<String> arg) {
                    try {
                        // A null collection becomes SQL NULL rather than an empty array, so SQL
                        // can tell the two apart.
                        if (arg == null) {
                            q.bindNull(bind.value(), Types.ARRAY);
                            return;
                        }

                        // The array is created on the same connection that runs the statement; for
                        // example, ["a","b"] becomes a two-element varchar array.
                        Array array = q.getContext().getConnection().createArrayOf("varchar", arg.toArray());
                        q.bindBySqlType(bind.value(), array, Types.ARRAY);
                    } catch (SQLException e) {
                        // bind declares no checked exceptions, so the SQLException is wrapped in
                        // an unchecked one that keeps the cause.
                        throw new IllegalStateException("Could not bind " + bind.value() + " as a varchar array", e);
                    }

                }
            };
        }
    }
}

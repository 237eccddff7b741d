/*
 * Defines a JDBI parameter annotation that binds a String-to-String map entry as the two named
 * parameters of one SQL statement.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@BindingAnnotation(BindMapEntry.MapEntryBinderFactory.class)
public @interface BindMapEntry {
    class MapEntryBinderFactory implements BinderFactory {
        /**
         * The factory ignores the annotation instance, so every use binds the same way.
         */
        public Binder<BindMapEntry, Map.Entry<String, String>> build(Annotation annotation) {
            return new Binder<BindMapEntry, Map.Entry<String, String>>() {

                public void bind(SQLStatement<?> q, BindMapEntry bind, Map.Entry<String, String> arg) {
                    // The names are fixed as "key" and "value", whatever the parameter is called,
                    // so the SQL must use :key and :value, and a second annotated parameter in the
                    // same method would reuse these names.
                    q.bind("key", arg.getKey());
                    q.bind("value", arg.getValue());
                }
            };
        }
    }
}

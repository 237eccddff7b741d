/*
 * JDBI SQL object for the sfa_user table: two queries whose rows are mapped through UserMapper, an
 * insert, and an update keyed on id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;

import java.util.List;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(UserMapper.class)
public interface UserDao {

    @SqlQuery("SELECT id,username,pem,user_authority_urn  FROM sfa_user WHERE id=:id")
    User findById(@NotNull @Bind("id") String id);

    @SqlQuery("SELECT id,username,pem,user_authority_urn FROM sfa_user")
    List<User> findAll();

    /**
     * Bean binding reads User properties by name, so User must expose id, username,
     * userAuthorityUrn and privateKeyAndCertPem; the last two fill the user_authority_urn and pem
     * columns.
     */
    @SqlUpdate("INSERT INTO sfa_user" +
            "      (id,username,user_authority_urn,pem) \n" +
            " VALUES (:id,:username,:userAuthorityUrn,:privateKeyAndCertPem) "
    )
    void insert(@BindBean User user);

    // Note: use of @Nonnull to have warning when passing null for bindbean !
    @SqlUpdate("UPDATE sfa_user " +
            " SET username=:username," +
            "     user_authority_urn=:userAuthorityUrn," +
            "     pem=:privateKeyAndCertPem" +
            " WHERE id=:id"
    )
    void update(@Nonnull @BindBean User user);

}

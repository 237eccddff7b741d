/*
 * Builds a User from one sfa_user row for the queries in UserDao. The column names read here must
 * match their SELECT lists, and the pem column fills the private-key-and-certificate field.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserMapper implements ResultSetMapper<User> {

    @Override
    public User map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        return new UserBuilder()
                .setId(r.getString("id"))
                .setUsername(r.getString("username"))
                .setAuthorityUrn(r.getString("user_authority_urn"))
                .setPrivateKeyAndCertPem(r.getString("pem"))
                .create();
    }

}

/*
 * Maps one JDBI result row of the admin query to an Admin by copying its three flag columns into
 * an AdminBuilder.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdminBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class AdminMapper implements ResultSetMapper<Admin> {
    public Admin map(int index, ResultSet r, StatementContext ctx) throws SQLException
    {
        // JDBC getBoolean returns false for SQL NULL, so a NULL flag column reads as false.
        return new AdminBuilder()
                .setUseAltEmails(r.getBoolean("use_alt_emails"))
                .setDisableEmails(r.getBoolean("disable_emails"))
                .setDisableProductionTests(r.getBoolean("disable_prod_tests"))
                .create();
    }
}

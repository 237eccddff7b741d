/*
 * Reads the admin settings row through JDBI, and AdminMapper turns its three boolean flag columns
 * into an Admin.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Admin;

import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(AdminMapper.class)
public interface AdminDao {
    /**
     * LIMIT 1 yields at most one row, and with no ORDER BY the database decides which row that is.
     */
    @SqlQuery("SELECT \"use_alt_emails\",\"disable_emails\",\"disable_prod_tests\" FROM admin LIMIT 1")
    Admin get();

}

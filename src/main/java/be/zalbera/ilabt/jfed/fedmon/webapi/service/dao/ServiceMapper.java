/*
 * Converts one row whose columns carry the service$ aliases into a Service through ServiceBuilder.
 * The attached server is a stub that holds only the id taken from service$server_id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceMapper implements ResultSetMapper<Service> {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceMapper.class);

    @Override
    public Service map(int index, ResultSet r, StatementContext ctx)
            throws SQLException {

        ServiceBuilder builder = new ServiceBuilder();

        // getInt returns 0 for SQL NULL, so a missing id becomes 0, not null.
        builder.setId(r.getInt("service$id"));
        // The string columns keep SQL NULL as null.
        builder.setApi(r.getString("service$api"));
        builder.setApiVersion(r.getString("service$api_version"));
        builder.setUrl(r.getString("service$url"));
        builder.setUrn(r.getString("service$urn"));

        // Only the server id is set; every other Server field stays as ServerBuilder leaves it.
        builder.setServer((new ServerBuilder()).setId(r.getInt("service$server_id")).create());

        return builder.create();
    }

}

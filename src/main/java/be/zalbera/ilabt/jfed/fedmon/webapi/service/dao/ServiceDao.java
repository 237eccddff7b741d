/*
 * Reads and writes rows of the service table through JDBI SQL-object methods, and ServiceMapper
 * turns each selected row into a Service. Both inserts bind the Service's bean properties by name
 * and read back the key through RETURNING. One lets the database choose the id; the other writes
 * the caller's own id.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisterMapper(ServiceMapper.class)
public abstract class ServiceDao implements GetHandle {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceDao.class);

    @SqlQuery("INSERT INTO service (id, server_id, api, api_version, url, urn) VALUES (DEFAULT,:serverId, :api, :apiVersion, :url, :urn) RETURNING id")
    public abstract Integer insert(@BindBean Service service);

    /**
     * The caller's id property is stored as given, so a clash with an existing key fails the
     * insert.
     */
    @SqlQuery("INSERT INTO service (id, server_id, api, api_version, url, urn) VALUES (:id,:serverId, :api, :apiVersion, :url, :urn) RETURNING id")
    public abstract Integer insertWithForcedId(@BindBean Service service);

    /**
     * Every column is aliased with the service$ prefix because ServiceMapper reads them under
     * those labels.
     */
    @SqlQuery("SELECT s.id AS service$id,\n" +
            "       s.server_id AS service$server_id,\n" +
            "       s.api AS service$api,\n" +
            "       s.api_version AS service$api_version,\n" +
            "       s.urn AS service$urn,\n" +
            "       s.url AS service$url\n" +
            " FROM service s\n" +
            " WHERE s.id = :id")
    public abstract Service findById(@Bind("id") Integer id);

}

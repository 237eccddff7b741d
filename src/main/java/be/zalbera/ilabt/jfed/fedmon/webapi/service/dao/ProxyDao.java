package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;

import javax.annotation.Nonnull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;

/**
 * Proxies are read as part of a testbed (TestbedDao), so this DAO only writes them.
 */
public interface ProxyDao {

    /**
     * Declared as a query so RETURNING yields the generated id.
     */
    @SqlQuery("INSERT INTO proxy (id,name,type,hostname,port_range,host_key) " +
        "VALUES (DEFAULT,:name,:type,:hostname,:portRange,:hostKey) RETURNING id")
    Integer insert(@BindBean Proxy proxy);

    /**
     * The testbed row holds a single proxy id; this replaces it.
     */
    @SqlUpdate("UPDATE testbed SET proxy_id=:proxyId WHERE id=:testbedId")
    void setTestbedProxy(@Nonnull @Bind("testbedId") String testbedId, @Bind("proxyId") Integer proxyId);
}

/*
 * Data access for the server table, built with JDBI SQL object annotations. Two inserts return the
 * new row's id, two lookups by id alias every column with a server$ prefix for ServerMapper, and
 * an update rewrites the whole row. The array columns flags, scs and user_auth travel as
 * comma-separated strings. Writes split them with string_to_array, casting the id lists to
 * integer[], and reads join them back with array_to_string. The location is stored in the
 * coordinates column as an encoded string. GetHandle exposes the underlying handle.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServerMapper is registered for every query here and reads columns by their server$ aliases, so
 * the SELECT aliases and the mapper must change together.
 */
@RegisterMapper({ServerMapper.class})
abstract public class ServerDao implements GetHandle {
  private static final Logger LOG = LoggerFactory.getLogger(ServerDao.class);

  // This is declared as a query, not an update, because RETURNING id yields a result row holding
  // the new id. DEFAULT leaves the id to the column default. Bean properties bind by name: a
  // flagsAsString of "x,y" is stored as the array {x,y}, and a scsIdsCsv of "3,7" as integer[]
  // {3,7}.
  @SqlQuery("INSERT INTO server (id, testbed_id, name, allowed_certificate_alias, certificate_chain, base_url, coordinates, server_type, urn_tld, flags, scs, user_auth, default_scs, default_user_auth, default_urn, default_am) VALUES (DEFAULT," +
          ":testbedId, :name, :allowedCertificateAlias, :certificateChain, :baseUrl, :locationEncodedAsString, " +
          "       :serverType, :urnTld, string_to_array(:flagsAsString, ','), " +
          "        CAST(string_to_array(:scsIdsCsv, ',') AS integer[]), " +
          "        CAST(string_to_array(:userAuthIdsCsv, ',') AS integer[]), " +
          "        :defaultScsId, :defaultUserAuthId, :defaultComponentManagerUrn, :defaultAMServiceId) RETURNING id")
  public abstract Integer insert(@BindBean Server server);
  // Same as insert, except that the id comes from the bean's id property instead of the column
  // default.
  @SqlQuery("INSERT INTO server (id, testbed_id, name, allowed_certificate_alias, certificate_chain, base_url, coordinates, server_type, urn_tld, flags, scs, user_auth, default_scs, default_user_auth, default_urn, default_am) VALUES (:id," +
          ":testbedId, :name, :allowedCertificateAlias, :certificateChain, :baseUrl, :locationEncodedAsString, " +
          "       :serverType, :urnTld, string_to_array(:flagsAsString, ','), " +
          "        CAST(string_to_array(:scsIdsCsv, ',') AS integer[]), " +
          "        CAST(string_to_array(:userAuthIdsCsv, ',') AS integer[]), " +
          "        :defaultScsId, :defaultUserAuthId, :defaultComponentManagerUrn, :defaultAMServiceId) RETURNING id")
  public abstract Integer insertWithForcedId(@BindBean Server server);

  // Reads one server without its services. The server$service_ids column is absent from this
  // query, and ServerMapper's hasColumn check uses that to leave services unset.
  @SqlQuery("SELECT serve.id AS server$id,\n" +
          "       serve.testbed_id AS server$testbed_id,\n" +
          "       serve.name AS server$name,\n" +
          "       serve.allowed_certificate_alias AS server$allowed_certificate_alias,\n" +
          "       serve.certificate_chain AS server$certificate_chain,\n" +
          "       serve.coordinates AS server$coordinates,\n" +
          "       serve.server_type AS server$server_type,\n" +
          "       serve.urn_tld AS server$urn_tld,\n" +
          "       serve.base_url AS server$base_url,\n" +
          "       array_to_string(serve.flags, ',') AS server$flags,\n" +
          "       array_to_string(serve.scs, ',') AS server$scs,\n" +
          "       array_to_string(serve.user_auth, ',') AS server$user_auth,\n" +
          "       serve.default_scs AS server$default_scs,\n" +
          "       serve.default_user_auth AS server$default_user_auth,\n" +
          "       default_urn AS server$default_urn,\n" +
          "       default_am AS server$default_am\n" +
          " FROM server serve\n" +
          " WHERE serve.id = :id")
  abstract public Server findById(@Bind("id") Integer id);

  // The LEFT OUTER JOIN keeps a server that has no services. Such a server yields one row with a
  // NULL servi.id, and array_to_string drops NULLs, so the result is an empty string, which
  // ServerMapper stores as no services. GROUP BY serve.id collapses the joined rows back to one
  // row per server, so services 4 and 9 give "4,9".
  @SqlQuery("SELECT serve.id AS server$id,\n" +
          "       serve.testbed_id AS server$testbed_id,\n" +
          "       serve.name AS server$name,\n" +
          "       serve.allowed_certificate_alias AS server$allowed_certificate_alias,\n" +
          "       serve.certificate_chain AS server$certificate_chain,\n" +
          "       serve.coordinates AS server$coordinates,\n" +
          "       serve.server_type AS server$server_type,\n" +
          "       serve.urn_tld AS server$urn_tld,\n" +
          "       serve.base_url AS server$base_url,\n" +
          "       array_to_string(serve.flags, ',') AS server$flags,\n" +
          "       array_to_string(serve.scs, ',') AS server$scs,\n" +
          "       array_to_string(serve.user_auth, ',') AS server$user_auth,\n" +
          "       serve.default_scs AS server$default_scs,\n" +
          "       serve.default_user_auth AS server$default_user_auth,\n" +
          "       array_to_string(array_agg(servi.id), ',') AS server$service_ids,\n" +
          "       default_urn AS server$default_urn,\n" +
          "       default_am AS server$default_am\n" +
          " FROM server serve\n" +
          " LEFT OUTER JOIN service servi ON servi.server_id = serve.id\n" +
          " WHERE serve.id = :id\n" +
          " GROUP BY serve.id\n")
  abstract public Server findWithServicesById(@Bind("id") Integer id);

  // Every column is overwritten, so fields left null in the bean become NULL.
  @SqlUpdate("UPDATE server \n" +
          "SET testbed_id=:testbedId,\n" +
          "    name=:name,\n" +
          "    allowed_certificate_alias=:allowedCertificateAlias,\n" +
          "    certificate_chain=:certificateChain,\n" +
          "    coordinates=:locationEncodedAsString,\n" +
          "    server_type=:serverType,\n" +
          "    urn_tld=:urnTld,\n" +
          "    base_url=:baseUrl,\n" +
          "    flags=string_to_array(:flagsAsString, ','),\n" +
          "    scs=CAST(string_to_array(:scsIdsCsv, ',') AS integer[]),\n" +
          "    user_auth=CAST(string_to_array(:userAuthIdsCsv, ',') AS integer[]),\n" +
          "    default_scs=:defaultScsId,\n" +
          "    default_user_auth=:defaultUserAuthId,\n" +
          "    default_urn=:defaultComponentManagerUrn,\n" +
          "    default_am=:defaultAMServiceId\n" +
          "WHERE id=:id")
  abstract public void update(@BindBean Server server);
}

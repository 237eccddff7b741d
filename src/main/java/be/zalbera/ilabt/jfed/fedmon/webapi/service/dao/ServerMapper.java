/*
 * Builds a full Server from one row of ServerDao's lookups, reading every column by its server$
 * alias. Comma-joined id lists, single service references, flags and coordinates are converted
 * through DaoCommon helpers. A non-null testbed id becomes a Testbed that carries only that id.
 * The service-id column is read only when hasColumn finds it, so the one mapper serves both
 * findById and findWithServicesById.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse a full "server"
 *   including: derived from postgres functions, a list of its services,
 *             ...
 */
public class ServerMapper implements ResultSetMapper<Server> {

  private static final Logger LOG = LoggerFactory.getLogger(ServerMapper.class);

  @Override
  public Server map(int index, ResultSet r, StatementContext ctx) throws SQLException {

    ServerBuilder builder = new ServerBuilder();

    builder.setId(r.getInt("server$id"));
    builder.setBaseUrl(r.getString("server$base_url"));
    builder.setName(r.getString("server$name"));
    builder.setAllowedCertificateAlias(r.getString("server$allowed_certificate_alias"));
    builder.setCertificateChain(r.getString("server$certificate_chain"));
    builder.setServerType(r.getString("server$server_type"));
    builder.setUrnTld(r.getString("server$urn_tld"));

    // scs and user_auth arrive as comma-joined id strings, produced by array_to_string in the
    // query.
    builder.setScs(DaoCommon.idsToService(r.getString("server$scs")));
    builder.setUserAuth(DaoCommon.idsToService(r.getString("server$user_auth")));

    builder.setDefaultScs(DaoCommon.rowService(r, "server$default_scs"));
    builder.setDefaultUserAuth(DaoCommon.rowService(r, "server$default_user_auth"));
    builder.setDefaultAMService(DaoCommon.rowService(r, "server$default_am"));

    builder.setFlags(DaoCommon.csvToStringArray(r.getString("server$flags")));

    builder.setLocation(DaoCommon.toLocation(r.getString("server$coordinates")));

    builder.setDefaultComponentManagerUrn(r.getString("server$default_urn"));

    // The testbed id is read as a string. Null leaves the server without a testbed.
    String testbedId = r.getString("server$testbed_id");
    if (testbedId != null)
      builder.setTestbed((new TestbedBuilder()).setId(testbedId).create());

    // Only the with-services query has this column, so otherwise services stay unset. A null or
    // empty parsed list, such as a server with no services, is stored as null.
    if (hasColumn(r, "server$service_ids")) {
      List<Service> services = DaoCommon.idsToService(r.getString("server$service_ids"));
      if (services == null || services.isEmpty()) {
        builder.setServices(null);
      } else {
        builder.setServices(services);
      }
    }

    Server server = builder.create();

    return server;
  }



  /**
   * Scans the row's metadata from column 1 through the column count, comparing each getColumnName
   * with an exact, case-sensitive match. It returns false when nothing matches.
   */
  public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
    ResultSetMetaData rsmd = rs.getMetaData();
    int columns = rsmd.getColumnCount();
    for (int x = 1; x <= columns; x++) {
      if (columnName.equals(rsmd.getColumnName(x))) {
        return true;
      }
    }
    return false;
  }
}

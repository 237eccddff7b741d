/*
 * Stores and reads per-server glimpse records in the serverglimpse table, which holds
 * advertisement and health info as jsonb keyed by server_id. Reads return unbuilt
 * ServerGlimpseBuilder objects produced by ServerGlimpseMapper. Writes serialize the info objects
 * to JSON text with a shared Jackson mapper and cast that text to jsonb in SQL. upsert delegates
 * to the ON CONFLICT variant, which builds its statement so that only the chosen columns are
 * written. upsertPrePostgres95 reaches a similar result with an update, then an insert when no row
 * matched. Both run in a transaction and report unexpected row counts as HTTP 500.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Result;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResultBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.HashPrefixStatementRewriter;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisterMapper(ServerGlimpseMapper.class)
abstract public class ServerGlimpseDao implements GetHandle {

  private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseDao.class);

  /**
   * The jsonb columns are cast to text so that the mapper can read them with getString and parse
   * them with Jackson.
   */
  @SqlQuery("SELECT server_id,        " +
          " CAST(advertisement_info AS text) AS advertisement_info_json_text,        " +
          " CAST(health_info AS text) AS health_info_json_text FROM serverglimpse")
  abstract public Collection<ServerGlimpseBuilder> findAllServerGlimpses();

  @SqlQuery("SELECT server_id,        " +
          " CAST(advertisement_info AS text) AS advertisement_info_json_text,        " +
          " CAST(health_info AS text) AS health_info_json_text FROM serverglimpse WHERE server_id = :serverId")
  abstract public ServerGlimpseBuilder getServerGlimpse(@Bind("serverId") Integer serverId);

  @SqlUpdate("DELETE FROM serverglimpse WHERE server_id = :serverId")
  abstract public void deleteByServerId(@Bind("serverId") Integer serverId);

  /**
   * The two flags choose which info columns are written. When both are false, nothing is written.
   */
  public void upsert(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth) {
    upsertPostPostgres95(serverGlimpse, updateAdvertisement, updateHealth);
  }

  @Transaction
  public void upsertPostPostgres95(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth) {
    // With neither column chosen there would be nothing to insert or set, and the built SQL would
    // be malformed.
    if (!updateAdvertisement && !updateHealth)
      return;

    boolean updateBoth = updateAdvertisement && updateHealth;

    String upsertString = "INSERT INTO serverglimpse (server_id, ";
    if (updateAdvertisement)
      upsertString += "advertisement_info";

    if (updateBoth)
      upsertString += ", ";

    if (updateHealth)
      upsertString += "health_info";

    // Trace with only health chosen: "INSERT INTO serverglimpse (server_id, health_info) VALUES
    // (#serverId, CAST(#healthInfoJson AS jsonb)) ON CONFLICT (server_id) DO UPDATE SET
    // health_info=EXCLUDED.health_info". On conflict, the column that was not chosen keeps its
    // stored value. On a new row it is not listed, so it gets its column default.
    upsertString += ") VALUES (#serverId,\n";

    if (updateAdvertisement)
      upsertString += "  CAST(#advertisementInfoJson AS jsonb)";

    if (updateBoth)
      upsertString += ",\n";

    if (updateHealth)
      upsertString += "  CAST(#healthInfoJson AS jsonb)";

    upsertString += ")\n";

    // ON CONFLICT (server_id) needs a unique constraint or index on server_id. EXCLUDED refers to
    // the row that was proposed for insertion.
    upsertString += "   ON CONFLICT (server_id) DO UPDATE SET ";

    if (updateAdvertisement)
      upsertString += "advertisement_info=EXCLUDED.advertisement_info";

    if (updateBoth)
      upsertString += ",";

    if (updateHealth)
      upsertString += "health_info=EXCLUDED.health_info";

    Handle h = getHandle();
    Update upsert = h.createStatement(upsertString);
    // HashPrefixStatementRewriter makes JDBI read #name as a named parameter in place of the usual
    // :name form.
    upsert.setStatementRewriter(new HashPrefixStatementRewriter());
    upsert = upsert.bind("serverId", serverGlimpse.getServer().getId());
    // Both JSON parameters are bound even when the statement uses only one. A null info binds SQL
    // NULL.
    upsert = upsert.bind("advertisementInfoJson", advertisementInfoToJson(serverGlimpse.getAdvertisementInfo()));
    upsert = upsert.bind("healthInfoJson", healthInfoToJson(serverGlimpse.getHealthInfo()));
    // An insert or a conflict update each report one row, so any other count is treated as failure
    // and thrown out of the transactional method.
    int rows = upsert.execute();
    if (rows != 1)
      throw new WebApplicationException("upsert affected " + rows + " rows instead of the expected 1",
              Response.Status.INTERNAL_SERVER_ERROR);
  }

  /**
   * Works without ON CONFLICT.
   */
  @Transaction
  public void upsertPrePostgres95(ServerGlimpse serverGlimpse, boolean updateAdvertisement, boolean updateHealth) {
    // try an update first, fall back to an insert if no row was updated
    if (!updateAdvertisement && !updateHealth)
      return;

    boolean updateBoth = updateAdvertisement && updateHealth;

    String updateString = "UPDATE serverglimpse SET \n";
    if (updateAdvertisement)
      updateString += " advertisement_info=CAST(#advertisementInfoJson AS jsonb)";

    if (updateBoth)
      updateString += ",\n";

    if (updateHealth)
      updateString += "    health_info=CAST(#healthInfoJson AS jsonb)\n";

    // The update sets only the chosen columns, for the row of this server id.
    updateString +=  " WHERE server_id=#serverId";

    // This insert names no columns, so it relies on the table's column order: server_id,
    // advertisement_info, health_info. It always writes both info columns from the bean, including
    // one that was not chosen.
    String insertString = "INSERT INTO serverglimpse VALUES (#serverId,\n"
            + "                               CAST(#advertisementInfoJson AS jsonb),\n"
            + "                               CAST(#healthInfoJson AS jsonb))";



    Handle h = getHandle();
    Update update = h.createStatement(updateString);
    update.setStatementRewriter(new HashPrefixStatementRewriter());
    update = update.bind("serverId", serverGlimpse.getServer().getId());
    update = update.bind("advertisementInfoJson", advertisementInfoToJson(serverGlimpse.getAdvertisementInfo()));
    update = update.bind("healthInfoJson", healthInfoToJson(serverGlimpse.getHealthInfo()));
    int rowsUpdated = update.execute();
    // A count other than 1, typically 0 when the server has no row yet, triggers the insert. The
    // exception reports both counts.
    if (rowsUpdated != 1) {
      Update insert = h.createStatement(insertString);
      insert.setStatementRewriter(new HashPrefixStatementRewriter());
      insert = insert.bind("serverId", serverGlimpse.getServer().getId());
      insert = insert.bind("advertisementInfoJson", advertisementInfoToJson(serverGlimpse.getAdvertisementInfo()));
      insert = insert.bind("healthInfoJson", healthInfoToJson(serverGlimpse.getHealthInfo()));
      int rowsInserted = insert.execute();
      if (rowsInserted != 1)
        throw new WebApplicationException("upsert failed both update and insert: affected "+rowsUpdated+" rows on update and "
                +rowsInserted+" rows on insert instead of the expected 1",
                Response.Status.INTERNAL_SERVER_ERROR);
    }
  }



  /**
   * Shared by the two serializers below.
   */
  private final static ObjectMapper MAPPER = Jackson.newObjectMapper();
  static {
    MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
  }


  /**
   * A null info returns null, so the column becomes SQL NULL. Serialization errors become HTTP
   * 500.
   */
  private String advertisementInfoToJson(ServerGlimpse.AdvertisementInfo advertisementInfo) {
    if (advertisementInfo == null)
      return null;
    try {
      return MAPPER.writer().writeValueAsString(advertisementInfo);
    } catch (JsonProcessingException e) {
      throw new WebApplicationException("Error converting ServerGlimpse.AdvertisementInfo to JSON",
              e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
  private String healthInfoToJson(ServerGlimpse.HealthInfo healthInfo) {
    if (healthInfo == null)
      return null;
    try {
      return MAPPER.writer().writeValueAsString(healthInfo);
    } catch (JsonProcessingException e) {
      throw new WebApplicationException("Error converting ServerGlimpse.HealthInfo to JSON",
              e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Turns a list of result ids into id-only minimized Result placeholders. A null list returns
   * null, and each null id becomes a null element.
   */
  private static List<Result> idToResult(List<Long> resultIds) {
    if (resultIds == null)
      return null;
    return resultIds.stream().map(i -> idToResult(i)).collect(Collectors.toList());
  }
  private static Result idToResult(Long resultId) {
    if (resultId == null)
      return null;
    return new ResultBuilder().setId(resultId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
  }
  /**
   * Same as the Result helpers, for Integer server ids and id-only minimized Server placeholders.
   */
  private static List<Server> idToServer(List<Integer> serverIds) {
    if (serverIds == null)
      return null;
    return serverIds.stream().map(i -> idToServer(i)).collect(Collectors.toList());
  }
  private static Server idToServer(Integer serverId) {
    if (serverId == null)
      return null;
    return new ServerBuilder().setId(serverId).createMinimized(JsonLdObjectsMetaData.Minimization.ID_ONLY);
  }
}

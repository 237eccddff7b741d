/*
 * Turns one serverglimpse row into a ServerGlimpseBuilder. It parses the two JSON text columns
 * with Jackson into AdvertisementInfo and HealthInfo. It then attaches a ServerBuilder that
 * carries only the server id. The builder is returned unbuilt, not as a finished ServerGlimpse.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpseBuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGlimpseMapper implements ResultSetMapper<ServerGlimpseBuilder> {
  private static final Logger LOG = LoggerFactory.getLogger(ServerGlimpseMapper.class);

  public ServerGlimpseMapper() {
  }

  @Override
  public ServerGlimpseBuilder map(int index, ResultSet r, StatementContext ctx) throws SQLException {
    ServerGlimpseBuilder builder = new ServerGlimpseBuilder();

    // The column names must match the text aliases used in ServerGlimpseDao's queries.
    ServerGlimpse.AdvertisementInfo advertisementInfo = advertisementInfoFromJson(r.getString("advertisement_info_json_text"));
    ServerGlimpse.HealthInfo healthInfo = healthInfoFromJson(r.getString("health_info_json_text"));

    builder.setAdvertisementInfo(advertisementInfo);
    builder.setHealthInfo(healthInfo);

    // getInt turns a NULL server_id into 0.
    builder.setServerBuilder(new ServerBuilder().setId(r.getInt("server_id")));

    return builder;
  }

  /**
   * With FAIL_ON_UNKNOWN_PROPERTIES on, stored JSON that has a field the target class lacks makes
   * the read fail with HTTP 500 instead of dropping that field.
   */
  private final static ObjectMapper MAPPER = Jackson.newObjectMapper();
  static {
    MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
  }

  /**
   * A null column gives null info. JsonProcessingException extends IOException, so it must be
   * caught first to get its own message. Both become HTTP 500.
   */
  private ServerGlimpse.AdvertisementInfo advertisementInfoFromJson(String json) {
    if (json == null)
      return null;
    try {
      return MAPPER.readValue(json, ServerGlimpse.AdvertisementInfo.class);
    } catch (JsonProcessingException e) {
      throw new WebApplicationException("Error converting AdvertisementInfo to JSON",
              e, Response.Status.INTERNAL_SERVER_ERROR);
    } catch (IOException e) {
      throw new WebApplicationException("IOException converting AdvertisementInfo to JSON",
              e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
  /**
   * Same handling as advertisementInfoFromJson, for the health column and HealthInfo.
   */
  private ServerGlimpse.HealthInfo healthInfoFromJson(String json) {
    if (json == null)
      return null;
    try {
      return MAPPER.readValue(json, ServerGlimpse.HealthInfo.class);
    } catch (JsonProcessingException e) {
      throw new WebApplicationException("Error converting HealthInfo to JSON",
              e, Response.Status.INTERNAL_SERVER_ERROR);
    } catch (IOException e) {
      throw new WebApplicationException("IOException converting HealthInfo to JSON",
              e, Response.Status.INTERNAL_SERVER_ERROR);
    }
  }
}

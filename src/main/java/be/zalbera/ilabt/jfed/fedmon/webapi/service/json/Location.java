package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Geographic location of a server or organisation. It is the JSON value of their "location"
 * property, and it is stored in their "coordinates" text column in the form written by
 * {@link #encodeToString()}, which {@link #decodeFromString(String)} reads back.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Location {
    /**
     * One mapper shared by encode and decode. Nothing reconfigures it after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String country;
    private final Double longitude;
    private final Double latitude;
    private final String city;

    @JsonCreator
    public Location(
            @JsonProperty("country") String country,
            @JsonProperty("longitude") Double longitude,
            @JsonProperty("latitude") Double latitude,
            @JsonProperty("city") String city) {
        this.country = country;
        this.longitude = longitude;
        this.latitude = latitude;
        this.city = city;
    }

    @JsonProperty
    public String getCountry() {
        return country;
    }

    @JsonProperty
    public Double getLongitude() {
        return longitude;
    }

    @JsonProperty
    public Double getLatitude() {
        return latitude;
    }

    @JsonProperty
    public String getCity() {
        return city;
    }

    /**
     * The column text is this location's JSON object, e.g.
     * {"country":"BE","longitude":3.72,"latitude":51.05}; null fields are left out.
     */
    public String encodeToString() {
        try {
            // Null fields are omitted (NON_NULL), so a location with only a country is encoded as
            // {"country":"BE"}.
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Rethrown unchecked, so code writing the column needs no catch.
            throw new RuntimeException("Exception converting Location to JSON", e);
        }
    }

    /**
     * Inverse of {@link #encodeToString()}.
     *
     * @throws IllegalArgumentException when the text is not such a JSON object
     */
    public static Location decodeFromString(String encoded) {
        try {
            // Absent fields become null. A key other than the four properties makes Jackson fail,
            // which ends up as IllegalArgumentException.
            return MAPPER.readValue(encoded, Location.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid encoded Location: \"" + encoded + "\"", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        if (country != null ? !country.equals(location.country) : location.country != null) return false;
        // Double.equals counts 0.0 and -0.0 as different and NaN as equal to NaN.
        if (longitude != null ? !longitude.equals(location.longitude) : location.longitude != null) return false;
        if (latitude != null ? !latitude.equals(location.latitude) : location.latitude != null) return false;
        return city != null ? city.equals(location.city) : location.city == null;
    }

    @Override
    public int hashCode() {
        int result = country != null ? country.hashCode() : 0;
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Compact column JSON, not pretty-printed. It can throw, unlike the other classes'
        // toString.
        return encodeToString();
    }
}

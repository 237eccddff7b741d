package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Organisation;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

/**
 * Organisations are read with the ids of their testbeds. The location is stored as text in the
 * coordinates column, in the form Location.decodeFromString reads.
 */
@RegisterMapper(OrganisationMapper.class)
public abstract class OrganisationDao {

    /**
     * The LEFT JOIN keeps organisations without testbeds. PostgreSQL's array_to_string drops the
     * null that array_agg gives them, leaving an empty string. Selecting other o columns with
     * GROUP BY o.id alone relies on o.id being the primary key. The constant ends after the JOIN,
     * so callers add WHERE before GROUP BY.
     */
    static final String organisationWithTestbedIds = "SELECT o.id, o.name, o.site_url, o.logo_url, o.coordinates,\n" +
            "       array_to_string(array_agg(t.id ORDER BY t.id), ',') AS testbed_ids\n" +
            " FROM organisation o\n" +
            " LEFT JOIN testbed t ON t.organisation_id = o.id\n";

    @SqlQuery(organisationWithTestbedIds + " GROUP BY o.id")
    public abstract List<Organisation> findAll();

    /**
     * Returns null when no row has this id.
     */
    @SqlQuery(organisationWithTestbedIds + " WHERE o.id = :id\n GROUP BY o.id")
    public abstract Organisation findById(@NotNull @Bind("id") String id);

    /**
     * The id comes from the organisation. Its testbeds are not stored here.
     */
    public void insert(Organisation organisation) {
        // A null location is stored as a null coordinates column.
        insertWithCoordinates(organisation,
                organisation.getLocation() == null ? null : organisation.getLocation().encodeToString());
    }

    /**
     * This is protected so callers go through insert(), which supplies the encoded coordinates.
     */
    @SqlUpdate("INSERT INTO organisation (id,name,site_url,logo_url,coordinates) VALUES (:id,:name,:siteUrl,:logoUrl,:coordinates)")
    protected abstract void insertWithCoordinates(@BindBean Organisation organisation, @Bind("coordinates") String coordinates);
}

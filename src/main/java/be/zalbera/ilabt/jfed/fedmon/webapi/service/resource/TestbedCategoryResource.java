/*
 * Serves testbed categories as JSON with no access check. Both reads fetch categories from the
 * DAO, set their URIs through the configuration's UriTool, and then pass them through minimize.
 * Each category in a reply therefore carries its own fields with link ids, and its testbeds only
 * as ids and URIs.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategory;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedCategoryBuilder;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.codahale.metrics.annotation.Timed;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

/**
 * Read-only testbed categories under /testbedcategory, each with links to its testbeds. The path
 * equals the pathName of TestbedCategory, which the URIs of categories inside testbeds use.
 */
@Path("/testbedcategory")
@Produces(MediaType.APPLICATION_JSON)
public class TestbedCategoryResource {
    @Context
    UriInfo uriInfo;

    private final TestbedCategoryDao testbedCategoryDao;
    private final FedmonWebApiServiceConfiguration configuration;

    public TestbedCategoryResource(TestbedCategoryDao testbedCategoryDao, FedmonWebApiServiceConfiguration configuration) {
        this.testbedCategoryDao = testbedCategoryDao;
        this.configuration = configuration;
    }

    /**
     * Builds a new list of the same size rather than changing the DAO's list in place. An empty
     * store gives an empty list, not 404.
     */
    @GET
    @Timed
    public List<TestbedCategory> getAll() {
        List<TestbedCategory> resBase = testbedCategoryDao.findAll();
        List<TestbedCategory> res = new ArrayList<>(resBase.size());
        for (TestbedCategory orig : resBase) {
            // URIs are set before minimize, so the testbeds that minimize cuts down to ids still
            // carry the URIs set here.
            res.add(minimize(configuration.getUriTool().setUriRecursive(orig)));
        }
        return res;
    }

    /**
     * Looks a category up by its numeric id, and a missing one gives 404 with the id in the
     * message. A path segment that is not a number fails in JAX-RS conversion before this method
     * runs.
     */
    @GET
    @Timed
    @Path("{id}")
    public TestbedCategory get(@NotNull @PathParam("id") Integer id) {
        TestbedCategory res = testbedCategoryDao.findById(id);
        if (res == null)
            throw new NotFoundException("There is no object with id=" + id);
        return minimize(configuration.getUriTool().setUriRecursive(res));
    }

    /**
     * TestbedCategoryBuilder passes its testbeds through unminimized, so they are reduced to
     * their ids and URIs here.
     */
    public TestbedCategory minimize(TestbedCategory orig) {
        // Two levels apply: the testbeds are cut to ID_ONLY first, and then the copy built from
        // orig is minimized as FULL_WITH_LINK_IDS.
        return new TestbedCategoryBuilder(orig)
                .setTestbeds(TestbedBuilder.minimize(JsonLdObjectsMetaData.Minimization.ID_ONLY, orig.getTestbeds()))
                .createMinimized(JsonLdObjectsMetaData.Minimization.FULL_WITH_LINK_IDS);
    }
}

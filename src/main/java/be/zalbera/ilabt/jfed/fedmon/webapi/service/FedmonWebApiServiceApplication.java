/*
 * Starts the Dropwizard web service. initialize adds a migrations bundle that uses the configured
 * data source. run registers exception mappers, builds one JDBI handle for PostgreSQL, creates the
 * DAOs from it, and wraps them in Jersey resources that it registers. It then sets a JVM-wide HTTP
 * property and installs a CORS filter. The DBI and the server-glimpse resource are kept in fields
 * so that other code can reach them after run; before run executes, their getters return null. The
 * shared ObjectMapper is set to reject JSON with unknown properties.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.AdminDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.FrequencyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.GuiConfigSetDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedExperimenterGuiConfigDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.LogDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.OrganisationDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ProxyDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceClassDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResourceMappingDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ResultDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServerGlimpseDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.ServiceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TaskDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestDefinitionDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestInstanceStatisticsDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedCategoryDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.TestbedDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.UserDao;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.AdminResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.FrequencyResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.GuiConfigSetResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.JFedExperimenterGuiConfigResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.LogResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.OrganisationResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ProxyResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceClassResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceMappingResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResourceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ResultResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.RootResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServerGlimpseResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServerResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.ServiceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TaskResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestDefinitionResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestInstanceResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestInstanceStatisticsResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedCategoryResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.TestbedXmlResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.resource.UserResource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.util.JFedLoggingExceptionMapper;

import com.fasterxml.jackson.databind.DeserializationFeature;

import io.dropwizard.Application;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.jersey.errors.EarlyEofExceptionMapper;
import io.dropwizard.jersey.jackson.JsonProcessingExceptionMapper;
import io.dropwizard.migrations.MigrationsBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.skife.jdbi.v2.DBI;

public class FedmonWebApiServiceApplication extends Application<FedmonWebApiServiceConfiguration> {
    /**
     * Stored in a field rather than as a local in run so that getServerGlimpseResource can expose
     * the instance that was registered.
     */
    private ServerGlimpseResource serverGlimpseResource;

    public static void main(final String[] args) throws Exception {
        // Dropwizard's run parses the command-line arguments, such as a server command and a
        // config file path, and then calls run with the loaded configuration.
        new FedmonWebApiServiceApplication().run(args);
    }

    @Override
    public String getName() {
        return "fedmon-webapi-service";
    }

    @Override
    public void initialize(final Bootstrap<FedmonWebApiServiceConfiguration> bootstrap) {
        // The migrations bundle adds database migration commands that read connection settings
        // from the same DataSourceFactory that run uses for JDBI.
        bootstrap.addBundle(new MigrationsBundle<FedmonWebApiServiceConfiguration>() {
            @Override
            public DataSourceFactory getDataSourceFactory(FedmonWebApiServiceConfiguration configuration) {
                return configuration.getDataSourceFactory();
            }
        });
    }

    private DBI jdbi;
    /**
     * Returns null until run has assigned the DBI.
     */
    public DBI getJdbi() {
        return jdbi;
    }

    @Override
    public void run(final FedmonWebApiServiceConfiguration configuration,
                    final Environment environment) {
        // The anonymous subclass fixes the generic type to Throwable, so this mapper is registered
        // for any exception that no more specific mapper handles.
        environment.jersey().register(new JFedLoggingExceptionMapper<Throwable>() {});
        // Registered next to the catch-all so that JSON parse and mapping errors get
        // Jackson-specific responses.
        environment.jersey().register(new JsonProcessingExceptionMapper());
        environment.jersey().register(new EarlyEofExceptionMapper());

        final DBIFactory factory = new DBIFactory();
        // The factory registers the pool with the environment's lifecycle and health checks; the
        // name given here labels that data source.
        jdbi = factory.build(environment, configuration.getDataSourceFactory(), "postgresql");
        // onDemand proxies take a handle from the pool for each method call and release it
        // afterwards, so these DAOs need no explicit closing.
        final TaskDao taskDao = jdbi.onDemand(TaskDao.class);
        final TestInstanceDao testInstanceDao = jdbi.onDemand(TestInstanceDao.class);
        final TestInstanceStatisticsDao testInstanceStatisticsDao = jdbi.onDemand(TestInstanceStatisticsDao.class);
        final TestDefinitionDao testDefinitionDao = jdbi.onDemand(TestDefinitionDao.class);
        final ResultDao resultDao = jdbi.onDemand(ResultDao.class);
        final FrequencyDao frequencyDao = jdbi.onDemand(FrequencyDao.class);
        final UserDao userDao = jdbi.onDemand(UserDao.class);
        // Unlike the others, this DAO is built directly on the DBI, so it manages its own handles.
        final LogDao logDao = new LogDao(jdbi);
        final AdminDao adminDao = jdbi.onDemand(AdminDao.class);
        final TestbedCategoryDao testbedCategoryDao = jdbi.onDemand(TestbedCategoryDao.class);
        final TestbedDao testbedDao = jdbi.onDemand(TestbedDao.class);
        final OrganisationDao organisationDao = jdbi.onDemand(OrganisationDao.class);
        final ProxyDao proxyDao = jdbi.onDemand(ProxyDao.class);
        final ServerDao serverDao = jdbi.onDemand(ServerDao.class);
        final ServiceDao serviceDao = jdbi.onDemand(ServiceDao.class);
        final ServerGlimpseDao serverGlimpseDao = jdbi.onDemand(ServerGlimpseDao.class);
        final JFedExperimenterGuiConfigDao jFedExperimenterGuiConfigDao = jdbi.onDemand(JFedExperimenterGuiConfigDao.class);
        final GuiConfigSetDao guiConfigSetDao = jdbi.onDemand(GuiConfigSetDao.class);
        final ResourceDao resourceDao = jdbi.onDemand(ResourceDao.class);
        final ResourceClassDao resourceClassDao = jdbi.onDemand(ResourceClassDao.class);
        final ResourceMappingDao resourceMappingDao = jdbi.onDemand(ResourceMappingDao.class);

        // Every resource gets the configuration, and most get only their own DAO.
        final FrequencyResource frequencyResource = new FrequencyResource(frequencyDao, configuration);
        final UserResource userResource = new UserResource(userDao, configuration);
        final LogResource logResource = new LogResource(logDao, configuration);
        final AdminResource adminResource = new AdminResource(adminDao, configuration);
        final TestbedCategoryResource testbedCategoryResource = new TestbedCategoryResource(testbedCategoryDao, configuration);
        // Takes several DAOs because it needs the related categories, servers, services,
        // organisations and proxies.
        final TestbedResource testbedResource = new TestbedResource(testbedDao, testbedCategoryDao, serverDao, serviceDao, organisationDao, proxyDao, configuration);
        final TestbedXmlResource testbedXmlResource = new TestbedXmlResource(testbedDao, serviceDao, configuration);
        final TaskResource taskResource = new TaskResource(taskDao, testInstanceDao, configuration);
        // Takes testbedResource as well as seven DAOs, so testbedResource must be built before
        // this line.
        final ResultResource resultResource = new ResultResource(taskDao, resultDao, testInstanceDao, testInstanceStatisticsDao, frequencyDao, testDefinitionDao, testbedResource, configuration);
        final TestInstanceResource testInstanceResource = new TestInstanceResource(testInstanceDao, configuration);
        final TestInstanceStatisticsResource testInstanceStatisticsResource = new TestInstanceStatisticsResource(testInstanceStatisticsDao, configuration);
        final TestDefinitionResource testDefinitionResource = new TestDefinitionResource(testDefinitionDao, configuration);
        final OrganisationResource organisationResource = new OrganisationResource(organisationDao, configuration);
        final ServerResource serverResource = new ServerResource(serverDao, serviceDao, configuration);
        final ServiceResource serviceResource = new ServiceResource(serviceDao, configuration);
        // This resource and the root resource are built with no DAO.
        final ProxyResource proxyResource = new ProxyResource(configuration);
        final RootResource rootResource = new RootResource(configuration);
        // Assigned to the field, not a local, so the getter returns this same registered instance.
        serverGlimpseResource = new ServerGlimpseResource(serverGlimpseDao, configuration);
        // Combines four DAOs, including the resource and resource-class DAOs that also back the
        // two resources below.
        final JFedExperimenterGuiConfigResource jFedExperimenterGuiConfigResource = new JFedExperimenterGuiConfigResource(jFedExperimenterGuiConfigDao, guiConfigSetDao, resourceClassDao, resourceDao, configuration);
        final GuiConfigSetResource guiConfigSetResource = new GuiConfigSetResource(guiConfigSetDao, configuration);
        final ResourceClassResource resourceClassResource = new ResourceClassResource(resourceClassDao, configuration);
        final ResourceResource resourceResource = new ResourceResource(resourceDao, configuration);
        final ResourceMappingResource resourceMappingResource = new ResourceMappingResource(resourceMappingDao, configuration);

        // With this setting on, a request body that carries any property unknown to the target
        // class fails deserialization and does not silently drop the field.
        environment.getObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        // Every resource built above, including the one held in the field, is registered with
        // Jersey; a resource built but not registered here would serve no endpoints.
        environment.jersey().register(adminResource);
        environment.jersey().register(testbedCategoryResource);
        environment.jersey().register(userResource);
        environment.jersey().register(logResource);
        environment.jersey().register(frequencyResource);
        environment.jersey().register(testbedResource);
        environment.jersey().register(testbedXmlResource);
        environment.jersey().register(taskResource);
        environment.jersey().register(resultResource);
        environment.jersey().register(testInstanceResource);
        environment.jersey().register(testInstanceStatisticsResource);
        environment.jersey().register(testDefinitionResource);
        environment.jersey().register(organisationResource);
        environment.jersey().register(serverResource);
        environment.jersey().register(serviceResource);
        environment.jersey().register(proxyResource);
        environment.jersey().register(rootResource);
        environment.jersey().register(jFedExperimenterGuiConfigResource);
        environment.jersey().register(guiConfigSetResource);
        environment.jersey().register(resourceClassResource);
        environment.jersey().register(resourceResource);
        environment.jersey().register(resourceMappingResource);
        environment.jersey().register(serverGlimpseResource);


        //allow setting restricted HTTP headers
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

        //setup CORS (to allow requests from other origins --javascript--)
        final FilterRegistration.Dynamic cors = environment.servlets().addFilter("CORSFilter", CrossOriginFilter.class);
        // The restricted-headers system property set just above is JVM-wide, so the JDK's HTTP
        // client lets any code in this process set headers it would normally block. The CORS
        // filter accepts requests from any origin.
        cors.setInitParameter("allowedOrigins", "*");
        // A cross-origin browser request that sends any header outside this list fails the
        // preflight check.
        cors.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin");
        // Cross-origin browser requests are limited to reads; preflight for POST, PUT or DELETE
        // from another origin is refused.
        cors.setInitParameter("allowedMethods", "OPTIONS,GET,HEAD");
        // Applies the filter to every path and every dispatcher type; true places it after filters
        // already declared.
        cors.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
    }

    public ServerGlimpseResource getServerGlimpseResource() {
        // Returns null until run has created the resource.
        return serverGlimpseResource;
    }
}

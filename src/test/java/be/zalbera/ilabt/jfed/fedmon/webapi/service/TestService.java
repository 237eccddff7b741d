/*
 * Gives each test class its own freshly created PostgreSQL database, runs the application's db
 * migrate command on it, and returns a Dropwizard rule that later starts the server there. The
 * database name comes from the test class and is dropped and recreated on every start, so no
 * earlier run's data remains. The rule's overrides point database.url at that database, put the
 * server on a free local port and set baseUrl to match. target() and the tests build every URI
 * from that baseUrl.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit.DropwizardAppRule;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

/**
 * Starts the service as `db migrate` + `server` do, on a fresh database of the test class's own.
 */
public final class TestService {
    public static final String CONFIG = ResourceHelpers.resourceFilePath("test-config.yml");

    private TestService() { }

    public static DropwizardAppRule<FedmonWebApiServiceConfiguration> start(Class<?> testClass, ConfigOverride... overrides) {
        // For example, RootAndAdminTest gives fedmon_test_rootandadmintest; PostgreSQL folds
        // unquoted names to lower case, so lowercasing keeps the URL equal to the name created
        // below.
        final String url = "jdbc:postgresql://127.0.0.1:5432/fedmon_test_" + testClass.getSimpleName().toLowerCase();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres");
             Statement s = c.createStatement()) {
            // FORCE ends sessions still connected to the old database, so the drop does not fail
            // because of them.
            s.execute("DROP DATABASE IF EXISTS " + url.substring(url.lastIndexOf('/') + 1) + " WITH (FORCE)");
            s.execute("CREATE DATABASE " + url.substring(url.lastIndexOf('/') + 1));
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the test database", e);
        }
        // Dropwizard reads dw.-prefixed system properties as config overrides, which points the
        // migrate run at the new database.
        System.setProperty("dw.database.url", url);
        try {
            new FedmonWebApiServiceApplication() {
                @Override
                protected void onFatalError() {
                    throw new IllegalStateException("db migrate failed");
                }
            }.run("db", "migrate", CONFIG);
        } catch (Exception e) {
            throw new IllegalStateException("db migrate failed", e);
        } finally {
            // Cleared so the property cannot affect later application runs in the same JVM.
            System.clearProperty("dw.database.url");
        }
        final List<ConfigOverride> all = new ArrayList<>(Arrays.asList(overrides));
        all.add(ConfigOverride.config("database.url", url));
        final int port = freePort();
        // The rule's server listens on the port picked by freePort.
        all.add(ConfigOverride.config("server.applicationConnectors[0].port", String.valueOf(port)));
        // The trailing slash lets callers append relative paths directly.
        all.add(ConfigOverride.config("baseUrl", "http://localhost:" + port + "/"));
        return new DropwizardAppRule<>(FedmonWebApiServiceApplication.class, CONFIG, all.toArray(new ConfigOverride[0]));
    }

    private static int freePort() {
        // Port 0 lets the operating system pick an unused port; the socket is closed again before
        // the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service's base URL, as config baseUrl gives it. */
    public static WebTarget target(DropwizardAppRule<FedmonWebApiServiceConfiguration> app, Client client) {
        return client.target(app.getConfiguration().getBaseUrl());
    }
}

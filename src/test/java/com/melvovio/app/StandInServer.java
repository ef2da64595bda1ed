package com.melvovio.app;

import com.melvovio.standin.server.BackendServer;

import org.junit.rules.ExternalResource;

import java.io.File;

/**
 * Runs the backend stand-in on a free loopback port for a test class (use as a @ClassRule) and
 * points the app at it through the base_api_url and telratix.api.url settings.
 */
public class StandInServer extends ExternalResource {
    private final String dataFile;
    public BackendServer server;

    public StandInServer() {
        this("stubs/server/data/sample-event.json");
    }

    public StandInServer(String dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    protected void before() {
        server = BackendServer.start(0, new File(dataFile));
        String base = "http://localhost:" + server.getPort() + "/";
        System.setProperty("base_api_url", base);
        System.setProperty("telratix.api.url", base + "api/");
    }

    @Override
    protected void after() {
        server.stop();
    }
}

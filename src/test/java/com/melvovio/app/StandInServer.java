package com.melvovio.app;

import com.melvovio.standin.server.BackendServer;

import org.junit.rules.ExternalResource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    /**
     * A copy of the sample data (in target/) with some values replaced: pairs of a dotted path
     * ("access", "tables.languages") and its new value as JSON text. Returns the copy's path.
     */
    public static String sample(String name, String... pathJson) {
        try {
            JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(new File("stubs/server/data/sample-event.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (int i = 0; i + 1 < pathJson.length; i += 2) {
                String[] keys = pathJson[i].split("\\.");
                JsonObject o = data;
                for (int k = 0; k < keys.length - 1; k++) o = o.getAsJsonObject(keys[k]);
                JsonElement value = new JsonParser().parse(pathJson[i + 1]);
                o.add(keys[keys.length - 1], value);
            }
            File f = new File("target/" + name + ".json");
            Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            return f.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void before() {
        server = BackendServer.start(0, new File(dataFile));
        String base = "http://localhost:" + server.getPort() + "/";
        System.setProperty("base_api_url", base);
        System.setProperty("telratix.api.url", base + "api/");
        System.setProperty("pubnub_url", "http://localhost:" + server.getPort());
    }

    @Override
    protected void after() {
        server.stop();
    }
}

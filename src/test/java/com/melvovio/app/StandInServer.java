package com.melvovio.app;

import com.melvovio.standin.server.BackendServer;

import org.junit.rules.ExternalResource;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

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
     * A copy of the sample data with some values replaced: pairs of a dotted path ("access",
     * "tables.languages") and its new value as JSON text. Returns the copy's path.
     */
    public static String sample(String name, String... pathJson) {
        return sample(data -> {
            for (int i = 0; i + 1 < pathJson.length; i += 2) {
                String[] keys = pathJson[i].split("\\.");
                JsonObject o = data;
                for (int k = 0; k < keys.length - 1; k++) o = o.getAsJsonObject(keys[k]);
                o.add(keys[keys.length - 1], new JsonParser().parse(pathJson[i + 1]));
            }
        });
    }

    /** A copy of the sample data file, changed by edit, in a temporary file; its path. */
    public static String sample(Consumer<JsonObject> edit) {
        try {
            JsonObject data = new JsonParser().parse(Files.readString(Paths.get("stubs/server/data/sample-event.json"))).getAsJsonObject();
            edit.accept(data);
            File f = File.createTempFile("sample-", ".json");
            f.deleteOnExit();
            Files.writeString(f.toPath(), data.toString());
            return f.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of a table of the sample data. */
    public static JsonArray rows(JsonObject data, String table) {
        return data.getAsJsonObject("tables").getAsJsonArray(table);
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

// Stand-in for the V2Ray core's libv2ray.V2RayPoint: reads the first outbound and times TCP connects to it.
package libv2ray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.Socket;

public class V2RayPoint {
    private final String config;
    private volatile boolean running;
    private String host;
    private int port;

    public V2RayPoint(String config) {
        this.config = config;
    }

    /**
     * Only reads the first outbound with an address; unlike the V2Ray core, no proxy is started,
     * so running is just a flag.
     */
    public void runLoop() throws Exception {
        JsonArray outbounds = JsonParser.parseString(config).getAsJsonObject().getAsJsonArray("outbounds");
        for (JsonElement o : outbounds == null ? new JsonArray() : outbounds) {
            JsonObject settings = o.getAsJsonObject().getAsJsonObject("settings");
            if (settings == null) continue;
            JsonArray list = settings.has("vnext") ? settings.getAsJsonArray("vnext") : settings.getAsJsonArray("servers");
            if (list == null || list.isEmpty() || !list.get(0).getAsJsonObject().has("address")) continue;
            host = list.get(0).getAsJsonObject().get("address").getAsString();
            port = list.get(0).getAsJsonObject().get("port").getAsInt();
            running = true;
            return;
        }
        throw new Exception("no outbound with an address");
    }

    public boolean getIsRunning() {
        return running;
    }

    public void stopLoop() {
        running = false;
    }

    // Connect time in ms (at least 1), 0 when unreachable.
    public long measureDelay() {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return 0;
        }
    }
}

package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

/**
 * Stand-in for the MQTT broker the SDK's MQTTService and the plug meet at (DtCloudManager.getServiceIp():1883):
 * Moquette on 127.0.0.1:1883, anonymous, in memory only (no files, no telemetry).
 */
public class BrokerStandIn {

    private static Server server;

    public static synchronized void start() {
        if (server != null) return;
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "1883");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("data_path", System.getProperty("java.io.tmpdir") + "/moquette/");
        p.setProperty("telemetry_enabled", "false");
        try {
            Server s = new Server();
            s.startServer(new MemoryConfig(p));
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

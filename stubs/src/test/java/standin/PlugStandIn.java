package standin;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Wi-Fi smart plug the app provisions, finds and controls: UDP 8090 (the provisioning
 * JSON of the link stand-ins, scan cmd$1, provisioning cmd$2, search cmd$3), TCP 8080 (k-text commands
 * and general frames), notices to UDP 127.0.0.1:8091, and an MQTT client (remote commands, online
 * state). Off the network (not provisioned yet) it answers only the provisioning JSON; once on the
 * network it answers every broadcast. State: switch, light, colour, accounts, firmware, timers.
 */
public class PlugStandIn {

    private static final Charset U = StandardCharsets.UTF_8;
    /** DT_QUERY of device.json (msgType 1001); a button press notice is its answer. */
    private static final byte[] QUERY = unhex("AA200001" + "0000000000000000" + "1001" + "0000" + "00");
    private static PlugStandIn current;

    private final String mac, key, up, down;
    private final int type;
    private final boolean linkable;
    private volatile boolean joined, far;
    private boolean on, light, upgrade = true;
    private String ssid, pwd, bssid;
    private final List<String> accounts = new ArrayList<>();
    private final Set<String> deleted = new HashSet<>();
    private final Map<Byte, byte[]> timers = new LinkedHashMap<>();
    private byte[] delay = new byte[4], rgbw = new byte[4];
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private volatile MqttAsyncClient mqtt;

    public static synchronized PlugStandIn start(String mac, int type) {
        return start(mac, type, true, true);
    }

    /** joined: already on the network; linkable: answers the provisioning JSON at all. */
    public static synchronized PlugStandIn start(String mac, int type, boolean joined, boolean linkable) {
        String key = mac + type + joined + linkable;
        if (current != null && current.key.equals(key)) return current;
        if (current != null) current.stop();
        return current = new PlugStandIn(mac, type, joined, linkable, key);
    }

    /** A plug on another network: reached over MQTT only, deaf to this LAN's broadcasts and sending no UDP notices. */
    public static synchronized PlugStandIn far(String mac, int type) {
        PlugStandIn p = start(mac, type, false, false);
        p.far = true;
        p.join();
        return p;
    }

    private PlugStandIn(String mac, int type, boolean joined, boolean linkable, String key) {
        this.mac = mac;
        this.type = type;
        this.linkable = linkable;
        this.key = key;
        up = "dtcloud/" + mac + "/up";
        down = "dtcloud/" + mac + "/down";
        try {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.setBroadcast(true);
            udp.bind(new InetSocketAddress(8090));
            tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            for (int i = 0; ; i++) try { // a plug stopped just now frees 8080 once its accept thread wakes
                tcp.bind(new InetSocketAddress(8080));
                break;
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                pause(20);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        daemon(this::udpLoop);
        daemon(this::tcpLoop);
        if (joined) join();
    }

    public String ssid() { return ssid; }
    public String pwd() { return pwd; }
    public String bssid() { return bssid; }
    public synchronized boolean switchState() { return on; }
    public synchronized boolean lightState() { return light; }
    public synchronized List<String> accounts() { return new ArrayList<>(accounts); }

    /** A press of the plug's own button: toggles the switch and tells it on UDP 8091 and MQTT. */
    public void pressButton() {
        String c;
        synchronized (this) {
            on = !on;
            c = general(null, QUERY);
        }
        if (!far) send(new InetSocketAddress("127.0.0.1", 8091), 14, c);
        publish(c);
    }

    public void stop() {
        synchronized (PlugStandIn.class) {
            if (current == this) current = null;
        }
        udp.close();
        try {
            tcp.close();
            MqttAsyncClient c = mqtt;
            mqtt = null;
            if (c == null) return;
            c.publish(up, ("k0$6&k1$" + mac + "&k5$0").getBytes(U), 1, true).waitForCompletion(3000);
            c.disconnect().waitForCompletion(3000);
            c.close();
            CloudStandIn.start().setDeviceOnline(mac, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void join() {
        joined = true;
        if (!mqttOnce()) daemon(() -> {
            while (!udp.isClosed() && !mqttOnce()) pause(1000);
        });
    }

    private boolean mqttOnce() {
        MqttAsyncClient c = null;
        try {
            c = new MqttAsyncClient("tcp://127.0.0.1:1883", "plug" + mac, new MemoryPersistence());
            MqttConnectOptions o = new MqttConnectOptions();
            o.setWill(up, ("k0$6&k1$" + mac + "&k5$0").getBytes(U), 1, true);
            c.connect(o).waitForCompletion(5000);
            c.subscribe(down, 1, (t, m) -> {
                try {
                    publish(handle(new String(m.getPayload(), U), true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).waitForCompletion(5000);
            c.publish(up, ("k0$6&k1$" + mac + "&k5$1").getBytes(U), 1, true).waitForCompletion(5000);
            mqtt = c;
            CloudStandIn.start().setDeviceOnline(mac, true);
            return true;
        } catch (Exception e) {
            try {
                if (c != null) c.close(true);
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    private void publish(String s) {
        MqttAsyncClient c = mqtt;
        if (c != null && s != null) try {
            c.publish(up, s.getBytes(U), 1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void udpLoop() {
        byte[] b = new byte[2048];
        while (!udp.isClosed()) try {
            DatagramPacket p = new DatagramPacket(b, b.length);
            udp.receive(p);
            if (b[0] == '{') {
                if (!linkable) continue;
                Map<?, ?> m = new Gson().fromJson(new String(b, 0, p.getLength(), U), Map.class);
                synchronized (this) {
                    ssid = (String) m.get("ssid");
                    pwd = (String) m.get("pwd");
                    bssid = (String) m.get("bssid");
                }
                byte[] r = ("{\"mac\":\"" + mac + "\",\"ip\":\"127.0.0.1\"}").getBytes(U);
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                if (!joined) join();
            } else if (joined && !far && p.getLength() >= 18 && new String(b, 13, 4, U).equals("cmd$")) {
                send(p.getSocketAddress(), b[0] & 255 | (b[1] & 255) << 8,
                        "ip$127.0.0.1&mac$" + mac + "&type$" + type + "&k2$" + (switchState() ? 1 : 0));
            }
        } catch (Exception e) {
            if (!udp.isClosed()) e.printStackTrace();
        }
    }

    /** One packet per connection: 13-byte header (type LE at 0, total length LE at 3), body; reply with no header. */
    private void tcpLoop() {
        while (!tcp.isClosed()) try (Socket s = tcp.accept()) {
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] h = new byte[13];
            in.readFully(h);
            byte[] body = new byte[ByteBuffer.wrap(h, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() - 13];
            in.readFully(body);
            String r = handle(new String(body, U), (h[0] & 255 | (h[1] & 255) << 8) == 15);
            if (r != null) s.getOutputStream().write(r.getBytes(U));
        } catch (Exception e) {
            if (!tcp.isClosed()) e.printStackTrace();
        }
    }

    /** A command, with the `LL01<hex cmdUser>` prefix when tlv: k-text by k0, else a general frame in hex. */
    private synchronized String handle(String msg, boolean tlv) {
        String user = null;
        if (tlv) {
            int n = 2 * (Integer.parseInt(msg.substring(0, 2), 16) - 2);
            user = new String(unhex(msg.substring(4, 4 + n)), U);
            msg = msg.substring(4 + n);
        }
        if (!msg.startsWith("k")) return general(user, unhex(msg));
        Map<String, String> m = new HashMap<>();
        for (String kv : msg.split("&")) {
            String[] a = kv.split("\\$", 2);
            m.put(a[0], a.length > 1 ? a[1] : "");
        }
        String k0 = m.get("k0"), r = "k0$" + k0 + "&k1$" + mac;
        boolean ok = contact(m.get("k6"));
        switch (k0) {
            case "1":
                if ("1".equals(m.get("k2")) || "0".equals(m.get("k2"))) on = "1".equals(m.get("k2"));
            case "3":
                return r + "&k2$" + (on ? 1 : 0);
            case "7":
                light = "1".equals(m.get("k9"));
                return r + "&k2$" + (on ? 1 : 0) + "&k9$" + (light ? 1 : 0);
            case "4":
                return r + "&k7$" + (ok ? "1&k8$" + String.join(",", accounts) : "2&k8$");
            case "5":
                String a = m.get("k8");
                return r + "&k7$" + (!ok ? 2 : accounts.remove(a) && deleted.add(a) ? 1 : 3);
            case "8":
                return r + "&k10$" + (upgrade ? 1 : 0);
            case "9":
                daemon(() -> {
                    pause(300);
                    send(new InetSocketAddress("127.0.0.1", 8091), 12, "mac$" + mac + "&k10$5");
                    pause(300);
                    synchronized (this) {
                        upgrade = false;
                    }
                    send(new InetSocketAddress("127.0.0.1", 8091), 12, "mac$" + mac + "&k10$6");
                });
                return r + "&k10$5";
            default:
                return null;
        }
    }

    /** First contact adds a cmdUser to the accounts; one deleted from them has no access. */
    private boolean contact(String user) {
        if (deleted.contains(user)) return false;
        if (user != null && !accounts.contains(user)) accounts.add(user);
        return true;
    }

    /**
     * A general uart frame (msgType at 12..13, body 16..len-2, checksum last; device.json) answered in its
     * layout: 1005 edit timer (body switch, week, hour, minute, id, mainSwitch, x) → 1805 echo, 1006 delete
     * (body id) → 1806 id, 1008 → 1808 list (count + 6 bytes a timer), 1003/1007 save/get delay timer
     * (enable, switch, minute 16 bits) → 1803/1807, 1002 sets r, g, b, w; the rest → 1801 switch, r, g, b, w.
     */
    private String general(String user, byte[] q) {
        contact(user);
        byte[] b = Arrays.copyOfRange(q, 16, q.length - 1), a;
        byte t = q[13];
        switch (t) {
            case 5:
                timers.put(b[4], a = b);
                break;
            case 6:
                timers.remove(b[0]);
                a = new byte[]{b[0]};
                break;
            case 8:
                ByteBuffer l = ByteBuffer.allocate(1 + 6 * timers.size()).put((byte) timers.size());
                for (byte[] x : timers.values()) l.put(x, 0, 6);
                a = l.array();
                break;
            case 3:
                a = delay = b;
                break;
            case 7:
                a = delay;
                break;
            case 2:
                rgbw = Arrays.copyOf(b, 4);
            default:
                t = 1;
                a = ByteBuffer.allocate(5).put((byte) (on ? 1 : 0)).put(rgbw).array();
        }
        byte[] u = Arrays.copyOf(q, 17 + a.length), n = user == null ? new byte[0] : user.getBytes(U);
        u[12] = 0x18;
        u[13] = t;
        System.arraycopy(a, 0, u, 16, a.length);
        u[u.length - 1] = 0;
        for (int i = 0; i < u.length - 1; i++) u[u.length - 1] += u[i];
        return hex(ByteBuffer.allocate(11 + n.length + u.length).put((byte) (11 + n.length)).put((byte) 1)
                .put(unhex(mac)).putShort((short) type).put((byte) 1).put(n).put(u).array());
    }

    /** A datagram with the 13-byte header: type, version 1, total length, CRC (unchecked, 0), extend 0. */
    private void send(SocketAddress to, int type, String body) {
        byte[] b = body.getBytes(U);
        try {
            udp.send(new DatagramPacket(ByteBuffer.allocate(13 + b.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) type).put((byte) 1).putInt(13 + b.length).putShort((short) 0).putInt(0)
                    .put(b).array(), 13 + b.length, to));
        } catch (IOException e) {
            if (!udp.isClosed()) e.printStackTrace();
        }
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "PlugStandIn");
        t.setDaemon(true);
        t.start();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}

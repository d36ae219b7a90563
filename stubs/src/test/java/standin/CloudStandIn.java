/*
 * Stand-in for the vendor cloud (api.cloud-service.example, api.plugcloud.example, files.example,
 * vendor.example, all on 127.0.0.1:80, and the same over HTTPS on 127.0.0.1:443 with a
 * certificate for api.plugcloud.example made at start, which this JVM's HTTPS then trusts): the
 * signed form POSTs of the app and its SDK (accounts, profiles, devices and shares, timers, locks,
 * products, update, weather, feedback), the image uploads, and the files (images, icons, packs,
 * apk). State is kept in memory.
 */
package standin;

import com.bradavan.dtcloud.utils.AES256Cipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.*;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudStandIn {
    private static final String F = "http://files.example/";
    private static CloudStandIn instance;
    private final Map<String, U> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), last = new HashMap<>(), deviceIds = new HashMap<>(),
            owner = new HashMap<>();
    private final List<B> binds = new ArrayList<>();
    private final Set<String> online = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private final Map<Integer, JSONObject> products = new TreeMap<>();
    private final Map<String, JSONObject> timers = new LinkedHashMap<>(), locks = new HashMap<>();
    private final Random rnd = new Random();
    private String update = "1", news = "";
    private int offered;
    private int seq;
    private Map<String, String> p;

    private static class U {
        String uid, name, pwd, token = UUID.randomUUID().toString().replace("-", "");
        JSONObject info = new JSONObject();
    }

    private static class B {
        int id, type;
        String uid, mac, name, image, deviceId;
    }

    public static synchronized CloudStandIn start() {
        if (instance == null) {
            try {
                CloudStandIn c = new CloudStandIn();
                c.addProduct(1, "智能插座", 2, 1);
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
                HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                tls.setHttpsConfigurator(new HttpsConfigurator(tls()));
                Executor pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "cloud-standin");
                    t.setDaemon(true);
                    return t;
                });
                for (HttpServer h : new HttpServer[]{s, tls}) {
                    h.createContext("/", c::handle);
                    h.setExecutor(pool);
                    h.start();
                }
                instance = c;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /**
     * A key and self-signed certificate for api.plugcloud.example, made by the JDK's keytool; this
     * JVM's HttpsURLConnection trusts that certificate.
     */
    private static SSLContext tls() throws Exception {
        char[] pw = "standin".toCharArray();
        Path file = Files.createTempDirectory("cloud-standin").resolve("cloud.p12");
        Process k = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", "standin",
                "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=api.plugcloud.example", "-ext", "SAN=dns:api.plugcloud.example").inheritIO().start();
        if (k.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12"), trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, pw);
        }
        trusted.load(null, null);
        trusted.setCertificateEntry("cloud", keys.getCertificate("cloud"));
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pw);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // After this call the default HTTPS socket factory of the whole JVM trusts this one
        // certificate and no platform authority, so HTTPS made through that default to any other
        // host fails in this process; a real service cannot change what its clients trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        return ctx;
    }

    /** The last verification code sent to this AES-encoded user name, or null. */
    public synchronized String lastCode(String encodedUserName) {
        return last.get(encodedUserName);
    }

    public synchronized void setDeviceOnline(String mac, boolean on) {
        if (on) online.add(mac); else online.remove(mac);
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Offers this version code to apps below it; update: "2" optional, "3" forced. */
    public synchronized void setUpdate(int versionCode, String update, String news) {
        this.offered = versionCode;
        this.update = update;
        this.news = news;
    }

    public synchronized void addProduct(int type, String name, int connectType, int version) {
        try {
            products.put(type, new JSONObject().put("type", type).put("name", name).put("image", "icons/" + type + ".png")
                    .put("version", version).put("minimum_version", 1).put("download_url", "packs/" + type + ".zip")
                    .put("connect_type", connectType));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192], out = null;
        for (int n; (n = x.getRequestBody().read(buf)) > 0; ) bo.write(buf, 0, n);
        String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        try {
            if ("GET".equals(x.getRequestMethod())) {
                out = file(path);
                type = "application/octet-stream";
            } else if (path.startsWith("/index.php/")) {
                JSONObject j = post(path.substring(11), x.getRequestHeaders().getFirst("Content-Type"), bo.toByteArray(),
                        x.getRequestURI().getRawQuery());
                if (j != null) out = j.toString().getBytes(UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
        }
        int status = out == null ? 404 : 200;
        if (out == null) out = "not found".getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    private synchronized JSONObject post(String op, String ctype, byte[] body, String query) throws Exception {
        p = new TreeMap<>();
        byte[] img = null;
        if (query != null) form(query);
        if (ctype != null && ctype.startsWith("multipart/")) img = multipart(ctype, body); else form(new String(body, UTF_8));
        String sign = p.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        boolean upload = op.equals("device/set_device_image") || op.equals("new/user/set_user_image");
        if (!md5(sb + "key=" + (upload ? "YOUR_SIGN_KEY" : "YOUR_APP_SECRET")).equalsIgnoreCase(String.valueOf(sign)))
            return r(40003, "sign error");
        U u = null;
        if (p.containsKey("uid")) {
            u = byUid(p.get("uid"));
            if (u == null || !u.token.equals(p.get("token"))) return r(400001, "token error");
        }
        try {
            return route(op, u, img);
        } catch (RuntimeException | ParseException e) {
            return r(400006, "参数错误");
        }
    }

    private JSONObject route(String op, U u, byte[] img) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        B b;
        String n, id;
        JSONArray a = new JSONArray();
        switch (op) {
            case "product/check_package_name":
            case "device/notice":
                return r(0, "ok");
            case "new/user/send_vcode":
                n = g("username");
                String t = g("type");
                if (t.equals("1") && users.containsKey(n)) return r(400003, "用户已存在");
                if (t.equals("2") && !users.containsKey(n)) return r(400005, "用户不存在");
                // The code is only stored, under the user name plus the type for register or reset
                // and under the name alone for lastCode, and nothing is delivered to the user as a
                // real code service would do, so tests read it back through lastCode.
                String c = String.format("%06d", rnd.nextInt(1000000));
                codes.put(n + "#" + t, c);
                last.put(n, c);
                return r(0, "ok");
            case "new/user/register":
                n = g("username");
                String pwd = g("password");
                if (users.containsKey(n)) return r(400003, "用户已存在");
                if (!code(n, "1")) return r(400002, "验证码错误");
                u = user(n);
                u.pwd = pwd;
                return login(u);
            case "new/user/login":
                u = users.get(g("username"));
                if (u == null || u.pwd == null) return r(400005, "用户不存在");
                return u.pwd.equals(g("password")) ? login(u) : r(400004, "密码错误");
            case "new/user/reset_pwd":
                n = g("username");
                pwd = g("password");
                if (!users.containsKey(n)) return r(400005, "用户不存在");
                if (!code(n, "2")) return r(400002, "验证码错误");
                users.get(n).pwd = pwd;
                return r(0, "ok");
            case "new/user/third_login":
                n = "openid:" + g("openid");
                return login(users.containsKey(n) ? users.get(n) : user(n));
            case "new/user/get_user_info":
                return r(0, "ok").put("data", u.info);
            case "new/user/set_user_info":
                for (String k : new String[]{"nickname", "sex", "birth", "height", "weight", "image"})
                    if (p.containsKey(k)) u.info.put(k, p.get(k));
                return r(0, "ok");
            case "new/user/set_user_image":
                n = "avatar_" + u.uid + ".jpg";
                files.put("/" + n, need(img));
                u.info.put("image", F + n);
                return r(0, "ok").put("data", new JSONObject().put("image", F + n));
            case "new/user/feedback":
                feedback.add(g("content"));
                return r(0, "ok");
            case "product/check_update":
                String kind = Integer.parseInt(g("version_code")) >= offered ? "1" : update;
                return new JSONObject().put("result", "1").put("update", kind).put("news", news)
                        .put("url_direct", F + "app.apk");
            case "product/getList":
                for (JSONObject o : products.values()) a.put(o);
                return a.length() == 0 ? r(400011, "没有产品") : r(0, "ok").put("domain", F).put("data", a);
            case "weather/get_weather":
                return weather(g("location").split(","));
            case "device/bind":
                String mac = g("device_mac");
                b = bindOf(u.uid, mac);
                if (b != null) return r(400010, "设备已绑定").put("data", dev(b));
                b = new B();
                b.name = g("name");
                b.type = Integer.parseInt(g("type"));
                g("way");
                b.uid = u.uid;
                b.mac = mac;
                if (!deviceIds.containsKey(mac)) deviceIds.put(mac, String.valueOf(100001 + deviceIds.size()));
                b.deviceId = deviceIds.get(mac);
                b.image = "icons/" + b.type + ".png";
                b.id = ++seq;
                binds.add(b);
                return r(0, "ok").put("data", dev(b));
            case "device/get_user_device":
                for (B o : binds) if (o.uid.equals(u.uid)) a.put(dev(o));
                return a.length() == 0 ? r(400011, "没有设备") : r(0, "ok").put("data", a);
            case "device/del_user_device":
                b = mine(u);
                if (b == null) return r(400011, "没有设备");
                binds.remove(b);
                return r(0, "ok");
            case "device/rename":
                n = g("name");
                if ((b = mine(u)) == null) return r(400012, "设备不存在");
                b.name = n;
                return r(0, "ok");
            case "device/set_device_image":
                if ((b = mine(u)) == null) return r(400012, "设备不存在");
                b.image = "device_" + b.id + ".jpg";
                files.put("/" + b.image, need(img));
                return r(0, "ok").put("data", new JSONObject().put("image", F + b.image));
            case "device/share":
                n = AES256Cipher.AES_Encode(g("mobile"));
                if ((b = mine(u)) == null) return r(400012, "设备不存在");
                U to = users.get(n);
                if (to == null) return r(400005, "用户不存在");
                if (bindOf(to.uid, b.mac) != null) return r(400010, "设备已绑定");
                B s = new B();
                s.id = ++seq;
                s.type = b.type;
                s.uid = to.uid;
                s.mac = b.mac;
                s.name = b.name;
                s.image = b.image;
                s.deviceId = b.deviceId;
                binds.add(s);
                return r(0, "ok");
            case "device/get_device_bind_user":
                id = g("device_id");
                boolean me = false;
                for (B o : binds)
                    if (o.deviceId.equals(id)) {
                        me |= o.uid.equals(u.uid);
                        U w = byUid(o.uid);
                        a.put(new JSONObject().put("uid", w.uid).put("username", w.name).put("nickname", w.info.get("nickname")));
                    }
                return me ? r(0, "ok").put("admin_uid", admin(id)).put("data", a) : r(400012, "设备不存在");
            case "device/del_device_bind_user":
                String dev = g("device_id"), del = g("del_uid");
                if (!u.uid.equals(admin(dev)) && !u.uid.equals(del)) return r(400013, "没有权限");
                return binds.removeIf(o -> o.deviceId.equals(dev) && o.uid.equals(del)) ? r(0, "ok") : r(400012, "用户不存在");
            case "device/get_timer":
                n = u.uid + "|" + g("device_mac");
                for (Map.Entry<String, JSONObject> e : timers.entrySet()) if (owner.get(e.getKey()).equals(n)) a.put(e.getValue());
                return a.length() == 0 ? r(400011, "没有定时") : r(0, "ok").put("data", a);
            case "device/edit_timer":
                n = u.uid + "|" + g("device_mac");
                id = p.getOrDefault("id", "");
                JSONObject v = new JSONObject().put("type", "" + Integer.parseInt(g("type"))).put("openTime", g("openTime"))
                        .put("openSwitch", Integer.parseInt(g("openSwitch"))).put("closeTime", g("closeTime"))
                        .put("closeSwitch", Integer.parseInt(g("closeSwitch"))).put("days", g("days")).put("utime", "" + now);
                JSONObject old = timers.get(id);
                if (old == null) {
                    id = "" + ++seq;
                    v.put("mainSwitch", 1).put("ctime", "" + now);
                } else if (!owner.get(id).equals(n)) {
                    return r(400012, "定时不存在");
                } else {
                    v.put("mainSwitch", old.get("mainSwitch")).put("ctime", old.get("ctime"));
                }
                timers.put(id, v.put("id", id));
                owner.put(id, n);
                return r(0, "ok").put("id", id);
            case "device/del_timer":
                if (!ownTimer(id = g("id"), u)) return r(400012, "定时不存在");
                timers.remove(id);
                owner.remove(id);
                return r(0, "ok");
            case "device/set_timer_switch":
                int sw = Integer.parseInt(g("switch"));
                if (!ownTimer(id = g("id"), u)) return r(400012, "定时不存在");
                timers.get(id).put("mainSwitch", sw).put("utime", "" + now);
                return r(0, "ok");
        }
        if (!op.startsWith("lock/")) return null;
        id = g("device_id");
        if (!locks.containsKey(id))
            locks.put(id, new JSONObject().put("users", new JSONObject()).put("log", new JSONArray()).put("open", 0));
        JSONObject l = locks.get(id), lu = l.getJSONObject("users");
        switch (op) {
            case "lock/remote_open":
                l.put("open", 1).getJSONArray("log").put(new JSONObject().put("time", now).put("date", date(now)).put("way", "remote"));
                return r(0, "ok").put("result", 1);
            case "lock/add_user":
                lu.put(g("password"), new JSONObject().put("begin", g("begin")).put("expired", g("expired")));
                return r(0, "ok").put("result", lu.length());
            case "lock/delete_user":
                return lu.remove(g("password")) == null ? r(400012, "用户不存在").put("result", 0) : r(0, "ok").put("result", lu.length());
            case "lock/clear_user":
                l.put("users", lu = new JSONObject());
                return r(0, "ok").put("result", lu.length());
            case "lock/query_log":
                long from = secs(g("begin")), to = secs(g("end"));
                JSONArray log = l.getJSONArray("log");
                for (int i = 0; i < log.length(); i++) {
                    long tm = log.getJSONObject(i).getLong("time");
                    if (tm >= from && tm <= to) a.put(log.get(i));
                }
                return r(0, "ok").put("result", a.length()).put("data", a);
            case "lock/query_status":
                return r(0, "ok").put("result", l.getInt("open"));
        }
        return null;
    }

    private JSONObject weather(String[] ll) throws JSONException {
        double lng = Double.parseDouble(ll[0]), lat = Double.parseDouble(ll[1]), best = Double.MAX_VALUE;
        if (Math.abs(lng) > 180 || Math.abs(lat) > 90) throw new IllegalArgumentException();
        String city = null;
        for (String c : "北京 116.4 39.9,上海 121.5 31.2,广州 113.3 23.1,成都 104.1 30.7,武汉 114.3 30.6,西安 108.9 34.3,哈尔滨 126.6 45.8,乌鲁木齐 87.6 43.8,拉萨 91.1 29.7,昆明 102.7 25.0".split(",")) {
            String[] f = c.split(" ");
            double d = Math.pow(lng - Double.parseDouble(f[1]), 2) + Math.pow(lat - Double.parseDouble(f[2]), 2);
            if (d < best) {
                best = d;
                city = f[0];
            }
        }
        // Weather and temperature are worked out from the coordinates, not observed as a real
        // weather service reports them: for 116.4,39.9 the index is floor(349.2 + 279.3) = 628 and
        // 628 % 4 = 0 (晴), the temperature rounds 30 - 21.945 + 2.4 to 10, and the nearest listed
        // city by squared degree distance is 北京.
        int w = (int) Math.abs(Math.floor(lng * 3 + lat * 7)) % 4;
        long temp = Math.round(30 - 0.55 * Math.abs(lat) + Math.abs(lng) % 3);
        return r(0, "ok").put("data", new JSONObject().put("weather", new String[]{"晴", "多云", "阴", "小雨"}[w])
                .put("weather_img", F + "weather/" + w + ".png").put("temperature", temp + "℃").put("city", city));
    }

    private synchronized byte[] file(String path) throws IOException {
        if (files.containsKey(path)) return files.get(path);
        if (path.matches("/weather/\\d\\.png")) return png(path.charAt(9));
        Map<String, byte[]> m = new TreeMap<>();
        // The update download is a zip holding only update.txt with the update flag and news, not
        // an installable apk as a real update link serves, and like the packs and the help zip it
        // is built afresh on each request.
        if (path.equals("/app.apk")) {
            m.put("update.txt", (update + "\n" + news).getBytes(UTF_8));
        } else if (path.equals("/help/global.zip")) {
            m.put("readme.txt", "Shared files of the device pages.\n".getBytes(UTF_8));
            m.put("js/dtcloud.js", ("function dtCall(m,a,args){var u='http://dt_jscall:method='+m+'&action='+a;"
                    + "(args||[]).forEach(function(v,i){u+='&p'+i+'='+encodeURIComponent(v)});location.href=u;}\n").getBytes(UTF_8));
        } else if (path.matches("/(packs/\\d+\\.zip|icons/\\d+\\.png)") && products.containsKey(Integer.valueOf(path.replaceAll("\\D", "")))) {
            if (path.endsWith(".png")) return png(Integer.parseInt(path.replaceAll("\\D", "")));
            Path root = Paths.get("src/main/assets/trial_1008");
            if (Files.isDirectory(root))
                try (Stream<Path> s = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator)
                        m.put(root.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                }
        } else {
            return null;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (Map.Entry<String, byte[]> e : m.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
            }
        }
        return bo.toByteArray();
    }

    /** A 32x32 RGB PNG: a disc in a colour taken from the product type, on white. */
    private static byte[] png(int type) throws IOException {
        int n = 32, rgb = 0xFFFFFF & (0x3070C0 + type * 0x5A2F17);
        byte[] raw = new byte[n * (1 + 3 * n)];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                int c = (x - 16) * (x - 16) + (y - 16) * (y - 16) < 196 ? rgb : 0xFFFFFF, i = y * (1 + 3 * n) + 1 + 3 * x;
                raw[i] = (byte) (c >> 16);
                raw[i + 1] = (byte) (c >> 8);
                raw[i + 2] = (byte) c;
            }
        ByteArrayOutputStream z = new ByteArrayOutputStream(), bo = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        DataOutputStream o = new DataOutputStream(bo);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 c = new CRC32();
        c.update(type.getBytes(ISO_8859_1));
        c.update(data);
        o.writeInt(data.length);
        o.write(type.getBytes(ISO_8859_1));
        o.write(data);
        o.writeInt((int) c.getValue());
    }

    private void form(String s) throws UnsupportedEncodingException {
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** Puts the text parts into p; returns the file part's bytes, or null. */
    private byte[] multipart(String ctype, byte[] body) {
        String bound = "--" + ctype.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] file = null;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(bound))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String v = part.substring(h + 4);
            byte[] data = (v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v).getBytes(ISO_8859_1);
            if (part.substring(0, h).contains("filename=")) file = data; else p.put(m.group(1), new String(data, UTF_8));
        }
        return file;
    }

    private String g(String k) {
        String v = p.get(k);
        if (v == null) throw new IllegalArgumentException(k);
        return v;
    }

    private static byte[] need(byte[] img) {
        if (img == null || img.length == 0) throw new IllegalArgumentException("image");
        return img;
    }

    private boolean code(String name, String type) {
        return g("vcode").equals(codes.get(name + "#" + type)) && codes.remove(name + "#" + type) != null;
    }

    private U user(String name) throws JSONException {
        U u = new U();
        u.uid = String.valueOf(10001 + users.size());
        u.name = name;
        u.info.put("nickname", "用户" + u.uid).put("sex", "1").put("birth", "1990-01-01").put("height", "170").put("weight", "60")
                .put("image", "");
        users.put(name, u);
        return u;
    }

    private U byUid(String uid) {
        for (U u : users.values()) if (u.uid.equals(uid)) return u;
        return null;
    }

    private B bindOf(String uid, String mac) {
        for (B b : binds) if (b.uid.equals(uid) && b.mac.equals(mac)) return b;
        return null;
    }

    private B mine(U u) {
        int id = Integer.parseInt(g("id"));
        for (B b : binds) if (b.id == id && b.uid.equals(u.uid)) return b;
        return null;
    }

    /** The device's admin: the user of its oldest binding. */
    private String admin(String deviceId) {
        for (B b : binds) if (b.deviceId.equals(deviceId)) return b.uid;
        return null;
    }

    private boolean ownTimer(String id, U u) {
        return owner.containsKey(id) && owner.get(id).startsWith(u.uid + "|");
    }

    private JSONObject dev(B b) throws JSONException {
        return new JSONObject().put("mac", b.mac).put("status", online.contains(b.mac) ? 1 : 0).put("name", b.name)
                .put("image", b.image).put("type", b.type).put("device_id", b.deviceId).put("id", b.id);
    }

    private JSONObject login(U u) throws JSONException {
        return r(0, "ok").put("data", new JSONObject().put("uid", u.uid).put("token", u.token)
                .put("time", System.currentTimeMillis() / 1000));
    }

    private static JSONObject r(int code, String msg) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", msg);
    }

    /** Epoch seconds, or "yyyy-MM-dd HH:mm:ss". */
    private static long secs(String s) throws ParseException {
        return s.matches("\\d+") ? Long.parseLong(s) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime() / 1000;
    }

    private static String date(long secs) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(secs * 1000));
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }
}

/*
 * Stand-in for the loan app's backend, which is not here: a small HTTP server on loopback (JDK's
 * com.sun.net.httpserver) that does the backend's work in memory for the app's requests.
 *
 * Start: java stubs/server/LoanServer.java [port, default 8090] [folder of downloadable files]
 * Tests start it in-process: new LoanServer(0, dataFile, filesFolder).
 *
 * Requests are POST forms to /<TYPE> (e.g. /Login/login); answers are {"code", "msg", "data"}.
 * Every signed request carries timeStr and sign = md5(its fields in the order below + SECRET +
 * timeStr), the same order as the app's caller; a wrong sign answers -9.
 *   Login/sendMsg (phone): phone not 11 digits starting with 1 -> -2; a closed account of the
 *       data file -> -7 (register again); else a new 6-digit code, printed here -> 0.
 *   Login/login (chan, code, from, phone): code not the last one issued to phone -> -3; else the
 *       code is used up, the user is made if new, a new session -> 0 with session and account.
 *   Login/isLogin, Login/logout, user/userInfo, user/feedback, user/headImg (keyword), user/userName
 *       (keyword, name), user/Active (keyword, page): an unknown session (keyword) -> -1.
 *       isLogin -> 0 with session and account; logout ends the session; userInfo -> account,
 *       nickName, headImgUrl; userName: 1 to 16 characters -> saved, else -4; feedback: empty
 *       content -> -4, else kept; headImg: Base64 image, empty -> -4, else served at a new
 *       /head/<n>.png that becomes headImgUrl; Active: pages of 3 activities from page 1, a page
 *       below 1 -> -4.
 *   Product/list (type): 0 all products, 1-5 that type's, else -5; with putFunc, listenerFunc,
 *       recFunc and recJson (the recommended products).
 *   Stat/event (no sign): the event is kept.
 * GET /files/<name> serves a file of the folder, honouring "Range: bytes=a-b"; /page/<id> is a
 * product's page, /icon/<id>.png its icon, /head/<n>.png an uploaded avatar.
 * Products, recommendations, activities, closed accounts and scripts come from data.tsv beside it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class LoanServer {
    public static final String SECRET = "fennotix-loan";
    private static final Map<String, String[]> SIGNED = Map.of(
            "Login/sendMsg", new String[]{"phone"},
            "Login/login", new String[]{"chan", "code", "from", "phone"},
            "Login/isLogin", new String[]{"keyword"}, "Login/logout", new String[]{"keyword"},
            "user/userInfo", new String[]{"keyword"}, "user/feedback", new String[]{"keyword"},
            "user/headImg", new String[]{"keyword"}, "user/userName", new String[]{"keyword", "name"},
            "user/Active", new String[]{"keyword", "page"}, "Product/list", new String[]{"type"});

    private final HttpServer http;
    private final File files;
    private final List<String[]> products = new ArrayList<>();
    private final List<String> recommended = new ArrayList<>();
    private final List<Map<String, Object>> activities = new ArrayList<>();
    private final List<String> closed = new ArrayList<>();
    private final Map<String, Object> config = new LinkedHashMap<>();

    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> nickNames = new ConcurrentHashMap<>();
    private final Map<String, String> heads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * The rate each answer is sent at, as over a slow mobile network; 0 sends at once.
     */
    public int bytesPerSecond = 0;

    public LoanServer(int port, File data, File files) throws IOException {
        this.files = files;
        for (String line : Files.readAllLines(data.toPath())) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 2) {
                continue;
            }
            switch (f[0]) {
                case "product" -> products.add(f);
                case "recommend" -> recommended.add(f[1]);
                case "closed" -> closed.add(f[1]);
                case "config" -> config.put(f[1], f[2]);
                case "activity" -> activities.add(Map.of("title", f[1], "time", day(f[2]), "content", f[3],
                        "status", f[4], "imageUrl", "", "linkUrl", ""));
                default -> throw new IOException("unknown row: " + line);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static long day(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (path.startsWith("files/")) {
                sendFile(ex, new File(files, new File(path.substring(6)).getName()));
            } else if (path.startsWith("head/") && images.containsKey(path)) {
                send(ex, 200, "image/png", images.get(path));
            } else if (path.startsWith("icon/")) {
                send(ex, 200, "image/png", icon(path));
            } else if (path.startsWith("page/")) {
                String id = path.substring(5);
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h3>" + name(id) + "</h3><input type=tel>"
                        + "<button>立即申请</button><div id=rec></div></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "application/json; charset=utf-8",
                        json(answer(path, form, base)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> answer(String type, Map<String, String> in, String base) {
        String[] fields = SIGNED.get(type);
        if (fields != null) {
            StringBuilder joined = new StringBuilder();
            for (String field : fields) {
                joined.append(in.getOrDefault(field, ""));
            }
            if (!md5(joined + SECRET + in.getOrDefault("timeStr", "")).equals(in.get("sign"))) {
                return result("-9", "签名错误", null);
            }
        }
        String account = sessions.get(in.getOrDefault("keyword", ""));
        switch (type) {
            case "Login/sendMsg": {
                String phone = in.getOrDefault("phone", "");
                if (!phone.matches("1\\d{10}")) {
                    return result("-2", "手机号格式不正确", null);
                }
                if (closed.contains(phone)) {
                    return result("-7", "该账号已注销，请重新注册", null);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                return result("0", "验证码已发送", null);
            }
            case "Login/login": {
                String phone = in.getOrDefault("phone", "");
                String code = in.get("code");
                if (code == null || !codes.remove(phone, code)) {
                    return result("-3", "验证码错误", null);
                }
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, phone);
                nickNames.putIfAbsent(phone, "");
                return result("0", "登录成功", Map.of("session", session, "account", phone));
            }
            case "Product/list":
                return productList(in.getOrDefault("type", ""), base);
            case "Stat/event":
                events.add(in);
                return result("0", "ok", null);
            default:
                break;
        }
        if (account == null) {
            return result("-1", "登录已失效，请重新登录", null);
        }
        switch (type) {
            case "Login/isLogin":
                return result("0", "已登录", Map.of("session", in.get("keyword"), "account", account));
            case "Login/logout":
                sessions.remove(in.get("keyword"));
                return result("0", "已退出登录", null);
            case "user/userInfo":
                return result("0", "ok", Map.of("account", account, "nickName", nickNames.getOrDefault(account, ""),
                        "headImgUrl", heads.containsKey(account) ? base + heads.get(account) : ""));
            case "user/userName": {
                String name = in.getOrDefault("name", "").trim();
                if (name.isEmpty() || name.length() > 16) {
                    return result("-4", "昵称需为1到16个字", null);
                }
                nickNames.put(account, name);
                return result("0", "昵称已保存", null);
            }
            case "user/feedback":
                if (in.getOrDefault("content", "").trim().isEmpty()) {
                    return result("-4", "请填写反馈内容", null);
                }
                in.put("account", account);
                feedback.add(in);
                return result("0", "感谢您的反馈", null);
            case "user/headImg": {
                byte[] image = Base64.getDecoder().decode(in.getOrDefault("image", ""));
                if (image.length == 0) {
                    return result("-4", "图片为空", null);
                }
                String name = "head/" + (images.size() + 1) + ".png";
                images.put(name, image);
                heads.put(account, name);
                return result("0", "头像已上传", Map.of("headImgUrl", base + name));
            }
            case "user/Active": {
                int page = Integer.parseInt(in.getOrDefault("page", "0"));
                if (page < 1) {
                    return result("-4", "页码错误", null);
                }
                List<Map<String, Object>> list = activities.subList(Math.min(activities.size(), (page - 1) * 3),
                        Math.min(activities.size(), page * 3));
                return result("0", "ok", Map.of("list", list));
            }
            default:
                return result("-404", "未知请求 " + type, null);
        }
    }

    private Map<String, Object> productList(String type, String base) {
        if (!type.matches("[0-5]")) {
            return result("-5", "类型不存在", null);
        }
        List<Object> list = new ArrayList<>();
        Object[] rec = new Object[recommended.size()];
        for (String[] p : products) {
            Map<String, Object> product = Map.of("id", p[2], "name", p[3], "url", base + "page/" + p[2],
                    "icon", base + "icon/" + p[2] + ".png");
            if (type.equals("0") || type.equals(p[1])) {
                list.add(product);
            }
            if (recommended.contains(p[2])) {
                rec[recommended.indexOf(p[2])] = product;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>(config);
        data.put("list", list);
        data.put("recJson", json(List.of(rec)));
        return result("0", "ok", data);
    }

    private String name(String id) {
        for (String[] p : products) {
            if (p[2].equals(id)) {
                return p[3];
            }
        }
        return "";
    }

    private byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, 48, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long size = file.length();
        long start = 0;
        long end = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            start = Long.parseLong(r[0]);
            end = r[1].isEmpty() ? end : Math.min(end, Long.parseLong(r[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        byte[] body = new byte[(int) Math.max(0, end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        send(ex, range == null ? 200 : 206, "application/octet-stream", body);
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(status, body.length);
            for (int at = 0; at < body.length; at += 8192) {
                if (at > 0 && bytesPerSecond > 0) {
                    Thread.sleep(8192L * 1000 / bytesPerSecond);
                }
                out.write(body, at, Math.min(8192, body.length - at));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client may close early, e.g. after reading only the size.
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, Object> result(String code, String msg, Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    public static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder s = new StringBuilder("{");
            map.forEach((k, v) -> s.append(s.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return s.append('}').toString();
        }
        if (value instanceof List<?> list) {
            StringBuilder s = new StringBuilder("[");
            list.forEach(v -> s.append(s.length() > 1 ? "," : "").append(json(v)));
            return s.append(']').toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            s.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return s.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File files = new File(args.length > 1 ? args[1] : "stubs/server/files");
        LoanServer server = new LoanServer(port, new File("stubs/server/data.tsv"), files);
        System.out.println("Loan backend stand-in on http://127.0.0.1:" + server.port() + "/ (files from " + files + ")");
    }
}

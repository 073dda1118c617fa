/*
 * BackendStub: a stand-in for the app's backend (every *.example host, answered by path under
 * /drawing/index/ and /drawing/index2/) and for WeChat's OAuth (/sns/oauth2/access_token,
 * /sns/userinfo), for local runs and tests. JDK only (com.sun.net.httpserver); users, works,
 * unlocks, avatars and drawing tasks live in memory; pictures are plain PNGs it draws itself and
 * serves under /img/<name>. It never grants membership or points: the pay paths return order data.
 * Start: BackendStub.start(port) (0 = a free port) or main(port); it binds 127.0.0.1.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Every request except an /img/ fetch has its parameters read from the query string and then the
 * form body, so a body key overrides the same query key. It is then answered under the instance
 * lock: settle() first turns each drawing task whose time has passed into a work owned by the
 * task's user, then route() dispatches on the last path segment, so a name answers the same under
 * any /drawing/ prefix. Drawing tasks therefore finish only when a later request arrives, not on a
 * timer. Route results are maps from obj() written by the small JSON writer; a null from route()
 * becomes a 404 in the same code/msg/data envelope, and any exception becomes a 500. Pictures are
 * PNG bytes in a concurrent map and are served outside the lock.
 */
public final class BackendStub {
    static { System.setProperty("java.awt.headless", "true"); }

    /** Points one prompt unlock costs. */
    static final int UNLOCK_COST = 10;
    /** A drawing task is ready this long after it was submitted. */
    static final long DRAW_MILLIS = 1500;

    static final Object[][] CATEGORIES = {{1, "Portrait"}, {2, "Landscape"}, {3, "Anime"}};
    /** category, author, style, prompt */
    static final String[][] SEED = {
        {"1", "Lin", "oil painting", "a girl with a red umbrella in the rain"},
        {"1", "Mo Bai", "watercolor", "an old fisherman smiling at sunrise"},
        {"1", "Qing Shan", "realistic", "portrait of a knight in silver armor"},
        {"1", "Lin", "cyberpunk", "a hacker with neon glasses in a dark room"},
        {"1", "Mo Bai", "sketch", "a child reading a book under a tree"},
        {"1", "Qing Shan", "oil painting", "a queen wearing a golden crown"},
        {"1", "Lin", "watercolor", "a dancer in a blue dress"},
        {"1", "Mo Bai", "realistic", "an astronaut portrait with stars reflected in the visor"},
        {"2", "Qing Shan", "watercolor", "misty mountains above a quiet lake"},
        {"2", "Lin", "oil painting", "a sunflower field under a stormy sky"},
        {"2", "Mo Bai", "cyberpunk", "a rainy city street full of neon signs"},
        {"2", "Qing Shan", "realistic", "a snowy forest cabin at night"},
        {"2", "Lin", "sketch", "an old stone bridge over a river"},
        {"2", "Mo Bai", "watercolor", "cherry blossoms along a canal in spring"},
        {"2", "Qing Shan", "oil painting", "a lighthouse on a cliff at sunset"},
        {"2", "Lin", "realistic", "a desert road under the milky way"},
        {"3", "Mo Bai", "anime", "a cat girl with a paper lantern"},
        {"3", "Qing Shan", "anime", "a giant robot standing in the rain"},
        {"3", "Lin", "chibi", "a tiny dragon eating a strawberry"},
        {"3", "Mo Bai", "anime", "a magic school on a floating island"},
        {"3", "Qing Shan", "chibi", "a fox spirit in a bamboo forest"},
        {"3", "Lin", "anime", "a boy riding a whale through the clouds"},
        {"3", "Mo Bai", "cyberpunk", "an anime swordsman on a neon rooftop"},
        {"3", "Qing Shan", "chibi", "a sleepy panda astronaut"},
    };

    static final class User {
        int id, points;
        String uid = "", mobile = "", openid = "", name = "";
        final Set<Integer> unlocked = new LinkedHashSet<>();
    }

    static final class Work {
        int id, owner, cate;
        String author, img, width, height, prompt, style;
    }

    static final class Task {
        String id, prompt, style, width, height;
        int user, w, h;
        long readyAt;
        Work work;
    }

    static final class Avatar {
        int id, user;
        String img, width, height, type, time;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Random random = new Random();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Work> works = new ArrayList<>();
    private final Map<String, Task> tasks = new HashMap<>();
    private final List<Avatar> avatars = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private int nextUser = 10001, nextWork = 1, nextAvatar = 1, nextTask = 1;

    private BackendStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        for (String[] s : SEED) {
            Work w = new Work();
            w.id = nextWork++;
            w.cate = Integer.parseInt(s[0]);
            w.author = s[1];
            w.style = s[2];
            w.prompt = s[3];
            w.width = "512";
            w.height = w.id % 3 == 0 ? "512" : "768";
            w.img = store("work_" + w.id + ".png", plain(512, Integer.parseInt(w.height), colour(w.prompt + w.style)));
            works.add(w);
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a stand-in on 127.0.0.1:port (0 = a free port). */
    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** For tests: the last SMS code issued to a number (it is also printed). */
    public synchronized String smsCode(String mobile) { return smsCodes.get(mobile); }

    /** For tests: give a user points, as a paid recharge would. */
    public synchronized void setPoints(int userId, int points) {
        User u = users.get(userId);
        if (u != null) u.points = points;
    }

    public static void main(String[] args) throws IOException {
        BackendStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.port());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                byte[] png = images.get(path.substring(5));
                if (png == null) send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", png);
                return;
            }
            Map<String, String> p = params(ex);
            Object answer;
            synchronized (this) {
                settle();
                answer = route(path, p);
            }
            int status = 200;
            if (answer == null) {
                status = 404;
                answer = fail(404, "unknown path " + path);
            }
            send(ex, status, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    json(fail(500, "server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- routes

    private Object route(String path, Map<String, String> p) {
        if (path.equals("/sns/oauth2/access_token")) return wxToken(p);
        if (path.equals("/sns/userinfo")) return wxUserInfo(p);
        if (!path.startsWith("/drawing/")) return null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        User u = users.get(num(p.get("user_id"), -1));
        switch (name) {
            case "touristLogin": {
                String uid = p.getOrDefault("uid", "");
                User found = find(x -> x.openid.isEmpty() && x.mobile.isEmpty() && x.uid.equals(uid));
                if (found == null) (found = newUser()).uid = uid;
                return ok(userJson(found));
            }
            case "smsCode": {
                String mobile = p.getOrDefault("mobile", "");
                if (!mobile.matches("\\d{11}")) return fail(400, "Please enter an 11-digit mobile number");
                String code = String.valueOf(1000 + random.nextInt(9000));
                smsCodes.put(mobile, code);
                System.out.println("[SMS to " + mobile + "] your verification code is " + code);
                return ok(null);
            }
            case "smsLogin": {
                String mobile = p.getOrDefault("mobile", "");
                String code = smsCodes.get(mobile);
                if (code == null || !code.equals(p.get("code"))) return fail(400, "Wrong verification code");
                smsCodes.remove(mobile);
                User found = find(x -> x.mobile.equals(mobile));
                if (found == null) (found = newUser()).mobile = mobile;
                return ok(userJson(found));
            }
            case "loginTencet": {
                String openid = p.getOrDefault("user_openid", "");
                if (openid.isEmpty() || openid.equals("null")) return fail(400, "Sign-in failed: no open id");
                User found = find(x -> x.openid.equals(openid));
                if (found == null) (found = newUser()).openid = openid;
                if (!p.getOrDefault("user_nick", "").isEmpty()) found.name = p.get("user_nick");
                return ok(userJson(found));
            }
            case "refreshInfo":
                return u == null ? fail(400, "User not found, please sign in again") : ok(userJson(u));
            case "unsubscribe":
                if (u == null) return fail(400, "User not found");
                users.remove(u.id);
                works.removeIf(w -> w.owner == u.id);
                avatars.removeIf(a -> a.user == u.id);
                tasks.values().removeIf(t -> t.user == u.id);
                return ok(null);
            case "vipList":
                return ok(List.of(
                        obj("id", 1, "vip_name", "Monthly", "desc", "1 month of membership", "time", 1,
                                "caseid", "vip_month", "price", "19.90", "or_price", "39.90"),
                        obj("id", 2, "vip_name", "Quarterly", "desc", "3 months of membership", "time", 3,
                                "caseid", "vip_quarter", "price", "49.90", "or_price", "99.00"),
                        obj("id", 3, "vip_name", "Yearly", "desc", "12 months of membership", "time", 12,
                                "caseid", "vip_year", "price", "99.00", "or_price", "199.00")));
            case "pointsList":
                return ok(List.of(obj("id", 1, "name", "50", "caseid", "points50", "price", "5"),
                        obj("id", 2, "name", "100", "caseid", "points100", "price", "10"),
                        obj("id", 3, "name", "150", "caseid", "points150", "price", "15")));
            case "Alipay":
            case "purchasePoints": {
                String order = p.getOrDefault("buy_order_number", "");
                if (order.isEmpty()) return obj("errorCode", 1, "errorMsg", "missing order number", "msg", "missing order number", "data", null);
                String info = "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + enc(order)
                        + "&total_amount=" + enc(p.getOrDefault("fee", "0")) + "&subject=" + enc(p.getOrDefault("body", ""));
                return obj("errorCode", 0, "errorMsg", "ok", "msg", "ok", "data", info);
            }
            case "WxPayVip":
            case "PointsWx": {
                String order = p.getOrDefault("buy_order_number", "");
                if (order.isEmpty()) return obj("errorCode", 1, "errorMsg", "missing order number", "msg", "missing order number", "data", null);
                String nonce = Long.toHexString(random.nextLong());
                String ts = String.valueOf(System.currentTimeMillis() / 1000);
                // The paySign here is only a String hash of order, nonce and time, and partnerid
                // and appid are fixed, so the app receives well-formed fields that WeChat Pay
                // itself would reject as unsigned.
                return obj("errorCode", 0, "errorMsg", "ok", "msg", "ok", "data", obj(
                        "appid", "wxstubappid", "partnerid", "1900000000",
                        "prepayid", "wx" + ts + Integer.toHexString(order.hashCode()),
                        "noncestr", nonce, "timeStamp", ts,
                        "paySign", Integer.toHexString((order + nonce + ts).hashCode()).toUpperCase()));
            }
            case "feedback":
                if (u == null) return fail(400, "User not found");
                if (p.getOrDefault("content", "").isEmpty()) return fail(400, "Empty feedback");
                System.out.println("[feedback from user " + u.id + ", " + p.get("phone") + "] " + p.get("content"));
                return ok(null);
            case "randomEntry": {
                List<Work> pub = publicWorks();
                Work w = pub.isEmpty() ? null : pub.get(random.nextInt(pub.size()));
                return ok(obj("entry", w == null ? "" : w.prompt, "style", w == null ? "" : w.style));
            }
            case "randomPortfolio": {
                List<Work> pub = new ArrayList<>(publicWorks());
                Collections.shuffle(pub, random);
                return ok(list(pub.subList(0, Math.min(9, pub.size())), u));
            }
            case "slideshow": {
                List<Work> pub = publicWorks();
                return ok(list(pub.subList(0, Math.min(5, pub.size())), u));
            }
            case "getCateList":
                return ok(Arrays.stream(CATEGORIES).map(c -> obj("id", c[0], "name", c[1])).collect(Collectors.toList()));
            case "getproducv2": {
                String search = p.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
                int cid = num(p.get("c_id"), -1);
                List<Work> found = new ArrayList<>(publicWorks());
                if (!search.isEmpty()) {
                    found.removeIf(w -> !(w.prompt + "\n" + w.style + "\n" + w.author).toLowerCase(Locale.ROOT).contains(search));
                    Collections.reverse(found);
                } else if (cid > 0) {
                    found.removeIf(w -> w.cate != cid);
                    Collections.reverse(found);
                } else if (cid == -1) {
                    Collections.reverse(found);
                } else if (cid != 0) {
                    found.clear();
                }
                return ok(page(list(found, u), p, cid == 0 && search.isEmpty()));
            }
            case "getUserproduc": {
                if (u == null) return fail(400, "User not found, please sign in again");
                List<Work> found = new ArrayList<>();
                if ("1".equals(p.get("unlock"))) {
                    for (int id : u.unlocked) {
                        Work w = work(id);
                        if (w != null) found.add(w);
                    }
                } else {
                    for (Work w : works) if (w.owner == u.id) found.add(w);
                }
                Collections.reverse(found);
                return ok(page(list(found, u), p, false));
            }
            case "delUserproduc": {
                if (u == null) return fail(400, "User not found, please sign in again");
                Set<Integer> ids = ids(p.get("p_id"));
                works.removeIf(w -> w.owner == u.id && ids.contains(w.id));
                u.unlocked.removeAll(ids);
                return ok(null);
            }
            case "getUserAcatar": {
                if (u == null) return fail(400, "User not found, please sign in again");
                List<Object> found = new ArrayList<>();
                for (Avatar a : avatars) {
                    if (a.user == u.id) found.add(0, obj("id", a.id, "imgurl", a.img, "width", a.width,
                            "height", a.height, "type", a.type, "creation_time", a.time));
                }
                return ok(page(found, p, false));
            }
            case "delAcatar": {
                if (u == null) return fail(400, "User not found, please sign in again");
                Set<Integer> ids = ids(p.get("p_id"));
                avatars.removeIf(a -> a.user == u.id && ids.contains(a.id));
                return ok(null);
            }
            case "isUserUnol": {
                Work w = work(num(p.get("c_id"), -1));
                if (w == null) return fail(404, "Work not found");
                return ok(obj("unlock", mayView(u, w) ? 1 : 0));
            }
            case "unlockworks": {
                if (u == null) return fail(400, "Please sign in first");
                Work w = work(num(p.get("id"), -1));
                if (w == null) return fail(404, "Work not found");
                if (mayView(u, w)) return ok(obj("unlock", 1), "Already unlocked");
                if (u.points < UNLOCK_COST) return fail(400, "Not enough points: unlocking a prompt costs " + UNLOCK_COST + ", please recharge");
                u.points -= UNLOCK_COST;
                u.unlocked.add(w.id);
                return ok(obj("unlock", 1), "Unlocked");
            }
            case "avatarGenera":
                return u == null ? fail(400, "Please sign in first") : avatar(u, p);
            case "VolcanoPainting": {
                if (u == null) return fail(400, "Please sign in first");
                String text = p.getOrDefault("text", "").trim();
                if (text.isEmpty()) return fail(400, "Please enter a prompt");
                Task t = new Task();
                t.id = "task" + nextTask++;
                t.user = u.id;
                t.prompt = text;
                t.style = p.getOrDefault("style", "");
                t.w = Math.max(64, Math.min(2048, num(p.get("width"), 512)));
                t.h = Math.max(64, Math.min(2048, num(p.get("height"), 512)));
                t.width = String.valueOf(t.w);
                t.height = String.valueOf(t.h);
                t.readyAt = System.currentTimeMillis() + DRAW_MILLIS;
                tasks.put(t.id, t);
                return ok(obj("taskId", t.id));
            }
            case "getdranimg": {
                Task t = tasks.get(p.getOrDefault("taskId", ""));
                if (t == null || (u != null && t.user != u.id)) return fail(444, "Drawing task not found");
                boolean done = t.work != null;
                return ok(obj("style", t.style, "img", done ? t.work.img : "", "width", t.width, "hight", t.height,
                        "entry", t.prompt, "id", done ? t.work.id : 0, "status", done ? 1 : 0));
            }
            default:
                return null;
        }
    }

    /** Finishes the drawing tasks whose time has come: renders them and adds them as works. */
    private void settle() {
        long now = System.currentTimeMillis();
        for (Task t : tasks.values()) {
            if (t.work != null || t.readyAt > now) continue;
            User owner = users.get(t.user);
            Work w = new Work();
            w.id = nextWork++;
            w.owner = t.user;
            w.author = owner == null ? "" : display(owner);
            w.prompt = t.prompt;
            w.style = t.style;
            w.width = t.width;
            w.height = t.height;
            w.img = store("draw_" + t.id + ".png", plain(t.w, t.h, colour(t.prompt + t.style)));
            works.add(w);
            t.work = w;
        }
    }

    private Object avatar(User u, Map<String, String> p) {
        String type = p.getOrDefault("type", "pixar");
        BufferedImage src = null;
        try {
            String b64 = p.getOrDefault("img", "");
            if (b64.contains("base64,")) b64 = b64.substring(b64.indexOf("base64,") + 7);
            src = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
        } catch (Exception ignored) {
            // not a picture: a plain one stands in
        }
        int tint = colour(type);
        if (src == null) src = plain(512, 512, colour(u.id + type));
        double scale = Math.min(1.0, 512.0 / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) (src.getWidth() * scale)), h = Math.max(1, (int) (src.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.setColor(new Color((tint >> 16) & 255, (tint >> 8) & 255, tint & 255, 110));
        g.fillRect(0, 0, w, h);
        g.dispose();
        Avatar a = new Avatar();
        a.id = nextAvatar++;
        a.user = u.id;
        a.type = type;
        a.width = String.valueOf(w);
        a.height = String.valueOf(h);
        a.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        a.img = store("avatar_" + a.id + ".png", out);
        avatars.add(a);
        return ok(obj("img", a.img, "id", String.valueOf(a.id)));
    }

    // ---------------------------------------------------------------- WeChat OAuth

    private Object wxToken(Map<String, String> p) {
        String code = p.getOrDefault("code", "");
        if (code.isEmpty() || code.equals("null")) return obj("errcode", 40029, "errmsg", "invalid code", "msg", "invalid code");
        // The openid comes from a hash of the code alone, so the same code can be redeemed again
        // and gives the same openid each time, while two codes from one person give different
        // openids. WeChat accepts a code only once, expires it within minutes, and gives each user
        // one openid per app whatever the code.
        String openid = "o" + String.format("%08x", code.hashCode() * 0x9E3779B1) + "stub";
        String token = "at_" + Long.toHexString(random.nextLong());
        // Tokens stay in this map until the server stops, so the 7200-second expires_in is
        // reported but never enforced; WeChat rejects an access token once it has expired.
        tokens.put(token, openid);
        return obj("access_token", token, "expires_in", 7200, "refresh_token", "rt_" + token.substring(3),
                "openid", openid, "scope", "snsapi_userinfo", "unionid", "u" + openid, "errcode", 0, "errmsg", "ok", "msg", "ok");
    }

    private Object wxUserInfo(Map<String, String> p) {
        String openid = tokens.get(p.getOrDefault("access_token", ""));
        if (openid == null || !openid.equals(p.getOrDefault("openid", openid))) {
            return obj("errcode", 40001, "errmsg", "invalid access_token", "msg", "invalid access_token");
        }
        String img = "wx_" + openid + ".png";
        if (!images.containsKey(img)) store(img, plain(132, 132, colour(openid)));
        return obj("openid", openid, "nickname", "WeChat user " + openid.substring(1, 5), "sex", 0,
                "headimgurl", base + "/img/" + img, "unionid", "u" + openid, "errcode", 0, "errmsg", "ok", "msg", "ok");
    }

    // ---------------------------------------------------------------- records

    private User newUser() {
        User u = new User();
        u.id = nextUser++;
        users.put(u.id, u);
        return u;
    }

    private User find(Predicate<User> test) {
        for (User u : users.values()) if (test.test(u)) return u;
        return null;
    }

    private static String display(User u) {
        return !u.name.isEmpty() ? u.name : !u.mobile.isEmpty() ? u.mobile : String.valueOf(u.id);
    }

    private static Map<String, Object> userJson(User u) {
        return obj("user_id", u.id, "mobile", u.mobile, "user_name", u.name, "is_vip", "0",
                "expira_time", null, "points", String.valueOf(u.points));
    }

    private Work work(int id) {
        for (Work w : works) if (w.id == id) return w;
        return null;
    }

    private List<Work> publicWorks() {
        return works.stream().filter(w -> w.owner == 0).collect(Collectors.toList());
    }

    private static boolean mayView(User u, Work w) {
        return u != null && (w.owner == u.id || u.unlocked.contains(w.id));
    }

    private static List<Object> list(List<Work> ws, User u) {
        List<Object> out = new ArrayList<>();
        for (Work w : ws) {
            out.add(obj("id", w.id, "name", w.author, "user_name", w.author, "user_id", w.owner, "img", w.img,
                    "width", w.width, "hight", w.height, "cate_id", w.cate, "entry", w.prompt,
                    "describe", w.prompt, "style", w.style, "unlock", mayView(u, w) ? "1" : "0"));
        }
        return out;
    }

    /** One page (from 1) of `size`; wrap = past the end starts again (the hot list's "change batch"). */
    private static Map<String, Object> page(List<Object> all, Map<String, String> p, boolean wrap) {
        int size = Math.max(1, Math.min(100, num(p.get("size"), 10)));
        int page = Math.max(1, num(p.get("page"), 1));
        if (wrap && !all.isEmpty()) page = (page - 1) % ((all.size() + size - 1) / size) + 1;
        int from = Math.min(all.size(), (page - 1) * size);
        return obj("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))), "total", all.size());
    }

    private static Set<Integer> ids(String s) {
        Set<Integer> ids = new HashSet<>();
        Matcher m = Pattern.compile("\\d+").matcher(s == null ? "" : s);
        while (m.find()) ids.add(Integer.parseInt(m.group()));
        return ids;
    }

    private static int num(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ---------------------------------------------------------------- pictures

    private String store(String name, BufferedImage img) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            images.put(name, b.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return base + "/img/" + name;
    }

    private static BufferedImage plain(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** A colour from a hash of the text, never too dark. */
    private static int colour(String text) {
        int h = text.hashCode() * 0x9E3779B1;
        return (h ^ (h >>> 15)) & 0xFFFFFF | 0x303030;
    }

    // ---------------------------------------------------------------- JSON

    private static Map<String, Object> ok(Object data) { return ok(data, "ok"); }

    private static Map<String, Object> ok(Object data, String msg) { return obj("code", 200, "msg", msg, "data", data); }

    private static Map<String, Object> fail(int code, String msg) { return obj("code", code, "msg", msg, "data", null); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object v : (Collection<?>) o) {
                sb.append(sep);
                write(sb, v);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}

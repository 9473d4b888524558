// Stand-in for the app's backend (the Uapi server and the outside world around it): in-memory state from a seed, on 127.0.0.1:80 and :443.
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Gson GSON = new Gson();
    static final String API = "http://api.example/", IMG = "http://img.example/", APK = API + "__apk/pay.apk";
    static final Pattern DO = Pattern.compile("/do/([^/]+)/ac/([^/]+)");
    static final SecureRandom RANDOM = new SecureRandom();
    static State s;
    // Controller/action -> the failure its next request answers with (set by POST /__fail).
    static final Map<String, Integer> FAILS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        s = State.load(Files.readString(Path.of(args[0])));
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/server/keystore.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer srv : List.of(HttpServer.create(new InetSocketAddress(lo, 80), 0), https)) {
            srv.createContext("/", StubServer::handle);
            srv.setExecutor(Executors.newCachedThreadPool());
            srv.start();
        }
        System.out.println("StubServer on " + lo.getHostAddress() + ":80 and :443, seed " + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8", note = "";
        int status = 200;
        byte[] out;
        try {
            Req r = new Req(ex);
            Matcher m = DO.matcher(path);
            synchronized (StubServer.class) {
                boolean uapi = m.find();
                String k = uapi ? m.group(1).toLowerCase() + "/" + m.group(2).toLowerCase() : "";
                if (uapi && !(ex instanceof HttpsExchange)) {
                    // Credentials and keys travel only over TLS: the Uapi refuses plain http.
                    status = 403;
                    out = "https only".getBytes(StandardCharsets.UTF_8);
                } else if (uapi && FAILS.containsKey(k)) {
                    // A failure the tests asked for: the server's 500, or an answer with the given code.
                    int code = FAILS.remove(k);
                    status = code == 500 ? 500 : 200;
                    note = "failed " + code;
                    out = (code == 500 ? "server error" : res(code, "failure", null).toString()).getBytes(StandardCharsets.UTF_8);
                } else if (uapi) {
                    JsonObject j;
                    try {
                        j = api(k, r);
                    } catch (Fail f) {
                        j = res(f.code, f.getMessage(), null);
                    }
                    note = "code " + j.get("code");
                    out = j.toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/__seed")) {
                    s = State.load(new String(r.body, StandardCharsets.UTF_8));
                    FAILS.clear();
                    out = res(10000, "seeded", null).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/__fail")) {
                    FAILS.put(r.get("api").toLowerCase(), r.get("code").isEmpty() ? 500 : Integer.parseInt(r.get("code")));
                    out = res(10000, "next " + r.get("api") + " fails", null).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    String t = world(path, r);
                    type = t != null ? "text/plain; charset=utf-8" : path.endsWith(".apk") ? "application/vnd.android.package-archive"
                            : Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(path), "image/jpeg");
                    out = t != null ? t.getBytes(StandardCharsets.UTF_8) : path.equals("/__apk/pay.apk")
                            ? ("APK stand-in, version " + s.version).getBytes() : s.files.get(path.substring(1));
                    if (out == null || t != null && t.startsWith("no ")) status = 404;
                    if (out == null) out = "not found".getBytes();
                }
            }
        } catch (Exception e) {
            status = 500;
            out = e.toString().getBytes(StandardCharsets.UTF_8);
            e.printStackTrace();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + status + " " + note);
    }

    // The outside world: the merchant's Alipay app authorising, the customer paying. Null: not one of these.
    static String world(String path, Req r) {
        Merchant mc = s.merchant;
        if (path.equals("/__authorize")) {
            if (!r.get("merchant").equals(mc.pid) || !r.get("uid").isEmpty() && !r.get("uid").equals(mc.uid)) return "no such merchant";
            mc.app_auth_token = "apptoken_" + token();
            return "authorised";
        }
        if (path.equals("/__pay")) {
            Order d = order(r.get("order"));
            if (d == null || !d.status.equals("0")) return "no unpaid order " + r.get("order");
            paid(d);
            return "paid";
        }
        return null;
    }

    static JsonObject api(String k, Req r) {
        Merchant mc = s.merchant;
        switch (k) {
            case "user/ali_auth_login":
                return ok(o("alipay", API + "__authorize?merchant=" + mc.pid,
                        "config", o("appid", mc.appid, "merchant", mc.pid, "rsaprivatekey", mc.rsaprivatekey)));
            case "user/get_ali_auth_token":
                if (mc.pid.isEmpty() || !r.get("auth_code").equals("auth_" + mc.pid)) throw new Fail(10001, "授权失败，请重新登录");
                mc.token = token();
                return ok(o("user_id", mc.user_id, "uid", mc.uid, "token", mc.token,
                        "app_auth_token", mc.app_auth_token.isEmpty() ? null : mc.app_auth_token));
            case "user/login":
                for (Staff f : s.staff) {
                    if (f.username.equals(r.get("username")) && f.password.equals(r.get("password"))) {
                        f.token = token();
                        return ok(o("id", f.id, "upid", mc.uid, "token", f.token, "phone", f.phone, "username", f.username,
                                "nickname", f.nickname, "email", f.email, "status", f.status));
                    }
                }
                throw new Fail(10001, "账号或密码错误");
            case "index/version":
                return ok(o("version", s.version, "download", APK));
            case "index/get_time":
                return ok(now());
        }
        Staff me = who(r);
        String scope = !r.get("eid").isEmpty() ? r.get("eid") : me != null ? me.id : null;
        long today = day(LocalDate.now()), month = day(LocalDate.now().withDayOfMonth(1));
        switch (k) {
            case "user/_serch":
                return ok(o("app_auth_token", mc.app_auth_token));
            case "home/get_goods_type": {
                JsonArray a = new JsonArray();
                for (Category c : s.categories) {
                    a.add(o("id", c.id, "uid", mc.uid, "name", c.name, "status", c.status, "pid", c.pid, "name_en", c.name_en,
                            "addtime", "" + c.addtime, "updatetime", "" + c.updatetime, "note", c.note, "icon", c.icon));
                }
                return ok(a);
            }
            case "home/history_by_order": {
                List<Order> l = orders(scope, 0, "");
                long n = l.stream().filter(d -> d.addtime >= today).count();
                return ok(o("count_distory", "" + l.size(), "count_today", "" + n, "total", sum(l)));
            }
            case "home/history_month_order": {
                List<Order> l = orders(scope, month, r.get("gid"));
                return ok(o("total_month", sum(l), "goods", page(l, StubServer::row, r)));
            }
            case "home/history_bill_order":
            case "staff/history_month_order": {
                List<Order> w = orders(scope, day(LocalDate.now().minusDays(6)), ""), l = orders(scope, month, "");
                return ok(o("week", o("total_week", sum(w), "goods", page(w, StubServer::row, r)),
                        "month", o("total_month", sum(l), "goods", page(l, StubServer::row, r))));
            }
            case "home/profit_serch":
            case "staff/profit_serch": {
                long from, to;
                try {
                    from = day(LocalDate.parse(r.get("begintime")));
                    to = day(LocalDate.parse(r.get("endtime")).plusDays(1));
                } catch (RuntimeException e) {
                    throw new Fail(10001, "时间格式错误");
                }
                List<Order> l = orders(scope, 0, "").stream().filter(d -> d.addtime < to && d.addtime >= from).collect(Collectors.toList());
                return ok(o("goods", page(l, StubServer::row, r).get("result"), "total", l.size(), "custom_total", sum(l)));
            }
            case "home/share_link":
                return ok(o("link", s.share_link));
            case "goods/index": {
                String t = r.get("type");
                List<Goods> l = s.goods.stream().filter(g -> t.isEmpty() || g.goods_type.equals(t))
                        .sorted(Comparator.comparing((Goods g) -> num(g.id)).reversed()).collect(Collectors.toList());
                return ok(page(l, g -> o("id", g.id, "goods_name", g.goods_name, "goods_type", catName(g.goods_type),
                        "price", g.price, "images", g.images, "url", IMG), r));
            }
            case "goods/del":
                if (!s.goods.removeIf(g -> g.id.equals(r.get("id")))) throw new Fail(10001, "删除失败");
                return res(10000, "删除成功", null);
            case "goods/add": {
                if (cat(r.get("goods_type")) == null) throw new Fail(10001, "请选择商品分类");
                BigDecimal p = num(r.get("price"));
                if (r.get("goods_name").isEmpty() || p.signum() <= 0) throw new Fail(10001, "请填写商品名和价格");
                Goods g = new Goods();
                g.id = id();
                g.goods_type = r.get("goods_type");
                g.goods_name = r.get("goods_name");
                g.price = money(p);
                g.images = r.get("images");
                s.goods.add(g);
                return res(10000, "添加成功", o("id", g.id));
            }
            case "goods/upload":
            case "huabei/upload": {
                byte[] b = r.files.get("file");
                if (b == null) throw new Fail(10001, "上传失败");
                String n = r.names.get("file"), img = "uploads/" + id() + (n.contains(".") ? n.substring(n.lastIndexOf('.')) : ".jpg");
                s.files.put(img, b);
                return ok(o("url", IMG, "img", img));
            }
            case "huabei/delfile":
                if (s.files.remove(r.get("file").replaceFirst("^/", "")) == null) throw new Fail(10001, "文件不存在");
                return res(10000, "删除成功", null);
            case "huabei/add":
                for (Product p : s.products) {
                    if (p.product_name_en.equals(r.get("type"))) {
                        p.is_auth = 0;
                        p.application = new HashMap<>(r.p);
                        p.application.remove("token");
                        return res(10000, "提交成功", null);
                    }
                }
                throw new Fail(10001, "没有该产品");
            case "goodstype/add": {
                String n = r.get("name").trim();
                if (n.isEmpty()) throw new Fail(10001, "请填写分类");
                if (s.categories.stream().anyMatch(c -> c.name.equals(n))) throw new Fail(10003, "该分类已存在");
                Category c = new Category();
                c.id = id();
                c.name = n;
                c.pid = r.get("pid");
                c.addtime = c.updatetime = now();
                s.categories.add(c);
                return res(10000, "添加成功", o("id", c.id));
            }
            case "goodstype/del": {
                Category c = cat(r.get("id"));
                if (c == null) throw new Fail(10001, "没有该分类");
                if (s.goods.stream().anyMatch(g -> g.goods_type.equals(c.id))) throw new Fail(10005, "该分类下存在商品");
                s.categories.remove(c);
                return res(10000, "删除成功", null);
            }
            case "goods/get_rate":
                return ok(s.rates);
            case "goods/qrcode": {
                Order d = newOrder(me, r);
                // The qr_code leads to this server's /__pay, which marks the order paid, where
                // Alipay's precreate gives a code for its own payment page.
                return ok(o("alipay_trade_precreate_response", o("code", "10000", "msg", "Success",
                        "out_trade_no", d.order_no, "qr_code", API + "__pay?order=" + d.order_no)));
            }
            case "goods/barcode": {
                String a = r.get("auth_code");
                if (!a.matches("(28|25)\\d{16}")) {
                    return ok(o("alipay_trade_pay_response", o("code", 40004, "msg", "Business Failed", "sub_msg", "支付失败")));
                }
                Order d = newOrder(me, r);
                if (a.startsWith("28")) paid(d);
                return ok(o("alipay_trade_pay_response", o("code", d.status.equals("1") ? 10000 : 10003,
                        "msg", d.status.equals("1") ? "Success" : "order success pay inprocess", "out_trade_no", d.order_no)));
            }
            case "order/pol_order": {
                Order d = order(r.get("order_no"));
                return d != null && !d.status.equals("0") ? res(10000, "支付成功", null) : res(10001, "未支付", null);
            }
            case "order/refund": {
                Order d = order(r.get("out_trade_no"));
                if (d == null || !d.status.equals("1") || d.addtime <= now() - 86400
                        || num(r.get("refund_amount")).compareTo(num(d.total_amount)) != 0) throw new Fail(10001, "退款失败");
                d.status = "-4";
                return res(10000, "退款成功", null);
            }
            case "member/index": {
                JsonElement p = GSON.toJsonTree(s.products);
                if (me != null) {
                    return ok(o("id", me.id, "username", me.username, "user_id", mc.user_id, "face", "", "phone", me.phone,
                            "email", me.email, "nick_name", me.nickname, "status", me.status, "product", p));
                }
                return ok(o("id", mc.uid, "username", mc.username, "user_id", mc.user_id, "face", mc.face, "phone", mc.phone,
                        "email", mc.email, "nick_name", mc.nick_name, "status", mc.status, "product", p));
            }
            case "member/edit":
                mc.nick_name = r.get("nick_name");
                mc.phone = r.get("phone");
                mc.email = r.get("email");
                return res(10000, "修改成功", null);
            case "staff/index": {
                if (s.staff.isEmpty()) throw new Fail(10003, "暂无员工");
                JsonArray a = new JsonArray();
                for (Staff f : s.staff) {
                    a.add(o("id", f.id, "upid", mc.uid, "username", f.username, "nickname", f.nickname, "phone", f.phone, "email", f.email));
                }
                return ok(a);
            }
            case "staff/add": {
                boolean taken = staffNamed(r.get("username")) != null;
                if (r.get("type").equals("s")) return taken ? res(10000, "账号已存在", null) : res(10005, "账号可用", null);
                if (taken) throw new Fail(10002, "账号已存在");
                Staff f = new Staff();
                f.id = id();
                f.username = r.get("username");
                f.password = r.get("password");
                f.nickname = r.get("nickname");
                f.phone = r.get("phone");
                s.staff.add(f);
                return res(10000, "添加成功", o("id", f.id));
            }
            case "staff/edit": {
                if (me != null) {
                    me.nickname = r.get("nickname");
                    me.phone = r.get("phone");
                    me.email = r.get("email");
                    return res(10000, "修改成功", null);
                }
                Staff f = staff(r.get("eid")), other = staffNamed(r.get("username"));
                if (f == null) throw new Fail(10001, "没有该员工");
                if (other != null && other != f) throw new Fail(10002, "账号已存在");
                f.username = r.get("username");
                if (r.p.containsKey("password")) f.password = r.get("password");
                f.nickname = r.get("nickname");
                f.phone = r.get("phone");
                return res(10000, "修改成功", null);
            }
            case "staff/del":
                if (!s.staff.removeIf(f -> f.id.equals(r.get("eid")))) throw new Fail(10001, "没有该员工");
                return res(10000, "删除成功", null);
            default:
                throw new Fail(10001, "no such endpoint " + k);
        }
    }

    // Owner: uid + token (returns null). Staff: uid = own id, upid = owner's uid, own token.
    static Staff who(Req r) {
        String uid = r.get("uid"), token = r.get("token");
        if (!r.get("upid").isEmpty()) {
            Staff f = staff(uid);
            if (f != null && r.get("upid").equals(s.merchant.uid) && !f.token.isEmpty() && f.token.equals(token)) return f;
        } else if (uid.equals(s.merchant.uid) && !s.merchant.token.isEmpty() && s.merchant.token.equals(token)) {
            return null;
        }
        throw new Fail(10002, "登录已失效，请重新登录");
    }

    static Order newOrder(Staff me, Req r) {
        Goods g = s.goods.stream().filter(x -> x.id.equals(r.get("id"))).findFirst().orElse(null);
        BigDecimal t = num(r.get("total"));
        if (g == null || t.signum() <= 0) throw new Fail(10001, "订单生成错误");
        Order d = new Order();
        d.id = id();
        d.order_no = "NO" + d.id;
        d.goods = g.id;
        d.gid = g.goods_type;
        d.goods_name = g.goods_name;
        d.images = g.images;
        d.total_amount = money(t);
        d.status = "0";
        d.addtime = now();
        d.eid = me == null ? "" : me.id;
        s.orders.add(d);
        return d;
    }

    static void paid(Order d) {
        d.status = "1";
        d.trade_no = "TN" + d.id;
    }

    // Paid and refunded orders of the scope (a staff id, or null for all) since `from`, newest first.
    static List<Order> orders(String scope, long from, String gid) {
        return s.orders.stream().filter(d -> (d.status.equals("1") || d.status.equals("-4")) && d.addtime >= from
                        && (scope == null || scope.equals(d.eid)) && (gid.isEmpty() || gid.equals(d.gid)))
                .sorted(Comparator.comparingLong((Order d) -> d.addtime).reversed()).collect(Collectors.toList());
    }

    static JsonObject row(Order d) {
        return o("gid", d.gid, "id", d.id, "order_no", d.order_no, "goods_name", d.goods_name, "total_amount", d.total_amount,
                "status", d.status, "addtime", "" + d.addtime, "images", d.images, "url", IMG, "trade_no", d.trade_no,
                "gid_cn", catName(d.gid), "mark", "");
    }

    static <T> JsonObject page(List<T> l, Function<T, JsonObject> f, Req r) {
        int page = Math.max(1, num(r.get("page")).intValue()), count = num(r.get("count")).intValue();
        if (count <= 0) count = 20;
        JsonArray a = new JsonArray();
        l.stream().skip((long) (page - 1) * count).limit(count).forEach(x -> a.add(f.apply(x)));
        return o("total", l.size(), "result", a);
    }

    static String sum(List<Order> l) {
        return money(l.stream().filter(d -> d.status.equals("1")).map(d -> num(d.total_amount)).reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    static Order order(String no) {
        return s.orders.stream().filter(d -> d.order_no.equals(no)).findFirst().orElse(null);
    }

    static Category cat(String id) {
        return s.categories.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    static String catName(String id) {
        Category c = cat(id);
        return c == null ? "" : c.name;
    }

    static Staff staff(String id) {
        return s.staff.stream().filter(f -> f.id.equals(id)).findFirst().orElse(null);
    }

    static Staff staffNamed(String name) {
        return s.staff.stream().filter(f -> f.username.equals(name)).findFirst().orElse(null);
    }

    static BigDecimal num(String v) {
        try {
            return new BigDecimal(v.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static long day(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static String id() {
        return String.valueOf(s.seq++);
    }

    static String token() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    static JsonObject ok(Object data) {
        return res(10000, "success", data);
    }

    static JsonObject res(int code, String msg, Object data) {
        return o("code", code, "msg", msg, "data", data);
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
        }
        return j;
    }
}

class Fail extends RuntimeException {
    final int code;

    Fail(int code, String msg) {
        super(msg);
        this.code = code;
    }
}

// Query string plus a form-encoded or multipart body.
class Req {
    final Map<String, String> p = new HashMap<>(), names = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final byte[] body;

    Req(HttpExchange ex) throws IOException {
        form(ex.getRequestURI().getRawQuery());
        body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) {
            multipart(ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else if (ct == null || ct.contains("urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8));
        }
    }

    String get(String k) {
        return p.getOrDefault(k, "");
    }

    void form(String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            String[] a = kv.split("=", 2);
            try {
                p.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
            } catch (IllegalArgumentException e) {
                p.put(a[0], a.length > 1 ? a[1] : "");
            }
        }
    }

    void multipart(String boundary) {
        byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(d, 0);
        while (i >= 0 && i + d.length + 2 <= body.length && body[i + d.length] != '-') {
            int start = i + d.length + 2, next = indexOf(d, start), he = indexOf("\r\n\r\n".getBytes(), start);
            if (next < 0 || he < 0) return;
            String head = new String(body, start, he - start, StandardCharsets.UTF_8), name = attr(head, "name"), file = attr(head, "filename");
            byte[] v = Arrays.copyOfRange(body, he + 4, next - 2);
            if (file != null) {
                files.put(name, v);
                names.put(name, file);
            } else {
                p.put(name, new String(v, StandardCharsets.UTF_8));
            }
            i = next;
        }
    }

    static String attr(String head, String a) {
        Matcher m = Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    int indexOf(byte[] d, int from) {
        outer:
        for (int i = from; i <= body.length - d.length; i++) {
            for (int j = 0; j < d.length; j++) {
                if (body[i + j] != d[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

// The seed's format; times <= 0 are offsets in seconds from now.
class State {
    Merchant merchant = new Merchant();
    List<Product> products = new ArrayList<>();
    List<Staff> staff = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<Goods> goods = new ArrayList<>();
    List<Order> orders = new ArrayList<>();
    JsonArray rates = new JsonArray();
    String version = "1.1.1", share_link = "";
    transient Map<String, byte[]> files = new HashMap<>();
    transient long seq = 1;

    static State load(String json) {
        State t = StubServer.GSON.fromJson(json, State.class);
        long now = StubServer.now();
        List<String> ids = new ArrayList<>(List.of(t.merchant.uid));
        for (Category c : t.categories) {
            c.addtime = c.addtime <= 0 ? now + c.addtime : c.addtime;
            c.updatetime = c.updatetime <= 0 ? c.addtime : c.updatetime;
            ids.add(c.id);
        }
        t.staff.forEach(f -> ids.add(f.id));
        t.goods.forEach(g -> ids.add(g.id));
        t.orders.forEach(d -> ids.add(d.id));
        t.seq = ids.stream().mapToLong(i -> StubServer.num(i).longValue()).max().orElse(0) + 1;
        for (Order d : t.orders) {
            d.addtime = d.addtime <= 0 ? now + d.addtime : d.addtime;
            d.total_amount = StubServer.money(StubServer.num(d.total_amount));
            if (d.id.isEmpty()) d.id = String.valueOf(t.seq++);
            if (d.order_no.isEmpty()) d.order_no = "NO" + d.id;
            if (d.trade_no.isEmpty() && !d.status.equals("0")) d.trade_no = "TN" + d.id;
            for (Goods g : t.goods) {
                if (g.id.equals(d.goods)) {
                    d.gid = d.gid.isEmpty() ? g.goods_type : d.gid;
                    d.goods_name = d.goods_name.isEmpty() ? g.goods_name : d.goods_name;
                    d.images = d.images.isEmpty() ? g.images : d.images;
                }
            }
        }
        return t;
    }
}

class Merchant {
    String uid = "", user_id = "", username = "", nick_name = "", phone = "", email = "", face = "", status = "1";
    String appid = "", pid = "", rsaprivatekey = "", app_auth_token = "", token = "";
}

class Product {
    String product_name_en = "";
    int is_open = 1, is_auth = -1;
    Map<String, String> application;
}

class Staff {
    String id = "", username = "", password = "", nickname = "", phone = "", email = "", status = "1", token = "";
}

class Category {
    String id = "", name = "", pid = "-1", status = "1", name_en = "", note = "", icon = "";
    long addtime, updatetime;
}

class Goods {
    String id = "", goods_type = "", goods_name = "", price = "", images = "";
}

class Order {
    String id = "", order_no = "", trade_no = "", goods = "", gid = "", goods_name = "", images = "", total_amount = "", status = "1", eid = "";
    long addtime;
}

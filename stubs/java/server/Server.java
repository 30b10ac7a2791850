/*
 * Stand-in for the MythCall backend: the endpoints MythApiClient posts to (apiBaseUrl + "<Name>.do",
 * "<group>=" + GBK-URL-encoded JSON), the comments list, images and pages of the other fixed hosts.
 * Plain JDK (com.sun.net.httpserver); state in memory; content from data.json beside this file.
 * Point the app at it with -Dmythcall.server=<base URL> (ApiClient.host).
 *   Run:   java stubs/java/server/Server.java [port]      (from the project root; default port 8086)
 *   Tests: Server s = Server.start(0); s.baseUrl(); s.smsCode(tel); s.markPaid(s.lastOrderNo(tel)); s.orderStatus(no); s.stop();
 * POST /ita/config is the one-key sign-in's auth server (ita_config.properties; a sign-in service, not rebuilt):
 * it hands the request's app key back as the app id, so the sign-in SDK stand-in is reached.
 * Every request but the GETs carries "token" (AES of the China-time minute, key of ObvetroNative.blur1)
 * and "tk" (AES of time to the second + telNum, key of blur2), checked here as the app's CipherUtil makes them.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the app's requests from state held only in this object's maps, so accounts, SMS codes,
 * orders and call-back requests are lost on stop, and no SMS, payment, telephony or weather
 * service is ever reached. Tests take the place of those services: they read codes through
 * smsCode, pay through markPaid and move the calendar with advanceDays.
 */
public class Server {
    static final String K1 = "mythcall-stub-k1", K2 = "mythcall-stub-k2"; // blur1/blur2 of stubs/native/imgblur.c
    static final TimeZone CHINA = TimeZone.getTimeZone("GMT+08");
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /** Endpoints that hand out a piece of data.json as it stands. */
    static final Map<String, String> CONTENT = Map.of("System_getSystemParams", "sysParams",
            "System_checkShouldReloadSystemData", "updateDateList", "System_getVIPLevels", "vipLevelsList",
            "System_getSellPackages", "sellPackages", "System_getDiscoveryItemsList", "discoveryItems",
            "System_getEarnMinExtraList", "earnMinExtraList", "System_getGoodsForExchange", "goods");
    /** Endpoints served without an existing account. */
    static final Set<String> OPEN = Set.of("Account_checkUserNotExist", "Account_getVerifyCodeViaSMS",
            "Account_verifySMSCode", "Account_createAccount", "Account_login", "Account_transferAccount",
            "Account_setOrderStatusFailed", "Account_checkUpdate", "Client_queryClientUpdate", "Phone_callBack",
            "Activity_getANews", "Activity_getMediaList");

    static class Account {
        String tel, password, invite, sipPassword, created, head, device, backupTime;
        String nickName = "", userAddr = "", birthday = "", alipayAccount = "", personalSign = "";
        int minutes, score, paid, seqSign, draws;
        final Map<String, String> last = new HashMap<>();    // what -> last day it was done
        final Map<String, Integer> daily = new HashMap<>();  // what + day -> times that day
        final List<Object> contacts = new ArrayList<>();
        final List<Map<String, Object>> activities = new ArrayList<>(), scoreEvents = new ArrayList<>();
    }

    private final HttpServer http;
    private final String base;
    private final Map<String, Object> data, sys;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> verified = new HashSet<>(), usedCodes = new HashSet<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    /** Call-back requests, "caller>callee". */
    public final List<String> callBacks = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1, newsTurn, dayOffset;

    private Server(int port) throws IOException {
        // Only the loopback address is bound, so only clients on the same machine reach this
        // server.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + port();
        data = map(new Json(loadData().replace("{base}", base)).value());
        sys = map(data.get("sysParams"));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the port (0: a free one) of the loopback interface. */
    public static Server start(int port) throws IOException {
        return new Server(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return base;
    }

    /** The SMS verify code last issued to telNum (there is no real SMS). */
    public synchronized String smsCode(String telNum) {
        return smsCodes.get(telNum);
    }

    public synchronized String lastOrderNo(String telNum) {
        String no = null;
        for (Map.Entry<String, Map<String, Object>> e : orders.entrySet())
            if (telNum.equals(e.getValue().get("tel"))) no = e.getKey();
        return no;
    }

    /** "unpaid", "paid" or "failed: <reason>" (null: no such order). */
    public synchronized String orderStatus(String orderNo) {
        Map<String, Object> o = orders.get(orderNo);
        return o == null ? null : s(o, "status");
    }

    /** Pays an unpaid order: the package's minutes and amount go to its account. */
    public synchronized boolean markPaid(String orderNo) {
        Map<String, Object> o = orders.get(orderNo);
        Account a = o == null ? null : accounts.get(s(o, "tel"));
        if (a == null || !"unpaid".equals(o.get("status"))) return false;
        Map<String, Object> pkg = map(o.get("package"));
        o.put("status", "paid");
        if (a.paid == 0) scoreEvent(a, "11", i(sys, "FIRST_RECHARGE_FREE_SCORE"), "first recharge");
        a.paid += i(pkg, "payAmount");
        gain(a, "8", i(pkg, "chargeMinAmount"), "recharge " + orderNo);
        return true;
    }

    /** Moves the server's calendar on (daily limits, sign-in sequence, birthdays). */
    public synchronized void advanceDays(int days) {
        dayOffset += days;
    }

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println(s.baseUrl() + "  (app: -Dmythcall.server=" + s.baseUrl() + ")");
    }

    static String loadData() throws IOException {
        try (InputStream in = Server.class.getResourceAsStream("data.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(Paths.get(System.getProperty("mythcall.server.data", "stubs/java/server/data.json")));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json;charset=GBK";
        byte[] body = ex.getRequestBody().readAllBytes(), out = new byte[0];
        int status = 200;
        try {
            Account a = path.startsWith("/head/") ? accounts.get(path.substring(6).replace(".jpg", "")) : null;
            if (path.startsWith("/app/api/") && path.endsWith(".do"))
                out = Json.write(api(path.substring(9, path.length() - 3), params(ex, body))).getBytes("GBK");
            else if (path.equals("/ita/config"))
                out = Json.write(m("code", "0000000", "data", m("appId", s(map(new Json(new String(body, StandardCharsets.UTF_8)).value()), "appKey")))).getBytes(StandardCharsets.UTF_8);
            else if (path.startsWith("/api/comments/getAll/")) out = Json.write(data.get("comments")).getBytes("GBK");
            else if (path.startsWith("/resource/img/")) { out = PNG; type = "image/png"; }
            else if (a != null && a.head != null) { out = Base64.getMimeDecoder().decode(a.head); type = "image/jpeg"; }
            else if (path.startsWith("/apps/") && path.endsWith(".apk")) { out = apk(path.substring(6)); type = "application/vnd.android.package-archive"; }
            else if (path.endsWith(".html")) { out = "<html><body>MythCall</body></html>".getBytes(); type = "text/html"; }
            else status = 404;
        } catch (RuntimeException e) {
            // Any runtime failure, such as a field of the wrong type or malformed JSON, becomes a
            // 500 whose body is the exception's text.
            status = 500;
            out = String.valueOf(e).getBytes();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** A download's package: a zip that holds only its own name (the server has no real APKs). */
    static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/name"));
            zip.write(name.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The one form field of a request: GBK-URL-encoded JSON (a few client methods send it raw). */
    static Map<String, Object> params(HttpExchange ex, byte[] body) throws IOException {
        String s = body.length > 0 ? new String(body, StandardCharsets.UTF_8) : Objects.toString(ex.getRequestURI().getRawQuery(), "");
        String v = s.substring(s.indexOf('=') + 1).trim();
        if (!v.startsWith("{")) v = URLDecoder.decode(v, "GBK");
        return v.startsWith("{") ? map(new Json(v).value()) : new HashMap<>();
    }

    private Object api(String name, Map<String, Object> q) {
        if (name.equals("Account_getMyIp")) return put(ok(), map(data.get("location")));
        if (!tokenOk(q)) return err("10002", "time error");
        String tel = s(q, "telNum");
        Account a = accounts.get(tel);
        if (a == null && !OPEN.contains(name) && !name.startsWith("System_") && !name.startsWith("Weather_"))
            return err("-10082", "account invalid " + tel);
        Map<String, Object> r = ok();
        if (CONTENT.containsKey(name)) return put(r, m(CONTENT.get(name), data.get(CONTENT.get(name))));
        switch (name) {
            case "Account_checkUserNotExist":
                return a == null ? r : err("-10004", "user exists");
            case "Account_getVerifyCodeViaSMS":
                // The code is only stored so that smsCode can hand it to tests; nothing is sent to
                // the phone.
                smsCodes.put(tel, String.format("%06d", random.nextInt(1000000)));
                return r;
            case "Account_verifySMSCode":
                if (tel.isEmpty() || !s(q, "verifyCode").equals(smsCodes.get(tel))) return err("10010", "wrong verify code");
                smsCodes.remove(tel);
                verified.add(tel);
                return r;
            case "Account_createAccount":
                if (a != null) return a.password.equals(s(q, "password")) ? login(a) : err("10003", "account or psw wrong");
                if (!verified.remove(tel)) return err("10011", "number not verified");
                a = new Account();
                a.tel = tel;
                a.password = s(q, "password");
                a.invite = "M" + (1000 + accounts.size());
                a.sipPassword = md5(tel + a.invite).substring(0, 8);
                a.created = now();
                accounts.put(tel, a);
                gain(a, "9", i(sys, "REGISTER_FREE_MIN"), "register");
                return login(a);
            case "Account_login":
                if (a == null) return err("-10082", "account invalid " + tel);
                return a.password.equals(s(q, "password")) ? login(a) : err("10003", "account or psw wrong");
            case "Account_modifyPassword":
                a.password = s(q, "newPassword");
                return r;
            case "Account_queryAccount":
                return balance(a);
            case "Account_transferAccount": {
                Account from = accounts.get(s(q, "oldTelNum")), to = accounts.get(s(q, "newTelNum"));
                if (from == null || to == null) return err("-10082", "account not exist");
                if (!from.password.equals(s(q, "oldPassword"))) return err("10003", "account or psw wrong");
                if (from == to) return err("10004", "same account");
                gain(to, "0", from.minutes, "from " + from.tel);
                scoreEvent(to, "0", from.score, "from " + from.tel);
                gain(from, "0", -from.minutes, "to " + to.tel);
                scoreEvent(from, "0", -from.score, "to " + to.tel);
                return r;
            }
            case "Account_updateInfo":
                a.device = s(q, "lastDeviceId");
                return r;
            case "Account_unRegister":
                if (!a.password.equals(s(q, "password"))) return err("10003", "account or psw wrong");
                accounts.remove(tel);
                return r;
            case "Account_uploadHeadImage":
                a.head = s(q, "headImage");
                return put(r, m("objUrl", base + "/head/" + tel + ".jpg"));
            case "Account_deleteHeadImage":
                a.head = null;
                return r;
            case "Account_exchangeCodeExchange": {
                String code = s(q, "exchangeCode");
                Object minutes = map(data.get("exchangeCodes")).get(code);
                if (minutes == null) return err("30030", "wrong exchange code");
                if (!usedCodes.add(code)) return err("30031", "exchange code already used");
                gain(a, "15", i(minutes), "exchange code " + code);
                return put(r, m("minutes", minutes));
            }
            case "Account_payRequireSelf":
            case "Account_paypalResultNotify": {
                Map<String, Object> pkg = find(data.get("sellPackages"), "packageId", s(q, "sellPackageId"));
                String channel = name.endsWith("Notify") ? "paypal" : s(q, "channel");
                if (pkg == null) return err("40003", "unknown package");
                if (!channel.matches("alipay|wx|paypal")) return err("40004", "unknown pay channel");
                String no = String.format("MC%06d", nextId++);
                // The order is only recorded as unpaid; no payment provider is asked, and only
                // markPaid turns it to paid.
                orders.put(no, m("tel", tel, "package", pkg, "channel", channel, "paypalId", s(q, "paypalId"), "status", "unpaid"));
                r.put("orderNo", no);
                // An unsigned order string that carries only the order number and the amount.
                if (channel.equals("alipay")) r.put("alipay", "out_trade_no=" + no + "&total_amount=" + s(pkg, "payAmount"));
                // The merchant fields are fixed, and the nonce and sign are MD5 hashes of the
                // order number, so nothing here is signed with a WeChat Pay key.
                if (channel.equals("wx")) r.put("wx", Json.write(m("appid", "wx-stub", "partnerid", "stub", "prepayid", no,
                        "noncestr", md5(no), "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "package", "Sign=WXPay", "sign", md5(no + "sign"))));
                return r;
            }
            case "Account_setOrderStatusFailed": {
                Map<String, Object> o = orders.get(s(q, "orderNo"));
                if (o == null) return err("40005", "unknown order");
                if ("unpaid".equals(o.get("status"))) o.put("status", "failed: " + s(q, "failedReason"));
                return r;
            }
            case "Account_queryUserContactsBackupBriefInfo":
                return a.backupTime == null ? r : put(r, m("contactsCount", a.contacts.size(), "lastUpdateTime", a.backupTime));
            case "Account_updateUserContactsInfo": {
                Map<String, Object> info = map(q.get("contactsInfo"));
                for (Object c : list(info.get("ad"))) if (!a.contacts.contains(c)) a.contacts.add(c);
                a.contacts.removeAll(list(info.get("rm")));
                a.backupTime = now();
                return put(r, m("contactsCount", a.contacts.size()));
            }
            case "Account_queryUserContactsInfo": {
                int page = Math.max(1, i(q, "page")), n = a.contacts.size(), from = Math.min(n, (page - 1) * 100);
                List<Object> items = new ArrayList<>(a.contacts.subList(from, Math.min(n, from + 100)));
                return put(r, m("totalPageCount", (n + 99) / 100, "pageSize", 100, "currentPage", page,
                        "currentContactsCount", items.size(), "totalContactsCount", n, "contactsInfo", items));
            }
            case "Account_checkUpdate": {
                Map<String, Object> u = map(data.get("update"));
                return i(u, "clientVersionCode") > i(q, "versionCode") ? put(r, m("update", u)) : r;
            }
            case "Client_queryClientUpdate": {
                Map<String, Object> u = map(data.get("update"));
                return put(put(r, u), m("remind", i(u, "clientVersionCode") > i(q, "clientVersionCode")));
            }
            case "Phone_callBack": {
                Account caller = accounts.get(s(q, "caller"));
                if (caller == null) return err("-10082", "account invalid " + s(q, "caller"));
                if (caller.minutes <= 0) return err("20001", "balance not enough");
                // The request is only appended to callBacks: no call is placed and no minutes are
                // taken, and the caller needs only a positive balance.
                callBacks.add(s(q, "caller") + ">" + s(q, "callee"));
                return r;
            }
            case "Activity_signGetMin": {
                if (!due(a, "sign", 1)) return err("30001", "already signed in today");
                a.seqSign = day(-1).equals(a.last.get("sign")) ? a.seqSign + 1 : 1;
                a.last.put("sign", day(0));
                int minutes = a.seqSign >= i(sys, "SIGN_GET_MIN_NORMAL_TO_MAX_INTERAL_DAYS") ? i(sys, "SIGN_GET_MIN_MAX")
                        : i(sys, i(q, "signType") == 2 ? "SIGN_GET_MIN_NORMAL_VIDEO" : "SIGN_GET_MIN_NORMAL");
                gain(a, "2", minutes, "sign in");
                return put(r, m("minutes", minutes, "seqSignDays", a.seqSign));
            }
            case "Activity_shareGetMin":
                return once(a, r, "share", i(sys, "SHARE_GET_MIN_INTERVAL"), "30002", "SHARE_GET_MIN", "1");
            case "Activity_commentGetMin":
                return once(a, r, "comment", i(sys, "COMMENT_GET_MIN_INTERVAL"), "30004", "COMMENT_GET_MIN", "7");
            case "Activity_shareGetPraise": { // 11 after a call, 13 after a level-up: minutes; 12 lottery: one more draw
                String type = s(q, "activityType");
                if (type.equals("12")) {
                    if (count(a, "shareDraw") >= i(sys, "LOTTERY_DAILY_SHARE_EXTRA_COUNT")) return err("30002", "no share chances left today");
                    use(a, "shareDraw");
                    return r;
                }
                String key = type.equals("11") ? "SHARE_HUNGUP_PRAISE_MIN" : type.equals("13") ? "SHARE_VIP_LEVEL_UP_PRAISE_MIN" : null;
                return key == null ? err("30003", "unknown share type") : once(a, r, "praise" + type, 1, "30002", key, type);
            }
            case "Activity_rewardAdGetMin": {
                if (count(a, "ad") >= i(data, "rewardAdDailyTimes")) return err("30043", "daily reward used up");
                use(a, "ad");
                gain(a, "22", i(sys, "REWARD_AD_GET_MIN_ANDROID"), "reward video");
                return put(r, m("minutes", i(sys, "REWARD_AD_GET_MIN_ANDROID")));
            }
            case "Activity_getBirthdayGift": {
                String why = birthdayBlock(a);
                if (why != null) return err("30011", why);
                a.last.put("birthday", day(0).substring(0, 4));
                Map<String, Object> good = map(data.get("birthdayGood"));
                if (i(good, "goodType") == 1) gain(a, "6", i(good, "goodValue"), s(good, "goodName"));
                return put(r, m("good", good));
            }
            case "Activity_getAvailableActivity": {
                String why = birthdayBlock(a);
                return put(r, m("canSignGetMin", due(a, "sign", 1) ? 1 : 0,
                        "alreadySeqSignDaysCount", day(0).equals(a.last.get("sign")) || day(-1).equals(a.last.get("sign")) ? a.seqSign : 0,
                        "canShareGetMin", due(a, "share", i(sys, "SHARE_GET_MIN_INTERVAL")) ? 1 : 0, "lastShareGetMinDate", s(a.last, "share"),
                        "canCommentGetMin", due(a, "comment", i(sys, "COMMENT_GET_MIN_INTERVAL")) ? 1 : 0,
                        "canVIPGetMin", 0, "lasVIPGetMinDate", "",
                        "canGetBirthdayGift", why == null ? 1 : 0, "canNotGetBirthdayGiftReason", why == null ? "" : why,
                        "canNotGetBirthdayGiftCode", why == null ? "" : "30011",
                        "todayLotteryRemainTimes", lotteryRemain(a),
                        "todayLotteryShareRemainTimes", i(sys, "LOTTERY_DAILY_SHARE_EXTRA_COUNT") - count(a, "shareDraw"),
                        "todayLotteryMinBuyRemainTimes", i(sys, "LOTTERY_DAILY_MIN_BUY_EXTRA_COUNT") - count(a, "extra"),
                        "todayRewardADRemainTimes", i(data, "rewardAdDailyTimes") - count(a, "ad")));
            }
            case "Activity_getWinLotteryGood": {
                if (lotteryRemain(a) <= 0) return err("30012", "no lottery chances left today");
                use(a, "draw");
                List<Object> goods = wheel(a);
                if (goods.isEmpty()) return err("30011", "no lottery goods");
                Map<String, Object> good = map(goods.get(a.draws++ % goods.size()));
                if (s(good, "goodType").equals("1")) gain(a, "4", i(good, "goodValue"), s(good, "goodName"));
                if (s(good, "goodType").equals("2")) scoreEvent(a, "2", i(good, "goodValue"), s(good, "goodName"));
                return put(r, m("good", good));
            }
            case "Activity_videoBuyLottery":
            case "Activity_minBuy": {
                int cost = name.equals("Activity_minBuy") ? i(sys, "MIN_BUY_LOTTERY_COST") : 0;
                if (count(a, "extra") >= i(sys, "LOTTERY_DAILY_MIN_BUY_EXTRA_COUNT")) return err("30013", "no extra chances left today");
                if (a.minutes < cost) return err("20001", "balance not enough");
                use(a, "extra");
                if (cost > 0) gain(a, "50", -cost, "lottery chance");
                return r;
            }
            case "Activity_exchangeGood": {
                Map<String, Object> good = find(data.get("goods"), "goodId", s(q, "goodId"));
                if (good == null) return err("30021", "unknown good");
                if (a.score < i(good, "costScore")) return err("30020", "score not enough");
                scoreEvent(a, "1", -i(good, "costScore"), s(good, "goodName") + " " + s(q, "userMemo"));
                if (i(good, "goodType") == 1) gain(a, "0", i(good, "goodValue"), s(good, "goodName"));
                return r;
            }
            case "Activity_setUserAddonInfo":
                if (q.containsKey("userAddr")) a.userAddr = s(q, "userAddr");
                if (q.containsKey("birthday")) a.birthday = s(q, "birthday");
                if (q.containsKey("nickName")) a.nickName = s(q, "nickName");
                if (q.containsKey("personalSign")) a.personalSign = s(q, "personalSign");
                if (q.containsKey("alipayAccount")) a.alipayAccount = s(q, "alipayAccount");
                return r;
            case "Activity_queryActivities":
                return put(r, m("activitiesList", records(a.activities, i(q, "hisId"))));
            case "Activity_queryScoreEvents":
                return put(r, m("scoreEventsList", records(a.scoreEvents, i(q, "hisId"))));
            case "Activity_getANews": {
                List<Object> news = list(data.get("news"));
                if (news.isEmpty()) return err("40006", "no news");
                Map<String, Object> n = map(news.get(newsTurn++ % news.size()));
                return put(r, m("ads", m("title", s(n, "title"), "thumbnail_pic_s", s(n, "thumbnail_pic_s"), "url", s(n, "url"),
                        "author_name", s(n, "author_name"), "adName", "news", "adChannel", "news", "clickReportUrl", "", "showReportUrl", "")));
            }
            case "Activity_getMediaList": {
                List<Object> items = new ArrayList<>();
                for (Object n : list(data.get("news"))) if (s(map(n), "mediaType").equals(s(q, "mediaType"))) items.add(n);
                int from = Math.min(items.size(), i(q, "page") * 10);
                return put(r, m("mediaList", new ArrayList<>(items.subList(from, Math.min(items.size(), from + 10)))));
            }
            case "System_getRecommendAppListByType": {
                List<Object> apps = new ArrayList<>();
                for (Object p : list(data.get("recommendApps"))) if (s(map(p), "appType").equals(s(q, "appType"))) apps.add(p);
                return put(r, m("recommendApps", apps));
            }
            case "System_getRecommendPraiseShowList": {
                List<Object> praise = new ArrayList<>();
                // Ranks by score only the accounts this process holds. Every entry gets the city
                // of data.json's location, and the fourth to seventh digits of the number are
                // masked.
                accounts.values().stream().sorted((x, y) -> y.score - x.score).limit(10).forEach(b -> praise.add(m(
                        "vipLevel", String.valueOf(vip(b)), "telNum", b.tel.replaceAll("(\\d{3})\\d{4}(\\d*)", "$1****$2"),
                        "location", s(map(data.get("location")), "city"), "shortDesc", b.score + " coins")));
                return put(r, m("RecommendPraiseShowList", praise));
            }
            case "System_getInternationalBillRateByNumber": {
                String rate = null, prefix = "";
                for (Map.Entry<String, Object> e : map(data.get("billRates")).entrySet())
                    if (tel.startsWith(e.getKey()) && e.getKey().length() > prefix.length()) { prefix = e.getKey(); rate = s(e.getValue()); }
                return rate == null ? err("40002", "no rate for this number") : put(r, m("internationalBillRate", m("chargingRate", rate)));
            }
            case "Weather_getWeatherByCity": {
                Map<String, Object> c = city(s(q, "cityCode"));
                return c.isEmpty() ? err("40001", "unknown city") : put(r, m("weather", m("result", weather(c))));
            }
            case "Weather_getWeatherBriefByCities": {
                List<Object> brief = new ArrayList<>();
                for (String code : s(q, "cityCodes").split(",")) {
                    Map<String, Object> c = city(code.trim());
                    if (!c.isEmpty()) brief.add(m("cityCode", code.trim(), "weather", s(c, "weather"), "img", s(c, "img"),
                            "temphigh", i(c, "temphigh"), "templow", i(c, "templow")));
                }
                return put(r, m("briefWeather", brief));
            }
            default:
                return err("-1", "unknown request " + name);
        }
    }

    private Map<String, Object> login(Account a) {
        Map<String, Object> sip = map(data.get("sip"));
        return put(ok(), m("sipIPAddr", s(sip, "ip"), "sipPort", s(sip, "port"), "sipPassword", a.sipPassword,
                "inviteCode", a.invite, "canShowCallerNumber", "1",
                "remainShowCallerNumberDays", s(sys, "VIP_0_CALLER_NUMBER_DISP_TRY_DAY"), "retMessage", "", "stunServer", ""));
    }

    private Map<String, Object> balance(Account a) {
        long poorer = accounts.values().stream().filter(b -> b.minutes < a.minutes).count();
        return put(ok(), m("balanceMinutes", String.valueOf(a.minutes), "score", String.valueOf(a.score), "validDate", "",
                "vipLevel", String.valueOf(vip(a)), "totalPayAmount", String.valueOf(a.paid), "birthday", a.birthday,
                "userAddr", a.userAddr, "hasSuite", "0", "alipayAccount", a.alipayAccount, "expireDate", "",
                "beatPercentage", String.valueOf(poorer * 100 / Math.max(1, accounts.size() - 1)),
                "userImgUrl", a.head == null ? "" : base + "/head/" + a.tel + ".jpg", "nickName", a.nickName,
                "createTime", a.created, "openFreeCall", "1"));
    }

    /** A reward of sysParams[minutesKey] minutes once every intervalDays days. */
    private Map<String, Object> once(Account a, Map<String, Object> r, String what, int intervalDays, String code, String minutesKey, String type) {
        if (!due(a, what, intervalDays)) return err(code, "reward already received");
        a.last.put(what, day(0));
        gain(a, type, i(sys, minutesKey), what);
        return put(r, m("minutes", i(sys, minutesKey)));
    }

    private String birthdayBlock(Account a) {
        if (!a.birthday.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) return "no birthday set";
        String[] b = a.birthday.split("[- ]");
        LocalDate today = LocalDate.parse(day(0));
        if (today.getMonthValue() != Integer.parseInt(b[1]) || today.getDayOfMonth() != Integer.parseInt(b[2])) return "not your birthday";
        return day(0).substring(0, 4).equals(a.last.get("birthday")) ? "already received this year" : null;
    }

    private int vip(Account a) {
        int level = 0;
        for (Object l : list(data.get("vipLevelsList"))) if (i(map(l), "totalPayAmount") <= a.paid) level = Math.max(level, i(map(l), "vipLevel"));
        return level;
    }

    private int lotteryRemain(Account a) {
        Map<String, Object> level = find(data.get("vipLevelsList"), "vipLevel", String.valueOf(vip(a)));
        return i(level, "dailyLotteryTimes") + count(a, "extra") + count(a, "shareDraw") - count(a, "draw");
    }

    /** The goods on the user's wheel (FileStore.loadVipGoodNames): useType 1 goods of the VIP level, else of the nearest lower level with some. */
    private List<Object> wheel(Account a) {
        List<Object> goods = new ArrayList<>();
        for (int level = vip(a); level >= 0 && goods.isEmpty(); level--)
            for (Object g : list(map(find(data.get("vipLevelsList"), "vipLevel", String.valueOf(level))).get("vipGoods")))
                if (i(map(g), "useType") == 1) goods.add(map(g).get("good"));
        return goods;
    }

    /** A city of the app's weather database (data.json "weather"): the readings it lacks there are computed from its code. */
    private Map<String, Object> city(String code) {
        Map<String, Object> c = map(map(data.get("weather")).get(code));
        // Readings are worked out from the code's hash rather than fetched. With n =
        // floorMod(hashCode, 24), n = 5 gives the second weather word, img "1", temp 5, low 0,
        // high 9, humidity 40 and wind power 2. Any value data.json gives for the city overrides
        // these.
        int n = Math.floorMod(code.hashCode(), 24);
        return c.isEmpty() ? c : put(m("weather", "晴,多云,阴,小雨".split(",")[n % 4], "img", "0127".substring(n % 4, n % 4 + 1),
                "temp", n, "templow", n - 5, "temphigh", n + 4, "humidity", 30 + 2 * n, "winddirect", "北风", "windpower", 1 + n % 4 + "级"), c);
    }

    private Map<String, Object> weather(Map<String, Object> c) {
        Map<String, Object> w = new LinkedHashMap<>(c);
        w.put("updatetime", now());
        int temp = i(c, "temp"), hour = Integer.parseInt(now().substring(11, 13));
        List<Object> hourly = new ArrayList<>(), daily = new ArrayList<>();
        for (int h = 0; h < 6; h++)
            hourly.add(m("time", String.format("%02d:00", (hour + h) % 24), "temp", String.valueOf(temp + h % 3 - 1), "img", s(c, "img")));
        for (int d = 0; d < 7; d++) {
            LocalDate date = LocalDate.parse(day(d));
            Map<String, Object> half = m("weather", s(c, "weather"), "img", s(c, "img"), "winddirect", s(c, "winddirect"), "windpower", s(c, "windpower"));
            // Sunrise and sunset are fixed at 06:30 and 18:30 for every city and day.
            daily.add(m("date", date.toString(), "week", date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.CHINA),
                    "sunrise", "06:30", "sunset", "18:30", "day", put(m("temphigh", i(c, "temphigh") + d % 3), half),
                    "night", put(m("templow", i(c, "templow") - d % 2), half)));
        }
        w.put("hourly", hourly);
        w.put("daily", daily);
        w.put("index", List.of(m("iname", "穿衣指数", "ivalue", temp < 10 ? "较冷" : "舒适", "detail", "按气温" + temp + "度穿衣"),
                m("iname", "运动指数", "ivalue", "适宜", "detail", "适宜户外运动"),
                m("iname", "空气污染扩散指数", "ivalue", i(c, "humidity") > 70 ? "较差" : "良", "detail", "湿度" + s(c, "humidity") + "%")));
        return w;
    }

    // ---- state helpers: days are China days, moved on by advanceDays
    private String day(int plus) {
        return LocalDate.now(ZoneId.of("GMT+08:00")).plusDays(dayOffset + plus).toString();
    }

    private String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        f.setTimeZone(CHINA);
        return f.format(new Date(System.currentTimeMillis() + dayOffset * 86_400_000L));
    }

    private boolean due(Account a, String what, int intervalDays) {
        String l = a.last.get(what);
        // If an action was last done on day D with an interval of 3, it is due again from D+3. An
        // interval of 0 counts as 1, so an action comes at most once a day.
        return l == null || !LocalDate.parse(l).plusDays(Math.max(1, intervalDays)).isAfter(LocalDate.parse(day(0)));
    }

    private int count(Account a, String what) {
        return a.daily.getOrDefault(what + day(0), 0);
    }

    private void use(Account a, String what) {
        a.daily.merge(what + day(0), 1, Integer::sum);
    }

    /** Minutes in or out, with a record for Activity_queryActivities (types as GainRecordActivity names them). */
    private void gain(Account a, String type, int minutes, String memo) {
        a.minutes += minutes;
        a.activities.add(record("activityType", type, "minutes", minutes, memo));
    }

    /** Score in or out, with a record for Activity_queryScoreEvents. */
    private void scoreEvent(Account a, String type, int score, String memo) {
        a.score += score;
        a.scoreEvents.add(record("eventType", type, "score", score, memo));
    }

    private Map<String, Object> record(String typeKey, String type, String amountKey, int amount, String memo) {
        return m("hisId", String.valueOf(nextId++), typeKey, type, amountKey, String.valueOf(amount), "createTime", now(),
                "status", "-1", "operatorMemo", "", "goodNameHis", memo, "goodValueHis", String.valueOf(amount),
                "goodUnitHis", "", "goodTypeHis", "1", "relatedTelNum", "", "fromTelNum", "");
    }

    /** Newest first, 20 a page, those before hisId when it is given. */
    static List<Object> records(List<Map<String, Object>> all, int hisId) {
        List<Object> page = new ArrayList<>();
        for (int k = all.size() - 1; k >= 0 && page.size() < 20; k--)
            if (hisId <= 0 || i(all.get(k), "hisId") < hisId) page.add(all.get(k));
        return page;
    }

    // ---- tokens (the app's CipherUtil: AES/ECB/PKCS5Padding, key = MD5 of the key string)
    private boolean tokenOk(Map<String, Object> q) {
        // The minute token may also arrive in a field named wewise. The tk field is optional, but
        // when it is sent, it must decrypt to 19 time characters followed by exactly telNum.
        if (!fresh(decrypt(s(q, q.containsKey("token") ? "token" : "wewise"), K1), "yyyy,MM,dd,HH,mm")) return false;
        if (!q.containsKey("tk")) return true;
        String tk = decrypt(s(q, "tk"), K2), tel = s(q, "telNum");
        return tk != null && tk.length() == 19 + tel.length() && tk.endsWith(tel) && fresh(tk.substring(0, 19), "yyyy,MM,dd,HH,mm,ss");
    }

    static boolean fresh(String time, String format) {
        if (time == null) return false;
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.CHINA);
        f.setTimeZone(CHINA);
        try {
            // The time is compared with the real clock, not one moved by advanceDays, so tokens
            // stay valid after tests move the calendar. The allowed skew is under ten minutes
            // either way.
            return Math.abs(f.parse(time).getTime() - System.currentTimeMillis()) < 10 * 60_000;
        } catch (ParseException e) {
            return false;
        }
    }

    static String decrypt(String base64, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small map helpers
    static Map<String, Object> ok() {
        return m("resultCode", "0", "reason", "success");
    }

    static Map<String, Object> err(String code, String reason) {
        return m("resultCode", code, "reason", reason);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, Object> put(Map<String, Object> to, Map<String, Object> from) {
        to.putAll(from);
        return to;
    }

    static Map<String, Object> find(Object items, String key, String value) {
        for (Object o : list(items)) if (s(map(o), key).equals(value)) return map(o);
        return null;
    }

    static String s(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    static String s(Map<String, ?> m, String k) {
        return m == null ? "" : s(m.get(k));
    }

    static int i(Map<String, ?> m, String k) {
        return i(m == null ? null : m.get(k));
    }

    static int i(Object v) {
        try {
            return (int) Double.parseDouble(s(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** Minimal JSON: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int p;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(p);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                p++;
                ws();
                if (s.charAt(p) == '}') { p++; return m; }
                do {
                    ws();
                    String k = string();
                    ws();
                    p++; // ':'
                    m.put(k, value());
                    ws();
                } while (s.charAt(p++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                p++;
                ws();
                if (s.charAt(p) == ']') { p++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(p++) == ',');
                return l;
            }
            if (c == '"') return string();
            int b = p;
            while (p < s.length() && ",:]} \t\r\n".indexOf(s.charAt(p)) < 0) p++;
            String w = s.substring(b, p);
            if (w.equals("null")) return null;
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            p++;
            for (char c; (c = s.charAt(p++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(p++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; }
                else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
            return b.toString();
        }

        private void ws() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        }

        /** Compact JSON in ASCII (others as \\u escapes), so the GBK the client reads in cannot garble it. */
        static String write(Object o) {
            if (o instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
                return j.toString();
            }
            if (o instanceof List) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object x : (List<?>) o) j.add(write(x));
                return j.toString();
            }
            if (!(o instanceof String)) return String.valueOf(o);
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}

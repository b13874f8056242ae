// Stand-in for the app's own API server (HttpBaseConfig.HOST, reached through MRManager): a small working server for this machine.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

/**
 * Keeps users, sessions, profiles, tasks and points, balances and orders, posts, comments, replies, likes, follows,
 * collections, book lists, reports, notices and config in memory, and in a JSON file when one is given.
 * Sign-in is by SMS code: the code it "sends" and each image captcha's code are written to its log.
 * Payments stay unpaid; only {@link #markPaid} (called by a test, not reachable over HTTP) settles an order.
 * Answers have the app's BaseRequest shape: errorCode (0 ok), errorMsg, data.
 * Start: java apiserver.ApiServer PORT [DATA_FILE]
 */
public class ApiServer extends NanoHTTPD {
    static final int ERROR = 101, WRONG_CODE = 102, NOT_ALLOWED = 103, EXISTS = 105, TOO_SOON = 106, NO_DATA = 6,
            LOCKED = 108, NO_RIGHT = 110, NOT_AN_IMAGE = 111, DONE = 120, NO_LOGIN = 1000;
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final File dataFile;
    private final Random random = new Random();
    private final Map<String, String> captchas = new HashMap<>(), smsCodes = new HashMap<>();
    private final StringBuilder log = new StringBuilder();
    private Data data = new Data();

    /** Everything the server keeps; users and posts are stored in the JSON shape the app reads. */
    static class Data {
        long nextId = 1000;
        Map<String, JsonObject> users = new LinkedHashMap<>();
        Map<String, JsonObject> accounts = new HashMap<>();
        Map<String, String> sessions = new HashMap<>();
        List<JsonObject> movements = new ArrayList<>(), discusses = new ArrayList<>(), comments = new ArrayList<>(),
                replys = new ArrayList<>(), bookLists = new ArrayList<>(), complaints = new ArrayList<>(),
                boards = new ArrayList<>(), books = new ArrayList<>(), orders = new ArrayList<>(), events = new ArrayList<>();
        JsonObject config = new JsonObject();
        Map<String, String> files = new HashMap<>();
    }

    /** One request: form, query or JSON-body fields, and the signed-in user (null when signed out). */
    class Req {
        final IHTTPSession session;
        final Map<String, String> fields = new HashMap<>();
        JsonObject user;
        String token, body, cookie;

        Req(IHTTPSession session) throws IOException, ResponseException {
            this.session = session;
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) session.parseBody(files);
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet())
                fields.put(e.getKey(), e.getValue().get(0));
            body = files.get("postData");
            if (body != null && body.trim().startsWith("{"))
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive()) fields.put(e.getKey(), e.getValue().getAsString());
            token = session.getCookies().read("nxck");
            String userId = token == null ? null : data.sessions.get(token);
            user = userId == null ? null : data.users.get(userId);
        }

        String s(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }

        int i(String key) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String uid() {
            return str(user, "id");
        }
    }

    public ApiServer(int port, File dataFile) throws IOException {
        super("127.0.0.1", port);
        this.dataFile = dataFile;
        if (dataFile != null && dataFile.exists())
            data = gson.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), Data.class);
        JsonObject c = data.config;
        putDefault(c, "discuss", JsonParser.parseString("{\"clockCommunity\":1,\"closeImg\":1,\"disIsEdit\":1}"));
        putDefault(c, "weixin", JsonParser.parseString("{\"appid\":\"wx-standin\",\"scope\":\"snsapi_userinfo\",\"state\":\"shuban\"}"));
        putDefault(c, "alipay", JsonParser.parseString("{\"data\":\"apiname=com.alipay.account.auth&app_id=standin&scope=kuaijie\"}"));
        putDefault(c, "tencentYun", JsonParser.parseString("{\"appId\":\"standin\",\"bucketName\":\"standin\",\"secretId\":\"standin\",\"secretKey\":\"standin\"}"));
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("API server on http://127.0.0.1:" + server.getListeningPort());
    }

    /** The log so far: SMS codes, captcha codes, orders. */
    public synchronized String log() {
        return log.toString();
    }

    /**
     * For tests only: the payment of an order arrives. A store order paid from the balance takes the amount from it,
     * a recharge (an Alipay or WeChat order with no store order number) adds it.
     */
    public synchronized void markPaid(String orderId) throws IOException {
        for (JsonObject o : data.orders)
            if (str(o, "id").equals(orderId) && num(o, "status") == 0) {
                o.addProperty("status", 1);
                o.addProperty("updateTime", now());
                JsonObject account = account(str(o, "userId"));
                int sign = str(o, "payType").equals("balance") ? -1 : str(o, "outThreeNo").isEmpty() ? 1 : 0;
                account.addProperty("balance", num(account, "balance") + sign * num(o, "tradeAmont"));
                log("order " + orderId + " paid");
                save();
            }
    }

    private void log(String line) {
        log.append(line).append('\n');
        System.out.println("[api] " + line);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            if (uri.startsWith("/captcha/")) return captcha(uri.substring(9).replace(".png", ""));
            if (uri.startsWith("/cos/")) return cos(session, uri.substring(5));
            if (!uri.startsWith("/api/")) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            Req r = new Req(session);
            Response response = handle(uri.substring(5), r);
            if (r.cookie != null) response.addHeader("Set-Cookie", r.cookie);
            if (session.getMethod() == Method.POST) save();
            return response;
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    /**
     * The object storage (Tencent COS) stand-in's files: PUT stores one under its path (an existing one is kept when
     * x-cos-insert-only is 1), GET reads it.
     */
    private Response cos(IHTTPSession session, String path) throws IOException, ResponseException {
        // Neither PUT nor GET looks at an Authorization header, whereas Tencent COS checks the
        // request signature and refuses unsigned requests to a private bucket.
        if (session.getMethod() == Method.PUT) {
            if ("1".equals(session.getHeaders().get("x-cos-insert-only")) && data.files.containsKey(path))
                return newFixedLengthResponse(Response.Status.CONFLICT, MIME_PLAINTEXT, "exists");
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            data.files.put(path, Base64.getEncoder().encodeToString(Files.readAllBytes(new File(files.get("content")).toPath())));
            log("cos stored " + path);
            save();
            return newFixedLengthResponse("ok");
        }
        String stored = data.files.get(path);
        if (stored == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        byte[] bytes = Base64.getDecoder().decode(stored);
        // Every file is served as application/octet-stream here, whereas Tencent COS answers with
        // the Content-Type stored when the object was uploaded.
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(bytes), bytes.length);
    }

    /** The image check: a picture stored here (by its COS address) passes; anything else does not decode as one. */
    private Response identify(String imgUrl) throws IOException {
        String stored = imgUrl.contains("/cos/") ? data.files.get(imgUrl.substring(imgUrl.indexOf("/cos/") + 5)) : null;
        if (stored == null || ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(stored))) == null)
            return fail(NOT_AN_IMAGE, "图片解码失败");
        return ok(JsonParser.parseString("{\"Suggestion\":\"PASS\"}"));
    }

    private Response handle(String name, Req r) throws IOException {
        switch (name) {
            case "verifCode": return verifCode(r);
            case "sendMobile": return sendMobile(r);
            case "checkSmsCode": return checkSmsCode(r);
            case "getWXLandingConfig": return ok(data.config.get("weixin"));
            case "getZFBLandingConfig": return json(data.config.get("alipay"));
            case "uploadCode": return fail(NOT_ALLOWED, "暂不支持第三方登录");
            case "getTencentYunConfig": return ok(data.config.get("tencentYun"));
            case "discontrol": return ok(data.config.get("discuss"));
            case "getBoards": return getBoards();
            case "identify": return identify(r.s("imgUrl"));
            case "postEvent": return postEvent(r);
            case "uploadBookData": return uploadBookData(r);
            case "addHeatDegree": return addHeatDegree(r);
            case "querySBook": return querySBook(r);
            case "queryBooksByTags": return queryBooksByTags(r);
            case "queryPostUrls": return ok(arr(book(r.s("bookName"), r.s("bookAuthor"), false), "postUrls"));
            case "queryCommsByBook": return ok(page(bookComments(r.s("bookName"), r.s("bookAuthor")), r));
            case "queryCommCountByBook": return ok(bookComments(r.s("bookName"), r.s("bookAuthor")).size());
            case "queryShortComms": return queryShortComms(r);
            case "getDiscuss": return getDiscuss(r);
            case "queryBookLists": return ok(page(sorted(new ArrayList<>(data.bookLists), r.i("sort"), "likeCount"), r));
            case "queryDisInfo": return queryDisInfo(r);
            case "findDisCont": return findDisCont(r);
            case "getComments": return ok(page(sorted(where(data.comments, "disussId", r.s("discussId")), 1, null), r));
            case "queryReplyComms": return ok(page(where(data.replys, "commId", r.s("commId")), r));
            case "queryBookList": return queryBookList(r);
            case "queryDisListByUser": return byUser(r, data.discusses, "userId");
            case "queryCommListByUser": return byUser(r, data.comments, "userId");
            case "queryReplyListByUser": return byUser(r, data.replys, "commUid");
            case "queryBookListsOfUser": return byUser(r, data.bookLists, "userId");
        }
        if (r.user == null) return fail(NO_LOGIN, "请先登录");
        switch (name) {
            case "getUserInfo": return getUserInfo(r);
            case "userOut": return userOut(r);
            case "userSignIn": return userSignIn(r);
            case "saveTask": return saveTask(r);
            case "keepAndAttenStr": return keepAndAttenStr(r);
            case "editUserInfo": return editUserInfo(r);
            case "editPetName": return editPetName(r);
            case "editUserBlackList": return editUserBlackList(r);
            case "movementAdd": return movementAdd(r);
            case "likeData": return likeData(r);
            case "updateNoAdTime": return updateNoAdTime(r);
            case "rechargePay": return rechargePay(r);
            case "rechargePayNotify": return rechargePayNotify(r);
            case "getBalance": return ok(amountInfo(r));
            case "consumeAmount": return consumeAmount(r);
            case "payOrder": return payOrder(r);
            case "getUserFiles": return ok(arr(account(r.uid()), "files"));
            case "editIcnAdnDataFile": return editIcnAdnDataFile(r);
            case "addDiscuss": return addDiscuss(r);
            case "editDisCont": return editDisCont(r);
            case "submitComment": return submitComment(r);
            case "replyAdd": return replyAdd(r);
            case "delCommByDisUser": return delComment(r, find(data.comments, "commId", r.s("commId")));
            case "delBookListInfo": return delBookListInfo(r);
            case "editBookListIntro": return editBookListIntro(r);
            case "addBookList": return addBookList(r);
            case "editBookListInfo": return editBookListInfo(r);
            case "complaintData": return complaintData(r);
            case "queryKeepByUser": return ok(page(myMovements(r, 2), r));
            case "queryAttenByUser": return queryAttenByUser(r);
            case "queryMsgCount": return queryMsgCount(r);
            case "queryMsgs": return queryMsgs(r);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no such call: " + name);
    }

    /*******************登录*********************/

    private Response verifCode(Req r) {
        String cpid = UUID.randomUUID().toString(), code = digits(4);
        captchas.put(cpid, code);
        log("captcha " + cpid + ": " + code);
        JsonObject v = new JsonObject();
        v.addProperty("cpid", cpid);
        v.addProperty("imgUrl", "http://" + r.session.getHeaders().get("host") + "/captcha/" + cpid + ".png");
        return ok(v);
    }

    /** The captcha's digits drawn in a 3x5 dot font. */
    private Response captcha(String cpid) throws IOException {
        String code = captchas.get(cpid);
        if (code == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no captcha");
        int cell = 6;
        BufferedImage img = new BufferedImage((code.length() * 4 + 1) * cell, 7 * cell, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xF2F2F2);
        for (int d = 0; d < code.length(); d++) {
            String glyph = DIGITS[code.charAt(d) - '0'];
            for (int k = 0; k < 15; k++)
                if (glyph.charAt(k) == '1')
                    for (int x = 0; x < cell; x++)
                        for (int y = 0; y < cell; y++)
                            img.setRGB((d * 4 + 1 + k % 3) * cell + x, (1 + k / 3) * cell + y, 0x2E5C8A);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(out.toByteArray()), out.size());
    }

    private Response sendMobile(Req r) {
        String mobile = r.s("mobile").trim();
        if (mobile.isEmpty()) return fail(ERROR, "请输入手机号");
        if (!mobile.matches("1\\d{10}")) return fail(ERROR, "手机号格式不正确");
        String code = captchas.remove(r.s("cpid"));
        if (code == null || !code.equals(r.s("imgCode").trim())) return fail(WRONG_CODE, "图形验证码错误");
        String sms = digits(6);
        smsCodes.put(mobile, sms);
        log("SMS to " + mobile + ": " + sms);
        return ok(true);
    }

    private Response checkSmsCode(Req r) {
        String mobile = r.s("mobile").trim(), sms = smsCodes.get(mobile);
        if (mobile.isEmpty()) return reply(ERROR, "请输入手机号", false);
        if (sms == null || !sms.equals(r.s("code").trim())) return reply(WRONG_CODE, "验证码错误", false);
        smsCodes.remove(mobile);
        JsonObject user = find(new ArrayList<>(data.users.values()), "telNo", mobile);
        if (r.user != null) { // signed in, the checked number is bound to the account
            if (user != null && user != r.user) return reply(EXISTS, "该手机号已绑定其他账号", false);
            r.user.addProperty("telNo", mobile);
            return ok(true);
        }
        if (user == null) {
            user = new JsonObject();
            String id = nextId();
            user.addProperty("id", id);
            user.addProperty("petName", mobile);
            user.addProperty("telNo", mobile);
            user.addProperty("accountType", "mobile");
            user.addProperty("headPic", "");
            user.addProperty("gender", "");
            user.addProperty("createTime", System.currentTimeMillis());
            JsonObject achie = new JsonObject();
            achie.addProperty("userId", id);
            achie.addProperty("integral", 0);
            achie.addProperty("grade", 1);
            user.add("userAchie", achie);
            user.add("taskList", new JsonArray());
            data.users.put(id, user);
            log("new user " + id + " for " + mobile);
        }
        String token = UUID.randomUUID().toString();
        data.sessions.put(token, str(user, "id"));
        r.cookie = "nxck=" + token + "; Path=/";
        return ok(true);
    }

    private Response getUserInfo(Req r) {
        r.cookie = "cuid=" + str(account(r.uid()), "cuid") + "; Path=/";
        return ok(user(r));
    }

    /** Deletes the account: the user, the balance and every session of it. */
    private Response userOut(Req r) {
        data.users.remove(r.uid());
        data.accounts.remove(r.uid());
        data.sessions.values().removeAll(Collections.singleton(r.uid()));
        r.cookie = "nxck=; Path=/; Max-Age=0";
        return ok(null);
    }

    /*******************资料*********************/

    private Response editUserInfo(Req r) throws IOException {
        String value = r.s("value").trim();
        JsonObject u = r.user;
        switch (r.i("runType")) {
            case 3: u.addProperty("gender", value); break;
            case 4:
                try {
                    u.addProperty("birthday", new SimpleDateFormat("yyyy-MM-dd").parse(value).getTime());
                } catch (java.text.ParseException e) {
                    return fail(ERROR, "日期格式不正确");
                }
                break;
            case 5: return fail(NOT_ALLOWED, "暂不支持绑定微信");
            case 9: u.addProperty("allReaderTime", value); break;
            case 10: u.addProperty("allReaderWords", value); break;
            case 11: u.addProperty("motto", value); break;
            default: return fail(ERROR, "不支持的修改");
        }
        return ok(user(r));
    }

    /** A nickname is unique and can change once a month. */
    private Response editPetName(Req r) {
        String name = r.s("petName").trim();
        if (name.isEmpty()) return fail(ERROR, "昵称不能为空");
        for (JsonObject u : data.users.values())
            if (name.equals(str(u, "petName")) && u != r.user) return fail(EXISTS, "昵称已被使用");
        JsonObject account = account(r.uid());
        if (System.currentTimeMillis() - num(account, "petNameTime") < 30L * 24 * 3600 * 1000)
            return fail(TOO_SOON, "一个月内只能更改一次昵称");
        account.addProperty("petNameTime", System.currentTimeMillis());
        r.user.addProperty("petName", name);
        return ok(user(r));
    }

    private Response editUserBlackList(Req r) {
        String list = str(r.user, "userBlackList"), id = r.s("blackId");
        r.user.addProperty("userBlackList", r.i("type") == 2 ? list.replace(id, "") : list + "," + id);
        return ok(null);
    }

    private Response editIcnAdnDataFile(Req r) {
        if (r.i("type") == 1) r.user.addProperty("headPic", r.s("path"));
        else {
            JsonObject file = new JsonObject();
            file.addProperty("filePath", r.s("path"));
            file.addProperty("name", r.s("name"));
            arr(account(r.uid()), "files").add(file);
        }
        return ok(user(r));
    }

    /** Ad-free time is only extended against a paid member fee (none can be paid through this server yet). */
    private Response updateNoAdTime(Req r) {
        JsonObject account = account(r.uid());
        if (num(account, "paidMonths") <= 0) return fail(NOT_ALLOWED, "未支付会员费");
        account.addProperty("paidMonths", num(account, "paidMonths") - 1);
        r.user.addProperty("noAdTime", Long.parseLong(r.s("noAdTime")));
        return ok(user(r));
    }

    /*******************任务、积分*********************/

    private Response userSignIn(Req r) {
        return task(r, 1, 1, 10);
    }

    /** taskType 1 daily (1 sign-in, 2 share, 4-6 reading), 2 once (1 profile, 2 phone, 3 follows, 4 search, 5 collections), 3 ad click. */
    private Response saveTask(Req r) {
        int type = r.i("taskType"), n = r.i("taskNum");
        if (type == 2 && n == 2 && str(r.user, "telNo").isEmpty()) return fail(ERROR, "未绑定手机号");
        if (type == 2 && (n == 3 || n == 5) && myMovements(r, n == 3 ? 1 : 2).size() < 5) return fail(ERROR, "任务未完成");
        return task(r, type, n, type == 1 ? (n >= 4 ? (n - 3) * 10 : 10) : type == 2 ? 20 : 5);
    }

    private Response task(Req r, int type, int n, int integral) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (JsonElement t : arr(r.user, "taskList")) {
            JsonObject task = t.getAsJsonObject();
            if (num(task, "taskType") == type && num(task, "taskNum") == n && (type != 1 || today.equals(str(task, "taskTime"))))
                return reply(DONE, "任务已完成", user(r));
        }
        JsonObject task = new JsonObject();
        task.addProperty("user_id", r.uid());
        task.addProperty("taskType", type);
        task.addProperty("taskNum", n);
        task.addProperty("taskIntegral", integral);
        task.addProperty("taskTime", today);
        task.addProperty("isComplete", 1);
        arr(r.user, "taskList").add(task);
        JsonObject achie = r.user.getAsJsonObject("userAchie");
        achie.addProperty("integral", num(achie, "integral") + integral);
        achie.addProperty("grade", Math.min(24, 1 + num(achie, "integral") / 100));
        return ok(user(r));
    }

    /** The user as the app sees it: daily tasks of earlier days are left out. */
    private JsonObject user(Req r) {
        JsonObject u = r.user.deepCopy();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (Iterator<JsonElement> it = arr(u, "taskList").iterator(); it.hasNext(); ) {
            JsonObject t = it.next().getAsJsonObject();
            if (num(t, "taskType") == 1 && !today.equals(str(t, "taskTime"))) it.remove();
        }
        return u;
    }

    /*******************支付*********************/

    private Response rechargePay(Req r) {
        if (r.i("amount") <= 0) return fail(ERROR, "金额不正确");
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId());
        o.addProperty("userId", r.uid());
        o.addProperty("tradeAmont", r.i("amount"));
        o.addProperty("outThreeNo", r.s("outThreeNo"));
        o.addProperty("payType", "balance");
        o.addProperty("status", 0);
        o.addProperty("createTime", now());
        data.orders.add(o);
        log("order " + str(o, "id") + ": " + r.i("amount") + " for " + r.s("outThreeNo") + ", unpaid");
        return ok(str(o, "id"));
    }

    private JsonObject amountInfo(Req r) {
        JsonObject a = new JsonObject();
        a.addProperty("data", num(account(r.uid()), "balance"));
        a.addProperty("noAdTime", num(r.user, "noAdTime"));
        return a;
    }

    /** Takes a member fee from the balance; each fee paid allows one extension of the ad-free time. */
    private Response consumeAmount(Req r) {
        JsonObject account = account(r.uid());
        if (r.i("amount") <= 0) return fail(ERROR, "金额不正确");
        if (num(account, "balance") < r.i("amount")) return fail(ERROR, "余额不足");
        account.addProperty("balance", num(account, "balance") - r.i("amount"));
        account.addProperty("paidMonths", num(account, "paidMonths") + 1);
        log("user " + r.uid() + " paid " + r.i("amount") + ": " + r.s("reason"));
        return ok(amountInfo(r));
    }

    /**
     * An Alipay or WeChat order, unpaid until {@link #markPaid}: the order string or the payment request's fields
     * that the app hands to the payment SDK.
     */
    private Response payOrder(Req r) {
        if (r.i("amount") <= 0) return fail(ERROR, "金额不正确");
        JsonObject o = new JsonObject();
        String id = nextId();
        o.addProperty("id", id);
        o.addProperty("userId", r.uid());
        o.addProperty("tradeAmont", r.i("amount"));
        o.addProperty("outThreeNo", r.s("outThreeNo"));
        o.addProperty("payType", r.s("payType"));
        o.addProperty("status", 0);
        o.addProperty("createTime", now());
        data.orders.add(o);
        log("order " + id + ": " + r.i("amount") + " by " + r.s("payType") + " for " + (r.s("outThreeNo").isEmpty() ? "recharge" : r.s("outThreeNo")) + ", unpaid");
        JsonObject c = new JsonObject();
        c.addProperty("orderId", id);
        c.addProperty("orderInfo", "app_id=standin&method=alipay.trade.app.pay&out_trade_no=" + id + "&total_amount=" + r.i("amount") / 100.0);
        String[][] wx = {{"appid", "wx-standin"}, {"partnerid", "standin"}, {"prepayid", "standin-" + id}, {"packageValue", "Sign=WXPay"},
                {"noncestr", digits(16)}, {"timestamp", String.valueOf(System.currentTimeMillis() / 1000)}, {"sign", "standin"}};
        for (String[] f : wx) c.addProperty(f[0], f[1]);
        return ok(c);
    }

    private Response rechargePayNotify(Req r) {
        JsonObject o = find(data.orders, "id", r.s("operationId"));
        if (o == null || !str(o, "outThreeNo").equals(r.s("outTradeNo")) || !str(o, "userId").equals(r.uid()))
            return reply(NO_DATA, "订单不存在", false);
        return num(o, "status") == 1 ? ok(true) : reply(ERROR, "订单未支付", false);
    }

    /*******************收藏、关注、点赞*********************/

    private List<JsonObject> myMovements(Req r, int type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : data.movements)
            if (str(m, "ownerId").equals(r.uid()) && num(m, "type") == type) list.add(m);
        return list;
    }

    /** type 1 follow, 3 unfollow, 2 collect, 4 uncollect. */
    private Response movementAdd(Req r) {
        int type = r.i("type");
        int kind = type == 3 ? 1 : type == 4 ? 2 : type;
        JsonObject old = null;
        for (JsonObject m : myMovements(r, kind))
            if (r.s("contId").isEmpty() ? str(m, "cont").equals(r.s("cont")) : str(m, "contId").equals(r.s("contId"))) old = m;
        if (type == 3 || type == 4) {
            if (old == null) return fail(NO_DATA, "没有记录");
            data.movements.remove(old);
            count(str(old, "contId"), "keepCount", -1, type == 4);
        } else if (old == null) {
            JsonObject m = new JsonObject();
            for (String k : new String[]{"cont", "contId", "userName", "userIcn"}) m.addProperty(k, r.s(k));
            m.addProperty("moveId", nextId());
            m.addProperty("ownerId", r.uid());
            m.addProperty("type", kind);
            m.addProperty("contType", r.i("contType"));
            m.addProperty("createTime", now());
            data.movements.add(m);
            count(r.s("contId"), "keepCount", 1, type == 2);
        }
        return ok(null);
    }

    private Response keepAndAttenStr(Req r) {
        StringBuilder keep = new StringBuilder(), attId = new StringBuilder(), attName = new StringBuilder();
        for (JsonObject m : myMovements(r, 2)) keep.append(str(m, "contId")).append(',');
        for (JsonObject m : myMovements(r, 1)) {
            attName.append(str(m, "cont")).append(',');
            if (!str(m, "contId").isEmpty()) attId.append(str(m, "contId")).append(',');
        }
        JsonObject o = new JsonObject();
        o.addProperty("keepIdStr", keep.toString());
        o.addProperty("attIdStr", attId.toString());
        o.addProperty("attNameStr", attName.toString());
        o.addProperty("likeIdStr", str(account(r.uid()), "likeIds"));
        return ok(o);
    }

    private Response queryAttenByUser(Req r) {
        JsonArray list = new JsonArray();
        for (JsonObject m : myMovements(r, 1)) {
            JsonObject u = data.users.get(str(m, "contId"));
            if (u == null) u = find(new ArrayList<>(data.users.values()), "petName", str(m, "cont"));
            if (u == null) {
                u = new JsonObject();
                u.addProperty("id", str(m, "contId"));
                u.addProperty("petName", str(m, "cont"));
                u.addProperty("headPic", str(m, "userIcn"));
            }
            list.add(u);
        }
        return ok(list);
    }

    /** type 1 a post or book list (dataType 3), 2 a comment, 3 a reply; workType 1 like, 2 take back. */
    private Response likeData(Req r) {
        String key = r.s("replyId").isEmpty() ? r.s("dataId") : r.s("replyId");
        JsonObject account = account(r.uid());
        String likes = str(account, "likeIds");
        boolean liked = likes.contains(key + ",");
        int delta = r.i("workType") == 2 ? -1 : 1;
        if (liked == (delta > 0)) return ok(null);
        account.addProperty("likeIds", delta > 0 ? likes + key + "," : likes.replace(key + ",", ""));
        int type = r.i("type");
        if (type == 3) count(find(data.replys, "replyId", key), "likeCount", delta);
        else if (type == 2) count(find(data.comments, "commId", key), "sameFeelCount", delta);
        else if (r.i("dataType") == 3) count(find(data.bookLists, "listId", key), "likeCount", delta);
        else count(find(data.discusses, "discussId", key), "sameFeelCount", delta);
        return ok(null);
    }

    private void count(String id, String field, int delta, boolean when) {
        if (when) count(find(data.bookLists, "listId", id), field, delta);
    }

    private static void count(JsonObject o, String field, int delta) {
        if (o != null) o.addProperty(field, Math.max(0, num(o, field) + delta));
    }

    /*******************帖子*********************/

    private Response addDiscuss(Req r) {
        if (r.s("title").trim().isEmpty() && r.s("cont").trim().isEmpty()) return fail(ERROR, "内容不能为空");
        JsonObject d = authored(r, "discussId");
        d.addProperty("discussType", r.i("type"));
        d.addProperty("title", r.s("title"));
        d.addProperty("cont", r.s("cont"));
        d.addProperty("contType", 1);
        d.addProperty("bookName", r.s("bookNme"));
        d.addProperty("bookAuthor", r.s("bookAuthor"));
        d.addProperty("bookIcn", r.s("bookicn"));
        d.addProperty("bookType", r.s("bookType"));
        d.addProperty("commCount", 0);
        d.addProperty("sameFeelCount", 0);
        d.addProperty("editNum", 0);
        d.addProperty("isLock", 1);
        d.addProperty("istop", 1);
        data.discusses.add(d);
        return ok(str(d, "discussId"));
    }

    /** A new record carrying its author as the app shows it. */
    private JsonObject authored(Req r, String idField) {
        JsonObject o = new JsonObject();
        o.addProperty(idField, nextId());
        o.addProperty("userId", r.uid());
        o.addProperty("userName", str(r.user, "petName"));
        o.addProperty("userIcn", str(r.user, "headPic"));
        o.add("userAchie", r.user.get("userAchie"));
        o.add("uInfo", uInfo(r.user));
        o.addProperty("createTime", now());
        o.addProperty("updateTime", now());
        return o;
    }

    private JsonObject uInfo(JsonObject u) {
        JsonObject i = new JsonObject();
        for (String k : new String[]{"gender", "motto", "allReaderTime", "allReaderWords"}) i.addProperty(k, str(u, k));
        i.addProperty("birthday", u.has("birthday") ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.get("birthday").getAsLong())) : "");
        return i;
    }

    private Response editDisCont(Req r) {
        JsonObject d = find(data.discusses, "discussId", r.s("discussId"));
        if (d == null) return fail(NO_DATA, "帖子不存在");
        if (!str(d, "userId").equals(r.uid())) return fail(NO_RIGHT, "只能修改自己的帖子");
        if (num(data.config.getAsJsonObject("discuss"), "disIsEdit") != 1) return fail(NOT_ALLOWED, "暂不允许修改");
        if (r.s("cont").trim().isEmpty()) return fail(ERROR, "内容不能为空");
        if (!r.s("title").isEmpty()) d.addProperty("title", r.s("title"));
        d.addProperty("cont", r.s("cont"));
        d.addProperty("editNum", num(d, "editNum") + 1);
        d.addProperty("editTime", now());
        d.addProperty("updateTime", now());
        return ok(null);
    }

    private Response getDiscuss(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : data.discusses)
            if (num(d, "discussType") == r.i("type") && !blocked(r, str(d, "userId"))) list.add(d);
        return ok(page(sorted(list, r.i("sort"), "sameFeelCount"), r));
    }

    private boolean blocked(Req r, String userId) {
        return r.user != null && !userId.isEmpty() && str(r.user, "userBlackList").contains(userId);
    }

    private Response findDisCont(Req r) {
        JsonObject d = find(data.discusses, "discussId", r.s("discussId"));
        if (d == null) return fail(NO_DATA, "帖子不存在");
        JsonObject c = new JsonObject();
        c.addProperty("disId", str(d, "discussId"));
        c.addProperty("cont", str(d, "cont"));
        return ok(c);
    }

    /** dataType 3 is a book list; other types are posts (or, failing that, a comment). */
    private Response queryDisInfo(Req r) {
        JsonObject o = new JsonObject();
        if (r.i("dataType") == 3) {
            JsonObject list = find(data.bookLists, "listId", r.s("dataId"));
            if (list != null) o.add("blist", list);
        } else {
            JsonObject d = find(data.discusses, "discussId", r.s("dataId"));
            if (d != null) o.add("dis", d);
            else if ((d = find(data.comments, "commId", r.s("dataId"))) != null) o.add("comm", d);
        }
        return o.size() == 0 ? fail(NO_DATA, "内容不存在或已删除") : ok(o);
    }

    /** Short reviews are the comments written on a book, shown as posts. */
    private Response queryShortComms(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : data.comments)
            if (num(c, "commType") == 6) {
                JsonObject d = c.deepCopy();
                d.addProperty("discussId", str(c, "commId"));
                d.addProperty("title", str(c, "cont")); // the list shows a short review's text as its title
                d.addProperty("discussType", 5);
                d.addProperty("bookAuthor", str(c, "bookAuth"));
                d.addProperty("bookIcn", str(book(str(c, "bookName"), str(c, "bookAuth"), false), "bookIcn"));
                d.addProperty("commCount", num(c, "replyCount"));
                list.add(d);
            }
        return ok(page(sorted(list, r.i("sort"), "sameFeelCount"), r));
    }

    /*******************评论、回复*********************/

    /** The post or book list a comment belongs to. */
    private JsonObject target(String id) {
        JsonObject t = find(data.discusses, "discussId", id);
        return t != null ? t : find(data.bookLists, "listId", id);
    }

    private Response submitComment(Req r) {
        if (r.s("cont").trim().isEmpty()) return fail(ERROR, "评论内容不能为空");
        JsonObject target = null;
        if (r.i("commType") != 6) {
            target = target(r.s("discussId"));
            if (target == null) return fail(NO_DATA, "内容不存在或已删除");
            if (num(target, "isLock") == 2) return fail(LOCKED, "当前页已被锁定");
        }
        JsonObject c = authored(r, "commId");
        c.addProperty("disussId", r.s("discussId"));
        c.addProperty("cont", r.s("cont"));
        c.addProperty("commType", r.i("commType"));
        c.addProperty("commSource", "client");
        c.addProperty("replyCount", 0);
        c.addProperty("sameFeelCount", 0);
        c.addProperty("bookName", r.s("bookName"));
        c.addProperty("bookAuth", r.s("bookAuth"));
        data.comments.add(c);
        count(target, "commCount", 1);
        return ok(str(c, "commId"));
    }

    private List<JsonObject> bookComments(String bookName, String author) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : data.comments)
            if (num(c, "commType") == 6 && str(c, "bookName").equals(bookName) && str(c, "bookAuth").equals(author))
                list.add(c);
        return sorted(list, 1, null);
    }

    private Response replyAdd(Req r) {
        if (r.s("cont").trim().isEmpty()) return fail(ERROR, "回复内容不能为空");
        JsonObject c = find(data.comments, "commId", r.s("commId"));
        if (c == null) return fail(NO_DATA, "评论不存在或已删除");
        JsonObject covered = find(data.replys, "replyId", r.s("replyId"));
        JsonObject to = covered != null ? data.users.get(str(covered, "commUid")) : data.users.get(str(c, "userId"));
        // the app's reply: comm* is its writer and text, reply* whom and what it answers
        JsonObject rep = new JsonObject();
        rep.addProperty("replyId", nextId());
        rep.addProperty("commId", str(c, "commId"));
        rep.addProperty("parentId", r.s("parentId"));
        rep.addProperty("coverReplyId", r.s("replyId"));
        rep.addProperty("commCont", r.s("cont"));
        rep.addProperty("replyType", r.i("commType"));
        rep.addProperty("commUid", r.uid());
        rep.addProperty("commUname", str(r.user, "petName"));
        rep.addProperty("commUicn", str(r.user, "headPic"));
        rep.add("userAchie", r.user.get("userAchie"));
        rep.add("uInfo", uInfo(r.user));
        rep.addProperty("replyUid", to == null ? str(c, "userId") : str(to, "id"));
        rep.addProperty("replyUname", to == null ? str(c, "userName") : str(to, "petName"));
        rep.addProperty("replyUicn", to == null ? str(c, "userIcn") : str(to, "headPic"));
        rep.addProperty("replyCont", covered != null ? str(covered, "commCont") : str(c, "cont"));
        rep.addProperty("commSource", str(c, "commSource"));
        rep.addProperty("commTime", now());
        rep.addProperty("replyTime", covered != null ? str(covered, "commTime") : str(c, "createTime"));
        rep.addProperty("likeCount", 0);
        rep.addProperty("state", 0);
        data.replys.add(rep);
        count(c, "replyCount", 1);
        return ok(str(rep, "replyId"));
    }

    /** The comment's author, or the owner of the post or book list it is on, may delete it. */
    private Response delComment(Req r, JsonObject c) {
        if (c == null) return fail(NO_DATA, "评论不存在或已删除");
        JsonObject target = target(str(c, "disussId"));
        if (!str(c, "userId").equals(r.uid()) && (target == null || !str(target, "userId").equals(r.uid())))
            return fail(NO_RIGHT, "没有权限");
        data.comments.remove(c);
        data.replys.removeAll(where(data.replys, "commId", str(c, "commId")));
        count(target, "commCount", -1);
        return ok(null);
    }

    /** Unread replies to what the user wrote. */
    private Response queryMsgCount(Req r) {
        int n = 0;
        for (JsonObject rep : data.replys)
            if (str(rep, "replyUid").equals(r.uid()) && !str(rep, "commUid").equals(r.uid()) && num(rep, "state") == 0) n++;
        return ok(n);
    }

    /** The replies to what the user wrote, newest first, as messages (action 1, a reply); listed, they are read. */
    private Response queryMsgs(Req r) {
        List<JsonObject> msgs = new ArrayList<>();
        for (JsonObject rep : sorted(new ArrayList<>(data.replys), 1, null)) {
            if (!str(rep, "replyUid").equals(r.uid()) || str(rep, "commUid").equals(r.uid())) continue;
            JsonObject c = find(data.comments, "commId", str(rep, "commId"));
            JsonObject target = c == null ? null : target(str(c, "disussId"));
            JsonObject m = new JsonObject();
            m.addProperty("msgId", str(rep, "replyId"));
            m.addProperty("msgStatus", num(rep, "state"));
            m.addProperty("actionType", 1);
            m.addProperty("actionUserId", str(rep, "commUid"));
            m.addProperty("actionUserName", str(rep, "commUname"));
            m.addProperty("actionUserIcn", str(rep, "commUicn"));
            m.addProperty("actionCont", str(rep, "commCont"));
            m.addProperty("createTime", str(rep, "commTime"));
            m.addProperty("dataType", target == null ? 6 : target.has("listId") ? 3 : num(target, "discussType"));
            m.addProperty("dataId", target == null ? "" : target.has("listId") ? str(target, "listId") : str(target, "discussId"));
            m.addProperty("dataCont", str(rep, "commCont"));
            JsonObject writer = rep.getAsJsonObject("uInfo");
            if (writer != null) for (Map.Entry<String, JsonElement> e : writer.entrySet()) m.add(e.getKey(), e.getValue());
            msgs.add(m);
            rep.addProperty("state", 1);
        }
        return ok(page(msgs, r));
    }

    /*******************书单*********************/

    private Response queryBookList(Req r) {
        JsonObject list = find(data.bookLists, "listId", r.s("listId"));
        if (list == null) return fail(NO_DATA, "书单不存在或已删除");
        List<JsonObject> books = new ArrayList<>();
        for (JsonElement b : arr(list, "list")) books.add(b.getAsJsonObject());
        return ok(page(books, r));
    }

    private JsonObject myBookList(Req r) {
        JsonObject list = find(data.bookLists, "listId", r.s("listId"));
        return list != null && str(list, "userId").equals(r.uid()) ? list : null;
    }

    private Response delBookListInfo(Req r) {
        JsonObject list = myBookList(r);
        if (list == null) return fail(NO_RIGHT, "只能修改自己的书单");
        JsonArray books = arr(list, "list");
        for (int i = 0; i < books.size(); i++)
            if (str(books.get(i).getAsJsonObject(), "infoId").equals(r.s("infoId"))) {
                books.remove(i);
                list.addProperty("bookCount", books.size());
                list.addProperty("updateTime", now());
                return ok(null);
            }
        return fail(NO_DATA, "书籍不在书单中");
    }

    /** A new list from BookList.toMap: name, intro, note, type and its books as JSON (strInfo). */
    private Response addBookList(Req r) {
        if (r.s("listName").trim().isEmpty()) return fail(ERROR, "书单名不能为空");
        JsonObject list = authored(r, "listId");
        for (String k : new String[]{"listName", "listIntro", "listNote", "listType"}) list.addProperty(k, r.s(k));
        list.addProperty("headUrl", str(r.user, "headPic"));
        for (String k : new String[]{"likeCount", "keepCount", "commCount", "clickCount", "editNum"}) list.addProperty(k, 0);
        data.bookLists.add(list);
        for (JsonElement b : JsonParser.parseString(r.s("strInfo").isEmpty() ? "[]" : r.s("strInfo")).getAsJsonArray())
            addBook(list, b.getAsJsonObject());
        list.addProperty("bookCount", arr(list, "list").size());
        return ok(list);
    }

    private void addBook(JsonObject list, JsonObject book) {
        book.addProperty("infoId", nextId());
        book.addProperty("listId", str(list, "listId"));
        book.addProperty("lastTime", now());
        arr(list, "list").add(book);
    }

    /** A book of the own list: one without infoId is added, else its appraisal is changed. */
    private Response editBookListInfo(Req r) {
        JsonObject list = myBookList(r);
        if (list == null) return fail(NO_RIGHT, "只能修改自己的书单");
        for (JsonElement b : arr(list, "list"))
            if (!r.s("infoId").isEmpty() && str(b.getAsJsonObject(), "infoId").equals(r.s("infoId"))) {
                b.getAsJsonObject().addProperty("bookAppraise", r.s("bookAppraise"));
                return ok(null);
            }
        if (!r.s("infoId").isEmpty()) return fail(NO_DATA, "书籍不在书单中");
        JsonObject book = new JsonObject();
        for (String k : new String[]{"bookName", "bookAuthor", "bookIcn", "bookAppraise"}) book.addProperty(k, r.s(k));
        addBook(list, book);
        list.addProperty("bookCount", arr(list, "list").size());
        list.addProperty("updateTime", now());
        return ok(null);
    }

    private Response editBookListIntro(Req r) {
        JsonObject list = myBookList(r);
        if (list == null) return fail(NO_RIGHT, "只能修改自己的书单");
        list.addProperty("listIntro", r.s("intro"));
        list.addProperty("editNum", num(list, "editNum") + 1);
        list.addProperty("editTime", now());
        list.addProperty("updateTime", now());
        return ok(null);
    }

    /*******************举报*********************/

    /**
     * Reports a post (type 1), comment (2), reply (3) or user (6). The owner's own "report" deletes the item;
     * handling users is for moderators, of whom this server has none.
     */
    private Response complaintData(Req r) {
        int type = r.i("type");
        if (type == 6) return fail(NO_RIGHT, "没有权限");
        if (type == 1) {
            List<JsonObject> from = r.i("dataType") == 3 ? data.bookLists : data.discusses;
            JsonObject d = find(from, r.i("dataType") == 3 ? "listId" : "discussId", r.s("dataId"));
            if (d == null) return fail(NO_DATA, "内容不存在或已删除");
            if (str(d, "userId").equals(r.uid())) {
                from.remove(d);
                return ok(null);
            }
        } else if (type == 2) {
            JsonObject c = find(data.comments, "commId", r.s("dataId"));
            if (c != null && str(c, "userId").equals(r.uid())) return delComment(r, c);
        } else if (type == 3) {
            JsonObject rep = find(data.replys, "replyId", r.s("replyId"));
            if (rep != null && str(rep, "commUid").equals(r.uid())) {
                data.replys.remove(rep);
                count(find(data.comments, "commId", str(rep, "commId")), "replyCount", -1);
                return ok(null);
            }
        }
        JsonObject c = new JsonObject();
        for (String k : new String[]{"dataId", "parentId", "replyId", "content", "limitCode"}) c.addProperty(k, r.s(k));
        c.addProperty("dataType", r.i("dataType"));
        c.addProperty("type", type);
        c.addProperty("userId", r.uid());
        c.addProperty("createTime", now());
        data.complaints.add(c);
        return ok(null);
    }

    /*******************公告、事件*********************/

    /** Notices in their time window (0 = open). */
    private Response getBoards() {
        JsonArray list = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonObject b : data.boards)
            if (num(b, "startTime") <= now && (num(b, "endTime") == 0 || now <= num(b, "endTime"))) list.add(b);
        return ok(list);
    }

    private Response postEvent(Req r) {
        JsonObject e = new JsonObject();
        e.addProperty("userId", r.user == null ? "" : r.uid());
        e.addProperty("createTime", now());
        e.add("events", JsonParser.parseString(r.body == null ? "null" : r.body));
        data.events.add(e);
        return ok(null);
    }

    /*******************书籍*********************/

    /** The book record for name and author, made when asked to. */
    private JsonObject book(String name, String author, boolean create) {
        for (JsonObject b : data.books)
            if (str(b, "bookName").equals(name) && str(b, "bookAuthor").equals(author)) return b;
        if (!create) return null;
        JsonObject b = new JsonObject();
        b.addProperty("bookId", nextId());
        b.addProperty("bookName", name);
        b.addProperty("bookAuthor", author);
        b.addProperty("heatDegree", 0);
        data.books.add(b);
        return b;
    }

    private Response uploadBookData(Req r) {
        if (r.s("bookName").isEmpty()) return fail(ERROR, "书名不能为空");
        JsonObject b = book(r.s("bookName"), r.s("author"), true);
        String[][] map = {{"brief", "bookIntro"}, {"image", "bookIcn"}, {"tags", "tags"}, {"chars", "bookWords"},
                {"state", "state"}, {"latestDate", "lastTime"}};
        for (String[] m : map) if (!r.s(m[0]).isEmpty()) b.addProperty(m[1], r.s(m[0]));
        b.addProperty("collectTime", now());
        JsonObject upload = JsonParser.parseString(r.body).getAsJsonObject();
        for (JsonElement e : arr(upload, "comments")) {
            JsonObject u = e.getAsJsonObject();
            boolean known = false;
            for (JsonObject c : bookComments(r.s("bookName"), r.s("author"))) known |= str(c, "cont").equals(str(u, "content"));
            if (known) continue;
            JsonObject c = new JsonObject();
            c.addProperty("commId", nextId());
            c.addProperty("disussId", "0");
            c.addProperty("userName", str(u, "author"));
            c.addProperty("cont", str(u, "content"));
            c.addProperty("commSource", str(u, "from"));
            c.addProperty("commType", 6);
            c.addProperty("bookName", r.s("bookName"));
            c.addProperty("bookAuth", r.s("author"));
            c.addProperty("createTime", now());
            data.comments.add(c);
        }
        return ok(b);
    }

    private Response addHeatDegree(Req r) {
        JsonObject b = r.s("bookId").isEmpty() ? book(r.s("bookName"), r.s("bookAuthor"), true) : find(data.books, "bookId", r.s("bookId"));
        if (b == null) return fail(NO_DATA, "书籍不存在");
        count(b, "heatDegree", 1);
        return ok(null);
    }

    /** exact "1": the title (and author when given) match; otherwise the key is in the title or author. */
    private Response querySBook(Req r) {
        String key = r.s("bookName"), author = r.s("bookAuthor");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : data.books) {
            boolean hit = "1".equals(r.s("exact")) ? str(b, "bookName").equals(key) && (author.isEmpty() || str(b, "bookAuthor").equals(author))
                    : !key.isEmpty() && (str(b, "bookName").contains(key) || str(b, "bookAuthor").contains(key));
            if (hit || str(b, "bookId").equals(r.s("bookId"))) list.add(b);
        }
        return ok(list);
    }

    /** The tag "全部" (all) takes every book. */
    private Response queryBooksByTags(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : data.books)
            for (String tag : r.s("tags").split(","))
                if (tag.equals("全部") || !tag.isEmpty() && ("," + str(b, "tags") + ",").contains("," + tag + ",")) {
                    list.add(b);
                    break;
                }
        return ok(page(sorted(list, 2, "heatDegree"), r));
    }

    /*******************工具*********************/

    /** What a user wrote, newest first; no userId means the signed-in user. */
    private Response byUser(Req r, List<JsonObject> list, String field) {
        String userId = r.s("userId").isEmpty() ? r.uid() : r.s("userId");
        if (userId.isEmpty()) return fail(NO_LOGIN, "请先登录");
        return ok(page(sorted(where(list, field, userId), 1, null), r));
    }

    private JsonObject account(String userId) {
        JsonObject a = data.accounts.get(userId);
        if (a == null) {
            data.accounts.put(userId, a = new JsonObject());
            a.addProperty("balance", 0);
            a.addProperty("likeIds", "");
            a.addProperty("cuid", UUID.randomUUID().toString().replace("-", ""));
        }
        return a;
    }

    private String nextId() {
        return String.valueOf(data.nextId++);
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void putDefault(JsonObject o, String key, JsonElement value) {
        if (!o.has(key)) o.add(key, value);
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    static long num(JsonObject o, String key) {
        try {
            return Long.parseLong(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (o == null) return new JsonArray();
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) if (!value.isEmpty() && str(o, key).equals(value)) return o;
        return null;
    }

    private static List<JsonObject> where(List<JsonObject> list, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : list) if (str(o, key).equals(value)) found.add(o);
        return found;
    }

    /** sort 2 by the hot field (then newest), otherwise newest first. */
    private static List<JsonObject> sorted(List<JsonObject> list, final int sort, final String hot) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = sort == 2 && hot != null ? Long.compare(num(b, hot), num(a, hot)) : 0;
                return c != 0 ? c : Long.compare(id(b), id(a));
            }
        });
        return list;
    }

    /** Ids are issued in order, so a larger id is a newer record. */
    private static long id(JsonObject o) {
        for (String k : new String[]{"discussId", "commId", "listId", "replyId", "bookId", "moveId"})
            if (o.has(k)) return num(o, k);
        return 0;
    }

    private static JsonArray page(List<JsonObject> list, Req r) {
        JsonArray page = new JsonArray();
        int skip = Math.max(0, r.i("skip")), limit = r.fields.containsKey("limit") ? r.i("limit") : list.size();
        for (int i = skip; i < list.size() && i < skip + limit; i++) page.add(list.get(i));
        return page;
    }

    private void save() throws IOException {
        if (dataFile != null) Files.write(dataFile.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
    }

    private Response ok(Object data) {
        return reply(0, "", data);
    }

    private Response fail(int code, String msg) {
        return reply(code, msg, null);
    }

    private Response reply(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("errorMsg", msg);
        o.add("data", gson.toJsonTree(data));
        return json(o);
    }

    private Response json(JsonElement o) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", gson.toJson(o));
    }
}

/*
 * Stand-in for the app's backend server, which can't be had: its state and its actions. This
 * class holds the in-memory state (loaded from seed.json) and answers every "action" the app
 * sends, in the envelope the app parses (error_code, error_message, data). It was written from
 * the app's callers only.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Backend {

    /** An uploaded file kept in memory and served back under /upload/. */
    static final class Upload {
        final String name;
        final String type;
        final byte[] data;

        Upload(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    /** An app-level error: answered as HTTP 200 with this error_code and message. */
    static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final String ERR_PARAM = "1";
    static final String ERR_LOGIN = "2";
    static final String ERR_NOT_FOUND = "3";
    static final String ERR_ACTION = "99";
    static final int SUB_DEALS = 20;

    private final String base;
    private final String seedText;
    private final SecureRandom random = new SecureRandom();

    private JSONObject app, pages, recommend;
    private List<JSONObject> navs, cats, stores, brands, tags, deals, focus, specials,
            weiboAccounts, weiboPosts, users, comments, shares;
    private final List<JSONObject> subs = new ArrayList<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> deviceEmails = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private int nextId;

    // The request being answered (handle() is synchronized).
    private Map<String, String> form;
    private Map<String, Upload> files;
    private String token, owner;
    private JSONObject user;

    Backend(String base, String seedText) {
        this.base = base;
        this.seedText = seedText;
        reset();
    }

    synchronized void reset() {
        JSONObject seed = JSON.parseObject(seedText.replace("{host}", base));
        app = seed.getJSONObject("app");
        pages = seed.getJSONObject("pages");
        recommend = seed.getJSONObject("recommend");
        navs = list(seed, "navs");
        cats = list(seed, "cats");
        stores = list(seed, "stores");
        brands = list(seed, "brands");
        tags = list(seed, "tags");
        deals = list(seed, "deals");
        focus = list(seed, "focus");
        specials = list(seed, "specials");
        weiboAccounts = list(seed, "weibo_accounts");
        weiboPosts = list(seed, "weibo_posts");
        users = list(seed, "users");
        comments = list(seed, "comments");
        shares = list(seed, "shares");
        subs.clear();
        likes.clear();
        sessions.clear();
        deviceEmails.clear();
        uploads.clear();
        nextId = 1000;
    }

    private static List<JSONObject> list(JSONObject seed, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = seed.getJSONArray(key);
        for (int i = 0; a != null && i < a.size(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    // ---------------------------------------------------------------- test hooks

    synchronized void setAppInfo(String key, String value) {
        app.put(key, value);
    }

    synchronized String addDeal(String catId, String title) {
        String id = newId();
        deals.add(obj("deal_id", id, "cat_id", catId, "title", title, "sub_title", "", "price", "¥1",
                "img", base + "/img/deal" + id + ".png", "post_time", now(), "tag_ids", new JSONArray()));
        return id;
    }

    synchronized void setDeal(String dealId, String key, String value) {
        find(deals, "deal_id", dealId).put(key, value);
    }

    synchronized String addSpecial(String title) {
        String id = newId();
        specials.add(obj("special_id", id, "title", title, "img_url", base + "/img/special" + id + ".png",
                "likes", "0", "content", "<p>" + title + "</p>"));
        return id;
    }

    synchronized String addWeiboPost(String accountId, String text) {
        String id = newId();
        weiboPosts.add(obj("send_id", id, "weibo_account_id", accountId, "weibo_content", "<p>" + text + "</p>",
                "post_time", now(), "likes", "0", "buy_url", "", "gallery", new JSONArray()));
        return id;
    }

    synchronized String addComment(String userId, String text) {
        String id = newId();
        comments.add(obj("comment_id", id, "user_id", userId, "type", "0", "type_value", "101", "content", text,
                "post_time", now(), "likes", "0", "gallery", new JSONArray()));
        return id;
    }

    synchronized String addShare(String userId, String dealId) {
        String id = newId();
        shares.add(obj("share_id", id, "user_id", userId, "deal_id", dealId, "content", "", "post_time", now(),
                "view_count", "0", "likes", "0", "gallery", new JSONArray()));
        return id;
    }

    synchronized String page(String name) {
        return pages.getString(name);
    }

    synchronized String specialHtml(String id) {
        JSONObject s = find(specials, "special_id", id);
        return s == null ? null : "<h3>" + s.getString("title") + "</h3>" + s.getString("content");
    }

    synchronized String dealHtml(String id) {
        JSONObject d = find(deals, "deal_id", id);
        return d == null ? null : "<h3>" + d.getString("title") + "</h3>" + s(d, "body");
    }

    synchronized String saveUpload(String filename, String type, byte[] data) {
        String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : ".jpg";
        String name = "u" + (nextId++) + ext.toLowerCase(Locale.ROOT);
        uploads.put(name, new Upload(name, type, data));
        return base + "/upload/" + name;
    }

    synchronized Upload upload(String name) {
        return uploads.get(name);
    }

    // ---------------------------------------------------------------- dispatch

    synchronized JSONObject handle(Map<String, String> fields, Map<String, Upload> uploadedFiles) {
        form = fields;
        files = uploadedFiles;
        token = p("session_token");
        String uid = sessions.get(token);
        user = uid == null ? null : find(users, "user_id", uid);
        if (user == null) token = "";
        owner = user != null ? "u:" + uid : "d:" + p("client_id");
        String action = p("action");
        try {
            switch (action) {
                case "other_info": return ok(otherInfo());
                case "nav_list": return ok(new JSONArray(new ArrayList<>(navs)));
                case "focus_list": return ok(focusList());
                case "user_info": return ok(user == null ? null : userOut(user));
                case "user_login": return userLogin();
                case "user_register": return userRegister();
                case "user_find_password": return userFindPassword();
                case "user_bind": return userBind();
                case "user_unbind": return userUnbind();
                case "user_edit": return userEdit();
                case "deals_list": return ok(dealsList());
                case "deals_info": return ok(dealsInfo());
                case "deals_count": return ok(dealsCount());
                case "deals_share_list": return ok(shareList());
                case "deals_share_info": return ok(shareInfo());
                case "deals_share_add": return shareAdd();
                case "comment_list": return ok(commentList());
                case "comment_add": return commentAdd();
                case "special_list": return ok(specialList());
                case "special_info": return ok(specialInfo());
                case "weibo_list": return ok(weiboList());
                case "weibo_info": return ok(weiboInfo());
                case "brand_list": return ok(indexList(brands, "brand"));
                case "store_list": return ok(indexList(stores, "store"));
                case "subscribe_ids": return ok(subscribeIds());
                case "subscribe_add": return subscribeAdd();
                case "subscribe_remove": return subscribeRemove();
                case "subscribe_edit": return subscribeEdit();
                case "subscribe_batch_add": return subscribeBatchAdd();
                case "subscribe_list": return ok(subscribeList());
                case "subscribe_info": return ok(subscribeInfo());
                case "subscribe_tip": return ok(subscribeTip());
                default:
                    if (action.endsWith("_like_add") || action.endsWith("_like_remove")) return like(action);
                    throw new ApiError(ERR_ACTION, action.isEmpty() ? "缺少 action 参数" : "未知的 action: " + action);
            }
        } catch (ApiError e) {
            return answer(e.code, e.getMessage(), null);
        }
    }

    // ---------------------------------------------------------------- envelope and helpers

    static JSONObject answer(String code, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("error_code", code);
        o.put("error_message", message);
        o.put("data", data);
        return o;
    }

    private static JSONObject ok(Object data) {
        return answer("0", "操作成功", data);
    }

    private static JSONObject ok(String message, Object data) {
        return answer("0", message, data);
    }

    private String p(String key) {
        String v = form.get(key);
        return v == null ? "" : v.trim();
    }

    private int pi(String key, int def) {
        try {
            return Integer.parseInt(p(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private String need(String key) {
        String v = p(key);
        if (v.isEmpty()) throw new ApiError(ERR_PARAM, "缺少参数 " + key);
        return v;
    }

    private JSONObject needUser() {
        if (user == null) throw new ApiError(ERR_LOGIN, "请先登录");
        return user;
    }

    private static String s(JSONObject o, String key) {
        String v = o == null ? null : o.getString(key);
        return v == null ? "" : v;
    }

    private static String s(JSONObject o, String key, String def) {
        String v = s(o, key);
        return v.isEmpty() ? def : v;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (s(o, key).equals(value)) return o;
        return null;
    }

    private JSONObject findOr404(List<JSONObject> list, String key, String value, String what) {
        JSONObject o = find(list, key, value);
        if (o == null) throw new ApiError(ERR_NOT_FOUND, what + "不存在");
        return o;
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static Set<String> csv(String v) {
        Set<String> out = new LinkedHashSet<>();
        for (String x : v.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private String img(String name) {
        return base + "/img/" + name + ".png";
    }

    /** Paging: count, page_count (at least 1) and the slice for page/limit. */
    private <T> List<T> pageOf(List<T> all, JSONObject data, int defLimit) {
        int limit = Math.max(1, pi("limit", defLimit));
        int page = Math.max(1, pi("page", 1));
        data.put("count", String.valueOf(all.size()));
        data.put("page_count", String.valueOf(Math.max(1, (all.size() + limit - 1) / limit)));
        int from = Math.min(all.size(), (page - 1) * limit);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private static JSONObject pageData() {
        return obj("count", "0", "page_count", "1");
    }

    // ---------------------------------------------------------------- likes

    private Set<String> likers(String kind, String id) {
        return likes.computeIfAbsent(kind + ":" + id, k -> new HashSet<>());
    }

    private String likeCount(String kind, JSONObject o, String idKey) {
        int baseCount = 0;
        try {
            baseCount = Integer.parseInt(s(o, "likes", "0"));
        } catch (NumberFormatException ignored) {
        }
        return String.valueOf(baseCount + likers(kind, s(o, idKey)).size());
    }

    private String isLike(String kind, String id) {
        return likers(kind, id).contains(owner) ? "1" : "0";
    }

    /** deals_, comment_, deals_share_, special_ and weibo_ like_add / like_remove. */
    private JSONObject like(String action) {
        String target = action.substring(0, action.indexOf("_like_"));
        boolean add = action.endsWith("_add");
        String kind, idKey;
        List<JSONObject> list;
        switch (target) {
            case "deals": kind = "deal"; idKey = "deal_id"; list = deals; break;
            case "deals_share": kind = "share"; idKey = "share_id"; list = shares; break;
            case "comment": kind = "comment"; idKey = "comment_id"; list = comments; break;
            case "special": kind = "special"; idKey = "special_id"; list = specials; break;
            case "weibo": kind = "weibo"; idKey = "send_id"; list = weiboPosts; break;
            default: throw new ApiError(ERR_ACTION, "未知的 action: " + action);
        }
        String id = need(idKey);
        findOr404(list, idKey, id, "内容");
        if (add) likers(kind, id).add(owner);
        else likers(kind, id).remove(owner);
        return ok(add ? "点赞成功" : "已取消点赞", obj());
    }

    // ---------------------------------------------------------------- app info

    private JSONObject otherInfo() {
        JSONObject info = new JSONObject(true);
        for (String k : new String[] {"version", "app_url", "change_log", "nav_update_time", "store_update_time",
                "brand_update_time", "splash_img", "splash_type", "splash_type_value"}) {
            info.put(k, s(app, k));
        }
        JSONObject urls = new JSONObject(true);
        for (String k : new String[] {"about_us", "careers", "privacy_policy", "terms_conditions"}) {
            urls.put(k, base + "/page/" + k);
        }
        info.put("pages", urls);
        return info;
    }

    private JSONObject focusList() {
        JSONObject data = pageData();
        data.put("count", String.valueOf(focus.size()));
        JSONArray list = new JSONArray();
        for (JSONObject a : focus) {
            list.add(obj("title", s(a, "title"), "img", s(a, "img"), "type", s(a, "type"),
                    "type_value", s(a, "type_value")));
        }
        data.put("list", list);
        return data;
    }

    // ---------------------------------------------------------------- users

    private JSONObject userOut(JSONObject u) {
        String uid = s(u, "user_id");
        JSONObject o = new JSONObject(true);
        o.put("user_id", uid);
        o.put("user_name", s(u, "user_name"));
        o.put("avatar", s(u, "avatar", img("avatar" + uid)));
        o.put("email", s(u, "email"));
        o.put("session_token", token);
        for (String k : new String[] {"mobile", "sex", "sign", "sign_content"}) o.put(k, s(u, k));
        o.put("login_types", new JSONArray(new ArrayList<>(logins(u).keySet())));
        o.put("comments_count", String.valueOf(comments.stream().filter(c -> s(c, "user_id").equals(uid)).count()));
        o.put("share_count", String.valueOf(shares.stream().filter(c -> s(c, "user_id").equals(uid)).count()));
        return o;
    }

    private static JSONObject logins(JSONObject u) {
        JSONObject l = u.getJSONObject("logins");
        if (l == null) {
            l = new JSONObject(true);
            u.put("logins", l);
        }
        return l;
    }

    /** Starts a session for u and makes it the caller for the rest of this request. */
    private JSONObject loginAs(JSONObject u, String message) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        token = sb.toString();
        sessions.put(token, s(u, "user_id"));
        user = u;
        owner = "u:" + s(u, "user_id");
        return ok(message, userOut(u));
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject u : users) if (s(u, "email").equalsIgnoreCase(email)) return u;
        return null;
    }

    private JSONObject userLogin() {
        String email = need("email");
        JSONObject u = userByEmail(email);
        if (u == null) throw new ApiError(ERR_NOT_FOUND, "该邮箱尚未注册");
        if (!s(u, "password").equals(p("password"))) throw new ApiError(ERR_PARAM, "密码错误");
        return loginAs(u, "登录成功");
    }

    private JSONObject userRegister() {
        String email = need("email");
        String password = p("password");
        if (!email.contains("@")) throw new ApiError(ERR_PARAM, "邮箱格式不正确");
        if (password.length() < 6) throw new ApiError(ERR_PARAM, "密码至少6位");
        if (userByEmail(email) != null) throw new ApiError(ERR_PARAM, "该邮箱已注册");
        JSONObject u = obj("user_id", newId(), "email", email, "password", password,
                "user_name", email.substring(0, email.indexOf('@')), "logins", new JSONObject(true));
        users.add(u);
        return loginAs(u, "注册成功");
    }

    private JSONObject userFindPassword() {
        String email = need("email");
        if (userByEmail(email) == null) throw new ApiError(ERR_NOT_FOUND, "该邮箱尚未注册");
        return ok("重置密码邮件已发送至 " + email, obj());
    }

    private JSONObject userBind() {
        String type = need("login_type");
        String loginId = need("login_id");
        JSONObject holder = null;
        for (JSONObject u : users) if (loginId.equals(logins(u).getString(type))) holder = u;
        if ("1".equals(p("is_bind"))) {
            JSONObject u = needUser();
            if (holder != null && holder != u) throw new ApiError(ERR_PARAM, "该账号已绑定其他用户");
            logins(u).put(type, loginId);
            return ok("绑定成功", userOut(u));
        }
        if (holder == null) {
            holder = obj("user_id", newId(), "email", "", "password", "",
                    "user_name", p("user_name").isEmpty() ? "用户" + nextId : p("user_name"),
                    "avatar", p("avatar"), "logins", obj(type, loginId));
            users.add(holder);
        }
        return loginAs(holder, "登录成功");
    }

    private JSONObject userUnbind() {
        JSONObject u = needUser();
        logins(u).remove(need("login_type"));
        return ok("解绑成功", userOut(u));
    }

    private JSONObject userEdit() {
        String email = p("email");
        Upload file = files.get("file");
        if (email.isEmpty() && file == null) throw new ApiError(ERR_PARAM, "没有要修改的内容");
        if (!email.isEmpty() && !email.contains("@")) throw new ApiError(ERR_PARAM, "邮箱格式不正确");
        if (user == null) {
            if (file != null) throw new ApiError(ERR_LOGIN, "请先登录");
            deviceEmails.put(owner, email);
            return ok("修改成功", obj("email", email));
        }
        if (!email.isEmpty()) {
            JSONObject other = userByEmail(email);
            if (other != null && other != user) throw new ApiError(ERR_PARAM, "该邮箱已被使用");
            user.put("email", email);
        }
        if (file != null) user.put("avatar", saveUpload(file.name, file.type, file.data));
        return ok("修改成功", userOut(user));
    }

    // ---------------------------------------------------------------- deals

    private static final Comparator<JSONObject> NEWEST = Comparator
            .comparing((JSONObject d) -> s(d, "post_time"))
            .thenComparing(d -> Integer.parseInt(s(d, "deal_id", "0")))
            .reversed();

    private static boolean expired(JSONObject d) {
        return "1".equals(s(d, "is_expired"));
    }

    private List<JSONObject> dealsWhere(Predicate<JSONObject> p) {
        return deals.stream().filter(p).sorted(NEWEST).collect(Collectors.toList());
    }

    private boolean matches(JSONObject d, String kind, String value) {
        switch (kind) {
            case "cat": return "-3".equals(value) || s(d, "cat_id").equals(value);
            case "store": return s(d, "store_id").equals(value);
            case "brand": return s(d, "brand_id").equals(value);
            case "tag": {
                JSONArray t = d.getJSONArray("tag_ids");
                return t != null && t.contains(value);
            }
            default: {
                String kw = value.toLowerCase(Locale.ROOT);
                String text = (s(d, "title") + " " + s(d, "sub_title") + " "
                        + s(find(stores, "id", s(d, "store_id")), "name") + " "
                        + s(find(brands, "id", s(d, "brand_id")), "name")).toLowerCase(Locale.ROOT);
                return text.contains(kw);
            }
        }
    }

    /** A deal's picture: its own, else the placeholder named after it. */
    private String dealImg(JSONObject d) {
        return s(d, "img", img("deal" + s(d, "deal_id")));
    }

    private JSONObject dealOut(JSONObject d) {
        String id = s(d, "deal_id");
        JSONObject o = new JSONObject(true);
        o.put("deal_id", id);
        for (String k : new String[] {"title", "sub_title", "body_desc", "img", "price", "market_price", "discount"}) {
            o.put(k, s(d, k));
        }
        o.put("img", dealImg(d));
        o.put("store_name", s(find(stores, "id", s(d, "store_id")), "name"));
        o.put("post_time", s(d, "post_time"));
        o.put("comments_count", String.valueOf(commentsOn("0", id).size()));
        o.put("is_expired", s(d, "is_expired", "0"));
        o.put("is_credit_card", s(d, "is_credit_card", "0"));
        for (String k : new String[] {"buy_url", "body", "coupon_code"}) o.put(k, s(d, k));
        o.put("deal_url", base + "/deal/" + id);
        o.put("like_count", likeCount("deal", d, "deal_id"));
        o.put("is_like", isLike("deal", id));
        o.put("collect_count", "0");
        o.put("is_collect", "0");
        o.put("is_push", "0");
        o.put("is_external_browser_open", s(d, "is_external_browser_open", "0"));
        o.put("type", "");
        o.put("type_value", "");
        o.put("subscribe_id", "");
        o.put("keyword", "");
        o.put("deal_last_count", 0);
        return o;
    }

    private JSONArray dealsOut(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject d : list) a.add(dealOut(d));
        return a;
    }

    private JSONObject extInfo(JSONObject e, String kind) {
        return obj("id", s(e, "id"), "name", s(e, "name"), "content", s(e, "content"),
                "img", s(e, "img", img(kind + s(e, "id"))), "character", s(e, "character"));
    }

    /** A DiscountPageObject with every field set; callers fill in what they compute. */
    private JSONObject dealPage() {
        JSONObject data = pageData();
        data.put("subscribe_id", "0");
        data.put("list", new JSONArray());
        data.put("expired_list", new JSONArray());
        data.put("deal_ids", "");
        data.put("last_count", String.valueOf(deals.size()));
        data.put("subscribe_count", "0");
        data.put("subscribe_list", new JSONArray());
        return data;
    }

    private JSONObject dealsList() {
        JSONObject data = dealPage();
        List<JSONObject> page;
        if ("1".equals(p("is_collect"))) {
            Set<String> ids = csv(p("deal_ids"));
            List<JSONObject> picked = dealsWhere(d -> ids.contains(s(d, "deal_id")));
            page = pageOf(picked.stream().filter(d -> !expired(d)).collect(Collectors.toList()), data, 10);
            if (pi("page", 1) <= 1) {
                data.put("expired_list", dealsOut(picked.stream().filter(Backend::expired).collect(Collectors.toList())));
            }
        } else {
            List<String[]> filters = new ArrayList<>();
            for (String[] kv : new String[][] {{"keyword", "keyword"}, {"store_id", "store"}, {"brand_id", "brand"},
                    {"tag_id", "tag"}, {"cat_id", "cat"}}) {
                if (!p(kv[0]).isEmpty()) filters.add(new String[] {kv[1], p(kv[0])});
            }
            Set<String> only = csv(p("deal_ids"));
            List<JSONObject> all = dealsWhere(d -> (only.isEmpty() || only.contains(s(d, "deal_id")))
                    && filters.stream().allMatch(fl -> matches(d, fl[0], fl[1])));
            page = pageOf(all, data, 20);
            if (pi("page", 1) > 1) {
                Set<String> exclude = csv(p("exclude_deal_ids"));
                page.removeIf(d -> exclude.contains(s(d, "deal_id")));
            }
            if (filters.size() == 1 && !(filters.get(0)[0].equals("cat") && filters.get(0)[1].equals("-3"))) {
                JSONObject sub = findSub(filters.get(0)[0], filters.get(0)[1]);
                data.put("subscribe_id", sub == null ? "0" : s(sub, "subscribe_id"));
            }
            if (!p("store_id").isEmpty()) data.put("ext_info", extInfo(findOr404(stores, "id", p("store_id"), "商家"), "store"));
            if (!p("brand_id").isEmpty()) data.put("ext_info", extInfo(findOr404(brands, "id", p("brand_id"), "品牌"), "brand"));
        }
        data.put("list", dealsOut(page));
        data.put("deal_ids", page.stream().map(d -> s(d, "deal_id")).collect(Collectors.joining(",")));
        return data;
    }

    private JSONObject dealsInfo() {
        JSONObject d = findOr404(deals, "deal_id", need("deal_id"), "优惠");
        String id = s(d, "deal_id");
        JSONObject data = pageData();
        data.put("info", dealOut(d));
        data.put("recommend_list", dealsOut(dealsWhere(x -> !expired(x) && x != d
                && s(x, "cat_id").equals(s(d, "cat_id"))).stream().limit(4).collect(Collectors.toList())));
        JSONArray tagList = new JSONArray();
        JSONArray tagIds = d.getJSONArray("tag_ids");
        for (int i = 0; tagIds != null && i < tagIds.size(); i++) {
            JSONObject t = find(tags, "id", tagIds.getString(i));
            if (t != null) tagList.add(indexItem(t, "tag"));
        }
        data.put("tag_list", tagList);
        JSONArray shareList = new JSONArray();
        for (JSONObject sh : shares) if (s(sh, "deal_id").equals(id)) shareList.add(shareOut(sh));
        data.put("share_list", shareList);
        data.put("count", String.valueOf(shareList.size()));
        return data;
    }

    private JSONObject dealsCount() {
        JSONObject data = dealPage();
        data.put("count", String.valueOf(deals.size()));
        JSONArray list = new JSONArray();
        int total = 0;
        for (JSONObject sub : ownSubs()) {
            List<JSONObject> current = subDeals(sub);
            String posted = form.get("subscribe_ids[" + s(sub, "subscribe_id") + "]");
            int show = 0;
            if (posted != null) {
                Set<String> seen = csv(posted);
                show = (int) current.stream().filter(d -> !seen.contains(s(d, "deal_id"))).count();
            }
            total += show;
            JSONObject o = subOut(sub, false);
            o.put("deal_show_count", show);
            list.add(o);
        }
        data.put("subscribe_count", String.valueOf(total));
        data.put("subscribe_list", list);
        return data;
    }

    // ---------------------------------------------------------------- comments and shares

    private List<JSONObject> commentsOn(String type, String value) {
        return comments.stream().filter(c -> s(c, "type").equals(type) && s(c, "type_value").equals(value))
                .collect(Collectors.toList());
    }

    private JSONArray gallery(JSONObject o, boolean weibo) {
        JSONArray out = new JSONArray();
        JSONArray g = o.getJSONArray("gallery");
        for (int i = 0; g != null && i < g.size(); i++) {
            String url = g.getString(i).startsWith("http://") ? g.getString(i) : img(g.getString(i));
            out.add(weibo ? obj("img_url", url, "img_url_big", url) : obj("img_id", String.valueOf(i + 1), "img_url", url));
        }
        return out;
    }

    private JSONArray storeFiles() {
        JSONArray g = new JSONArray();
        for (int i = 0; files.containsKey("file_" + i); i++) {
            Upload u = files.get("file_" + i);
            g.add(saveUpload(u.name, u.type, u.data));
        }
        return g;
    }

    private JSONObject commentTarget(String type, String value) {
        switch (type) {
            case "0": return find(deals, "deal_id", value);
            case "1": return find(specials, "special_id", value);
            case "2": return find(weiboPosts, "send_id", value);
            default: return null;
        }
    }

    private JSONObject commentOut(JSONObject c) {
        JSONObject u = find(users, "user_id", s(c, "user_id"));
        String type = s(c, "type");
        JSONObject target = commentTarget(type, s(c, "type_value"));
        String targetImg = "0".equals(type) && target != null ? dealImg(target)
                : "1".equals(type) ? s(target, "img_url") : "";
        return obj("comment_id", s(c, "comment_id"), "user_id", s(c, "user_id"), "user_name", s(u, "user_name"),
                "content", s(c, "content"), "post_time", s(c, "post_time"),
                "avatar", u == null ? "" : userOut(u).getString("avatar"),
                "like_count", likeCount("comment", c, "comment_id"), "is_like", isLike("comment", s(c, "comment_id")),
                "type", type, "type_value", s(c, "type_value"), "img", targetImg, "gallery", gallery(c, false));
    }

    private JSONObject commentList() {
        String type = need("type");
        List<JSONObject> all;
        if ("-1".equals(type)) {
            String uid = s(needUser(), "user_id");
            all = comments.stream().filter(c -> s(c, "user_id").equals(uid)).collect(Collectors.toList());
        } else {
            all = commentsOn(type, p("type_value"));
        }
        all.sort(Comparator.comparing((JSONObject c) -> s(c, "post_time"))
                .thenComparing(c -> Integer.parseInt(s(c, "comment_id"))).reversed());
        JSONObject data = pageData();
        JSONArray list = new JSONArray();
        for (JSONObject c : pageOf(all, data, 10)) list.add(commentOut(c));
        data.put("list", list);
        return data;
    }

    private JSONObject commentAdd() {
        JSONObject u = needUser();
        String type = p("type").isEmpty() ? "0" : p("type");
        String value = need("type_value");
        String content = need("content");
        if (commentTarget(type, value) == null) throw new ApiError(ERR_NOT_FOUND, "评论的内容不存在");
        comments.add(obj("comment_id", newId(), "user_id", s(u, "user_id"), "type", type, "type_value", value,
                "content", content, "post_time", now(), "likes", "0", "gallery", storeFiles()));
        return ok("评论成功", obj());
    }

    private JSONObject shareOut(JSONObject sh) {
        JSONObject u = find(users, "user_id", s(sh, "user_id"));
        JSONObject d = find(deals, "deal_id", s(sh, "deal_id"));
        JSONArray g = gallery(sh, false);
        return obj("share_id", s(sh, "share_id"), "share_img", g.isEmpty() ? "" : g.getJSONObject(0).getString("img_url"),
                "deal_id", s(sh, "deal_id"), "user_id", s(sh, "user_id"), "user_name", s(u, "user_name"),
                "avatar", u == null ? "" : userOut(u).getString("avatar"),
                "share_count", u == null ? "0" : userOut(u).getString("share_count"),
                "content", s(sh, "content"), "title", s(d, "title"), "post_time", s(sh, "post_time"),
                "view_count", s(sh, "view_count", "0"), "like_count", likeCount("share", sh, "share_id"),
                "is_like", isLike("share", s(sh, "share_id")), "deal_title", s(d, "title"),
                "deal_sub_title", s(d, "sub_title"), "deal_price", s(d, "price", "0"), "gallery", g);
    }

    private JSONObject shareList() {
        String uid = p("user_id");
        if ("-1".equals(uid)) uid = s(needUser(), "user_id");
        String who = uid;
        String dealId = p("deal_id");
        List<JSONObject> all = shares.stream()
                .filter(sh -> (who.isEmpty() || s(sh, "user_id").equals(who)) && (dealId.isEmpty() || s(sh, "deal_id").equals(dealId)))
                .sorted(Comparator.comparing((JSONObject sh) -> s(sh, "post_time"))
                        .thenComparing(sh -> Integer.parseInt(s(sh, "share_id"))).reversed())
                .collect(Collectors.toList());
        JSONObject data = pageData();
        JSONArray list = new JSONArray();
        for (JSONObject sh : pageOf(all, data, 10)) list.add(shareOut(sh));
        data.put("list", list);
        return data;
    }

    private JSONObject shareInfo() {
        JSONObject sh = findOr404(shares, "share_id", need("share_id"), "晒单");
        sh.put("view_count", String.valueOf(Integer.parseInt(s(sh, "view_count", "0")) + 1));
        return shareOut(sh);
    }

    private JSONObject shareAdd() {
        JSONObject u = needUser();
        String dealId = need("deal_id");
        String content = need("content");
        findOr404(deals, "deal_id", dealId, "优惠");
        if (!files.containsKey("file_0")) throw new ApiError(ERR_PARAM, "请至少上传一张图片");
        shares.add(obj("share_id", newId(), "user_id", s(u, "user_id"), "deal_id", dealId, "content", content,
                "post_time", now(), "view_count", "0", "likes", "0", "gallery", storeFiles()));
        return ok("晒单成功", obj());
    }

    // ---------------------------------------------------------------- specials and weibo

    private JSONObject specialList() {
        JSONObject data = pageData();
        JSONArray list = new JSONArray();
        for (JSONObject sp : pageOf(specials, data, 20)) {
            list.add(obj("img_url", s(sp, "img_url"), "special_id", s(sp, "special_id")));
        }
        data.put("list", list);
        JSONArray accounts = new JSONArray();
        for (JSONObject a : weiboAccounts) {
            accounts.add(obj("weibo_account_id", s(a, "weibo_account_id"), "name", s(a, "name"), "avatar", s(a, "avatar")));
        }
        data.put("weibo_account_list", accounts);
        return data;
    }

    private JSONObject specialInfo() {
        JSONObject sp = findOr404(specials, "special_id", need("special_id"), "专题");
        String id = s(sp, "special_id");
        return obj("info", obj("specail_id", id, "special_id", id, "content", s(sp, "content"),
                "comments_count", String.valueOf(commentsOn("1", id).size()),
                "like_count", likeCount("special", sp, "special_id"), "is_like", isLike("special", id),
                "title", s(sp, "title"), "url", base + "/special/" + id));
    }

    private JSONObject weiboOut(JSONObject w) {
        String id = s(w, "send_id");
        JSONObject a = find(weiboAccounts, "weibo_account_id", s(w, "weibo_account_id"));
        return obj("send_id", id, "weibo_account_id", s(w, "weibo_account_id"), "weibo_account_name", s(a, "name"),
                "weibo_account_avatar", s(a, "avatar"), "weibo_content", s(w, "weibo_content"),
                "post_time", s(w, "post_time"), "comments_count", String.valueOf(commentsOn("2", id).size()),
                "like_count", likeCount("weibo", w, "send_id"), "is_like", isLike("weibo", id),
                "buy_url", s(w, "buy_url"), "gallery", gallery(w, true));
    }

    private JSONObject weiboList() {
        String account = p("weibo_account_id");
        List<JSONObject> all = weiboPosts.stream()
                .filter(w -> account.isEmpty() || s(w, "weibo_account_id").equals(account))
                .sorted(Comparator.comparing((JSONObject w) -> s(w, "post_time")).reversed())
                .collect(Collectors.toList());
        JSONObject data = pageData();
        JSONArray list = new JSONArray();
        for (JSONObject w : pageOf(all, data, 10)) list.add(weiboOut(w));
        data.put("list", list);
        return data;
    }

    private JSONObject weiboInfo() {
        return obj("info", weiboOut(findOr404(weiboPosts, "send_id", need("send_id"), "微博")));
    }

    // ---------------------------------------------------------------- brands, stores, subscriptions

    private List<JSONObject> ownSubs() {
        List<JSONObject> out = new ArrayList<>();
        for (int i = subs.size() - 1; i >= 0; i--) if (s(subs.get(i), "owner").equals(owner)) out.add(subs.get(i));
        return out;
    }

    private JSONObject findSub(String kind, String value) {
        for (JSONObject sub : ownSubs()) {
            if (s(sub, "kind").equals(kind) && s(sub, "value").equalsIgnoreCase(value)) return sub;
        }
        return null;
    }

    private String subId(String kind, String value) {
        JSONObject sub = findSub(kind, value);
        return sub == null ? "0" : s(sub, "subscribe_id");
    }

    private List<JSONObject> subDeals(JSONObject sub) {
        return dealsWhere(d -> !expired(d) && matches(d, s(sub, "kind"), s(sub, "value")))
                .stream().limit(SUB_DEALS).collect(Collectors.toList());
    }

    private JSONObject subOut(JSONObject sub, boolean withDeals) {
        List<JSONObject> ds = subDeals(sub);
        JSONObject o = obj("subscribe_id", s(sub, "subscribe_id"), "keyword", s(sub, "keyword"), "phone", "1",
                "is_email", s(sub, "is_email", "0"),
                "deal_ids", ds.stream().map(d -> s(d, "deal_id")).collect(Collectors.joining(",")),
                "deal_show_count", 0, "deal_last_count", 0);
        o.put("deal_list", withDeals ? dealsOut(ds) : new JSONArray());
        return o;
    }

    private List<JSONObject> entities(String kind) {
        switch (kind) {
            case "store": return stores;
            case "brand": return brands;
            case "tag": return tags;
            default: return cats;
        }
    }

    private JSONObject indexItem(JSONObject e, String kind) {
        String id = s(e, "id");
        return obj("id", id, "name", s(e, "name"), "img", s(e, "img", img(kind + id)),
                "character", s(e, "character", "#"), "subscribe_id", subId(kind, id));
    }

    private JSONObject indexList(List<JSONObject> items, String kind) {
        List<JSONObject> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparing((JSONObject e) -> s(e, "character", "#")).thenComparing(e -> s(e, "name")));
        JSONArray list = new JSONArray();
        TreeSet<String> chars = new TreeSet<>();
        for (JSONObject e : sorted) {
            list.add(indexItem(e, kind));
            chars.add(s(e, "character", "#"));
        }
        return obj("list", list, "char_list", new JSONArray(new ArrayList<>(chars)), "subscribe_ids", new JSONArray());
    }

    private JSONObject subscribeIds() {
        String kind = "0".equals(p("type")) ? "store" : "brand";
        JSONArray ids = new JSONArray();
        for (JSONObject sub : ownSubs()) {
            if (s(sub, "kind").equals(kind)) {
                JSONObject e = find(entities(kind), "id", s(sub, "value"));
                ids.add(obj("id", s(sub, "value"), "name", s(e, "name"), "img", "", "character", s(e, "character", "#"),
                        "subscribe_id", s(sub, "subscribe_id")));
            }
        }
        return obj("list", new JSONArray(), "char_list", new JSONArray(), "subscribe_ids", ids);
    }

    /** Upserts one subscription of the caller and returns it. */
    private JSONObject upsertSub(String kind, String value) {
        JSONObject sub = findSub(kind, value);
        if (sub != null) return sub;
        String display = value;
        if (!kind.equals("keyword")) {
            JSONObject e = find(entities(kind), "id", value);
            if (e == null) throw new ApiError(ERR_NOT_FOUND, "订阅的内容不存在");
            display = s(e, "name");
        }
        sub = obj("subscribe_id", newId(), "owner", owner, "kind", kind, "value", value, "keyword", display, "is_email", "0");
        subs.add(sub);
        return sub;
    }

    private JSONObject subscribeAdd() {
        for (String[] kv : new String[][] {{"keyword", "keyword"}, {"store_id", "store"}, {"brand_id", "brand"},
                {"tag_id", "tag"}, {"cat_id", "cat"}}) {
            if (!p(kv[0]).isEmpty()) {
                return ok("订阅成功", obj("subscribe_id", s(upsertSub(kv[1], p(kv[0])), "subscribe_id")));
            }
        }
        throw new ApiError(ERR_PARAM, "请选择要订阅的内容");
    }

    private JSONObject ownSub(String id) {
        for (JSONObject sub : ownSubs()) if (s(sub, "subscribe_id").equals(id)) return sub;
        throw new ApiError(ERR_NOT_FOUND, "订阅不存在");
    }

    private JSONObject subscribeRemove() {
        JSONObject sub = ownSub(need("subscribe_id"));
        subs.remove(sub);
        return ok("已取消订阅", obj("subscribe_id", s(sub, "subscribe_id")));
    }

    private JSONObject subscribeEdit() {
        JSONObject sub = ownSub(need("subscribe_id"));
        sub.put("is_email", "1".equals(p("is_email")) ? "1" : "0");
        return ok("修改成功", obj("subscribe_id", s(sub, "subscribe_id")));
    }

    private JSONObject subscribeBatchAdd() {
        for (String kw : csv(p("keywords"))) upsertSub("keyword", kw);
        for (String id : csv(p("store_ids"))) upsertSub("store", id);
        for (String id : csv(p("brand_ids"))) upsertSub("brand", id);
        for (String id : csv(p("tag_ids"))) upsertSub("tag", id);
        JSONObject data = dealPage();
        data.put("count", String.valueOf(ownSubs().size()));
        return ok("订阅成功", data);
    }

    private JSONObject subscribeList() {
        List<JSONObject> mine = ownSubs();
        JSONObject data = pageData();
        String top = p("subscribe_id");
        data.put("subscribe_id", top);
        if (!top.isEmpty() && !"-1".equals(top) && "1".equals(p("is_top"))) {
            mine.stream().filter(x -> s(x, "subscribe_id").equals(top)).findFirst().ifPresent(x -> {
                mine.remove(x);
                mine.add(0, x);
            });
        }
        List<JSONObject> shown = form.containsKey("page") || form.containsKey("limit") ? pageOf(mine, data, 30) : mine;
        if (shown == mine) data.put("count", String.valueOf(mine.size()));
        JSONArray list = new JSONArray();
        for (JSONObject sub : shown) list.add(subOut(sub, true));
        data.put("list", list);
        return data;
    }

    private JSONArray named(List<JSONObject> items, String kind, Predicate<JSONObject> keep) {
        JSONArray a = new JSONArray();
        for (JSONObject e : items) if (keep.test(e)) a.add(indexItem(e, kind));
        return a;
    }

    private JSONObject subscribeInfo() {
        JSONArray keywords = new JSONArray();
        JSONArray kws = recommend.getJSONArray("keywords");
        for (int i = 0; i < kws.size(); i++) {
            String kw = kws.getString(i);
            keywords.add(obj("id", "", "name", kw, "img", "", "character", "", "subscribe_id", subId("keyword", kw)));
        }
        JSONObject data = obj("keyword_list", keywords);
        data.put("store_list", named(stores, "store", e -> recommend.getJSONArray("store_ids").contains(s(e, "id"))));
        data.put("brand_list", named(brands, "brand", e -> recommend.getJSONArray("brand_ids").contains(s(e, "id"))));
        data.put("tag_list", named(tags, "tag", e -> recommend.getJSONArray("tag_ids").contains(s(e, "id"))));
        data.put("cat_list", new JSONArray());
        return data;
    }

    private JSONObject subscribeTip() {
        String kw = p("keyword").toLowerCase(Locale.ROOT);
        Predicate<JSONObject> hit = e -> s(e, "name").toLowerCase(Locale.ROOT).contains(kw);
        JSONObject data = obj("keyword_list", new JSONArray());
        data.put("store_list", named(stores, "store", hit));
        data.put("cat_list", named(cats, "cat", hit));
        data.put("tag_list", named(tags, "tag", hit));
        data.put("brand_list", named(brands, "brand", hit));
        return data;
    }
}

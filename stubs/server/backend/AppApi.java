/*
 * Stands in for the app's backend API and its web pages: login, profile, area, banners, reports,
 * topics, notices, account changes, and the pages the app opens in web views or the browser.
 */
package backend;

import static backend.StubServer.BASE;
import static backend.StubServer.error;
import static backend.StubServer.html;
import static backend.StubServer.page;
import static backend.StubServer.route;
import static backend.StubServer.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import backend.StubServer.Call;
import backend.StubServer.Failure;

/**
 * Handlers of the app's own API (paths as in src/main/res/values/urls.xml).
 */
class AppApi {

    static void register() {
        route("POST", "/oauth/token", (c, m) -> login(c));
        route("GET", "/api/appversion", (c, m) -> c.json(200, state().get("app_version")));
        route("GET", "/api/profile", (c, m) -> c.json(200, user(c).get("profile")));
        route("POST", "/api/profile/update", (c, m) -> updateProfile(c));
        route("GET", "/api/area", (c, m) -> c.json(200, area(user(c))));
        route("GET", "/api/banner", (c, m) -> banners(c));
        route("GET", "/api/reports", (c, m) -> reportList(c));
        route("POST", "/api/reports", (c, m) -> createReport(c));
        route("PUT", "/api/reports/([0-9a-f]+)", (c, m) -> updateReport(c, m.group(1)));
        route("GET", "/api/themes", (c, m) -> topicList(c, false));
        route("GET", "/api/themes/ownarea", (c, m) -> topicList(c, true));
        route("GET", "/api/categories.json", (c, m) -> c.json(200, state().get("categories")));
        route("POST", "/api/account/mail", (c, m) -> changeMail(c));
        route("POST", "/api/account/password", (c, m) -> changePassword(c));
        route("POST", "/api/account/deactivate", (c, m) -> deactivate(c));
        route("GET", "/api/notices", (c, m) -> noticeList(c));
        route("GET", "/api/notices/count", (c, m) -> noticeCount(c));
        route("GET", "/web/([a-z_]+)(?:/([^/]+))?", (c, m) -> webPage(c, m.group(1), m.group(2)));
        route("GET", "/model/([0-9a-f]+)", (c, m) -> profilePage(c, m.group(1)));
        route("GET", "/model/([0-9a-f]+)/reports", (c, m) -> userReportsPage(c, m.group(1)));
        route("GET", "/report/([0-9a-f]+)", (c, m) -> reportPage(c, m.group(1)));
    }

    static JsonObject state() {
        return StubServer.state;
    }

    // ---------------------------------------------------------------- users and tokens

    static JsonObject userByHash(String hash) {
        for (JsonElement e : state().getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.getAsJsonObject("profile").get("hash").getAsString().equals(hash)) {
                return user;
            }
        }
        return null;
    }

    static String hashOf(JsonObject user) {
        return user.getAsJsonObject("profile").get("hash").getAsString();
    }

    /**
     * The user of the request's Bearer token; a token the server did not issue is a 401.
     */
    static JsonObject user(Call c) {
        String token = c.bearer();
        JsonElement hash = token == null ? null : state().getAsJsonObject("tokens").get(token);
        JsonObject user = hash == null ? null : userByHash(hash.getAsString());
        if (user == null || !user.get("active").getAsBoolean()) {
            throw new Failure(401, error("invalid_token", "The access token provided is invalid."));
        }
        return user;
    }

    /**
     * OAuth 2 password grant from form fields.
     */
    private static void login(Call c) throws IOException {
        Map<String, String> form = c.form();
        boolean clientOk = false;
        for (JsonElement e : state().getAsJsonArray("clients")) {
            JsonObject client = e.getAsJsonObject();
            clientOk |= string(client, "client_id").equals(form.get("client_id"))
                    && string(client, "client_secret").equals(form.get("client_secret"));
        }
        if (!clientOk) {
            c.json(401, error("invalid_client", "Client authentication failed."));
            return;
        }
        if (!"password".equals(form.get("grant_type"))) {
            c.json(400, error("unsupported_grant_type", "Only the password grant is supported."));
            return;
        }
        JsonObject found = null;
        for (JsonElement e : state().getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (string(user, "mail").equalsIgnoreCase(String.valueOf(form.get("username")))
                    && string(user, "password").equals(form.get("password"))
                    && user.get("active").getAsBoolean()) {
                found = user;
            }
        }
        if (found == null) {
            c.json(400, error("invalid_grant", "The user credentials were incorrect."));
            return;
        }
        String token = StubServer.newId(40);
        state().getAsJsonObject("tokens").addProperty(token, hashOf(found));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "bearer");
        // The reply says the token lasts 3600 seconds, which OAuth 2 takes as the token's
        // lifetime, but in this stub user() never checks a token's age, so the token keeps working
        // until deactivate removes it or the state is replaced.
        reply.addProperty("expires_in", 3600);
        reply.addProperty("scope", form.containsKey("scope") ? form.get("scope") : "query");
        c.json(200, reply);
    }

    // ---------------------------------------------------------------- profile, area, banners

    /**
     * Merges {"param":{...}} into the profile; "" clears a value. activity_tag comes as a list of
     * names and is kept as the object Profile reads ({"cm":"cm", ...}).
     */
    private static void updateProfile(Call c) throws IOException {
        JsonObject user = user(c);
        JsonObject param = param(c);
        JsonObject profile = user.getAsJsonObject("profile");
        for (Map.Entry<String, JsonElement> e : param.entrySet()) {
            JsonElement value = e.getValue();
            if (e.getKey().equals("activity_tag") && value.isJsonArray()) {
                JsonObject tags = new JsonObject();
                for (JsonElement tag : value.getAsJsonArray()) {
                    tags.add(tag.getAsString(), tag);
                }
                value = tags;
            }
            profile.add(e.getKey(), value);
        }
        c.json(200, profile);
    }

    /** The Location of the user's prefecture. */
    static JsonObject area(JsonObject user) {
        String prefecture = string(user.getAsJsonObject("profile"), "prefecture");
        JsonElement area = prefecture == null ? null : state().getAsJsonObject("areas").get(prefecture);
        if (area == null) {
            throw new Failure(404, error("not_found", "No area for prefecture " + prefecture));
        }
        return area.getAsJsonObject();
    }

    private static void banners(Call c) throws IOException {
        JsonArray items = new JsonArray();
        for (JsonElement e : state().getAsJsonArray("banners")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("image_url", Images.url(item.remove("image").getAsString()));
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        c.json(200, reply);
    }

    // ---------------------------------------------------------------- reports and topics

    private static JsonObject param(Call c) {
        JsonElement param = c.json().get("param");
        if (param == null || !param.isJsonObject()) {
            throw new Failure(400, error("invalid_request", "param is missing"));
        }
        return param.getAsJsonObject();
    }

    /** Newest first by created_at. */
    private static List<JsonObject> newestFirst(JsonArray array) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparing((JsonObject o) -> string(o, "created_at")).reversed());
        return list;
    }

    /**
     * One page of items (?page=N, 1 when absent) as {offset, request_size, size, total, models};
     * offset is the number of the page served.
     */
    private static JsonObject pageOf(Call c, List<JsonObject> items) {
        int size = state().get("page_size").getAsInt();
        int page = c.page();
        JsonArray models = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
            models.add(items.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("offset", page);
        reply.addProperty("request_size", size);
        reply.addProperty("size", models.size());
        reply.addProperty("total", items.size());
        reply.add("models", models);
        return reply;
    }

    /** A report as the app reads it: the stored fields plus category_ja. */
    private static JsonObject reportOut(JsonObject report) {
        JsonObject out = report.deepCopy();
        String category = string(report, "category");
        JsonElement label = category == null ? null : state().getAsJsonObject("categories").get(category);
        out.addProperty("category_ja", label == null ? null : label.getAsString());
        return out;
    }

    private static void reportList(Call c) throws IOException {
        String hash = hashOf(user(c));
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject report : newestFirst(state().getAsJsonArray("reports"))) {
            if (hash.equals(string(report, "author"))) {
                mine.add(reportOut(report));
            }
        }
        c.json(200, pageOf(c, mine));
    }

    /** The app sends a report as draft or requested; publishing is the editors' step. */
    private static void checkStatus(JsonObject param) {
        String status = string(param, "status");
        if (status != null && !status.equals("draft") && !status.equals("requested")) {
            throw new Failure(400, error("invalid_request", "status must be draft or requested"));
        }
    }

    private static void createReport(Call c) throws IOException {
        JsonObject user = user(c);
        JsonObject param = param(c);
        checkStatus(param);
        JsonObject report = param.deepCopy();
        if (!report.has("status")) {
            report.addProperty("status", "draft");
        }
        report.addProperty("hash", StubServer.newId(16));
        report.addProperty("author", hashOf(user));
        report.addProperty("created_at", StubServer.now());
        report.addProperty("updated_at", StubServer.now());
        state().getAsJsonArray("reports").add(report);
        JsonObject reply = new JsonObject();
        reply.add("param", reportOut(report));
        c.json(200, reply);
    }

    private static void updateReport(Call c, String hash) throws IOException {
        JsonObject user = user(c);
        JsonObject param = param(c);
        checkStatus(param);
        JsonObject report = null;
        for (JsonElement e : state().getAsJsonArray("reports")) {
            if (hash.equals(string(e.getAsJsonObject(), "hash"))
                    && hashOf(user).equals(string(e.getAsJsonObject(), "author"))) {
                report = e.getAsJsonObject();
            }
        }
        if (report == null) {
            c.json(404, error("not_found", "No report " + hash));
            return;
        }
        for (Map.Entry<String, JsonElement> e : param.entrySet()) {
            if (!e.getKey().equals("hash") && !e.getKey().equals("author")) {
                report.add(e.getKey(), e.getValue());
            }
        }
        report.addProperty("updated_at", StubServer.now());
        JsonObject reply = new JsonObject();
        reply.add("param", reportOut(report));
        c.json(200, reply);
    }

    /** All topics, or those of the user's division. */
    private static void topicList(Call c, boolean ownArea) throws IOException {
        JsonObject user = user(c);
        String division = ownArea ? string(area(user), "division") : null;
        List<JsonObject> topics = new ArrayList<JsonObject>();
        for (JsonObject topic : newestFirst(state().getAsJsonArray("topics"))) {
            if (division == null || division.equals(string(topic, "division"))) {
                topics.add(topic);
            }
        }
        c.json(200, pageOf(c, topics));
    }

    // ---------------------------------------------------------------- account

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    /** The new address becomes the login name; one another user has gives code 409. */
    private static void changeMail(Call c) throws IOException {
        JsonObject user = user(c);
        String address = string(c.json(), "address");
        if (address == null || address.isEmpty()) {
            c.json(200, code(400));
            return;
        }
        for (JsonElement e : state().getAsJsonArray("users")) {
            if (e != user && address.equalsIgnoreCase(string(e.getAsJsonObject(), "mail"))) {
                c.json(200, code(409));
                return;
            }
        }
        user.addProperty("mail", address);
        c.json(200, code(200));
    }

    private static void changePassword(Call c) throws IOException {
        JsonObject user = user(c);
        String password = string(c.json(), "password");
        if (password == null || password.isEmpty()) {
            c.json(400, error("invalid_request", "password is missing"));
            return;
        }
        user.addProperty("password", password);
        c.json(200, code(200));
    }

    /** {"account":"cancel"} ends the account: no more logins, and its tokens stop working. */
    private static void deactivate(Call c) throws IOException {
        JsonObject user = user(c);
        if (!"cancel".equals(string(c.json(), "account"))) {
            c.json(200, code(400));
            return;
        }
        user.addProperty("active", false);
        JsonObject tokens = state().getAsJsonObject("tokens");
        for (String token : new ArrayList<String>(tokens.keySet())) {
            if (tokens.get(token).getAsString().equals(hashOf(user))) {
                tokens.remove(token);
            }
        }
        c.json(200, code(200));
    }

    // ---------------------------------------------------------------- notices

    /** Newest first as [{title, url, updated_at}]; reading the list marks them all read. */
    private static void noticeList(Call c) throws IOException {
        JsonObject user = user(c);
        List<JsonObject> notices = new ArrayList<JsonObject>();
        for (JsonElement e : state().getAsJsonArray("notices")) {
            notices.add(e.getAsJsonObject());
        }
        notices.sort(Comparator.comparing((JsonObject o) -> string(o, "updated_at")).reversed());
        JsonArray reply = new JsonArray();
        JsonArray read = new JsonArray();
        for (JsonObject notice : notices) {
            JsonObject out = notice.deepCopy();
            read.add(out.remove("id"));
            reply.add(out);
        }
        user.add("read_notices", read);
        c.json(200, reply);
    }

    private static void noticeCount(Call c) throws IOException {
        JsonArray read = user(c).getAsJsonArray("read_notices");
        int count = 0;
        for (JsonElement e : state().getAsJsonArray("notices")) {
            count += read.contains(e.getAsJsonObject().get("id")) ? 0 : 1;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("count", count);
        c.json(200, reply);
    }

    // ---------------------------------------------------------------- pages

    private static void notFoundPage(Call c) throws IOException {
        c.text(404, "text/html", page("Not Found", "<p>" + html(c.path) + "</p>\n"));
    }

    /** The fixed pages (titles in seed.json); an argument and query are shown on the page. */
    private static void webPage(Call c, String name, String arg) throws IOException {
        JsonElement title = state().getAsJsonObject("pages").get(name);
        if (title == null) {
            notFoundPage(c);
            return;
        }
        StringBuilder body = new StringBuilder();
        if (arg != null) {
            body.append("<p>").append(html(StubServer.urlDecode(arg))).append("</p>\n");
        }
        for (Map.Entry<String, String> e : c.query.entrySet()) {
            body.append("<p>").append(html(e.getKey())).append(": ")
                    .append(html(e.getValue())).append("</p>\n");
        }
        c.text(200, "text/html", page(title.getAsString(), body.toString()));
    }

    private static String fields(JsonObject o, String... keys) {
        StringBuilder sb = new StringBuilder("<dl>\n");
        for (String key : keys) {
            JsonElement e = o.get(key);
            sb.append("<dt>").append(key).append("</dt><dd>")
                    .append(e == null || e.isJsonNull() ? "" : html(e.isJsonPrimitive()
                            ? e.getAsString() : e.toString()))
                    .append("</dd>\n");
        }
        return sb.append("</dl>\n").toString();
    }

    private static String image(String hash) {
        return hash == null || hash.isEmpty() || Images.url(hash) == null ? ""
                : "<img src=\"" + html(Images.url(hash)) + "\">\n";
    }

    private static JsonObject activeUser(String hash) {
        JsonObject user = userByHash(hash);
        return user != null && user.get("active").getAsBoolean() ? user : null;
    }

    private static void profilePage(Call c, String hash) throws IOException {
        JsonObject user = activeUser(hash);
        if (user == null) {
            notFoundPage(c);
            return;
        }
        JsonObject p = user.getAsJsonObject("profile");
        c.text(200, "text/html", page(string(p, "nickname_ja"), image(string(p, "image1"))
                + fields(p, "nickname_ja", "lastname_ja", "firstname_ja", "gender", "prefecture",
                        "bijin_pass_level", "self_pr")));
    }

    private static void userReportsPage(Call c, String hash) throws IOException {
        JsonObject user = activeUser(hash);
        if (user == null) {
            notFoundPage(c);
            return;
        }
        StringBuilder body = new StringBuilder("<ul>\n");
        for (JsonObject report : newestFirst(state().getAsJsonArray("reports"))) {
            if (hash.equals(string(report, "author"))) {
                body.append("<li><a href=\"").append(BASE).append("/report/")
                        .append(string(report, "hash")).append("\">")
                        .append(html(string(report, "title"))).append("</a> ")
                        .append(html(string(report, "status"))).append("</li>\n");
            }
        }
        String nickname = string(user.getAsJsonObject("profile"), "nickname_ja");
        c.text(200, "text/html", page(nickname + " のレポート", body.append("</ul>\n").toString()));
    }

    private static void reportPage(Call c, String hash) throws IOException {
        for (JsonElement e : state().getAsJsonArray("reports")) {
            JsonObject report = e.getAsJsonObject();
            if (hash.equals(string(report, "hash"))) {
                JsonObject out = reportOut(report);
                c.text(200, "text/html", page(string(out, "title"), image(string(out, "image"))
                        + fields(out, "category_ja", "status", "body", "division", "created_at",
                                "published_at")));
                return;
            }
        }
        notFoundPage(c);
    }
}

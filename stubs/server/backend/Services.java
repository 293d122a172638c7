/*
 * Stands in for three outside services the app calls: the GalreVia push API (device token
 * registration), Twitter's OAuth 1.0a token endpoints and statuses/update.json, as twitter4j
 * 4.0.7 calls them, and Instagram's sign-in (the implicit OAuth flow and the user call). OAuth
 * signatures are not checked; the tokens are.
 */
package backend;

import static backend.StubServer.html;
import static backend.StubServer.page;
import static backend.StubServer.route;
import static backend.StubServer.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StubServer.Call;

/**
 * Push, Twitter and Instagram handlers.
 */
class Services {

    static void register() {
        route("POST", "/push/([^/]+)/(registTokenAndroid|unregistToken|notifySuccess)\\.json",
                (c, m) -> push(c, m.group(1), m.group(2)));
        route("POST", "/twitter/oauth/request_token", (c, m) -> requestToken(c));
        // Both paths give the same page and nobody is asked to sign in, unlike Twitter, which asks
        // the user to sign in and approve the app, and for authenticate may skip the page when the
        // app was approved before.
        route("GET", "/twitter/oauth/(authorize|authenticate)", (c, m) -> authorizePage(c));
        route("POST", "/twitter/oauth/access_token", (c, m) -> accessToken(c));
        route("POST", "/twitter/1.1/statuses/update.json", (c, m) -> updateStatus(c));
        route("GET", "/instagram/oauth/authorize/?", (c, m) -> instagramAuthorize(c));
        route("GET", "/instagram/v1/users/self/?", (c, m) -> instagramSelf(c));
    }

    // ---------------------------------------------------------------- GalreVia push

    /**
     * Answers true after recording (regist), removing (unregist) or noting (notifySuccess), and
     * false for an unknown application or a wrong applicationKey.
     */
    private static void push(Call c, String application, String action) throws IOException {
        JsonElement app = StubServer.state.getAsJsonObject("push").get(application);
        JsonObject body = c.json();
        if (app == null || !string(app.getAsJsonObject(), "application_key")
                .equals(string(body, "applicationKey"))) {
            c.text(200, "text/plain", "false");
            return;
        }
        JsonObject devices = app.getAsJsonObject().getAsJsonObject("devices");
        if (action.equals("registTokenAndroid")) {
            devices.add(string(body, "deviceToken"), body.get("userId"));
        } else if (action.equals("unregistToken")) {
            devices.remove(string(body, "deviceToken"));
        } else {
            JsonObject notified = new JsonObject();
            notified.add("messageId", body.get("messageId"));
            notified.add("userId", body.get("userId"));
            app.getAsJsonObject().getAsJsonArray("notified").add(notified);
        }
        c.text(200, "text/plain", "true");
    }

    // ---------------------------------------------------------------- Twitter

    private static JsonObject twitter() {
        return StubServer.state.getAsJsonObject("twitter");
    }

    /**
     * The OAuth parameters of the request: those of the "Authorization: OAuth ..." header, over
     * the query and form fields (twitter4j sends oauth_callback and oauth_verifier as fields).
     */
    private static Map<String, String> oauth(Call c) {
        Map<String, String> params = new HashMap<String, String>(c.query);
        params.putAll(c.form());
        String auth = c.header("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) {
                params.put(m.group(1), StubServer.urlDecode(m.group(2)));
            }
        }
        return params;
    }

    private static void twitterError(Call c, int status, int code, String message)
            throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject reply = new JsonObject();
        reply.add("errors", errors);
        c.json(status, reply);
    }

    private static void invalidToken(Call c) throws IOException {
        twitterError(c, 401, 89, "Invalid or expired token.");
    }

    /** The signed-in Twitter account of this stand-in: the first seed user. */
    private static JsonObject signedInUser() {
        return twitter().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private static JsonObject twitterUser(long id) {
        for (JsonElement e : twitter().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A new request token, remembered with its verifier and callback. */
    private static void requestToken(Call c) throws IOException {
        String token = StubServer.newId(32);
        JsonObject request = new JsonObject();
        request.addProperty("secret", StubServer.newId(40));
        request.addProperty("verifier", StubServer.newId(20));
        request.addProperty("callback", oauth(c).getOrDefault("oauth_callback", "oob"));
        twitter().getAsJsonObject("request_tokens").add(token, request);
        c.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
                + string(request, "secret") + "&oauth_callback_confirmed=true");
    }

    /** A plain page whose link returns to the callback with the token and verifier. */
    private static void authorizePage(Call c) throws IOException {
        String token = c.query.get("oauth_token");
        JsonElement request = token == null ? null
                : twitter().getAsJsonObject("request_tokens").get(token);
        if (request == null) {
            c.text(404, "text/html", page("Not Found", "<p>Unknown request token.</p>\n"));
            return;
        }
        String callback = string(request.getAsJsonObject(), "callback");
        String verifier = string(request.getAsJsonObject(), "verifier");
        String link = callback.equals("oob") ? "<p>PIN: " + verifier + "</p>\n"
                : "<p><a href=\"" + html(callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=" + verifier)
                        + "\">Authorize app</a></p>\n";
        c.text(200, "text/html", page("Authorize app",
                "<p>@" + html(string(signedInUser(), "screen_name")) + "</p>\n" + link));
    }

    /** Exchanges a request token and its verifier for an access token of the signed-in user. */
    private static void accessToken(Call c) throws IOException {
        Map<String, String> oauth = oauth(c);
        JsonObject requests = twitter().getAsJsonObject("request_tokens");
        JsonElement request = oauth.get("oauth_token") == null ? null
                : requests.get(oauth.get("oauth_token"));
        if (request == null || !string(request.getAsJsonObject(), "verifier")
                .equals(oauth.get("oauth_verifier"))) {
            invalidToken(c);
            return;
        }
        requests.remove(oauth.get("oauth_token"));
        JsonObject user = signedInUser();
        String token = user.get("id").getAsString() + "-" + StubServer.newId(32);
        JsonObject access = new JsonObject();
        access.addProperty("secret", StubServer.newId(40));
        access.add("user_id", user.get("id"));
        access.addProperty("write", true);
        twitter().getAsJsonObject("access_tokens").add(token, access);
        c.text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
                + string(access, "secret") + "&user_id=" + user.get("id").getAsString()
                + "&screen_name=" + string(user, "screen_name"));
    }

    private static String twitterDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** Stores the status text and answers the status object; a read-only token gets code 220. */
    private static void updateStatus(Call c) throws IOException {
        String token = oauth(c).get("oauth_token");
        JsonElement access = token == null ? null
                : twitter().getAsJsonObject("access_tokens").get(token);
        if (access == null) {
            invalidToken(c);
            return;
        }
        if (!access.getAsJsonObject().get("write").getAsBoolean()) {
            twitterError(c, 403, 220, "Your credentials do not allow access to this resource.");
            return;
        }
        String text = c.form().getOrDefault("status", c.query.get("status"));
        // Any non-empty text is stored, unlike Twitter, which refuses a status identical to a
        // recent one (code 187) or one over its length limit (code 186).
        if (text == null || text.isEmpty()) {
            twitterError(c, 400, 170, "Missing required parameter: status.");
            return;
        }
        long id = twitter().get("next_status_id").getAsLong();
        twitter().addProperty("next_status_id", id + 1);
        JsonObject user = twitterUser(access.getAsJsonObject().get("user_id").getAsLong()).deepCopy();
        user.addProperty("id_str", user.get("id").getAsString());
        // Only these fields are answered; Twitter's status object also carries entities, counts,
        // language and more.
        JsonObject status = new JsonObject();
        status.addProperty("id", id);
        status.addProperty("id_str", String.valueOf(id));
        status.addProperty("text", text);
        status.addProperty("created_at", twitterDate(new Date()));
        status.addProperty("source", "web");
        status.addProperty("truncated", false);
        status.addProperty("favorited", false);
        status.addProperty("retweeted", false);
        status.add("user", user);
        twitter().getAsJsonArray("statuses").add(status);
        c.json(200, status);
    }

    // ---------------------------------------------------------------- Instagram

    private static JsonObject instagram() {
        return StubServer.state.getAsJsonObject("instagram");
    }

    /**
     * The implicit flow, signed in as the first seed user: a redirect to redirect_uri with a new
     * access token in its fragment; 400 without a client_id, a redirect_uri or response_type=token.
     */
    private static void instagramAuthorize(Call c) throws IOException {
        String redirect = c.query.get("redirect_uri");
        // Any client_id and redirect_uri pass, and the redirect comes at once, unlike Instagram,
        // which checks both against the registered app and shows a sign-in and approval page
        // first.
        if (c.query.get("client_id") == null || redirect == null
                || !"token".equals(c.query.get("response_type"))) {
            c.json(400, StubServer.error("invalid_request",
                    "client_id, redirect_uri and response_type=token are required"));
            return;
        }
        JsonElement user = instagram().getAsJsonArray("users").get(0).getAsJsonObject().get("id");
        String token = user.getAsString() + "." + StubServer.newId(32);
        instagram().getAsJsonObject("access_tokens").add(token, user);
        c.exchange.getResponseHeaders().set("Location", redirect + "#access_token=" + token);
        c.send(302, "text/plain", new byte[0]);
    }

    /** The user the token was issued for, as {"data":{"id":...}}; 400 for an unknown token. */
    private static void instagramSelf(Call c) throws IOException {
        String token = c.query.get("access_token");
        JsonElement id = token == null ? null : instagram().getAsJsonObject("access_tokens").get(token);
        if (id == null) {
            // Instagram wraps this error in a meta object with error_type, code and error_message,
            // not in error and error_description.
            c.json(400, StubServer.error("OAuthAccessTokenException",
                    "The access_token provided is invalid."));
            return;
        }
        // Only the id is answered; Instagram's user call also gives the username, full name,
        // profile picture and counts.
        JsonObject data = new JsonObject();
        data.add("id", id);
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        c.json(200, reply);
    }
}

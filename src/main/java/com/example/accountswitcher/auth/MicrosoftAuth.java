/*
 * Microsoft sign-in for Minecraft: the device-code flow on the consumers tenant, then the chain that
 * refresh shares, Xbox Live user token, XSTS token, Minecraft token and profile. The system property
 * accountswitcher.authBase, when set, replaces the scheme and host of every endpoint.
 */
package com.example.accountswitcher.auth;

import com.example.accountswitcher.AccountSwitcherMod;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.util.Util;

/**
 * Every request is built by form or post, sent by send on the one shared client, and read by json,
 * which turns any answer outside 2xx into an IOException carrying the service's own error text. A
 * failure at any step therefore ends loginWithBrowser or refresh with that message, and neither
 * method keeps state between calls.
 */
public final class MicrosoftAuth {

    private static final String LOGIN = "https://login.microsoftonline.com";
    private static final String XBOX_USER = "https://user.auth.xboxlive.com";
    private static final String XBOX_XSTS = "https://xsts.auth.xboxlive.com";
    private static final String MINECRAFT = "https://api.minecraftservices.com";
    private static final String TOKEN_PATH = "/consumers/oauth2/v2.0/token";
    private static final String SCOPE = "XboxLive.signin offline_access";
    /**
     * HttpClient is thread-safe, so sign-ins started from different threads can share this one
     * client.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Gson GSON = new Gson();

    private MicrosoftAuth() {}

    /**
     * Blocks the calling thread until it is signed in, cancelled, the code expires or a request
     * fails. onUrl gets the verification address before the browser is tried, so a screen can show
     * it even when opening fails. The progress line that starts "Enter code " is sent before the
     * first poll.
     */
    public static Account loginWithBrowser(Consumer<String> onUrl, Consumer<String> progress,
                                           BooleanSupplier cancelled) throws Exception {
        progress.accept("Asking Microsoft for a sign-in code…");
        String clientId = Config.getAzureClientId();
        // The answer supplies verification_uri, user_code, device_code and the interval and
        // expires_in values, both in seconds, that the loop below uses.
        JsonObject code = json(send(form("/consumers/oauth2/v2.0/devicecode", "client_id", clientId, "scope", SCOPE)));
        String url = code.get("verification_uri").getAsString();
        onUrl.accept(url);
        try {
            // A browser that won't open only logs; the screen offers the address to copy.
            Util.getPlatform().openUri(URI.create(url));
        } catch (Throwable t) {
            AccountSwitcherMod.LOGGER.warn("openUri failed", t);
        }
        progress.accept("Enter code " + code.get("user_code").getAsString() + " in the browser");

        // Seconds become milliseconds: an interval of 5 gives 5000 ms, which is 50 sleeps of 100
        // ms.
        long intervalMs = code.get("interval").getAsLong() * 1000;
        // For example, expires_in 900 puts the deadline 15 minutes out. It is checked only after
        // each full wait, so no poll is sent once it has passed.
        long deadline = System.currentTimeMillis() + code.get("expires_in").getAsLong() * 1000;
        while (true) {
            // Sleeps in short steps so a cancel is noticed at once.
            for (long waited = 0; waited < intervalMs; waited += 100) {
                // Cancel is checked before every 100 ms sleep, so it takes effect within about 100
                // ms, even before the first poll.
                if (cancelled.getAsBoolean()) throw new Exception("Sign-in cancelled.");
                Thread.sleep(100);
            }
            if (System.currentTimeMillis() > deadline) throw new Exception("The sign-in code expired. Try again.");
            HttpResponse<String> answer = send(form(TOKEN_PATH, "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id", clientId, "device_code", code.get("device_code").getAsString()));
            // Only an answer outside 2xx is searched for an error code. A 2xx body goes straight
            // on as the token.
            String error = answer.statusCode() / 100 == 2 ? null : string(parse(answer.body()), "error");
            if ("authorization_pending".equals(error)) continue;
            // Each slow_down adds 5 seconds to every later wait, so two of them turn 5000 ms into
            // 15000 ms.
            if ("slow_down".equals(error)) { intervalMs += 5000; continue; }
            // Any other answer ends up here, including errors other than the two above. For those,
            // json throws with the service's description. Null is passed as the old refresh token
            // because a first sign-in has none to fall back on.
            return minecraftAccount(json(answer), null, progress);
        }
    }

    /**
     * Builds a new Account from the stored refresh token rather than changing the one passed in.
     * If Microsoft sends no new refresh token, the old one is carried over.
     */
    public static Account refresh(Account account, Consumer<String> progress) throws Exception {
        progress.accept("Refreshing the Microsoft sign-in…");
        JsonObject token = json(send(form(TOKEN_PATH, "grant_type", "refresh_token",
                "client_id", Config.getAzureClientId(), "refresh_token", account.refreshToken, "scope", SCOPE)));
        return minecraftAccount(token, account.refreshToken, progress);
    }

    /** From a Microsoft token to a Minecraft account: the steps that sign-in and refresh share. */
    private static Account minecraftAccount(JsonObject msToken, String oldRefreshToken, Consumer<String> progress)
            throws Exception {
        progress.accept("Signing in to Xbox Live…");
        // The Microsoft access token goes in as the RPS ticket with a "d=" prefix. The Token in
        // the answer is the Xbox user token that the XSTS request needs.
        JsonObject xbox = json(send(post(XBOX_USER, "/user/authenticate", Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + msToken.get("access_token").getAsString()),
                "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT"))));

        progress.accept("Authorizing with Xbox Live…");
        // The raw answer is kept so that a 401 can be checked for XErr before json would throw a
        // generic message.
        HttpResponse<String> answer = send(post(XBOX_XSTS, "/xsts/authorize", Map.of(
                "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(xbox.get("Token").getAsString())),
                "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT")));
        // XErr is read only from a 401. The two codes tested below get the messages shown, and any
        // other 401 falls through to json's error text.
        String xErr = answer.statusCode() == 401 ? string(parse(answer.body()), "XErr") : null;
        if ("2148916233".equals(xErr)) {
            throw new Exception("This Microsoft account has no Xbox profile. Sign in once at xbox.com to make one, then try again.");
        }
        if ("2148916238".equals(xErr)) {
            throw new Exception("This is a child account. An adult must add it to a Microsoft family before it can play.");
        }
        JsonObject xsts = json(answer);
        // The uhs of the first xui claim is combined with the XSTS token into the identityToken
        // "XBL3.0 x=<uhs>;<token>".
        String uhs = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject()
                .get("uhs").getAsString();

        progress.accept("Signing in to Minecraft…");
        JsonObject login = json(send(post(MINECRAFT, "/authentication/login_with_xbox",
                Map.of("identityToken", "XBL3.0 x=" + uhs + ";" + xsts.get("Token").getAsString()))));
        String mcToken = login.get("access_token").getAsString();

        progress.accept("Loading the Minecraft profile…");
        // Sent raw because a 404 means the account has no Java Edition profile. That is checked
        // before json would turn it into a plain HTTP error.
        HttpResponse<String> profileAnswer = send(HttpRequest.newBuilder(uri(MINECRAFT, "/minecraft/profile"))
                .header("Authorization", "Bearer " + mcToken).GET().build());
        if (profileAnswer.statusCode() == 404) {
            throw new Exception("This Microsoft account doesn't own Minecraft: Java Edition.");
        }
        JsonObject profile = json(profileAnswer);

        Account account = new Account();
        account.type = Account.Type.MICROSOFT;
        account.username = profile.get("name").getAsString();
        // The profile id comes without dashes.
        account.uuid = UUID.fromString(profile.get("id").getAsString()
                .replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})", "$1-$2-$3-$4-$5"));
        account.accessToken = mcToken;
        String newRefreshToken = string(msToken, "refresh_token");
        // When Microsoft returns no new refresh token, the old one is kept. On a first sign-in the
        // old one is null, so refreshToken stays null in that case.
        account.refreshToken = newRefreshToken != null ? newRefreshToken : oldRefreshToken;
        // The expiry comes from the Minecraft login's expires_in, not from the Microsoft token's.
        account.expiresAt = Instant.now().plusSeconds(login.get("expires_in").getAsLong());
        account.xuid = xuid(mcToken);
        return account;
    }

    /** The xuid claim of a JWT, or null when the token is not one or has no such claim. */
    private static String xuid(String token) {
        String[] parts = token.split("\\.");
        // A JWT has exactly three dot-separated parts, and the claims sit in the middle one.
        if (parts.length != 3) return null;
        try {
            // Java's URL decoder accepts the unpadded Base64 that JWTs use and throws
            // IllegalArgumentException on bad characters. A payload that isn't a JSON object
            // parses to an empty object and so gives null.
            return string(parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)), "xuid");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static URI uri(String host, String path) {
        return URI.create(System.getProperty("accountswitcher.authBase", host) + path);
    }

    private static HttpRequest form(String path, String... pairs) {
        StringJoiner body = new StringJoiner("&");
        // Pairs are read name then value, so their count must be even; an odd count makes pairs[i
        // + 1] run past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            // URLEncoder writes a space as "+", so SCOPE goes out as
            // "XboxLive.signin+offline_access".
            body.add(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        // Every form request goes to the login host.
        return HttpRequest.newBuilder(uri(LOGIN, path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
    }

    private static HttpRequest post(String host, String path, Object body) {
        return HttpRequest.newBuilder(uri(host, path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
    }

    private static HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
        // Returns the answer whatever its status; checking the status is left to the caller.
        // Network failures and interruption propagate as exceptions.
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The answer's JSON body; an answer that is not 2xx throws with the service's error text. */
    private static JsonObject json(HttpResponse<String> answer) throws IOException {
        JsonObject body = parse(answer.body());
        // Integer division maps 200 through 299 to 2.
        if (answer.statusCode() / 100 == 2) return body;
        // Keys are tried in this order and the first non-blank one wins. For example, a body
        // holding both error and error_description throws with the description.
        for (String key : List.of("error_description", "errorMessage", "Message", "error")) {
            String text = string(body, key);
            if (text != null && !text.isBlank()) throw new IOException(text);
        }
        // With no readable error text, the message falls back to the status, the request path and
        // the raw body.
        throw new IOException("HTTP " + answer.statusCode() + " from " + answer.uri().getPath()
                + (answer.body().isBlank() ? "" : ": " + answer.body()));
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            // JSON that parses to something other than an object, such as an array, a string or
            // null, also gives an empty object.
            if (element.isJsonObject()) return element.getAsJsonObject();
        } catch (JsonParseException e) {
            // Not JSON: treated as an empty object.
        }
        return new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Gives null for a missing key, a JSON null, an object or an array. A number comes back as
        // its text, so 5 gives "5".
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}

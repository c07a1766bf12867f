/*
 * Stand-in for Microsoft's sign-in, Xbox Live's and Minecraft's services, on loopback only. It does
 * their work from what it is sent: the device-code sign-in and token refresh, the Xbox Live user
 * token, the XSTS token, the Minecraft login and the profile, each taking only a token that the step
 * before issued. GET /link?code=USER_CODE&user=NAME plays the person in the browser who signs NAME
 * in. Only the owners it is given own the game; Minecraft tokens live the seconds it is given.
 */
package stubs.signin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Serves every service's path from one HTTP server and tells tokens apart by the kind kept with
 * each in issued, so a token passes only at the step that takes that kind. Unlike the real
 * services, nothing here ever expires: device codes stay usable past their stated 900 seconds, and
 * Microsoft, Xbox and Minecraft tokens are never checked for age.
 */
public final class SignInStandIn {
    private static final Pattern CLIENT_ID =
            Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");
    private static final Gson GSON = new Gson();

    private final Set<String> owners;
    private final long tokenLifetime;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Device code to {user code, name signed in or null}. */
    private final Map<String, String[]> deviceCodes = new ConcurrentHashMap<>();
    /** Every token issued, to "kind:name". */
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    public SignInStandIn(Set<String> owners, long tokenLifetimeSeconds) throws IOException {
        this.owners = owners;
        this.tokenLifetime = tokenLifetimeSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving and returns the address to point the mod at. */
    public String start() {
        server.start();
        return base();
    }

    public void stop() { server.stop(0); }

    private String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (ex.getRequestURI().getPath()) {
                case "/consumers/oauth2/v2.0/devicecode" -> deviceCode(ex, form(body));
                case "/link" -> link(ex, form(ex.getRequestURI().getRawQuery()));
                case "/consumers/oauth2/v2.0/token" -> token(ex, form(body));
                case "/user/authenticate" -> xboxLive(ex, JsonParser.parseString(body).getAsJsonObject());
                case "/xsts/authorize" -> xsts(ex, JsonParser.parseString(body).getAsJsonObject());
                case "/authentication/login_with_xbox" -> minecraftLogin(ex, JsonParser.parseString(body).getAsJsonObject());
                case "/minecraft/profile" -> profile(ex, ex.getRequestHeaders().getFirst("Authorization"));
                default -> reply(ex, 404, Map.of("error", "not_found"));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, Map.of("error", "invalid_request", "error_description", "Malformed request: " + e));
        }
    }

    private void deviceCode(HttpExchange ex, Map<String, String> form) throws IOException {
        String clientId = form.getOrDefault("client_id", "");
        // Only the GUID form of client_id is checked; the real endpoint also requires a registered
        // app and a scope parameter, both of which this ignores.
        if (!CLIENT_ID.matcher(clientId).matches()) {
            reply(ex, 400, Map.of("error", "unauthorized_client",
                    "error_description", "The client id '" + clientId + "' is not a registered application."));
            return;
        }
        String deviceCode = secret();
        String userCode = secret().substring(0, 8).toUpperCase();
        deviceCodes.put(deviceCode, new String[] {userCode, null});
        reply(ex, 200, Map.of("device_code", deviceCode, "user_code", userCode,
                "verification_uri", base() + "/link", "expires_in", 900, "interval", 1,
                "message", "Open " + base() + "/link and enter the code " + userCode + "."));
    }

    private void link(HttpExchange ex, Map<String, String> query) throws IOException {
        String name = query.get("user");
        for (String[] pending : deviceCodes.values()) {
            if (pending[0].equals(query.get("code")) && pending[1] == null && name != null && !name.isBlank()) {
                pending[1] = name;
                reply(ex, 200, "Signed in as " + name + ". You can close this tab.");
                return;
            }
        }
        reply(ex, 400, "That code is unknown or already used.");
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            String[] pending = deviceCodes.get(form.getOrDefault("device_code", ""));
            if (pending == null) {
                reply(ex, 400, Map.of("error", "expired_token", "error_description", "The device code is unknown or expired."));
            } else if (pending[1] == null) {
                reply(ex, 400, Map.of("error", "authorization_pending", "error_description", "Nobody has signed in yet."));
            } else {
                deviceCodes.remove(form.get("device_code"));
                microsoftTokens(ex, pending[1]);
            }
        } else if (grant.equals("refresh_token")) {
            String refresh = form.getOrDefault("refresh_token", "");
            String name = holder(refresh, "refresh");
            if (name == null) {
                reply(ex, 400, Map.of("error", "invalid_grant", "error_description", "The refresh token is unknown or used."));
            } else {
                issued.remove(refresh);
                microsoftTokens(ex, name);
            }
        } else {
            reply(ex, 400, Map.of("error", "unsupported_grant_type", "error_description", "Unknown grant type '" + grant + "'."));
        }
    }

    private void microsoftTokens(HttpExchange ex, String name) throws IOException {
        reply(ex, 200, Map.of("token_type", "Bearer", "expires_in", 3600,
                "access_token", issue("ms", name), "refresh_token", issue("refresh", name)));
    }

    private void xboxLive(HttpExchange ex, JsonObject body) throws IOException {
        // The real service also expects RelyingParty, AuthMethod and SiteName; here only RpsTicket
        // and its d= prefix are read.
        String ticket = body.getAsJsonObject("Properties").get("RpsTicket").getAsString();
        String name = ticket.startsWith("d=") ? holder(ticket.substring(2), "ms") : null;
        if (name == null) reply(ex, 401, Map.of());
        else reply(ex, 200, xboxToken(issue("xbl", name), name));
    }

    private void xsts(HttpExchange ex, JsonObject body) throws IOException {
        String name = holder(body.getAsJsonObject("Properties").getAsJsonArray("UserTokens").get(0).getAsString(), "xbl");
        if (name == null || !body.get("RelyingParty").getAsString().equals("rp://api.minecraftservices.com/")) {
            reply(ex, 401, Map.of());
        } else {
            reply(ex, 200, xboxToken(issue("xsts", name), name));
        }
    }

    private static Map<String, Object> xboxToken(String token, String name) {
        return Map.of("Token", token, "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", number(name)))));
    }

    private void minecraftLogin(HttpExchange ex, JsonObject body) throws IOException {
        String identity = body.get("identityToken").getAsString();
        int semicolon = identity.indexOf(';');
        String name = identity.startsWith("XBL3.0 x=") && semicolon > 0 ? holder(identity.substring(semicolon + 1), "xsts") : null;
        if (name == null || !identity.substring(9, semicolon).equals(number(name))) {
            reply(ex, 401, Map.of("error", "UnauthorizedOperationException", "errorMessage", "Invalid identity token."));
            return;
        }
        String payload = GSON.toJson(Map.of("xuid", number(name), "exp", System.currentTimeMillis() / 1000 + tokenLifetime));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Not signed, unlike Minecraft's real access token, which is a signed JWT; its third part
        // is random, and only its entry in issued makes it valid.
        String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + secret();
        issued.put(token, "mc:" + name);
        reply(ex, 200, Map.of("username", uuid(name), "access_token", token, "token_type", "Bearer", "expires_in", tokenLifetime));
    }

    private void profile(HttpExchange ex, String authorization) throws IOException {
        // The lookup ignores the exp claim, so a Minecraft token stays valid here past its
        // lifetime, where the real service turns it down.
        String name = authorization != null && authorization.startsWith("Bearer ") ? holder(authorization.substring(7), "mc") : null;
        if (name == null) reply(ex, 401, Map.of("error", "UnauthorizedOperationException", "errorMessage", "Invalid token."));
        else if (!owners.contains(name)) reply(ex, 404, Map.of("error", "NOT_FOUND", "errorMessage", name + " has no Minecraft profile."));
        else reply(ex, 200, Map.of("id", uuid(name), "name", name));
    }

    private String issue(String kind, String name) {
        String token = kind + "-" + secret();
        issued.put(token, kind + ":" + name);
        return token;
    }

    /** Whom the token was issued to, if it is one of this kind. */
    private String holder(String token, String kind) {
        String value = issued.get(token);
        return value != null && value.startsWith(kind + ":") ? value.substring(kind.length() + 1) : null;
    }

    private String secret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String number(String name) { return Long.toString(name.hashCode() & 0xffffffffL); }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("profile:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return out;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        boolean page = body instanceof String;
        byte[] bytes = (page ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

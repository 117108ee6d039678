/*
 * Stand-in for the BSI server (the maker's cloud control server, which can't be had here).
 * A JSON-RPC 2.0 server on loopback, at the port and path of BSI_GUACAMOLE_ENDPOINT_URL, that
 * refuses a request whose signature does not match BSI_GUACAMOLE_ENDPOINT_SALT_API_KEY and
 * answers the four remote console calls from stubs/bsi_data.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class BSIServerStandIn {
    // Each event that remote_console_event_log received, newest last
    public static final List<String> arrEvents = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start();
    }

    public static void start() throws IOException {
        URI endpoint = URI.create(System.getenv("BSI_GUACAMOLE_ENDPOINT_URL"));
        HmacUtils signature = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, System.getenv("BSI_GUACAMOLE_ENDPOINT_SALT_API_KEY"));
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/bsi_data.json"))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), endpoint.getPort()), 0);
        server.createContext(endpoint.getPath(), exchange -> {
            String strRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject response = new JsonObject();
            response.addProperty("jsonrpc", "2.0");
            int nStatus = 200;
            try {
                if (!String.valueOf(exchange.getRequestURI().getRawQuery()).endsWith("verify=" + signature.hmacHex(strRequest))) {
                    nStatus = 403;
                    throw new Exception("Invalid request signature.");
                }
                JsonObject request = JsonParser.parseString(strRequest).getAsJsonObject();
                response.add("id", request.get("id"));
                response.add("result", call(data, request.get("method").getAsString(), request.getAsJsonArray("params")));
            }
            catch (Exception exc) {
                JsonObject error = new JsonObject();
                error.addProperty("code", -32000);
                error.addProperty("message", exc.getMessage());
                response.add("error", error);
            }
            byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(nStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("BSI stand-in listening at " + endpoint);
    }

    private static JsonElement call(JsonObject data, String strMethod, JsonArray params) throws Exception {
        switch (strMethod) {
            case "remote_console_supported_protocols_get":
                return data.get("protocols");
            case "remote_console_credentials_get":
                return credentials(data, params);
            case "remote_console_instance_connectivity_check":
                JsonObject instance = data.getAsJsonObject("instances").getAsJsonObject(params.get(0).getAsString());
                if (instance == null || !instance.get("reachable").getAsBoolean()) {
                    throw new Exception("Instance with ID " + params.get(0) + " is not reachable.");
                }
                return new JsonPrimitive(true);
            case "remote_console_event_log":
                String strEvent = "product type " + params.get(0).getAsString()
                        + ", product ID " + params.get(1) + ", user ID " + params.get(2);
                arrEvents.add(strEvent);
                System.out.println("BSI stand-in event: remote console opened, " + strEvent);
                return new JsonPrimitive(true);
            default:
                throw new Exception("Method " + strMethod + " not found.");
        }
    }

    // params: strProductType, nProductID, strProtocol, cookies, strAuthenticatorCode, usePrivateBSICredentials
    private static JsonObject credentials(JsonObject data, JsonArray params) {
        JsonObject result = new JsonObject();
        JsonElement cookie = params.get(3).getAsJsonObject().get(data.get("session_cookie_name").getAsString());
        JsonObject instance = data.getAsJsonObject("instances").getAsJsonObject(params.get(1).getAsString());
        if (cookie == null || !data.get("session_cookie_value").equals(cookie.getAsJsonObject().get("value"))) {
            result.addProperty("connection_cookieAuthorizationException", "The BSI session cookie is not valid.");
        }
        else if (params.get(5).getAsBoolean() && !data.get("authenticator_code").equals(params.get(4))) {
            result.addProperty("connection_cookieAuthorizationException", "The authenticator code is not valid.");
        }
        else if (instance == null) {
            // An internal error: the reason, then its stack trace
            StringWriter trace = new StringWriter();
            new IllegalStateException("Instance with ID " + params.get(1) + " was not found.").printStackTrace(new PrintWriter(trace));
            result.addProperty("connection_cookieAuthorizationException", trace.toString());
        }
        else {
            result.addProperty("connection_host", instance.get("host").getAsString());
            result.add("connection_port", instance.getAsJsonObject("ports").get(params.get(2).getAsString()));
            result.addProperty("connection_username", instance.get("username").getAsString());
            result.addProperty("connection_private_key", instance.get("secret").getAsString());
        }
        return result;
    }
}

/*
 * Stand-in for the BSI client library's BSIGuacamole (no registry serves the library).
 * Each call is a JSON-RPC 2.0 request POSTed to the BSI endpoint URL, passed through the
 * filter plugins first; an error answer throws an Exception carrying its message.
 */
package com.torsarex.bsi_guacamole;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsarex.bsi_guacamole.Objects.RemoteConsoleConnection;
import com.torsarex.jsonrpc.client.SignatureAdd;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BSIGuacamole {
    private final Gson gson = new Gson();
    private final String strEndpointURL;
    private final List<SignatureAdd> arrFilterPlugins = new ArrayList<>();
    private int nRequestID = 0;

    public BSIGuacamole(String strEndpointURL) {
        this.strEndpointURL = strEndpointURL;
    }

    public void addFilterPlugins(SignatureAdd filterPlugin) {
        arrFilterPlugins.add(filterPlugin);
    }

    @SuppressWarnings("unchecked")
    public List<Object> remote_console_supported_protocols_get() throws Exception {
        return gson.fromJson(rpc("remote_console_supported_protocols_get"), List.class);
    }

    public RemoteConsoleConnection remote_console_credentials_get(String strProductType, Integer nProductID,
            String strProtocol, Map<String, Object> cookies, String strAuthenticatorCode,
            Boolean usePrivateBSICredentials) throws Exception {
        return gson.fromJson(rpc("remote_console_credentials_get", strProductType, nProductID, strProtocol,
                cookies, strAuthenticatorCode, usePrivateBSICredentials), RemoteConsoleConnection.class);
    }

    public void remote_console_instance_connectivity_check(Integer nProductID) throws Exception {
        rpc("remote_console_instance_connectivity_check", nProductID);
    }

    public void remote_console_event_log(String strProductType, Integer nProductID, Integer nUserID) throws Exception {
        rpc("remote_console_event_log", strProductType, nProductID, nUserID);
    }

    private JsonElement rpc(String strMethod, Object... arrParams) throws Exception {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("jsonrpc", "2.0");
        request.put("method", strMethod);
        request.put("params", arrParams);
        request.put("id", ++nRequestID);
        String strRequest = gson.toJson(request);

        String strURL = strEndpointURL;
        for (SignatureAdd filterPlugin : arrFilterPlugins) {
            strURL = filterPlugin.beforeSend(strURL, strRequest);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(strURL).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(strRequest.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        JsonObject response;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            response = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (response.has("error")) {
            throw new Exception(response.getAsJsonObject("error").get("message").getAsString());
        }
        return response.get("result");
    }
}

/*
 * Stand-in for the BSI client library's SignatureAdd filter (no registry serves the library).
 * It signs each JSON-RPC request body with the salt API key (HMAC-SHA256) and adds the
 * signature, as "verify", and the extra parameters to the request's URL.
 */
package com.torsarex.jsonrpc.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class SignatureAdd {
    private final String strSaltAPIKey;
    private final HashMap<String, Object> mapParams;

    public SignatureAdd(String strSaltAPIKey, HashMap<String, Object> mapParams) {
        this.strSaltAPIKey = strSaltAPIKey;
        this.mapParams = mapParams;
    }

    /**
     * @return the endpoint URL with the extra parameters and the signature of the request body
     */
    public String beforeSend(String strEndpointURL, String strJSONRequest) {
        StringBuilder strURL = new StringBuilder(strEndpointURL).append(strEndpointURL.contains("?") ? "&" : "?");
        for (Map.Entry<String, Object> param : mapParams.entrySet()) {
            strURL.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append("=")
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8))
                    .append("&");
        }
        return strURL.append("verify=")
                .append(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, strSaltAPIKey).hmacHex(strJSONRequest))
                .toString();
    }
}

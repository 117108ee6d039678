/*
 * Stand-in for the BSI client library's SignatureAdd filter (no registry serves the library).
 * It signs each JSON-RPC request body with the salt API key (HMAC-SHA256) and adds the
 * signature, as "verify", to the request's URL.
 */
package com.torsarex.jsonrpc.client;

import java.util.HashMap;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class SignatureAdd {
    private final String strSaltAPIKey;

    public SignatureAdd(String strSaltAPIKey, HashMap<String, Object> mapParams) {
        this.strSaltAPIKey = strSaltAPIKey;
    }

    /**
     * @return the endpoint URL with the signature of the request body
     */
    public String beforeSend(String strEndpointURL, String strJSONRequest) {
        return strEndpointURL + "?verify=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_256, strSaltAPIKey).hmacHex(strJSONRequest);
    }
}

/*
 * Opens a remote console tunnel for one product instance by checking the request against a BSI
 * client and then connecting to guacd. Each connect first builds a per-product file logger and a
 * BSI client, then confirms the protocol is supported, sends the request cookies for authorization
 * and checks that the instance is reachable. It then builds a GuacamoleConfiguration, handshakes
 * with guacd through a socket and returns the tunnel to the base servlet. Stack traces from every
 * request go to one error stream that the constructor opens and every request shares.
 */
package com.torsarex.guacamoleapp;

import com.torsarex.bsi_guacamole.BSIGuacamole;
import com.torsarex.bsi_guacamole.Objects.RemoteConsoleConnection;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.guacamole.GuacamoleClientException;
import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleResourceNotFoundException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.GuacamoleUnauthorizedException;
import org.apache.guacamole.GuacamoleUnsupportedException;
import org.apache.guacamole.net.GuacamoleSocket;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.InetGuacamoleSocket;
import org.apache.guacamole.net.SimpleGuacamoleTunnel;
import org.apache.guacamole.protocol.ConfiguredGuacamoleSocket;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.apache.guacamole.servlet.GuacamoleHTTPTunnelServlet;

public class InstanceTunnelServlet extends GuacamoleHTTPTunnelServlet implements Utils {
    /**
     * Opened once per servlet instance in append mode, so stack traces from all requests pile into
     * the same error log file.
     */
    private PrintStream errorStream;

    /**
     * The stream is needed by every later failure path, so if it cannot be opened the constructor
     * fails and the servlet is never usable.
     */
    public InstanceTunnelServlet() throws GuacamoleClientException {
        try {
            errorStream = instantiatePrintStream("instance");
        }
        catch (Throwable exc) {
            // errorStream could not be created, so report to stderr
            System.err.println(exc.getMessage());
            throw new GuacamoleResourceNotFoundException(exc.getMessage());
        }
    }

    /**
     * This method overrides doConnect from GuacamoleHTTPTunnelServlet class
     * It reads the request cookies and sends them to BSI to authorize the user, then opens a tunnel to the guacd daemon.
     *
     *
     * @return Returns successful connection to guacd daemon if successful.
     * @throws GuacamoleException throws exceptions in case of
     *         invalid BSI credentials usage.
     *         unauthorized access request
     *         connection exception
     *         invalid encoding of guacamole parameters
     *         guacamole websocket connection parameter misinterpretation
     *         missing environment variables for guacamole client to point to correct guac endpoint
     */
    @Override
    protected GuacamoleTunnel doConnect(HttpServletRequest request)
            throws GuacamoleException {

        String strProductType = request.getParameter("strProductType");
        // These Integer.parseInt calls throw NumberFormatException on a missing or non-numeric
        // parameter, before any logger exists; that is not a GuacamoleException.
        Integer nProductID = Integer.parseInt(request.getParameter("nProductID"));
        Integer nUserID = Integer.parseInt(request.getParameter("userID"));
        String strProtocol = request.getParameter("strProtocol");
        Integer nWindowHeight = Integer.parseInt(request.getParameter("strWindowHeight"));
        Integer nWindowWidth = Integer.parseInt(request.getParameter("strWindowWidth"));
        // Boolean.valueOf is true only for "true" in any letter case, so an absent parameter means
        // the request's own username and password are used.
        Boolean usePrivateBSICredentials = Boolean.valueOf(request.getParameter("usePrivateBSICredentials"));
        String strAuthenticatorCode;
        if (usePrivateBSICredentials) {
            strAuthenticatorCode = request.getParameter("strAuthenticatorCode");
        }
        else{
            // An empty code is sent to BSI whenever private credentials are off, so the request's
            // code parameter is ignored in that case.
            strAuthenticatorCode = "";
        }

        Logger instanceServletLogger;
        BSIGuacamole bsiGuacamoleClient;
        try{
            // Logger setup and client creation share one catch, so a bad product type or a missing
            // BSI variable both surface as resource-not-found.
            instanceServletLogger = instantiateLogger(strProductType, nProductID);
            bsiGuacamoleClient = instantiateBSIClient();
        }
        catch (Throwable exc){
            exc.printStackTrace(errorStream);
            throw new GuacamoleResourceNotFoundException(exc.getMessage());
        }

        List<Object> supportedProtocols;
        try{
            // The supported list is fetched from BSI on every request rather than cached.
            supportedProtocols = bsiGuacamoleClient.remote_console_supported_protocols_get();
        }
        catch (Throwable exc) {
            exc.printStackTrace(errorStream);
            throw new GuacamoleSecurityException(exc.getMessage());
        }


        // List.contains uses equals, so the protocol must match an entry exactly in case and
        // spelling.
        if(!supportedProtocols.contains(strProtocol)){
            throw new GuacamoleUnauthorizedException("Protocol "
                    + strProtocol
                    + " is currently not supported.");
        }


        instanceServletLogger.log(Level.INFO,"Attempt to connect to Instance with ID "
                .concat(String.valueOf(nProductID))
                .concat(" using remote console."));


        // Keyed by cookie name with the Cookie object itself as value; if two cookies share a
        // name, the later one in the array replaces the earlier.
        Map<String, Object> cookieMap = new HashMap<>();
        Cookie[] cookies = request.getCookies();

        // getCookies returns null, not an empty array, when the request carries no cookies.
        if (cookies == null) {
            instanceServletLogger.log(Level.SEVERE,
                    "No cookies are set. User is not authorized for remote console access.");
            throw new GuacamoleUnauthorizedException("No cookies are set. User is not authorized for remote console access.");
        }

        instanceServletLogger.log(Level.INFO,
                "Request cookies are sent to BSI for authorization.");

        for (Cookie cookie : cookies) {
            cookieMap.put(cookie.getName(),cookie);
        }

        // Get Auth params
        RemoteConsoleConnection connectionCredentials;
        try {
            connectionCredentials = bsiGuacamoleClient.remote_console_credentials_get(
                    strProductType,
                    nProductID,
                    strProtocol,
                    cookieMap,
                    strAuthenticatorCode,
                    usePrivateBSICredentials);
        }
        catch (Throwable exc) {
            exc.printStackTrace(errorStream);
            throw new GuacamoleSecurityException(exc.getMessage());
        }

        // BSI reports a failed cookie authorization inside the returned object rather than by
        // throwing, so the string has to be inspected here.
        String connectionException = connectionCredentials.connection_cookieAuthorizationException;
        if (connectionException != null && !connectionException.isEmpty()) {

            // First line is the error message, the rest (if any) is the stack trace
            int newlineIndex = connectionException.indexOf('\n');
            // For "Bad token\n at X" the message is "Bad token" and the trace is "\n at X",
            // keeping its leading newline; with no newline the whole string is the message and the
            // trace is empty.
            String errorMessage = newlineIndex >= 0 ? connectionException.substring(0, newlineIndex) : connectionException;
            String stackTrace = newlineIndex >= 0 ? connectionException.substring(newlineIndex) : "";

            // No trace means a plain authorization refusal, logged and sent as unauthorized; a
            // trace means a server-side failure, printed to the error stream and sent as
            // resource-not-found.
            if(stackTrace.isEmpty()) {
                instanceServletLogger.log(Level.SEVERE,
                        "Unauthorized. ".concat(errorMessage));
                throw new GuacamoleUnauthorizedException("Unauthorized. ".concat(errorMessage));
            }
            else{
                errorStream.println(stackTrace);
                throw new GuacamoleResourceNotFoundException(errorMessage);
            }
        }

        instanceServletLogger.log(Level.INFO,
                "User is authorized for remote console access. Access credentials were received from BSI Server.");

        // Check that the instance is reachable
        try {
            // This failure is rethrown as unauthorized without a stack trace in the error stream
            // or a line in the instance log.
            bsiGuacamoleClient.remote_console_instance_connectivity_check(nProductID);
        } catch (Throwable exc) {
            throw new GuacamoleUnauthorizedException(exc.getMessage());
        }


        GuacamoleConfiguration guacConfiguration;
        try {
            // A protocol that BSI lists but that is neither ssh nor rdp makes this throw, which
            // ends up as an unsupported exception.
            guacConfiguration = _setGuacamoleConfiguration(strProtocol , connectionCredentials);

            // When private BSI credentials are not used, the credentials from the request override those from BSI
            if (! usePrivateBSICredentials){
                // Overwrites the username, and the password, that _setGuacamoleConfiguration took
                // from the BSI credentials.
                String strUsername = request.getParameter("strUsername");
                guacConfiguration.setParameter("username",strUsername);
                String passwordEncoded = request.getParameter("strPassword");
                // The password arrives as Base64 text and is decoded to bytes and then read as
                // UTF-8.
                byte[] passwordDecodedBytes = Base64.decodeBase64(passwordEncoded);
                String password = new String(passwordDecodedBytes, "UTF-8");
                guacConfiguration.setParameter("password",password);
            }
        }
        catch (Throwable exc) {
            instanceServletLogger.log(Level.SEVERE,exc.getMessage());
            exc.printStackTrace(errorStream);
            throw new GuacamoleUnsupportedException(exc.getMessage());
        }

        try {
            // Checked before the getenv calls below, since an unset variable would make getenv
            // return null and break parseInt or the socket address.
            validateGuacdEnvironmentVariables();
        }
        catch (Throwable exc) {
            exc.printStackTrace(errorStream);
            instanceServletLogger.log(Level.SEVERE, exc.getMessage());
            throw new GuacamoleResourceNotFoundException("Internal server error. Server misconfiguration.");
        }

        // Guacd environment variable set up
        String strGuacdIPAddress = System.getenv("GUACD_SERVER_IP");
        Integer nGuacdPort = Integer.parseInt(System.getenv("GUACD_SERVER_PORT"));

        GuacamoleSocket guacdSocket = null;
        try {
            // The browser window size is passed to guacd as the optimal screen size in the
            // handshake.
            GuacamoleClientInformation guacClientInfo = new GuacamoleClientInformation();
            guacClientInfo.setOptimalScreenHeight(nWindowHeight);
            guacClientInfo.setOptimalScreenWidth(nWindowWidth);

            // Opens the TCP connection to guacd; it is kept in its own variable so the catch below
            // can close it if the handshake fails.
            guacdSocket = new InetGuacamoleSocket(strGuacdIPAddress, nGuacdPort);
            // The handshake with guacd, sending the configuration and client information, runs
            // inside this constructor, so handshake errors are thrown here.
            GuacamoleSocket guacSocket =
                    new ConfiguredGuacamoleSocket(
                            guacdSocket,
                            guacConfiguration,
                            guacClientInfo
                    );
            if (guacSocket.isOpen()) {
                instanceServletLogger.log(Level.INFO,
                        "GuacamoleSocket is open and can be used for reading and writing.");
            }
            // The tunnel UUID is assigned on construction.
            SimpleGuacamoleTunnel guacTunnel = new SimpleGuacamoleTunnel(guacSocket);

            UUID guacTunnelUUID = guacTunnel.getUUID();
            if (guacTunnel.isOpen()) {
                instanceServletLogger.log(Level.INFO,
                        "Guacamole Tunnel with UUID "
                                .concat(guacTunnelUUID.toString())
                                .concat(" is open and can be used for reading and writing."));
                try {
                    // An event log failure is only printed, and the open tunnel is still returned.
                    bsiGuacamoleClient.remote_console_event_log(strProductType, nProductID, nUserID);
                }
                catch (Exception exc) {
                    exc.printStackTrace(errorStream);
                }
            }
            // The base servlet then serves reads and writes for the client over this returned
            // tunnel.
            return guacTunnel;
        }
        catch (GuacamoleException exc) {
            // Null when the TCP connection itself failed; otherwise it must be closed here because
            // no tunnel will own it.
            if (guacdSocket != null) {
                guacdSocket.close();
            }
            instanceServletLogger.log(Level.SEVERE,exc.getMessage());
            exc.printStackTrace(errorStream);
            throw new GuacamoleUnsupportedException(exc.getMessage());
        }
    }

}

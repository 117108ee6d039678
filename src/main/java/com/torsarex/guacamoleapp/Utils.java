/*
 * Default methods that give implementing classes their setup steps: a BSI client built from
 * environment variables, a per-connection file logger, an append-mode error stream, checks that
 * required environment variables exist, and a GuacamoleConfiguration for ssh or rdp. None of them
 * keep state of their own; the shared state is the named logger and the files under the relative
 * logs directory.
 */
package com.torsarex.guacamoleapp;

import com.torsarex.bsi_guacamole.BSIGuacamole;
import com.torsarex.bsi_guacamole.Objects.RemoteConsoleConnection;
import com.torsarex.jsonrpc.client.SignatureAdd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.guacamole.protocol.GuacamoleConfiguration;

public interface Utils {

    /**
     * Validation runs first so both getenv calls below return non-null values; the client is given
     * a SignatureAdd filter plugin built from the salt API key and an empty parameter map.
     */
    default BSIGuacamole instantiateBSIClient() throws Exception {
        // Get Tomcat environment variables
        validateBsiEnvironmentVariables();
        String strBSIGuacamoleEndpointURL = System.getenv("BSI_GUACAMOLE_ENDPOINT_URL");
        String strBSIGuacamoleSaltAPIKey = System.getenv("BSI_GUACAMOLE_ENDPOINT_SALT_API_KEY");

        try {
            BSIGuacamole bsiClient = new BSIGuacamole(strBSIGuacamoleEndpointURL);
            HashMap<String, Object> mapParams = new HashMap<>();
            bsiClient.addFilterPlugins(new SignatureAdd(strBSIGuacamoleSaltAPIKey, mapParams));
            return bsiClient;
        }
        catch(Exception exc) {
            exc.printStackTrace();
            // Any construction error is rethrown as a plain Exception whose message carries the
            // original message after a fixed prefix.
            throw new Exception("Cannot instantiate BSI Client on Guacamole IPC Endpoint. ".concat(exc.getMessage()));
        }
    }

    /**
     * This functions creates logger for log tracking
     *
     * @param strProductType used for creating Log file name
     * @param nProductID used for Log file name
     * @return logger
     * @throws Exception if the log file handler cannot be created
     */
    default Logger instantiateLogger(String strProductType, Integer nProductID) throws Exception {
        // The path is relative to the process working directory, and mkdir creates only the last
        // directory level.
        File log_dir = new File("logs//remote_console");
        if (!log_dir.exists()) {
            log_dir.mkdir();
        }

        // Logger.getLogger returns the same instance for the same name, so every connection shares
        // this logger and its handlers.
        Logger servletLogger = Logger.getLogger(InstanceTunnelServlet.class.getName());
        String strCurrentTime = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss").format(new Date());

        // For product type "vm" and ID 42 the path is "logs//remote_console//vm_42" followed by
        // the timestamp suffix and ".log".
        String strLogFilePath = "logs//remote_console//"
                .concat(strProductType)
                .concat("_")
                .concat(nProductID.toString())
                .concat(strCurrentTime)
                .concat(".log");
        File logFile = new File(strLogFilePath).getCanonicalFile();
        // A product type that resolves outside the log directory, such as one containing "../", is
        // refused before any file is created.
        if (!logFile.toPath().startsWith(log_dir.getCanonicalFile().toPath())) {
            throw new Exception("Cannot instantiate logger. Invalid product type.");
        }

        try {
            // The previous connection's handler would otherwise get this connection's lines too
            for (Handler handler : servletLogger.getHandlers()) {
                servletLogger.removeHandler(handler);
                handler.close();
            }
            // The second argument opens the file in append mode.
            FileHandler fileTxt = new FileHandler(strLogFilePath, true);

            SimpleFormatter formatter = new SimpleFormatter();
            fileTxt.setFormatter(formatter);
            servletLogger.addHandler(fileTxt);
            return servletLogger;
        }
        catch (Exception exc){
            throw new Exception("Cannot instantiate logger. ".concat(exc.getMessage()));
        }
    }

    default PrintStream instantiatePrintStream(String productType) throws IOException {
        // With "instance" the file is "logs//bsi_guacamole_instance_errors.log".
        File errorLog = new File("logs//bsi_guacamole_" + productType + "_errors.log");
        if (!errorLog.exists()) {
            errorLog.createNewFile();
        }
        return new PrintStream(new FileOutputStream(errorLog, true));
    }

    /**
     * This functions validates guacd environment variables
     *
     * @throws Exception if a guacd environment variable is not set
     */
    default void validateGuacdEnvironmentVariables() throws Exception{
        // Only the presence of each variable is checked, not whether its value is a usable address
        // or number.
        if (!System.getenv().containsKey("GUACD_SERVER_IP") || !System.getenv().containsKey("GUACD_SERVER_PORT")){
            throw new Exception ("One or more environment variables are not set in Tomcat configuration.");
        }
    }

    /**
     * This functions validates BSI GUACAMOlE Plugin environment variables
     *
     * @throws Exception if a BSI environment variable is not set
     */
    default void validateBsiEnvironmentVariables() throws Exception{
        // Checked one at a time, so only the first missing variable is reported.
        if (!System.getenv().containsKey("BSI_GUACAMOLE_ENDPOINT_URL")){
            throw new Exception ("Environment variable BSI_GUACAMOLE_ENDPOINT_URL"
                    + " is not set in Tomcat configuration. Please check /usr/share/tomcat/conf/tomcat.conf");
        }
        else if (!System.getenv().containsKey("BSI_GUACAMOLE_ENDPOINT_SALT_API_KEY")){
            throw new Exception ("Environment variable BSI_GUACAMOLE_ENDPOINT_SALT_API_KEY"
                    + " is not set in Tomcat configuration. Please check /usr/share/tomcat/conf/tomcat.conf");
        }
    }

    /**
     * This function returns GuacamoleConfiguration Object Credentials
     * GuacamoleConfiguration has SSH and RDP specific parameters.
     *
     * @return the configuration for the given protocol and credentials
     * @throws Exception if the protocol is not supported
     */
    default GuacamoleConfiguration _setGuacamoleConfiguration(String strProtocol, RemoteConsoleConnection credentials) throws Exception {
        GuacamoleConfiguration config = new GuacamoleConfiguration();
        config.setProtocol(strProtocol);
        config.setParameter("hostname", credentials.connection_host);
        // The port is stored as text, since every GuacamoleConfiguration parameter is a string.
        config.setParameter("port", credentials.connection_port.toString());
        config.setParameter("username", credentials.connection_username);

        switch(strProtocol) {
            case "ssh":
                // The font and color settings are fixed values for every ssh session.
                config.setParameter("private-key", credentials.connection_private_key);
                config.setParameter("font-name", "inconsolata");
                config.setParameter("font-size", "12");
                config.setParameter("color-scheme", "white-black");
                break;
            case "rdp":
                // For rdp the credential's private key field is used as the password.
                config.setParameter("password", credentials.connection_private_key);
                config.setParameter("security", "nla");
                config.setParameter("ignore-cert", "true");
                break;
            // The three shared parameters are already set when this throws, but the configuration
            // is discarded.
            default:
                throw new Exception("Protocol is not currently supported.");
        }
        return config;
    }
}

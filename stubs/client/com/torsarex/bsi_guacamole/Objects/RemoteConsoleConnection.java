/*
 * Stand-in for the BSI client library's RemoteConsoleConnection (no registry serves the library):
 * the answer of remote_console_credentials_get, filled from the call's result.
 */
package com.torsarex.bsi_guacamole.Objects;

public class RemoteConsoleConnection {
    public String connection_host;
    public Integer connection_port;
    public String connection_username;
    public String connection_private_key;
    public String connection_cookieAuthorizationException;
}

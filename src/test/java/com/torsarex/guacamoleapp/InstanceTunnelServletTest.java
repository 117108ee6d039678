/*
 * Drives InstanceTunnelServlet.doConnect against the two servers started once for this class: each
 * test builds a mocked HttpServletRequest from name/value pairs, calls doConnect, then checks what
 * the servers recorded in their static lists, GuacdStandIn.arrConnections for each guacd connect
 * and BSIServerStandIn.arrEvents for each event. The lists and the servlet are shared by all tests
 * and never cleared, so checks read the newest entry or compare a count taken before the call.
 */
package com.torsarex.guacamoleapp;

import com.torsarex.bsi_guacamole.BSIGuacamole;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.GuacamoleResourceNotFoundException;
import org.apache.guacamole.GuacamoleSecurityException;
import org.apache.guacamole.GuacamoleUnauthorizedException;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.protocol.GuacamoleInstruction;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BSIServerStandIn;
import standin.GuacdStandIn;

// The servlet against the BSI and guacd stand-ins, on the ports that the build sets
public class InstanceTunnelServletTest {
    private static final Cookie SESSION = new Cookie("bsi_session", "stand-in-session");
    private static InstanceTunnelServlet servlet;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Made before the servlet runs, as the log tests read files under logs; mkdirs does
        // nothing if the folder exists.
        new File("logs").mkdirs();
        // @BeforeClass keeps this to one start per class; a second start on the same port would
        // fail to bind.
        BSIServerStandIn.start();
        GuacdStandIn.start();
        servlet = new InstanceTunnelServlet();
    }

    /**
     * arrFields alternates names and values, so its length must be even; any parameter not named
     * returns null from the mock, Mockito's default.
     */
    private static HttpServletRequest request(Cookie[] cookies, String... arrFields) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getCookies()).thenReturn(cookies);
        for (int i = 0; i < arrFields.length; i += 2) {
            when(request.getParameter(arrFields[i])).thenReturn(arrFields[i + 1]);
        }
        return request;
    }

    /**
     * Fixes user 7, a 1024 by 768 window and BSI's own credentials; with no cookie passed,
     * getCookies returns an empty array, not null.
     */
    private static HttpServletRequest ssh(String strProductType, String nProductID, String strAuthenticatorCode, Cookie... cookies) {
        return request(cookies, "strProductType", strProductType, "nProductID", nProductID, "userID", "7",
                "strProtocol", "ssh", "strWindowHeight", "768", "strWindowWidth", "1024",
                "usePrivateBSICredentials", "true", "strAuthenticatorCode", strAuthenticatorCode);
    }

    private static <T> T last(List<T> arrItems) {
        return arrItems.get(arrItems.size() - 1);
    }

    /**
     * Counting guacd connects before and after shows the servlet refused before opening any
     * connection; the exception is returned so callers can check its message.
     */
    private static GuacamoleException refused(Class<? extends GuacamoleException> type, HttpServletRequest request) {
        int nConnections = GuacdStandIn.arrConnections.size();
        GuacamoleException exc = assertThrows(type, () -> servlet.doConnect(request));
        assertEquals(nConnections, GuacdStandIn.arrConnections.size());
        return exc;
    }

    @Test
    public void sshConsoleGetsTheInstanceCredentialsFromBSI() throws Exception {
        servlet.doConnect(ssh("instance", "1", "123456", SESSION)).close();
        Map<String, String> connect = last(GuacdStandIn.arrConnections);
        // Width, height and DPI as GuacdStandIn joins the size instruction: 1024 from
        // strWindowWidth, 768 from strWindowHeight, then 96.
        assertEquals("1024,768,96", connect.get("size"));
        assertEquals("instance-1.cloud.test:22:root", connect.get("hostname") + ":" + connect.get("port") + ":" + connect.get("username"));
        assertTrue(connect.get("private-key").contains("stand-in key of instance 1"));
        assertEquals("inconsolata", connect.get("font-name"));
        // doConnect must also have logged the console event with BSI, carrying user 7 from the
        // userID parameter.
        assertEquals("product type instance, product ID 1, user ID 7", last(BSIServerStandIn.arrEvents));
    }

    @Test
    public void rdpConsoleTakesTheUsersOwnCredentials() throws Exception {
        // With usePrivateBSICredentials false the user name and password come from the request;
        // strPassword arrives Base64-encoded and the password check below expects it decoded.
        servlet.doConnect(request(new Cookie[] {SESSION}, "strProductType", "instance", "nProductID", "2", "userID", "7",
                "strProtocol", "rdp", "strWindowHeight", "768", "strWindowWidth", "1024",
                "usePrivateBSICredentials", "false", "strUsername", "alice", "strPassword", "bXgzlXPtw8vpaoS=")).close();
        Map<String, String> connect = last(GuacdStandIn.arrConnections);
        // Host and port 3389 still come from BSI's data for instance 2, while the user name is the
        // one in the request.
        assertEquals("instance-2.cloud.test:3389:alice", connect.get("hostname") + ":" + connect.get("port") + ":" + connect.get("username"));
        assertEquals("my password", connect.get("password"));
        assertEquals("nla", connect.get("security"));
    }

    @Test
    public void writtenInstructionComesBackOutOfTheTunnel() throws Exception {
        GuacamoleTunnel tunnel = servlet.doConnect(ssh("instance", "1", "123456", SESSION));
        tunnel.acquireWriter().writeInstruction(new GuacamoleInstruction("key", "65", "1"));
        // After ready, GuacdStandIn writes back each instruction it reads, so the reader returns
        // the one just written, in length-prefixed wire form.
        assertEquals("3.key,2.65,1.1;", tunnel.acquireReader().readInstruction().toString());
        tunnel.close();
    }

    @Test
    public void refusedConnectionsOpenNoTunnel() throws Exception {
        HttpServletRequest vnc = ssh("instance", "1", "123456", SESSION);
        // Re-stubbing overrides the ssh value, so only the protocol differs from an accepted
        // request.
        when(vnc.getParameter("strProtocol")).thenReturn("vnc");
        refused(GuacamoleUnauthorizedException.class, vnc);
        refused(GuacamoleUnauthorizedException.class, ssh("instance", "1", "123456"));
        assertEquals("Unauthorized. The BSI session cookie is not valid.", refused(GuacamoleUnauthorizedException.class,
                ssh("instance", "1", "123456", new Cookie("bsi_session", "stolen"))).getMessage());
        assertEquals("Unauthorized. The authenticator code is not valid.", refused(GuacamoleUnauthorizedException.class,
                ssh("instance", "1", "654321", SESSION)).getMessage());
        refused(GuacamoleUnauthorizedException.class, ssh("instance", "3", "123456", SESSION));
        // A product type holding a path is refused as not found rather than unauthorized.
        refused(GuacamoleResourceNotFoundException.class, ssh("../x", "1", "123456", SESSION));

        // Mockito's spy copies the servlet's fields into a new object, so only this copy gets the
        // failing client and the shared servlet is untouched; the client's message must reach the
        // GuacamoleSecurityException unchanged.
        BSIGuacamole bsiClient = spy(servlet.instantiateBSIClient());
        doThrow(new Exception("BSI is down.")).when(bsiClient).remote_console_credentials_get(any(), any(), any(), any(), any(), any());
        InstanceTunnelServlet failing = spy(servlet);
        doReturn(bsiClient).when(failing).instantiateBSIClient();
        assertEquals("BSI is down.", assertThrows(GuacamoleSecurityException.class,
                () -> failing.doConnect(ssh("instance", "1", "123456", SESSION))).getMessage());
    }

    @Test
    public void bsiStackTraceGoesToTheErrorLog() throws Exception {
        File errorLog = new File("logs/bsi_guacamole_instance_errors.log");
        long nLogLength = errorLog.length();
        // Instance 99 is missing from BSI's data, so the answer carries the reason followed by a
        // stack trace.
        GuacamoleException exc = refused(GuacamoleResourceNotFoundException.class, ssh("instance", "99", "123456", SESSION));
        assertTrue(exc.getMessage().endsWith("Instance with ID 99 was not found."));
        String strNewLog = Files.readString(errorLog.toPath()).substring((int) nLogLength);
        // Only the text after the earlier length is checked: it must hold the stack frames but not
        // the reason line, which goes to the exception message.
        assertTrue(strNewLog.contains("\tat standin.BSIServerStandIn"));
        assertFalse(strNewLog.contains("was not found"));
    }

    @Test
    public void connectionLogHoldsThatConnectionsLines() throws Exception {
        // A product type unique to this run keeps log files of earlier runs from matching the name
        // pattern below.
        String strProductType = "logtest" + System.currentTimeMillis();
        servlet.doConnect(ssh(strProductType, "1", "123456", SESSION)).close();
        servlet.doConnect(ssh(strProductType, "2", "123456", SESSION)).close();
        // One log file per connection, named from product type and ID, so the ID 2 connection must
        // not write into the ID 1 file.
        File[] logFiles = new File("logs/remote_console").listFiles((dir, name) -> name.matches(strProductType + "_1_.*\\.log"));
        assertEquals(1, logFiles.length);
        String strLog = Files.readString(logFiles[0].toPath());
        assertTrue(strLog.contains("Attempt to connect to Instance with ID 1 using remote console."));
        assertTrue(strLog.contains("is open and can be used for reading and writing."));
        assertFalse(strLog.contains("Instance with ID 2"));
    }
}

/*
 * Stand-in for guacd, the Guacamole proxy daemon (no registry here serves it).
 * A TCP server on loopback, port GUACD_SERVER_PORT (default 4822), speaking the Guacamole
 * protocol through guacamole-common's reader and writer: it answers select with the parameters
 * that the servlet sets, prints what connect brings, answers ready, then writes back every
 * instruction that it reads.
 */
package standin;

import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.guacamole.io.GuacamoleReader;
import org.apache.guacamole.io.GuacamoleWriter;
import org.apache.guacamole.io.ReaderGuacamoleReader;
import org.apache.guacamole.io.WriterGuacamoleWriter;
import org.apache.guacamole.protocol.GuacamoleInstruction;

public class GuacdStandIn {
    /**
     * Only ssh and rdp are known here, each with a short parameter list; selecting another
     * protocol guacd serves, such as vnc, ends the connection on a NullPointerException from
     * addAll.
     */
    private static final Map<String, List<String>> mapProtocolArgs = Map.of(
            "ssh", List.of("hostname", "port", "username", "private-key", "font-name", "font-size", "color-scheme"),
            "rdp", List.of("hostname", "port", "username", "password", "security", "ignore-cert"));

    // The protocol, screen size and parameters of each connect received, newest last
    public static final List<Map<String, String>> arrConnections = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start();
    }

    public static void start() throws IOException {
        String strPort = System.getenv("GUACD_SERVER_PORT");
        ServerSocket server = new ServerSocket(strPort == null ? 4822 : Integer.parseInt(strPort), 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            }
            catch (IOException exc) {
                System.out.println("guacd stand-in stopped: " + exc.getMessage());
            }
        }).start();
        System.out.println("guacd stand-in listening on port " + server.getLocalPort());
    }

    private static void serve(Socket socket) {
        try (socket) {
            GuacamoleReader reader = new ReaderGuacamoleReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            GuacamoleWriter writer = new WriterGuacamoleWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));

            String strProtocol = reader.readInstruction().getArgs().get(0);
            List<String> arrArgs = new ArrayList<>(List.of("VERSION_1_5_0"));
            arrArgs.addAll(mapProtocolArgs.get(strProtocol));
            writer.writeInstruction(new GuacamoleInstruction("args", arrArgs));

            Map<String, String> mapConnection = new LinkedHashMap<>();
            mapConnection.put("protocol", strProtocol);
            GuacamoleInstruction instruction;
            while (!(instruction = reader.readInstruction()).getOpcode().equals("connect")) {
                if (instruction.getOpcode().equals("size")) {
                    mapConnection.put("size", String.join(",", instruction.getArgs()));
                }
            }
            for (int i = 1; i < arrArgs.size(); i++) {
                mapConnection.put(arrArgs.get(i), instruction.getArgs().get(i));
            }
            arrConnections.add(mapConnection);
            System.out.println("guacd stand-in connect: " + mapConnection);
            writer.writeInstruction(new GuacamoleInstruction("ready", "$" + UUID.randomUUID()));

            // Unlike guacd, which relays to the remote desktop, this writes each instruction
            // straight back to the sender until the stream ends.
            while ((instruction = reader.readInstruction()) != null) {
                writer.writeInstruction(instruction);
            }
        }
        catch (Exception exc) {
            System.out.println("guacd stand-in connection ended: " + exc.getMessage());
        }
    }
}

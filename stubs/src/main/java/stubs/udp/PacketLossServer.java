package stubs.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the packet-loss test server (the SDK's PacketLossTest and TWAMP command). Each
 * "SCv1|<test id>|<packet number>" datagram is answered with
 * "SCv1|<test id>|<packet number>|<datagrams received for this test>|<replies sent for this test>".
 * With dropEvery n > 0, every n-th datagram of a test is taken as lost on the way in: not counted,
 * not answered.
 * Run: {@code java stubs.udp.PacketLossServer [port [dropEvery]]}.
 */
public final class PacketLossServer {

    private final DatagramSocket socket;
    private final int dropEvery;
    private final Map<String, int[]> counts = new HashMap<>();
    private volatile boolean running = true;

    private PacketLossServer(DatagramSocket socket, int dropEvery) {
        this.socket = socket;
        this.dropEvery = dropEvery;
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static PacketLossServer start(int port, int dropEvery) throws IOException {
        PacketLossServer server = new PacketLossServer(
                new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)), dropEvery);
        Thread thread = new Thread(server::serve, "PacketLossServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        running = false;
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String[] fields = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().split("\\|");
                if (fields.length < 3 || !fields[0].equals("SCv1")) continue;
                int number = Integer.parseInt(fields[2]);
                // [0] datagrams seen, [1] received, [2] replies sent.
                int[] test = counts.computeIfAbsent(fields[1], id -> new int[3]);
                test[0]++;
                if (dropEvery > 0 && test[0] % dropEvery == 0) continue;
                test[1]++;
                test[2]++;
                byte[] reply = ("SCv1|" + fields[1] + "|" + number + "|" + test[1] + "|" + test[2]).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (!running) return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PacketLossServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("PacketLossServer on 127.0.0.1:" + server.port());
    }
}

package stubs.udp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the latency test's echo server (the SDK's Akamai test), on one port for UDP and TCP.
 * A probe is "counter (LE int), 'N','Q', payload length (LE short), payload"; the echo keeps the
 * counter and the length of the probe, with 'N','A' in place of 'N','Q' and -1 (no error) after it.
 * Anything else gets no answer. Over TCP each probe is read whole from the stream and echoed.
 * Run: {@code java stubs.udp.EchoServer [port]}.
 */
public final class EchoServer {

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private volatile boolean running = true;

    private EchoServer(DatagramSocket udp, ServerSocket tcp) {
        this.udp = udp;
        this.tcp = tcp;
    }

    /** Starts on 127.0.0.1:port (0 = a free port that is free for both UDP and TCP). */
    public static EchoServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int attempt = 0; ; attempt++) {
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, port));
            try {
                ServerSocket tcp = new ServerSocket();
                tcp.bind(new InetSocketAddress(loopback, udp.getLocalPort()));
                EchoServer server = new EchoServer(udp, tcp);
                server.serveUdp();
                server.serveTcp();
                return server;
            } catch (IOException e) {
                udp.close();
                if (port != 0 || attempt > 20) throw e;
            }
        }
    }

    public int port() {
        return udp.getLocalPort();
    }

    public void stop() {
        running = false;
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    /** Turns a probe into its echo in place; false when it is no probe. */
    static boolean answer(byte[] packet, int length) {
        if (length < 8 || packet[4] != 'N' || packet[5] != 'Q') return false;
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(5, (byte) 'A');
        buffer.putShort(6, (short) -1);
        return true;
    }

    private void serveUdp() {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    udp.receive(packet);
                    if (answer(packet.getData(), packet.getLength())) {
                        udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    if (!running) return;
                }
            }
        }, "EchoServer-udp");
        thread.setDaemon(true);
        thread.start();
    }

    private void serveTcp() {
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    Socket client = tcp.accept();
                    Thread connection = new Thread(() -> serveConnection(client), "EchoServer-tcp-client");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    if (!running) return;
                }
            }
        }, "EchoServer-tcp");
        thread.setDaemon(true);
        thread.start();
    }

    private void serveConnection(Socket client) {
        try (Socket socket = client) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[8];
            while (running) {
                in.readFully(header);
                int payloadLength = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getShort(6) & 0xFFFF;
                byte[] probe = new byte[8 + payloadLength];
                System.arraycopy(header, 0, probe, 0, 8);
                in.readFully(probe, 8, payloadLength);
                if (!answer(probe, probe.length)) return;
                out.write(probe);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        EchoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("EchoServer on 127.0.0.1:" + server.port() + " (UDP and TCP)");
    }
}

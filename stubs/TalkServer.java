/* Stand-in for the talk server (talksvr.chatservice.example, port 8086), which can't be had here.
   Run: java stubs/TalkServer.java [port]. It accepts the apps' connections on this machine and relays
   each packet it receives (UTF-8 text ending at </PKT>) to every connected app. */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TalkServer {
    private static final List<Socket> apps = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("talk server on 127.0.0.1:" + port);
        while (true) {
            Socket app = server.accept();
            System.out.println("app connected from " + app.getRemoteSocketAddress());
            apps.add(app);
            new Thread(() -> relay(app)).start();
        }
    }

    private static void relay(Socket app) {
        try (Reader in = new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder buf = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) {
                buf.append((char) c);
                if (c == '>' && buf.toString().endsWith("</PKT>")) {
                    System.out.println("relay " + buf);
                    byte[] pkt = buf.toString().getBytes(StandardCharsets.UTF_8);
                    for (Socket other : apps) {
                        try {
                            synchronized (other) { other.getOutputStream().write(pkt); }
                        } catch (IOException e) {
                            apps.remove(other);
                        }
                    }
                    buf.setLength(0);
                }
            }
        } catch (IOException e) {
            System.out.println("app left: " + e.getMessage());
        }
        apps.remove(app);
    }
}

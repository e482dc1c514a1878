package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the In/Out device and the vendor's cloud, which are not rebuilt and are not part
 * of the app. A websocket (subprotocol "inout") sends "\1time <clock ms>" on connect; after
 * "linecall" it sends each row of balls.tsv as "\1linecall <row>", one row per interval, its
 * time column set to its clock in seconds; "update", "update4", "update-screen" and
 * "requestimg <name>" get screen.png as a '.' frame; every text received is printed. HTTP on 80
 * and HTTPS on 443 serve the files under www/ (device checks, cloud, firmware, avatars); the start
 * and the tests reach it as player.vendor.example and vendor.example through stubs/hosts.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Device
 */
public class Device extends WebSocketServer {
    private final File folder;
    private final long interval;
    private final HttpServer http;
    private final HttpsServer https;
    private final CountDownLatch listening = new CountDownLatch(1);
    /** Every text that the apps sent, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        start(new File("stubs/device"), 2000);
    }

    /** The websocket listens on the port of the apps' device setting inout.device, HTTP on 80, HTTPS on 443. */
    public static Device start(File folder, long interval) throws Exception {
        int wsPort = URI.create(System.getProperty("inout.device", "ws://127.0.0.1:8765")).getPort();
        int httpPort = 80;
        Device device = new Device(folder, wsPort, httpPort, interval);
        device.setReuseAddr(true);
        device.start();
        // an app that connects before the websocket listens is refused and does not try again
        device.listening.await(10, TimeUnit.SECONDS);
        device.http.start();
        device.https.start();
        System.out.println("device stand-in: websocket on " + wsPort + ", http on " + httpPort + ", https on 443");
        return device;
    }

    private Device(final File folder, int wsPort, int httpPort, long interval) throws Exception {
        super(new InetSocketAddress("127.0.0.1", wsPort),
                Collections.<Draft>singletonList(new Draft_6455(Collections.emptyList(),
                        Collections.singletonList(new Protocol("inout")))));
        this.folder = folder;
        this.interval = interval;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        HttpHandler files = exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, "www" + path);
            // the vendor serves its firmware over HTTPS only
            boolean found = file.isFile() && (exchange instanceof HttpsExchange || !path.startsWith("/firmware/"));
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
        http.createContext("/", files);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", files);
    }

    /**
     * The TLS of vendor.example: a key pair that keytool makes once in target/, and that this
     * host's HTTPS clients are set to trust, as the apps' devices trust the vendor's certificate.
     */
    private static SSLContext tls() throws Exception {
        File store = new File("target/vendor.example.p12");
        char[] password = "standin".toCharArray();
        if (!store.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "vendor.example", "-keyalg", "RSA", "-dname", "CN=vendor.example",
                    "-ext", "SAN=dns:vendor.example", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    public void stopAll() throws Exception {
        http.stop(0);
        https.stop(0);
        stop(1000);
    }

    /** Sends one binary frame to every connected app. */
    public void send(byte[] frame) {
        broadcast(frame);
    }

    public static byte[] frame(String text) {
        return ("\1" + text).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send(frame("time " + System.currentTimeMillis()));
    }

    @Override
    public void onMessage(final WebSocket conn, String message) {
        System.out.println("device stand-in received: " + message);
        received.add(message);
        try {
            if (message.equals("linecall")) {
                final List<String> rows = Files.readAllLines(new File(folder, "balls.tsv").toPath());
                Thread balls = new Thread("balls") {
                    public void run() {
                        for (String row : rows) {
                            try {
                                Thread.sleep(interval);
                            } catch (InterruptedException e) {
                                return;
                            }
                            String[] fields = row.split("\t");
                            fields[3] = String.format(java.util.Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0);
                            if (conn.isOpen()) conn.send(frame("linecall " + String.join("\t", fields)));
                        }
                    }
                };
                balls.setDaemon(true);
                balls.start();
            } else if (message.startsWith("update") || message.startsWith("requestimg ")) {
                // a stored frame takes the device a moment to fetch; Review asks before it listens
                if (message.startsWith("requestimg ")) Thread.sleep(300);
                byte[] image = Files.readAllBytes(new File(folder, "screen.png").toPath());
                byte[] frame = new byte[image.length + 1];
                frame[0] = '.';
                System.arraycopy(image, 0, frame, 1, image.length);
                conn.send(frame);
            }
        } catch (Exception e) {
            System.out.println("device stand-in: " + e);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("device stand-in: " + ex);
    }

    @Override
    public void onStart() {
        listening.countDown();
    }
}

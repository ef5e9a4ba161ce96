/*
 * Stand-in for the servers the apps call, none of which can be had here:
 * - the control server: POST .../index.php?s=/api/api/appconfig answers {"e","m","data"} with the
 *   config that the data file (read anew for each request) holds for the bundle sent, 404 for a
 *   bundle it has none for;
 * - the video parser service: GET /diy/<platform>.php?url=... fetches that page and answers the
 *   video address found there (<video src> or a .mp4 link) inside <textarea name="book_content">,
 *   a page without it when none is found;
 * - plain files from stubs/standin/files, on any host.
 * It listens on 127.0.0.1 as the apps' HTTP(S) proxy: a CONNECT is piped to a TLS listener whose
 * certificate for control.example and control.config.example keytool makes in target/standin (its
 * trust store: trust.p12, password changeit); any other request is piped to the plain listener.
 * Start by hand: mvn compile exec:java [-Dexec.args="<port> <data file>"].
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandIn {

    static final String KEYS = "target/standin/";
    static final String PASSWORD = "changeit";
    static final Path FILES = Path.of("stubs/standin/files");

    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : "18080";
        // share pages named to the parser service are fetched through this stand-in too
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
        }
        start(Integer.parseInt(port), args.length > 1 ? args[1] : "stubs/standin/control.json");
        System.out.println("stand-in listening on 127.0.0.1:" + port);
    }

    public static void start(int port, String dataFile) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", exchange -> handle(exchange, dataFile));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        ServerSocket front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> relay(client, http.getAddress().getPort(), https.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static void relay(Socket client, int httpPort, int httpsPort) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                head.write(b);
                if (head.toString(ISO_8859_1).endsWith("\r\n\r\n")) {
                    break;
                }
            }
            boolean connect = head.toString(ISO_8859_1).startsWith("CONNECT ");
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort)) {
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
                } else {
                    s.getOutputStream().write(head.toByteArray());
                }
                new Thread(() -> {
                    try {
                        in.transferTo(s.getOutputStream());
                        s.shutdownOutput();
                    } catch (IOException ignored) {
                    }
                }).start();
                s.getInputStream().transferTo(c.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    static void handle(HttpExchange exchange, String dataFile) throws IOException {
        URI uri = exchange.getRequestURI();
        System.out.println(exchange.getRequestMethod() + " "
                + (exchange instanceof HttpsExchange ? "https://" + exchange.getRequestHeaders().getFirst("Host") : "") + uri);
        int status = 200;
        String type = "text/html; charset=utf-8";
        String text = null;
        byte[] body = null;
        try {
            if (uri.getPath().endsWith("/index.php") && String.valueOf(uri.getQuery()).endsWith("/appconfig")) {
                String params = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                System.out.println("  " + params);
                String bundle = form(params).get("bundle");
                JsonElement config = JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject().get(bundle);
                JsonObject answer = new JsonObject();
                answer.addProperty("e", config == null ? "1" : "0");
                answer.addProperty("m", config == null ? "no config for " + bundle : "success");
                answer.add("data", config);
                status = config == null ? 404 : 200;
                type = "application/json; charset=utf-8";
                text = answer.toString();
            } else if (uri.getPath().startsWith("/diy/")) {
                Element video = Jsoup.connect(form(uri.getRawQuery()).get("url")).get().selectFirst("video[src], a[href*=.mp4]");
                text = video == null ? "<p>没有找到视频</p>"
                        : new Element("textarea").attr("name", "book_content").text(video.absUrl(video.hasAttr("src") ? "src" : "href")).outerHtml();
            } else {
                Path file = FILES.resolve(uri.getPath().substring(1)).normalize();
                body = Files.readAllBytes(file.startsWith(FILES) ? file : FILES.resolve("missing"));
                type = URLConnection.guessContentTypeFromName(file.toString());
            }
        } catch (NoSuchFileException e) {
            status = 404;
            text = "not found";
        } catch (Exception e) {
            status = 502;
            text = String.valueOf(e);
        }
        if (body == null) {
            body = text.getBytes(UTF_8);
        }
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                values.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
        }
        return values;
    }

    static SSLContext sslContext() throws Exception {
        if (!new File(KEYS + "trust.p12").exists()) {
            new File(KEYS).mkdirs();
            new File(KEYS + "server.p12").delete();
            keytool("-genkeypair", "-alias", "control", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=control.example", "-ext", "SAN=dns:control.example,dns:control.config.example", "-storetype", "PKCS12",
                    "-keystore", KEYS + "server.p12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "control", "-keystore", KEYS + "server.p12",
                    "-storepass", PASSWORD, "-file", KEYS + "control.pem");
            keytool("-importcert", "-noprompt", "-alias", "control", "-file", KEYS + "control.pem",
                    "-storetype", "PKCS12", "-keystore", KEYS + "trust.p12", "-storepass", PASSWORD);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS + "server.p12")) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }
}

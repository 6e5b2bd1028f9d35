/*
 * STAND-IN for runs and tests on this machine; not the real servers. It plays the two servers the
 * program talks to and that can't be had here: the Oracle Fusion Cloud BI Publisher server
 * (ExternalReportWSSService and the v2 CatalogService, over an in-memory H2 database in Oracle
 * mode) and the licence server (OAuth token, validate, activate). It never activates a licence.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An HTTPS server on 127.0.0.1 with a self-signed certificate for localhost and 127.0.0.1. The
 * certificate is made by the JDK's keytool the first time, in the folder named by the standin.dir
 * system property (default target/standin), next to truststore.p12, which clients name in
 * javax.net.ssl.trustStore (password changeit). Users and passwords come from
 * standin-users.properties.
 */
public class StandInServer {

    private static final Logger logger = LoggerFactory.getLogger(StandInServer.class);

    static final String STORE_PASSWORD = "changeit";

    private final Properties users = new Properties();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ReportServiceStandIn reportService;

    private StandInServer(int port) throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin-users.properties")) {
            users.load(in);
        }
        CatalogStandIn catalog = new CatalogStandIn(this, users.stringPropertyNames());
        reportService = new ReportServiceStandIn(this, catalog);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(
                Path.of(System.getProperty("standin.dir", "target/standin")))));
        server.setExecutor(executor);
        server.createContext("/xmlpserver/services/ExternalReportWSSService", reportService);
        server.createContext("/xmlpserver/services/v2/CatalogService", catalog);
        server.createContext("/ords/admin/oauth/token", this::token);
        server.createContext("/ords/admin/license/validate", e -> licence(e, "INVALID_LICENSE"));
        server.createContext("/ords/admin/license/activate", e -> licence(e, "LICENSE_KEY_NOT_FOUND"));
        server.start();
    }

    /**
     * Starts the stand-in on the given port, 0 for a free one.
     */
    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    /** The Fusion URL and licensing.url that point at this stand-in. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        reportService.close();
    }

    boolean authenticates(String user, String password) {
        return user != null && password != null && password.equals(users.getProperty(user));
    }

    /**
     * Starts the stand-in on the port given as the first argument (default 8443) and prints its
     * URL and users.
     */
    public static void main(String[] args) throws Exception {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in BI Publisher and licence server up at " + standIn.url());
        System.out.println("Trust store: " + Path.of(System.getProperty("standin.dir", "target/standin"),
                "truststore.p12").toAbsolutePath() + " (password " + STORE_PASSWORD + ")");
        standIn.users.forEach((user, password) -> System.out.println("User: " + user + " / " + password));
    }

    /**
     * The server's TLS context. Makes the key pair with keytool when the folder holds none yet,
     * and writes its certificate alone into truststore.p12.
     */
    private static SSLContext sslContext(Path dir) throws Exception {
        Path keyStore = dir.resolve("standin-key.p12");
        Path trustStore = dir.resolve("truststore.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(keyStore);
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", load(keyStore).getCertificate("standin"));
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
            logger.info("Made the stand-in's certificate in {}", dir.toAbsolutePath());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keyStore), STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    /**
     * The licence server's client-credentials token endpoint.
     */
    private void token(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (auth == null || !auth.startsWith("Basic ") || !form.contains("grant_type=client_credentials")) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        send(exchange, 200, "application/json", "{\"access_token\":\"" + UUID.randomUUID()
                + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    /**
     * The licence validate and activate endpoints: a bearer token is needed, and no key is known.
     */
    private static void licence(HttpExchange exchange, String status) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        send(exchange, 200, "application/json", "{\"status\":\"" + status + "\"}");
    }

    /**
     * The user name and password of an HTTP Basic Authorization header, or null.
     */
    static String[] basicCredentials(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Parses a SOAP request (namespace aware, no DOCTYPE).
     */
    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(in);
    }

    /**
     * The first element child of the SOAP Body: the operation.
     */
    static Element operation(Document request) {
        NodeList bodies = request.getElementsByTagNameNS("*", "Body");
        for (Node n = bodies.getLength() == 0 ? null : bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * The text of the first element with this local name under parent, or null.
     */
    static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

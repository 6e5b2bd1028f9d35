/*
 * STAND-IN for runs and tests on this machine; not the real server. It plays BI Publisher's v2
 * CatalogService (SOAP 1.1) over a catalog kept in memory for the run.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/**
 * The catalog holds the shared root / and each user's home /~user. An uploaded object keeps its
 * Base64 archive under its path plus the extension its objectType names (xdoz gives .xdo).
 */
final class CatalogStandIn implements HttpHandler {

    private static final String FOLDER = "Folder";
    private static final Map<String, String> TYPES = Map.of("xdo", "Report", "xdm", "Data Model",
            "xsb", "Sub Template", "xss", "Style Template", "xdr", "Data Model");

    /** One catalog object; data is null for a folder. */
    private record Entry(String type, String data, String owner, String created, String modified) {
    }

    private final StandInServer server;
    private final Map<String, Entry> objects = new TreeMap<>();

    CatalogStandIn(StandInServer server, Set<String> users) {
        this.server = server;
        String now = now();
        // The catalog starts with only the root, owned by Administrator, and an empty home for
        // each user from the properties file, so every other path is missing until something is
        // uploaded; a real BI Publisher catalog already holds its own folders and reports.
        objects.put("/", new Entry(FOLDER, null, "Administrator", now, now));
        users.forEach(user -> objects.put("/~" + user, new Entry(FOLDER, null, user, now, now)));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Element operation = StandInServer.operation(StandInServer.parse(exchange.getRequestBody()));
            String user = StandInServer.text(operation, "userID");
            if (!server.authenticates(user, StandInServer.text(operation, "password"))) {
                throw new IllegalArgumentException("Invalid username or password");
            }
            String name = operation.getLocalName();
            synchronized (objects) {
                answer = switch (name) {
                    case "getFolderContents" -> folderContents(path(operation, "folderAbsolutePath"));
                    case "downloadObject" -> element("downloadObjectReturn", file(path(operation, "reportAbsolutePath")).data());
                    case "uploadObject" -> element("uploadObjectReturn", upload(path(operation, "reportObjectAbsolutePathURL"),
                            StandInServer.text(operation, "objectType"), StandInServer.text(operation, "objectZippedData"), user));
                    case "deleteObject" -> element("deleteObjectReturn", String.valueOf(delete(path(operation, "objectAbsolutePath"))));
                    default -> throw new IllegalArgumentException("Unknown operation " + name);
                };
            }
            answer = "<" + name + "Response xmlns=\"http://xmlns.oracle.com/oxp/service/v2\">" + answer + "</" + name + "Response>";
        } catch (Exception e) {
            StandInServer.send(exchange, 500, "text/xml; charset=utf-8", envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                    + "<faultstring>" + StandInServer.escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>"));
            return;
        }
        StandInServer.send(exchange, 200, "text/xml; charset=utf-8", envelope(answer));
    }

    /**
     * The text of the first entry of a stored object's archive, or null when there is no such
     * object.
     */
    String objectText(String path) throws IOException {
        Entry entry;
        synchronized (objects) {
            entry = objects.get(path);
        }
        if (entry == null || entry.data() == null) {
            return null;
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(entry.data())))) {
            return zip.getNextEntry() == null ? null : new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String folderContents(String path) {
        Entry folder = objects.get(path);
        if (folder == null || folder.data() != null) {
            throw new IllegalArgumentException("Folder not found: " + path);
        }
        StringBuilder items = new StringBuilder();
        objects.forEach((child, entry) -> {
            // The users' homes sit under / by path, but the shared root does not list them.
            if (!child.equals(path) && parent(child).equals(path) && !(path.equals("/") && child.startsWith("/~"))) {
                String name = child.substring(child.lastIndexOf('/') + 1);
                String displayName = entry.data() == null ? name : name.substring(0, name.lastIndexOf('.'));
                items.append("<item>").append(element("absolutePath", child)).append(element("creationDate", entry.created()))
                        .append(element("displayName", displayName)).append(element("lastModified", entry.modified()))
                        .append(element("owner", entry.owner())).append(element("type", entry.type())).append("</item>");
            }
        });
        return "<getFolderContentsReturn><catalogContents>" + items + "</catalogContents></getFolderContentsReturn>";
    }

    private Entry file(String path) {
        Entry entry = objects.get(path);
        if (entry == null || entry.data() == null) {
            throw new IllegalArgumentException("Object not found: " + path);
        }
        return entry;
    }

    /**
     * Stores an archive under path + its type's extension, making any missing parent folders.
     */
    private String upload(String path, String objectType, String data, String user) {
        String extension = objectType == null || !objectType.endsWith("z") ? "" : objectType.substring(0, objectType.length() - 1);
        if (!TYPES.containsKey(extension)) {
            throw new IllegalArgumentException("unsupported Report Object's type: " + objectType);
        }
        Base64.getDecoder().decode(data == null ? "" : data.trim());
        String now = now();
        for (String folder = parent(path); !objects.containsKey(folder); folder = parent(folder)) {
            objects.put(folder, new Entry(FOLDER, null, user, now, now));
        }
        String target = path + "." + extension;
        Entry old = objects.get(target);
        objects.put(target, new Entry(TYPES.get(extension), data.trim(), user, old == null ? now : old.created(), now));
        return target;
    }

    /**
     * Removes an object, or a folder with all it holds; the root and the users' homes stay.
     */
    private boolean delete(String path) {
        if (path.equals("/") || path.matches("/~[^/]+")) {
            return false;
        }
        return objects.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
    }

    private static String path(Element operation, String name) {
        String path = StandInServer.text(operation, name);
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("Not an absolute path: " + path);
        }
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + StandInServer.escape(value) + "</" + name + ">";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}

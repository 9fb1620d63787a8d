/*
 * Stand-in for the Google Docs list server (the GData "writely" document list API) that the
 * backup talks to, on this machine. It answers what the gdata client (com.google.gdata:core 1.47.1)
 * sends for the calls the app makes: the folder feed, creating a folder, a folder's contents feed,
 * a resumable upload (a session, then PUTs with Content-Range), reading an entry with its ETag,
 * and deleting one. Folders are kept as directories under the folder it is given, with the files
 * uploaded into them, so a run can be checked. JDK only; run alone with
 *   java stubs/standin/DocsServerStandIn.java PORT FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocsServerStandIn {
    private static final String FEED = "/feeds/default/private/full";
    private static final String SESSION = "/feeds/upload/create-session/default/private/full/";
    private static final String UPLOAD = "/upload/";

    /** A folder or an uploaded file. */
    private static final class Item {
        String resourceId;
        String title;
        String folderId;
        File file;
        long etag = 1;
    }

    /** An upload whose bytes are still coming. */
    private static final class Session {
        String folderId;
        String title;
        long length;
        File part;
    }

    private final File mRoot;
    private final HttpServer mServer;
    private final Map<String, Item> mItems = new LinkedHashMap<String, Item>();
    private final Map<String, Session> mSessions = new LinkedHashMap<String, Session>();
    private int mNextId = 1;
    private String mRefused;

    public DocsServerStandIn(int port, File root) throws IOException {
        mRoot = root;
        mRoot.mkdirs();
        File[] folders = root.listFiles(File::isDirectory);
        for (int i = 0; folders != null && i < folders.length; i++) {
            Item folder = add("folder", folders[i].getName(), null, folders[i]);
            File[] files = folders[i].listFiles(File::isFile);
            for (int j = 0; files != null && j < files.length; j++) {
                add("file", files[j].getName(), folder.resourceId, files[j]);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        DocsServerStandIn server = new DocsServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Docs list stand-in at " + server.baseUrl() + ", keeping files under " + args[1]);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Answers 503 to each request whose path holds the given text, as a server outage does; null ends it. */
    public synchronized void refuse(String pathPart) {
        mRefused = pathPart;
    }

    /** The base URL the app is pointed at, such as http://127.0.0.1:8080. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private Item add(String kind, String title, String folderId, File file) {
        Item item = new Item();
        item.resourceId = kind + ":" + (mNextId++);
        item.title = title;
        item.folderId = folderId;
        item.file = file;
        mItems.put(item.resourceId, item);
        return item;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            byte[] body = readAll(exchange.getRequestBody());
            if (mRefused != null && path.contains(mRefused)) {
                send(exchange, 503, null, "Service unavailable");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // An upload session's URL is its own credential, as the real server's is.
            if (!path.startsWith(UPLOAD) && (auth == null || !auth.matches("GoogleLogin auth=\\S+"))) {
                send(exchange, 401, null, "Token invalid");
                return;
            }
            if (method.equals("GET") && path.equals(FEED + "/-/folder")) {
                send(exchange, 200, null, feed(null, "folder"));
            } else if (method.equals("POST") && path.equals(FEED)) {
                String title = tag(new String(body, StandardCharsets.UTF_8), "title");
                File dir = new File(mRoot, title);
                dir.mkdirs();
                send(exchange, 201, null, entry(add("folder", title, null, dir), true));
            } else if (method.equals("GET") && path.startsWith(FEED + "/") && path.endsWith("/contents")) {
                String folderId = path.substring(FEED.length() + 1, path.length() - "/contents".length());
                if (!mItems.containsKey(folderId)) {
                    send(exchange, 404, null, "No such folder");
                    return;
                }
                send(exchange, 200, null, feed(folderId, null));
            } else if (method.equals("POST") && path.startsWith(SESSION) && path.endsWith("/contents")) {
                createSession(exchange, path.substring(SESSION.length(), path.length() - "/contents".length()), body);
            } else if ((method.equals("PUT") || method.equals("POST")) && path.startsWith(UPLOAD)) {
                upload(exchange, mSessions.get(path.substring(UPLOAD.length())), body);
            } else if (method.equals("GET") && path.startsWith(FEED + "/") && mItems.containsKey(path.substring(FEED.length() + 1))) {
                Item item = mItems.get(path.substring(FEED.length() + 1));
                send(exchange, 200, null, entry(item, true));
            } else if (method.equals("DELETE") && path.startsWith(FEED + "/")) {
                Item item = mItems.get(path.substring(FEED.length() + 1));
                String match = exchange.getRequestHeaders().getFirst("If-Match");
                if (item == null) {
                    send(exchange, 404, null, "No such entry");
                } else if (match != null && !match.equals("*") && !match.equals(etag(item))) {
                    send(exchange, 412, null, "Etags mismatch");
                } else if (!"delete=true".equals(query)) {
                    send(exchange, 501, null, "Only permanent deletion is kept here");
                } else {
                    mItems.remove(item.resourceId);
                    item.file.delete();
                    send(exchange, 200, null, "");
                }
            } else {
                send(exchange, 404, null, "Not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, null, String.valueOf(e));
        }
    }

    private void createSession(HttpExchange exchange, String folderId, byte[] body) throws IOException {
        if (!mItems.containsKey(folderId)) {
            send(exchange, 404, null, "No such folder");
            return;
        }
        Session session = new Session();
        session.folderId = folderId;
        String slug = exchange.getRequestHeaders().getFirst("Slug");
        String title = tag(new String(body, StandardCharsets.UTF_8), "title");
        session.title = title != null ? title : slug;
        session.length = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"));
        session.part = File.createTempFile("upload", ".part");
        String id = "session" + (mNextId++);
        mSessions.put(id, session);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Location", baseUrl() + UPLOAD + id);
        send(exchange, 200, headers, "");
    }

    private void upload(HttpExchange exchange, Session session, byte[] body) throws IOException {
        if (session == null) {
            send(exchange, 404, null, "No such upload");
            return;
        }
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (range.matches()) {
            try (RandomAccessFile part = new RandomAccessFile(session.part, "rw")) {
                part.seek(Long.parseLong(range.group(1)));
                part.write(body);
            }
        }
        long received = session.part.length();
        if (received < session.length) {
            Map<String, String> headers = new LinkedHashMap<String, String>();
            if (received > 0) {
                headers.put("Range", "0-" + (received - 1));
            }
            send(exchange, 308, headers, "");
            return;
        }
        mSessions.values().remove(session);
        File target = new File(mItems.get(session.folderId).file, session.title);
        // An upload whose title matches a file already in the folder overwrites that file on disk,
        // so the older entry now points at the new bytes. The real server keeps the two as
        // separate documents, each with its own content.
        target.delete();
        if (!session.part.renameTo(target)) {
            throw new IllegalStateException("Could not keep " + target);
        }
        send(exchange, 201, null, entry(add("file", session.title, session.folderId, target), true));
    }

    private String feed(String folderId, String kind) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>"
                + "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'"
                + " xmlns:docs='http://schemas.google.com/docs/2007'>"
                + "<id>" + baseUrl() + FEED + "</id><updated>" + now() + "</updated><title>Documents</title>");
        for (Item item : mItems.values()) {
            boolean inFolder = folderId != null && folderId.equals(item.folderId);
            boolean ofKind = kind != null && item.resourceId.startsWith(kind + ":");
            if (inFolder || ofKind) {
                xml.append(entry(item, false));
            }
        }
        return xml.append("</feed>").toString();
    }

    private String entry(Item item, boolean alone) {
        String kind = item.resourceId.substring(0, item.resourceId.indexOf(':'));
        String self = baseUrl() + FEED + "/" + item.resourceId;
        String namespaces = alone ? " xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'"
                + " xmlns:docs='http://schemas.google.com/docs/2007'" : "";
        return (alone ? "<?xml version='1.0' encoding='UTF-8'?>" : "")
                + "<entry" + namespaces + " gd:etag='" + etag(item).replace("\"", "&quot;") + "'>"
                + "<id>" + self + "</id><updated>" + now() + "</updated>"
                + "<category scheme='http://schemas.google.com/g/2005#kind'"
                + " term='http://schemas.google.com/docs/2007#" + kind + "' label='" + kind + "'/>"
                + "<title>" + escape(item.title) + "</title>"
                + (kind.equals("folder") ? "<content type='application/atom+xml;type=feed' src='" + self + "/contents'/>"
                        : "<content type='application/zip' src='" + self + "/content'/>"
                        + "<docs:filename>" + escape(item.title) + "</docs:filename>")
                + "<link rel='self' type='application/atom+xml' href='" + self + "'/>"
                + "<link rel='edit' type='application/atom+xml' href='" + self + "'/>"
                + "<gd:resourceId>" + item.resourceId + "</gd:resourceId>"
                + "</entry>";
    }

    private static String etag(Item item) {
        return "\"" + item.resourceId.replace(":", "") + "-" + item.etag + "\"";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, Map<String, String> headers, String body)
            throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (body.startsWith("<?xml")) {
            exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
        } else if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

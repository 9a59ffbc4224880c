// Stand-in for the app's WebDAV server (public files): serves PROPFIND, GET, PUT, MKCOL, COPY, MOVE, DELETE over a folder.
package stubs.webdav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;

/**
 * A small WebDAV server (RFC 4918, class 1 without locks) over a folder of this machine, under the
 * path /webdav, with basic authentication when a login is given. Alone:
 * java stubs/webdav/src/main/java/stubs/webdav/WebDavStandIn.java FOLDER PORT [LOGIN:PASSWORD]
 */
public class WebDavStandIn {

    public static final String PREFIX = "/webdav";

    private final HttpServer server;
    private final Path root;
    private final String login;
    private final String password;

    private WebDavStandIn(HttpServer server, Path root, String login, String password) {
        this.server = server;
        this.root = root;
        this.login = login;
        this.password = password;
    }

    /** Starts on 127.0.0.1 (port 0: a free one); login null serves without authentication. */
    public static WebDavStandIn start(String folder, int port, String login, String password) throws IOException {
        Path root = new File(folder).getAbsoluteFile().toPath().normalize();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WebDavStandIn standIn = new WebDavStandIn(server, root, login, password);
        server.createContext(PREFIX, standIn::handle);
        server.start();
        return standIn;
    }

    /** The WebDAV root URL, "http://127.0.0.1:PORT/webdav". */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String[] account = args.length > 2 ? args[2].split(":", 2) : new String[0];
        WebDavStandIn standIn = start(args.length > 0 ? args[0] : "stubs/webdav/files", args.length > 1 ? Integer.parseInt(args[1]) : 8687,
                account.length == 2 ? account[0] : null, account.length == 2 ? account[1] : null);
        System.out.println("WebDAV stand-in on " + standIn.getAddress() + " over " + standIn.root);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"webdav\"");
                send(exchange, 401, null);
                return;
            }
            Path path = resolve(exchange.getRequestURI().getRawPath());
            if (path == null) {
                send(exchange, 403, null);
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "OPTIONS":
                    exchange.getResponseHeaders().set("DAV", "1");
                    exchange.getResponseHeaders().set("Allow", "OPTIONS, PROPFIND, GET, PUT, MKCOL, COPY, MOVE, DELETE");
                    send(exchange, 200, null);
                    break;
                case "PROPFIND":
                    propfind(exchange, path);
                    break;
                case "GET":
                case "HEAD":
                    get(exchange, path);
                    break;
                case "PUT":
                    put(exchange, path);
                    break;
                case "MKCOL":
                    mkcol(exchange, path);
                    break;
                case "DELETE":
                    if (!Files.exists(path) || path.equals(root)) {
                        send(exchange, Files.exists(path) ? 403 : 404, null);
                    } else {
                        delete(path);
                        send(exchange, 204, null);
                    }
                    break;
                case "COPY":
                case "MOVE":
                    copyOrMove(exchange, path, exchange.getRequestMethod().equals("MOVE"));
                    break;
                default:
                    send(exchange, 405, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) {
        if (login == null) {
            return true;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(login + ":" + password);
    }

    /** The file of a URL path under /webdav, or null when it leaves the folder. */
    private Path resolve(String rawPath) {
        String rest = rawPath.length() > PREFIX.length() ? rawPath.substring(PREFIX.length()) : "";
        Path path = root;
        for (String segment : rest.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            String name = URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (name.equals("..") || name.contains("/")) {
                return null;
            }
            path = path.resolve(name);
        }
        path = path.normalize();
        return path.startsWith(root) ? path : null;
    }

    private String href(Path path) {
        StringBuilder href = new StringBuilder(PREFIX);
        for (Path part : root.relativize(path)) {
            if (!part.toString().isEmpty()) {
                href.append('/').append(URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        if (Files.isDirectory(path)) {
            href.append('/');
        }
        return href.toString();
    }

    private void propfind(HttpExchange exchange, Path path) throws IOException {
        // The request body is read and dropped, so every PROPFIND gets the same fixed set of
        // properties; under RFC 4918 the body may name just the properties wanted.
        exchange.getRequestBody().readAllBytes();
        if (!Files.exists(path)) {
            send(exchange, 404, null);
            return;
        }
        String depth = exchange.getRequestHeaders().getFirst("Depth");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        response(xml, path);
        // Any Depth other than 0, including infinity or no Depth header, lists only the folder's
        // direct children in this stub; RFC 4918 treats a PROPFIND without Depth as infinity,
        // which covers the whole tree.
        if (Files.isDirectory(path) && !"0".equals(depth)) {
            try (Stream<Path> children = Files.list(path)) {
                children.sorted().forEach(child -> response(xml, child));
            }
        }
        xml.append("</D:multistatus>\n");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        send(exchange, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void response(StringBuilder xml, Path path) {
        try {
            boolean folder = Files.isDirectory(path);
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String name = path.equals(root) ? "webdav" : path.getFileName().toString();
            xml.append("<D:response><D:href>").append(href(path)).append("</D:href><D:propstat><D:prop>")
                    .append("<D:displayname>").append(escape(name)).append("</D:displayname>")
                    .append(folder ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>")
                    .append("<D:getlastmodified>").append(format.format(new Date(Files.getLastModifiedTime(path).toMillis())))
                    .append("</D:getlastmodified>");
            if (!folder) {
                String type = Files.probeContentType(path);
                xml.append("<D:getcontentlength>").append(Files.size(path)).append("</D:getcontentlength>")
                        .append("<D:getcontenttype>").append(type == null ? "application/octet-stream" : type).append("</D:getcontenttype>");
            }
            xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void get(HttpExchange exchange, Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            send(exchange, Files.isDirectory(path) ? 405 : 404, null);
            return;
        }
        String type = Files.probeContentType(path);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        send(exchange, 200, exchange.getRequestMethod().equals("HEAD") ? null : Files.readAllBytes(path));
    }

    private void put(HttpExchange exchange, Path path) throws IOException {
        if (Files.isDirectory(path) || !Files.isDirectory(path.getParent())) {
            send(exchange, Files.isDirectory(path) ? 405 : 409, null);
            return;
        }
        boolean existed = Files.exists(path);
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        }
        send(exchange, existed ? 204 : 201, null);
    }

    private void mkcol(HttpExchange exchange, Path path) throws IOException {
        if (Files.exists(path)) {
            send(exchange, 405, null);
        } else if (!Files.isDirectory(path.getParent())) {
            send(exchange, 409, null);
        } else {
            Files.createDirectory(path);
            send(exchange, 201, null);
        }
    }

    private void copyOrMove(HttpExchange exchange, Path from, boolean move) throws IOException {
        String destination = exchange.getRequestHeaders().getFirst("Destination");
        Path to = destination == null ? null : resolve(URI.create(destination).getRawPath());
        if (!Files.exists(from)) {
            send(exchange, 404, null);
            return;
        }
        if (to == null || to.equals(from) || to.startsWith(from)) {
            send(exchange, 403, null);
            return;
        }
        if (!Files.isDirectory(to.getParent())) {
            send(exchange, 409, null);
            return;
        }
        boolean existed = Files.exists(to);
        if (existed && "F".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Overwrite"))) {
            send(exchange, 412, null);
            return;
        }
        if (existed) {
            delete(to);
        }
        if (move) {
            Files.move(from, to);
        } else {
            // COPY always copies the whole tree and ignores the Depth header; under RFC 4918,
            // Depth 0 copies a collection without its members.
            copy(from, to);
        }
        send(exchange, existed ? 204 : 201, null);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> all = Files.walk(from)) {
            for (Path source : (Iterable<Path>) all::iterator) {
                Files.copy(source, to.resolve(from.relativize(source).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    private static void delete(Path path) throws IOException {
        try (Stream<Path> all = Files.walk(path)) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the outside media server the app syncs its sounds and pictures from. Uses only the
 * JDK and listens on this machine only (loopback).
 *
 * It serves the folder given (default stubs/mediaserver/media): sounds/ and pictures/res1280/,
 * pictures/res1920/, pictures/res2560/. In every folder, directoryContents.php answers a page
 * whose element with id "directoryContents" lists the folder's files separated by ";", and any
 * other name answers that file. The list ends with three more entries (".", ".." and the page's
 * own name), which the app takes off its file count (DOWNLOAD_DIR_NUMBER_OF_END_LINES).
 *
 * The app skips the page's first tag and reads the rest as XML, looking the element up with
 * getElementById, so the page starts with an XML declaration and declares "id" as an ID.
 *
 * Start from the project folder: java stubs/mediaserver/MediaServer.java [port] [mediaFolder]
 * (port default 8089).
 */
public class MediaServer {

    static final String LISTING_PAGE = "directoryContents.php";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File root = new File(args.length > 1 ? args[1] : "stubs/mediaserver/media");
        HttpServer server = start(port, root);
        System.out.println("Media server on http://localhost:" + server.getAddress().getPort()
                + "/ serving " + root.getCanonicalPath());
    }

    /** Starts serving root on the loopback address; port 0 picks a free port. */
    public static HttpServer start(int port, File root) throws IOException {
        final File base = root.getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, base);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File base) throws IOException {
        File target = new File(base, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (target.getName().equals(LISTING_PAGE) && target.getParentFile().isDirectory()) {
            send(exchange, 200, "text/html; charset=UTF-8", listingPage(target.getParentFile()));
        } else if (target.isFile()) {
            send(exchange, 200, contentType(target.getName()), Files.readAllBytes(target.toPath()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] listingPage(File folder) {
        String[] names = folder.list((dir, name) -> new File(dir, name).isFile());
        Arrays.sort(names);
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            list.append(escape(name)).append(';');
        }
        list.append(".;..;").append(LISTING_PAGE);
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE html [<!ATTLIST div id ID #IMPLIED>]>\n"
                + "<html><head><title>" + escape(folder.getName()) + "</title></head>\n"
                + "<body><div id=\"directoryContents\">" + list + "</div></body></html>\n";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the wiki that the app's URLs name, which can't be reached here. It serves the pages
// kept as files (NAME.html) in a folder by page name, case-insensitively, each inside the wiki's
// page frame that the app cuts on; a page it does not hold gets a not-found page.
// The JVM's proxy setting (http.proxyHost / http.proxyPort) points the app's requests at it.
// Start: java stubs/wiki/WikiStub.java PORT PAGES_FOLDER
package wiki;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public class WikiStub {

    public static HttpServer start(int port, Path pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1).toLowerCase(Locale.ROOT);
            Path page = pages.resolve(name + ".html");
            boolean found = Files.isRegularFile(page);
            String content = found ? new String(Files.readAllBytes(page), StandardCharsets.UTF_8) : "<p>此页面不存在！</p>";
            byte[] body = ("<html><head><meta charset=\"utf-8\"></head><body>\n<div id=\"page-content\">\n" + content
                    + "</div>\n<!-- wikidot_bottom -->\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("wiki stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/, pages from " + args[1]);
    }
}

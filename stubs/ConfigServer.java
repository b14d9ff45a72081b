// Stand-in for the product's config service, which can't be had outside the product: not the real server.
// Serves the files under DIR on localhost: a POST (what NativeHttpUtils.post sends) or a GET
// (what NativeHttpUtils.getUrlInputStream sends) of /name answers with the bytes of DIR/name, 404 when there is none.
// Run with the JDK's single-file launch: java stubs/ConfigServer.java PORT DIR
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        System.out.println("config service stand-in on http://localhost:" + port + "/ serving " + dir.toAbsolutePath());
    }
}

/*
 * Stand-in for the collection server that the host manifest's appurl names: it answers 200 to each
 * record and prints each record on one line, its fields URL-decoded and split by tabs.
 * Run: java stubs/CollectServer.java <port>
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CollectServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            List<String> fields = new ArrayList<>();
            for (String field : (query == null ? "" : query).split("&")) {
                fields.add(URLDecoder.decode(field, StandardCharsets.UTF_8).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"));
            }
            System.out.println(String.join("\t", fields));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on port " + args[0]);
    }
}

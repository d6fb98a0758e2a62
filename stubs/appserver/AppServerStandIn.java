// Stand-in for the HTTP application server (AS) that SyriTro.callAS asks, a server this machine
// lacks. For GET <path>?num=<msisdn>&msg=<input> it answers "text:flag" as callAS parses it:
// "You entered <msg>:0" to go on, or "Goodbye:1" to end the session when msg is 0.
package appserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

public class AppServerStandIn {

    /** Listens on the host, port and path of asUrl until the returned server is stopped. */
    public static HttpServer start(String asUrl) throws IOException {
        URL url = new URL(asUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            String msg = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("msg=")) {
                    msg = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
            String reply = "0".equals(msg) ? "Goodbye:1" : "You entered " + msg + ":0";
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("./esmeprop.conf")) {
            settings.load(in);
        }
        String asUrl = settings.getProperty("as-url");
        start(asUrl);
        System.out.println("AS stand-in listening on " + asUrl);
    }
}

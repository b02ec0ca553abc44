// Stand-in for the NetView web server's alive page, which can't be had here: started with a port,
// it answers GET /netview/serveralive with 200 on loopback until it is stopped.
package netview.console;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class AliveServerStandIn {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("answering http://localhost:" + args[0] + "/netview/serveralive");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/netview/serveralive", exchange -> {
            byte[] body = "alive".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}

/*
 * Stand-in for the game's score server (www.scores.example), which can't be had here.
 * Start: java stubs/ScoreServer.java PORT
 * GET /f/data/hs.php?dradara=NICK&haxore=SCORE records a score; GET /f/html/ lists them all.
 * The game reaches it through the JVM's HTTP proxy settings, see README.md.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ScoreServer
{
    private static final StringBuffer scores = new StringBuffer();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/f/data/hs.php", ScoreServer::publish);
        server.createContext("/f/html/", exchange -> answer(exchange, 200, scores.toString()));
        server.start();
        System.out.println("score server on port " + args[0]);
    }

    private static void publish(HttpExchange exchange) throws IOException
    {
        String nick = null;
        String score = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&"))
        {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("dradara")) nick = value;
            if (kv[0].equals("haxore")) score = value;
        }
        String record = nick + " " + score + "\n";
        scores.append(record);
        System.out.print("published: " + record);
        answer(exchange, 200, "OK\n");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}

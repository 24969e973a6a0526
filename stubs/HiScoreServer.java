/*
*   Stand-in for the game's high-score server (cgi-bin/hi_score_j2me.cgi).
*   Keeps a table for each game in memory, adds the name and score pairs sent
*   and answers the game's best maxScores, a name line and a score line each.
*   Start: java stubs/HiScoreServer.java PORT
*/

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiScoreServer
{
    private static Map<String, List<String[]>> tables = new HashMap<String, List<String[]>>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cgi-bin/hi_score_j2me.cgi", HiScoreServer::answer);
        server.start();
    }

    private static synchronized void answer(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();

        for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
        {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }

        List<String[]> table = tables.get(params.get("game"));

        if (table == null)
        {
            table = new ArrayList<String[]>();
            tables.put(params.get("game"), table);
        }

        // add the pairs sent, each pair once
        for (int i = 0; params.containsKey("score" + i); i++)
        {
            String[] entry = {params.get("name" + i), params.get("score" + i)};
            boolean held = false;

            for (String[] old : table)
                held |= Arrays.equals(old, entry);

            if (!held)
                table.add(entry);
        }

        table.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));

        // the best maxScores, highest first
        StringBuffer answer = new StringBuffer();
        int maxScores = Integer.parseInt(params.get("maxScores"));

        for (int i = 0; i < maxScores && i < table.size(); i++)
            answer.append(table.get(i)[0]).append("\n").append(table.get(i)[1]).append("\n");

        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

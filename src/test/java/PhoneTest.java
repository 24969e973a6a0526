import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 *   Runs the MIDlet BlokDownN as a phone does: in MicroEmulator without a window, on a
 *   96 x 65 screen, from an empty record store, driven by key codes. The high-score host
 *   is reached through a proxy on this machine, a server that answers what a test sets.
 */

public abstract class PhoneTest
{
    /**
     * These are static, so one server and one proxy setting serve every test in the JVM. answer
     * and query carry over between tests unless a test sets them.
     */
    static HttpServer server;
    static String answer = "";
    static String query;

    BlokDownN midlet;
    GameCanvas game;

    @Before
    public void startMidlet() throws Exception
    {
        if (server == null)
        {
            // Port 0 lets the system pick a free port, which is read back for the proxy setting.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/cgi-bin/hi_score_j2me.cgi", exchange -> {
                query = exchange.getRequestURI().getRawQuery();
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                // in two pieces, as a phone's network may hand them on
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                // The pause makes the pieces arrive apart. A reader that stops at the first read
                // gets only half the table.
                try { Thread.sleep(100); } catch (InterruptedException e) {}
                exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
                exchange.close();
            });
            server.start();
            // Through this proxy every plain HTTP request of the game reaches the server above,
            // whatever host it names.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        }

        // a new phone: the classes start as they load, the record store is in memory
        Sprite.totalSprites = 0;
        resetScoreList();

        // Each test starts a new MIDlet in the same JVM, so statics carry over unless reset above.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "96", "65", "BlokDownN"});
        midlet = (BlokDownN) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameCanvas;
        waitFor(11);
    }

    @After
    public void stopLoop() throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField("gameLoop");
        field.setAccessible(true);
        Thread loop = (Thread) field.get(game);

        // A state set once may be overwritten by the loop itself, so it is set again every 100 ms
        // until the thread ends.
        while (loop.isAlive())
        {
            game.gameState = 0;
            loop.join(100);
        }
    }

    /** ScoreList's table as it is when the class loads, in a new run of the game */
    static void resetScoreList() throws Exception
    {
        // The arrays are filled in place, so ScoreList keeps its own references to them.
        Arrays.fill((int[]) scoreListField("hiScore"), 0);
        Arrays.fill((String[]) scoreListField("hiName"), "empty");
        Arrays.fill((int[]) scoreListField("hiType"), 0);
    }

    static Object scoreListField(String name) throws Exception
    {
        Field field = ScoreList.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    void waitUntil(String what, BooleanSupplier done) throws InterruptedException
    {
        // 60 s in all. The assertion fails the test rather than letting it hang.
        long end = System.currentTimeMillis() + 60000;

        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** waits for the state and the end of its first turn of the game loop */
    void waitFor(int state) throws InterruptedException
    {
        waitUntil("game state " + state, () -> game.gameState == state && game.gameTicker > 1);
    }

    /** holds the key down for two turns of the game loop */
    void press(int keyCode) throws InterruptedException
    {
        game.keyPressed(keyCode);

        // Two ticker changes make sure at least one whole turn sees the key held down.
        for (int turns = 0; turns < 2; turns++)
        {
            int ticker = game.gameTicker;
            waitUntil("a turn of the game loop", () -> game.gameTicker != ticker);
        }

        game.keyReleased(keyCode);
    }

    void pressAction(int gameAction) throws InterruptedException
    {
        press(game.getKeyCode(gameAction));
    }
}

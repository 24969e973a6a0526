/*
 * Checks the rules under the jobs by calling the canvas methods from the test thread. The game
 * loop is stopped first, so no other thread moves blocks or changes the state in between.
 */
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 *   The rules the jobs rest on, called on the game's canvas with its loop stopped.
 */

public class RulesTest extends PhoneTest
{
    @Before
    public void quiet() throws Exception
    {
        stopLoop();
    }

    /**
     * Builds rows like "a50 " for all five places, so a whole table compares as one string.
     */
    String table()
    {
        String table = "";
        for (int i = 0; i < 5; i++)
            table += game.scoreList.getName(i) + game.scoreList.getScore(i) + " ";
        return table;
    }

    void play(int level)
    {
        game.level = level;
        game.drawRack(true);
    }

    @Test
    public void touchingBlocksClearFor10TimesLinksSquaredTimes2() throws Exception
    {
        // Rows are 10 cells wide. The test name gives the score: two touching 2s make one link, 10
        // * 1 * 1 * 2 = 20, and three 3s in a row make two links, 10 * 2 * 2 * 2 = 80.
        midlet.rack[0] = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
            + "1220333001" + "1111111111" + "ffffffffff";
        play(0);
        game.playing(game.bufferG);
        assertEquals(20 + 80, game.score);
        assertEquals(0, game.spritesLeft);
        assertEquals(6, game.gameState);
    }

    @Test
    public void cursorKeepsOffFCellsAndHeldBlocksMoveOnlySidewaysOntoFreeCells() throws Exception
    {
        play(0);
        // One column left of the start, x 24, is an f cell, so the cursor stays at 30.
        game.cursorMoveBy(-6, 0);             // an f cell
        assertEquals(30, game.cursorX);

        game.cursorX = 36;
        game.cursorY = 15;
        game.cursorPick();                    // the 4, with a wall to its right
        game.cursorMoveBy(6, 0);
        // While a block is held, up and down moves are refused too.
        game.cursorMoveBy(0, -5);
        game.cursorMoveBy(0, 5);
        assertEquals(36, game.cursorX);
        assertEquals(15, game.cursorY);
        game.cursorPick();

        game.cursorX = 12;
        game.cursorY = 35;
        game.cursorPick();                    // the 2, with a 3 to its right
        game.cursorMoveBy(6, 0);
        assertEquals(12, game.sprite[3].x);
    }

    @Test
    public void elevatorTurnsBackAtAWall() throws Exception
    {
        play(3);
        assertEquals(-1, game.elevator.xDir);

        for (int i = 0; i < 100 && game.elevator.xDir != 1; i++)
            game.checkElevator();
        for (int i = 0; i < 100 && game.elevator.xDir == 1; i++)
            game.checkElevator();
        assertEquals(-1, game.elevator.xDir);
        assertEquals(42, game.elevator.x);    // the wall at x 48
    }

    @Test
    public void newScoresGoInOrderBelowEqualOnes() throws Exception
    {
        ScoreList scores = game.scoreList;
        // The second 40 goes below the first. 0 is not above the fifth row, empty0, so it is not
        // entered.
        scores.setNewScore(30, "c");
        scores.setNewScore(50, "a");
        scores.setNewScore(40, "b");
        scores.setNewScore(40, "d");
        scores.setNewScore(0, "none");

        assertEquals("a50 b40 d40 c30 empty0 ", table());
    }

    @Test
    public void syncTakesAShortAnswerAndScoresThatAreNoNumbers() throws Exception
    {
        ScoreList scores = game.scoreList;
        scores.setNewScore(70, "a");
        scores.setNewScore(60, "b");
        scores.setNewScore(50, "c");

        // Only two pairs come back. They fill the first two rows, "lots" reads as 0, and the third
        // row keeps c50.
        answer = "ann\n500\nbob\nlots\n";
        scores.sync();
        assertEquals("ann500 bob0 c50 empty0 empty0 ", table());
    }

    @Test
    public void syncWithNoServerKeepsTheTable() throws Exception
    {
        game.scoreList.setNewScore(70, "a");
        String port = System.getProperty("http.proxyPort");
        // Opening and closing a socket finds a port that nothing listens on, and the proxy is
        // pointed at it so the connection fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());

        try
        {
            game.scoreList.sync();
        }
        finally
        {
            // The proxy port is put back even if sync throws, so later tests still reach
            // PhoneTest's server.
            System.setProperty("http.proxyPort", port);
        }

        assertTrue(ScoreList.syncDone);
        assertEquals("a70 empty0 empty0 empty0 empty0 ", table());
    }
}

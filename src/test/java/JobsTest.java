/*
 * Plays each job of the game through its keys, on the emulated phone that PhoneTest starts before
 * every test. Each test moves the game on by pressing keys and then waiting for a game state
 * number or for a field to reach a value, so every step waits on the loop thread rather than on a
 * fixed delay. toTitle and startGame are the shared openings: they answer the sync prompt and then
 * start a game. A few tests call setGameState or set fields directly, to reach an end case without
 * playing up to it.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 *   One test for each job of the game, played by keys as its user plays it.
 */

public class JobsTest extends PhoneTest
{
    /**
     * Answers the prompt that PhoneTest waits for (state 11) and waits for state 10, the state
     * every later step starts from.
     */
    void toTitle() throws InterruptedException
    {
        pressAction(Canvas.FIRE);       // no, at the sync prompt
        waitFor(10);
    }

    /**
     * Leaves the loop in state 2, which the play tests start from with a fresh level.
     */
    void startGame() throws InterruptedException
    {
        toTitle();
        pressAction(Canvas.FIRE);
        waitFor(2);
    }

    @Test
    public void syncPromptLeftPicksYesRightNo() throws Exception
    {
        // LEFT puts the cursor on the left answer, at x 35. RIGHT then FIRE takes the right
        // answer, which leads straight to state 10.
        pressAction(Canvas.LEFT);
        assertEquals(35, game.cursorX);
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.FIRE);
        waitFor(10);

        // Brings the prompt back by setting state 11 directly, so the left answer can be taken in
        // the same run. It leads through state 12 before the title.
        game.setGameState(11);
        waitFor(11);
        pressAction(Canvas.LEFT);
        pressAction(Canvas.FIRE);
        waitFor(12);
    }

    @Test
    public void syncSendsLocalScoresAndStoresTheServersTable() throws Exception
    {
        game.scoreList.setNewScore(120, "bo!?,");
        answer = "ann\n900\nbo!?,\n120\ncid\n80\ndee\n70\neve\n60\n";

        pressAction(Canvas.LEFT);
        pressAction(Canvas.FIRE);
        // State 12 comes before the title, so this waits for state 12 and then for state 10 in
        // that order. Waiting for state 10 alone could see the title from before the sync.
        waitFor(12);
        waitFor(10);

        // Sends all five slots, with unused ones as score 0 and name empty. Each of "!?," is
        // percent-encoded, with lowercase hex for the letters.
        assertEquals("game=BlokDownN&maxScores=5&score0=120&name0=bo%21%3f%2c&score1=0&name1=empty"
            + "&score2=0&name2=empty&score3=0&name3=empty&score4=0&name4=empty", query);

        // a new run reads the server's table, all remote, from the record store
        resetScoreList();
        // The ScoreList constructor reads the record store that the sync wrote, because
        // resetScoreList has just wiped the static table.
        ScoreList next = new ScoreList();
        assertEquals("ann", next.getName(0));
        assertEquals(900, next.getScore(0));
        assertEquals("eve", next.getName(4));
        assertEquals(60, next.getScore(4));
        assertEquals("[1, 1, 1, 1, 1]", java.util.Arrays.toString((int[]) scoreListField("hiType")));
    }

    @Test
    public void titleRunsItsPagesAndSelectStartsAGame() throws Exception
    {
        toTitle();
        // Waits past ticker 560 so the title has run through its pages before FIRE is pressed.
        waitUntil("the last page of the title", () -> game.gameTicker > 560);
        pressAction(Canvas.FIRE);
        waitFor(2);
        assertEquals(0, game.score);
        assertEquals(2, game.lives);
        assertEquals(0, game.level);
    }

    @Test
    public void playingMovesBlocksThatFallAndClear() throws Exception
    {
        startGame();
        assertEquals(30, game.timeLeft);
        assertEquals(30, game.cursorX);
        assertEquals(0, game.cursorY);

        // the 4 to the left, where it falls onto a wall
        pressAction(Canvas.RIGHT);
        // From the start at (30, 0), RIGHT and three DOWNs put the cursor on the 4. FIRE picks it
        // up and LEFT moves it over the gap.
        for (int i = 0; i < 3; i++)
            pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
        pressAction(Canvas.LEFT);
        Sprite four = game.sprite[2], three = game.sprite[1];
        // Both indexes are fixed by the rack of level 0. Sprite 2 is the 4 and sprite 1 is the 3.
        waitUntil("the 4 to land", () -> four.y == 25 && !four.falling);
        pressAction(Canvas.FIRE);

        // the 3 above it down the steps, over the 4, onto the other 3
        for (int i = 0; i < 3; i++)
            pressAction(Canvas.UP);
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.FIRE);
        // Each LEFT moves the held 3 one column, and it drops to the next step at these y values
        // in turn.
        int[] landings = {15, 20, 30};
        for (int y : landings)
        {
            pressAction(Canvas.LEFT);
            waitUntil("the 3 to land at " + y, () -> three.y == y && !three.falling);
        }
        pressAction(Canvas.LEFT);

        waitUntil("the two 3s to clear", () -> game.score == 20);
        // Clearing the two 3s leaves 4 blocks and scores 20, one link: 10 * 1 * 1 * 2.
        assertEquals(4, game.spritesLeft);
        waitUntil("the timer", () -> game.timeLeft < 29);
    }

    @Test
    public void completedLevelsTurnTheTimeLeftIntoPoints() throws Exception
    {
        startGame();
        game.timeLeft = 10;
        game.setGameState(6);
        waitFor(2);
        assertEquals(1, game.level);
        // The remaining 10 s are scored and the next level starts with 40 s on the clock.
        assertEquals(60, game.score);         // 10 s: 3 + 3 + 3 + 1
        assertEquals(40, game.timeLeft);

        // At level 9, ending the level leads to state 14 rather than to another level, and FIRE
        // there goes to state 5.
        game.level = 9;
        game.setGameState(6);
        waitFor(14);
        pressAction(Canvas.FIRE);
        waitFor(5);
    }

    @Test
    public void timeUpCostsALifeThenEndsTheGame() throws Exception
    {
        startGame();
        // At 1 s the timer runs out. State 3 follows, and then a new try in state 2 with a life
        // fewer and the clock refilled.
        game.timeLeft = 1;
        waitFor(3);
        waitFor(2);
        assertEquals(1, game.lives);
        assertTrue(game.timeLeft > 25);

        game.lives = 0;
        game.timeLeft = 1;
        waitUntil("the play area wiped", () -> game.gameState == 4 && game.gameTicker > 40);
        int[] wall = new int[1];
        // Reads the single pixel at (31, 1) of the off-screen buffer. The mask drops the alpha
        // byte, so the test checks white whatever the alpha.
        game.buffer.getRGB(wall, 0, 1, 31, 1, 1, 1);
        assertEquals(0xffffff, wall[0] & 0xffffff);
        waitFor(10);                          // through game over, with no high score
    }

    @Test
    public void optionsContinueReplayOrQuit() throws Exception
    {
        startGame();
        // The cursor is moved first, so x 36 after '1' shows that play goes on where it stopped.
        // After '7' it is back at the start, 30, and the clock is not refilled.
        pressAction(Canvas.RIGHT);
        press('*');
        waitFor(7);
        press('1');
        waitUntil("play again", () -> game.gameState == 2 && !game.bannerOn);
        assertEquals(36, game.cursorX);

        game.timeLeft = 12;
        press('*');
        waitFor(7);
        press('7');
        waitUntil("the level again", () -> game.gameState == 2 && !game.bannerOn);
        assertEquals(30, game.cursorX);
        assertTrue(game.timeLeft <= 12);

        press('*');
        waitFor(7);
        // '9' quits from the options to the title.
        press('9');
        waitFor(10);
    }

    @Test
    public void highScoreNameIsEnteredAndStored() throws Exception
    {
        startGame();
        game.score = 150;
        game.setGameState(5);
        // Waits past ticker 51 so the name entry takes keys.
        waitUntil("the name entry", () -> game.gameTicker > 51);

        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.DOWN);
        for (int i = 0; i < 3; i++)
            pressAction(Canvas.RIGHT);
        for (int i = 0; i < 30; i++)
            pressAction(Canvas.UP);
        pressAction(Canvas.FIRE);
        waitFor(11);
        // 150 is above every empty row, so it goes to the top, with the name built by the keys
        // above.
        assertEquals(150, game.scoreList.getScore(0));
        assertEquals("c9aa?", game.scoreList.getName(0));

        // a score not above the fifth best goes straight to the title
        game.score = 0;
        game.setGameState(5);
        waitFor(10);
        assertFalse(game.bannerOn);
    }

    @Test
    public void highScoresAreKeptBetweenRuns() throws Exception
    {
        game.scoreList.setNewScore(300, "abcde");

        resetScoreList();
        ScoreList next = new ScoreList();
        assertEquals(300, next.getScore(0));
        assertEquals("abcde", next.getName(0));
        assertEquals("empty", next.getName(4));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        toTitle();
        // '*' at the title opens state 13. '1' returns to the title and '3' ends the MIDlet.
        press('*');
        waitFor(13);
        press('1');
        waitFor(10);
        press('*');
        waitFor(13);
        press('3');
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() == null);
    }
}

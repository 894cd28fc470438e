/*
 * Starts the Fremtris MIDlet in MicroEmulator's Headless host before each test and destroys it
 * after. Menus are driven by calling commandAction with entries of its cmd array, and play by
 * pressing the keys bound to game actions on its canvas. All helpers share the one MIDlet in f,
 * and current() waits for the display's event queue so each screen read sees every earlier
 * setCurrent. Most game tests reach a paused game through playThenPause, then set the board and
 * falling block by hand so that one key gives a known result.
 */
package com.dradara.krzak.Fremtris;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's Headless host with the commands and keys a player
 * sends.
 */
public class FremtrisTest
{
    /**
     * The MIDlet instance the host created; every helper reads and drives it.
     */
    private Fremtris f;

    @Before
    public void start()
    {
        // score is static and so outlives a test in the same JVM; zeroing it before launch keeps
        // one test's score out of the next.
        Fremtris.score = 0;
        Headless.main(new String[] {"--appclassloader", "system", Fremtris.class.getName()});
        f = (Fremtris) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void stop() throws Exception
    {
        // The proxy properties are JVM-wide, so they are cleared here so that a later test does
        // not send its HTTP requests to a port that is no longer served.
        f.destroyApp(true);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * setCurrent takes effect on the host's event thread, so its queue is flushed first.
     */
    private Displayable current() throws InterruptedException
    {
        // The wait is bounded by five seconds and asserted, so a stuck event thread fails the test
        // instead of hanging it.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(f).callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return Display.getDisplay(f).getCurrent();
    }

    private void command(int id) throws InterruptedException
    {
        // The screen now shown is passed as the source, as the host would pass it.
        f.commandAction(f.cmd[id], current());
    }

    private void key(int action)
    {
        // getKeyCode turns a game action such as LEFT into the key code the emulated device binds
        // to it, so the press goes through the canvas's normal key handling.
        f.getCanvas().keyPressed(f.getCanvas().getKeyCode(action));
    }

    /**
     * From the About screen to a started game that is paused, so that no tick moves the block.
     */
    private void playThenPause() throws InterruptedException
    {
        command(Fremtris.CMD_OK);
        command(Fremtris.CMD_PLAY);
        command(Fremtris.CMD_PAUSE);
    }

    /**
     * Fills every column of row y outside the inclusive range from..to with BOARD; with from 3 and
     * to 6, columns 3 to 6 keep their value and all others are filled.
     */
    private void fillRowBut(int y, int from, int to)
    {
        for (int x = 0; x < f.getBoard().getWidth(); x++)
        {
            if (x < from || x > to)
                f.getBoard().fillAt(x, y, Fremtris.BOARD);
        }
    }

    private void publish(String nick) throws InterruptedException
    {
        // Stores 42 as the best score, opens the scores screen, chooses publish, types the nick
        // into item 0 of the form shown and sends; the casts require that screen to be a Form
        // whose first item is a TextField.
        f.storeInScore("42");
        command(Fremtris.CMD_SCORES);
        command(Fremtris.CMD_PUBLISH);
        ((TextField) ((Form) current()).get(0)).setString(nick);
        command(Fremtris.CMD_SEND);
    }

    private static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port; the socket closes when the try ends, so the
        // number is free but nothing listens on it until a server is started.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    @Test
    public void startShowsAboutThenPressPlay() throws Exception
    {
        Displayable about = current();
        assertTrue(about instanceof FremtrisForms);
        command(Fremtris.CMD_OK);
        assertTrue(current() instanceof FremtrisForms);
        assertNotSame(about, current());
    }

    @Test
    public void playDrawsTheBlockThatFallsOneRowATick() throws Exception
    {
        command(Fremtris.CMD_OK);
        command(Fremtris.CMD_PLAY);
        assertSame(f.getCanvas(), current());
        FremtrisBlock block = f.getBlock();
        assertEquals(0, block.getPositionY());
        // the first tick comes after half the delay, the second one a delay later
        Thread.sleep(f.delay);
        assertEquals(1, block.getPositionY());
        command(Fremtris.CMD_PAUSE);
        Image screen = Image.createImage(f.getCanvas().getWidth(), f.getCanvas().getHeight());
        f.getCanvas().paint(screen.getGraphics());
        // The test takes a cell as a twentieth of the canvas height, at least 5 pixels; a
        // 320-pixel canvas gives 16.
        int h = Math.max(f.getCanvas().getHeight() / 20, 5);
        int[] pixel = new int[1];
        // If the shape's top-left cell is empty the next column is sampled, so the pixel read at
        // the cell's centre in board row 1 lies on the block.
        int x = block.getArray()[0][0] != 0 ? block.getPositionX() : block.getPositionX() + 1;
        screen.getRGB(pixel, 0, 1, x * h + h / 2, h + h / 2, 1, 1);
        // getRGB gives ARGB, so the alpha byte is masked off before comparing.
        assertEquals(FremtrisColor.getColorRGB(block.getColorCode()), pixel[0] & 0xFFFFFF);
        // Nothing is asserted; this only checks that a fresh canvas over the board image paints
        // without throwing.
        new FremtrisCanvas(f, f.getBoard().getImage()).paint(screen.getGraphics());
    }

    @Test
    public void controlsMoveRotateAndDropTheBlock() throws Exception
    {
        playThenPause();
        FremtrisBoard board = f.getBoard();
        // The asserts show blocks[0] is a horizontal bar spawning at column 3: LEFT gives 2, two
        // RIGHTs give 4, and UP turns it into a 1-by-4 bar.
        f.setBlock(new FremtrisBlock(board.getWidth(), Fremtris.blocks[0]));
        // Kept so the test can check that the queued block becomes current once the dropped one
        // lands.
        FremtrisBlock queued = f.nextBlockInQueue;
        key(Canvas.LEFT);
        assertEquals(2, f.getBlock().getPositionX());
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        assertEquals(4, f.getBlock().getPositionX());
        key(Canvas.UP);
        assertEquals(1, f.getBlock().getWidth());
        assertEquals(4, f.getBlock().getHeight());
        // DOWN drops the bar to the floor: the bottom four cells of column 4 fill and the one
        // above stays empty.
        key(Canvas.DOWN);
        for (int y = board.getHeight() - 4; y < board.getHeight(); y++)
            assertNotEquals(Fremtris.EMPTY, board.getValueAt(4, y));
        assertEquals(Fremtris.EMPTY, board.getValueAt(4, board.getHeight() - 5));
        assertSame(queued, f.getBlock());
        assertNotSame(queued, f.nextBlockInQueue);
    }

    @Test
    public void aFullRowIsRemovedScoredAndRaisesTheLevel() throws Exception
    {
        playThenPause();
        FremtrisBoard board = f.getBoard();
        int bottom = board.getHeight() - 1;
        // Columns 3 to 6 are left open, which the bar spawning at column 3 fills exactly,
        // completing the row.
        fillRowBut(bottom, 3, 6);
        // A lone cell above the full row shows whether the rows above move down when it is
        // cleared.
        board.fillAt(0, bottom - 1, Fremtris.BOARD);
        f.setBlock(new FremtrisBlock(board.getWidth(), Fremtris.blocks[0]));
        // Starting from 150, the test expects the single line to give level 2, a score of 153 and
        // a delay of 750.
        Fremtris.score = 150;
        key(Canvas.DOWN);
        // the row went and the cell above it came down in its place
        assertNotEquals(Fremtris.EMPTY, board.getValueAt(0, bottom));
        assertEquals(Fremtris.EMPTY, board.getValueAt(0, bottom - 1));
        assertEquals(Fremtris.EMPTY, board.getValueAt(1, bottom));
        assertEquals(2, f.level);
        assertEquals(151 + 1 * 2, Fremtris.score);
        assertEquals(750, f.delay);
    }

    @Test
    public void aLineScoresTheSameByGravityAsByADrop() throws Exception
    {
        playThenPause();
        FremtrisBoard board = f.getBoard();
        fillRowBut(board.getHeight() - 1, 3, 6);
        FremtrisBlock block = new FremtrisBlock(board.getWidth(), Fremtris.blocks[0]);
        f.setBlock(block);
        // Ticks are run by hand until setBlock has swapped in a new block, which happens only once
        // this one lands; the game is paused, so no timer tick runs alongside.
        while (f.getBlock() == block)
            new FremtrisTask(f).run();
        int byGravity = Fremtris.score;
        // The same line is then completed by a hard drop from a zero score, and both ways must
        // give 2.
        Fremtris.score = 0;
        fillRowBut(board.getHeight() - 1, 3, 6);
        f.setBlock(new FremtrisBlock(board.getWidth(), Fremtris.blocks[0]));
        key(Canvas.DOWN);
        assertEquals(2, Fremtris.score);
        assertEquals(Fremtris.score, byGravity);
    }

    @Test
    public void repaintingABlockThatCompletesARowLeavesTheScore() throws Exception
    {
        playThenPause();
        FremtrisBoard board = f.getBoard();
        int bottom = board.getHeight() - 1;
        // A gap of columns 4 and 5 with a blocks[2] block just above it; two rotations must
        // neither place the block nor clear the row.
        fillRowBut(bottom, 4, 5);
        f.setBlock(new FremtrisBlock(4, bottom - 1, Fremtris.blocks[2]));
        key(Canvas.UP);
        key(Canvas.UP);
        assertEquals(0, Fremtris.score);
        assertEquals(1, f.level);
        assertEquals(Fremtris.EMPTY, board.getValueAt(4, bottom));
    }

    @Test
    public void pauseStopsTheFallUntilPlay() throws Exception
    {
        playThenPause();
        FremtrisBlock block = f.getBlock();
        // the platform pauses and resumes the MIDlet
        f.pauseApp();
        f.startApp();
        assertSame(block, f.getBlock());
        assertTrue(current() instanceof FremtrisForms);
        int y = f.getBlock().getPositionY();
        // One and a half delays is long enough for at least one tick at either spacing, so an
        // unchanged row proves the fall is stopped.
        Thread.sleep(f.delay * 3 / 2);
        assertEquals(y, f.getBlock().getPositionY());
        command(Fremtris.CMD_PLAY);
        assertSame(f.getCanvas(), current());
        Thread.sleep(f.delay);
        assertEquals(y + 1, f.getBlock().getPositionY());
    }

    @Test
    public void aBlockThatCannotEnterEndsTheGame() throws Exception
    {
        playThenPause();
        FremtrisBoard board = f.getBoard();
        // Rows 1 to the bottom are filled except column 9, so no row is complete and only row 0 is
        // free; the bar lands there and the next block cannot enter.
        for (int y = 1; y < board.getHeight(); y++)
            fillRowBut(y, 9, 9);
        f.setBlock(new FremtrisBlock(board.getWidth(), Fremtris.blocks[0]));
        f.nextBlockInQueue = new FremtrisBlock(board.getWidth(), Fremtris.blocks[0]);
        // Values other than the start values, so the reset after the game ends can be seen.
        Fremtris.score = 42;
        f.level = 3;
        f.delay = 750;
        key(Canvas.DOWN);
        assertTrue(current() instanceof FremtrisForms);
        for (int x = 0; x < board.getWidth(); x++)
            for (int y = 0; y < board.getHeight(); y++)
                assertEquals(Fremtris.EMPTY, board.getValueAt(x, y));
        assertEquals("42", f.getScores(false));
        assertEquals(0, Fremtris.score);
        assertEquals(1, f.level);
        assertEquals(1000, f.delay);
    }

    @Test
    public void highScoreShowsTheStoredBestWithItsDate() throws Exception
    {
        f.storeInScore("42");
        command(Fremtris.CMD_SCORES);
        assertTrue(current() instanceof FremtrisForms);
        Calendar c = Calendar.getInstance();
        // Calendar months count from zero, hence the +1 in the expected date.
        assertEquals("42 [" + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/"
                + c.get(Calendar.DATE) + "]", f.getScores(true));
    }

    @Test
    public void aboutFromTheMenuAndExit() throws Exception
    {
        command(Fremtris.CMD_OK);
        command(Fremtris.CMD_PLAY);
        command(Fremtris.CMD_ABOUT);
        assertTrue(current() instanceof FremtrisForms);
        // After exit, the host's current MIDlet is no longer f.
        f.commandAction(f.cmd[Fremtris.CMD_EXIT], f.getCanvas());
        assertNotSame(f, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void movesAndRotationsPastTheEdgesAreRefused() throws Exception
    {
        playThenPause();
        // A bar at column 0 cannot move left; the test expects column 6 to be its rightmost place,
        // so RIGHT is refused there.
        FremtrisBlock block = new FremtrisBlock(0, 0, Fremtris.blocks[0]);
        f.setBlock(block);
        key(Canvas.LEFT);
        assertEquals(0, block.getPositionX());
        block.setPosition(6, 0);
        key(Canvas.RIGHT);
        assertEquals(6, block.getPositionX());
        block.rotate();
        // Standing upright at column 9, the bar cannot turn flat, so the same block stays, 1 wide.
        block.setPosition(9, 0);
        key(Canvas.UP);
        assertSame(block, f.getBlock());
        assertEquals(1, f.getBlock().getWidth());
    }

    @Test
    public void onlyAHigherScoreThanZeroIsStored() throws Exception
    {
        command(Fremtris.CMD_SCORES);
        assertTrue(current() instanceof FremtrisForms);
        // With nothing stored yet the scores screen still opens and getScores gives null.
        assertNull(f.getScores(true));
        playThenPause();
        // A game ending at score 0 stores nothing, and a lower score later does not replace 50.
        f.gameOver();
        assertNull(f.getScores(false));
        f.storeInScore("50");
        f.storeInScore("20");
        assertEquals("50", f.getScores(false));
    }

    @Test
    public void publishSendsTheBestScoreAndNickToTheServer() throws Exception
    {
        int port = freePort();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try
        {
            // The server prints one line once it has started, so reading it keeps the request from
            // racing its startup.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // With these proxy properties the game's HTTP requests, whatever host they name, reach
            // the local server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            publish("ab c");
            assertSame(f.getCanvas(), current());
            // The list is read with NO_PROXY so this request goes straight to the server; the
            // nick's space must arrive decoded.
            URL list = new URL("http://127.0.0.1:" + port + "/f/html/");
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(list.openConnection(Proxy.NO_PROXY).getInputStream())))
            {
                assertEquals("ab c 42", in.readLine());
            }
        }
        finally
        {
            // The child JVM is killed even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void sendWithNoServerStillReturnsToTheBoard() throws Exception
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // A proxy port with nothing listening makes the send fail; the game must still return to
        // the canvas, and publishScore reports false.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        publish("ab c");
        assertSame(f.getCanvas(), current());
        assertFalse(new FremtrisNet().publishScore("42", "ab c"));
    }
}

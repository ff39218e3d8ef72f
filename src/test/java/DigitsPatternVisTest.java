/*
 * Exercises DigitsPatternVis end to end and through its harness methods: a solver run with and
 * without a window, a manual game driven by synthetic mouse events, test-case text, ranking, and
 * fatal answer errors. Each test first swaps System.out and System.err for byte buffers and resets
 * static fields; afterwards the streams are restored and frames disposed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DigitsPatternVisTest {
    /**
     * Command line handed to -exec; runs the stub solver as a single-file Java program.
     */
    static final String SOLVER = "java stubs/DigitsPattern.java";
    /**
     * Read by Answer.recreate, so each case sets it before calling runTest.
     */
    static int [] answer;
    PrintStream stdout, stderr;
    ByteArrayOutputStream out, err;

    /**
     * Subclass whose recreate ignores the board and returns the static answer array instead.
     */
    static class Answer extends DigitsPatternVis {
        Answer() {
            super("1");
        }

        int [] recreate(String [] board) {
            return answer;
        }
    }

    @Before
    public void capture() {
        // Static fields keep values from earlier tests, so they are cleared first.
        DigitsPatternVis.exec = null;
        DigitsPatternVis.proc = null;
        stdout = System.out;
        stderr = System.err;
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
        // Disposing every frame stops showing() from finding a window left by an earlier test.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    static JFrame showing() {
        for (Frame f : Frame.getFrames())
            if (f.isShowing())
                return (JFrame) f;
        return null;
    }

    @Test
    public void scoresSolverWithoutWindow() throws Exception {
        DigitsPatternVis.main(new String[] {"-exec", SOLVER, "-novis", "-seed", "1"});
        assertTrue(out.toString(), out.toString().startsWith("W = 10\nH = 10\nFilling cells in random order\nScore = 25.0\n"));
        // The solver's standard error may land after main returns, so poll for up to 50 × 100 ms =
        // 5 s.
        for (int i = 0; i < 50 && !err.toString().contains("Placed 79 cells"); ++i)
            Thread.sleep(100);
        assertTrue(err.toString().contains("Placed 79 cells"));
    }

    @Test
    public void replaysSolverInWindow() {
        DigitsPatternVis.main(new String[] {"-exec", SOLVER, "-seed", "1", "-delay", "0"});
        assertTrue(out.toString(), out.toString().contains("Score = 25.0\n"));
        assertTrue(showing() != null);
    }

    @Test(timeout = 60000)
    public void playsByHand() throws Exception {
        // Manual-mode main keeps running until the clicks finish the game, so it gets its own
        // thread; events start once the window shows and that thread is in a timed wait.
        Thread t = new Thread(() -> DigitsPatternVis.main(new String[] {"-manual", "-seed", "1", "-delay", "0"}));
        t.start();
        while (showing() == null || t.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(50);
        Component v = showing().getContentPane().getComponent(0);
        // Hovering at (145,45), right-board row 4 column 3 under the click mapping below, must
        // paint pixel (30,40) red.
        v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_MOVED, 0, 0, 145, 45, 0, false));
        BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
        v.paint(img.getGraphics());
        assertEquals(Color.RED.getRGB(), img.getRGB(30, 40));
        // left board, then every cell of the right board twice, '.' cells included
        v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_CLICKED, 0, 0, 95, 95, 1, false));
        for (int r = 0; r < 10; ++r)
            for (int c = 0; c < 10; ++c)
                for (int k = 0; k < 2; ++k) {
                    // The game must not finish before all 200 clicks are sent.
                    assertTrue(t.isAlive());
                    v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_CLICKED, 0, 0, 115 + 10 * c, 5 + 10 * r, 1, false));
                }
        t.join(10000);
        assertFalse(t.isAlive());
        assertTrue(out.toString(), out.toString().endsWith("Score = 81.0\n"));
    }

    @Test
    public void harnessCalls() {
        DigitsPatternVis.vis = false;
        DigitsPatternVis.manual = false;
        DigitsPatternVis d = new DigitsPatternVis("1");
        // Expected layout: seed, H, W, one unchecked line, then the ten target rows.
        String [] lines = d.displayTestCase("1").split("\n");
        assertEquals(14, lines.length);
        assertEquals("seed = 1", lines[0]);
        assertEquals("H = 10", lines[1]);
        assertEquals("W = 10", lines[2]);
        for (int i = 0; i < 10; ++i)
            assertEquals(d.targetParam[i], lines[4 + i]);
        // The expected ranks fit scoring each column as one test where lower positive values win,
        // ties earn half and 0 loses, divided by the other two rows and summed: row 0 gets 0.25 +
        // 1 = 1.25.
        double [] ranks = d.score(new double[][] {{10, 20}, {10, 30}, {5, 40}});
        assertEquals(1.25, ranks[0], 1e-9);
        assertEquals(0.75, ranks[1], 1e-9);
        assertEquals(1.0, ranks[2], 1e-9);
        ranks = d.score(new double[][] {{0.0}, {5}, {3}});
        assertEquals(0.0, ranks[0], 1e-9);
        assertEquals(0.5, ranks[1], 1e-9);
        assertEquals(1.0, ranks[2], 1e-9);
    }

    @Test
    public void fatalErrorsScoreZero() {
        DigitsPatternVis.vis = false;
        DigitsPatternVis.manual = false;
        answer = new int [0];
        DigitsPatternVis d = new Answer();
        // Every non-'.' cell as a row, column pair in row-major order; sized from nc as the count
        // of those cells.
        int [] valid = new int [2 * d.nc];
        int n = 0, dotRow = -1, dotCol = -1;
        for (int r = 0; r < d.H; ++r)
            for (int c = 0; c < d.W; ++c)
                if (d.targetParam[r].charAt(c) != '.') {
                    valid[n++] = r;
                    valid[n++] = c;
                } else {
                    dotRow = r;
                    dotCol = c;
                }
        // Five broken answers matching the messages in order: row -1, column 10, a '.' cell, the
        // first cell repeated, and one pair short.
        int [][] answers = {valid.clone(), valid.clone(), valid.clone(), valid.clone(), new int [valid.length - 2]};
        answers[0][0] = -1;
        answers[1][1] = 10;
        answers[2][0] = dotRow;
        answers[2][1] = dotCol;
        answers[3][2] = valid[0];
        answers[3][3] = valid[1];
        String [] messages = {"Row must be between 0 and H-1, inclusive.", "Column must be between 0 and W-1, inclusive.",
            "You can't fill '.' cells.", "You've already filled cell " + valid[0] + "," + valid[1] + ".",
            "Your return contained invalid number of elements."};
        for (int i = 0; i < answers.length; ++i) {
            answer = answers[i];
            out.reset();
            // Each fatal error must score exactly 0 and print its message last.
            assertEquals(0.0, d.runTest("1"), 0.0);
            assertTrue(out.toString(), out.toString().endsWith(messages[i] + "\n"));
        }
        answer = valid;
        assertTrue(d.runTest("1") > 1.0);
        out.reset();
        err.reset();
        // The true command exits without printing, so no results can be read and main must report
        // a zero score.
        DigitsPatternVis.main(new String[] {"-exec", "true", "-novis"});
        assertTrue(out.toString(), out.toString().endsWith("Score = 0.0\n"));
        assertTrue(err.toString().contains("An exception occurred while trying to get your program's results."));
    }
}

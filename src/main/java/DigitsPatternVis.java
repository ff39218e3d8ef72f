/*
 * Builds a random grid puzzle from a seed, gets an order in which to fill its cells either from an
 * external process or from mouse clicks, replays that order and prints a score. generate builds
 * the target grid and its row strings. runTest then sets current to '?' on every cell to fill,
 * sends the rows to the process through recreate, checks each returned row/column pair and applies
 * it with fillCellInCurrent, redrawing after each step. In manual mode the fills come from clicks
 * on the Vis panel, and runTest polls ready until every cell is filled. Lower scores are better,
 * and score ranks several runs on that basis.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class DigitsPatternVis {
    /**
     * nc counts the cells that are not '.'; in manual mode mouseClicked also counts it down to
     * zero.
     */
    int W, H, nc;
    char [][] target, current;
    String [] targetParam;
    /**
     * Together with dc these give the four orthogonal neighbour offsets: right, down, left, up.
     */
    final int [] dr = {0, 1, 0, -1};
    final int [] dc = {1, 0, -1, 0};
    JFrame jf;
    Vis v;
    static String exec;
    static boolean vis;
    static boolean manual;
    static Process proc;
    static int del;
    InputStream is;
    OutputStream os;
    BufferedReader br;
    static int SZ;
    /**
     * These are written on the Swing event thread and read by the thread running runTest, so they
     * are declared volatile.
     */
    volatile boolean ready;
    volatile int rowmove, colmove;
    
    boolean isWithin(int rr, int cc) {
        return rr >= 0 && rr < H && cc >= 0 && cc < W;
    }
    
    /**
     * A newly filled cell starts at '1'. Each neighbour already filled (neither '.' nor '?') goes
     * up by one. So a cell ends at 1 plus the number of its neighbours filled after it, which is
     * at most '5' with four neighbours.
     */
    void fillCellInTarget(int r, int c) {
        target[r][c] = '1';
        for (int d = 0; d < 4; ++d)
            if (isWithin(r + dr[d], c + dc[d]) && target[r + dr[d]][c + dc[d]] != '.' && target[r + dr[d]][c + dc[d]] != '?')
                ++target[r + dr[d]][c + dc[d]];
    }
    
    /**
     * Same rule as fillCellInTarget, applied to the player's grid so that replaying a fill order
     * can be compared with the target.
     */
    void fillCellInCurrent(int r, int c) {
        current[r][c] = '1';
        for (int d = 0; d < 4; ++d)
            if (isWithin(r + dr[d], c + dc[d]) && current[r + dr[d]][c + dc[d]] != '.' && current[r + dr[d]][c + dc[d]] != '?')
                ++current[r + dr[d]][c + dc[d]];
    }
    
    /**
     * Any failure is caught and printed, which leaves the fields as they were.
     */
    void generate(long seed) {
        try {   
            SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
            r.setSeed(seed);
            // Width and height each fall in 10..100.
            W = r.nextInt(91) + 10;
            H = r.nextInt(91) + 10;
            // Seed 1 always gives a 10x10 grid and, because of the check further down, always uses
            // the fill-order branch.
            if (seed == 1) W = H = 10;
            System.out.println("W = " + W);
            System.out.println("H = " + H);
            target = new char [H][W];
            for (int rr = 0; rr < H; ++rr)
                for (int cc = 0; cc < W; ++cc)
                    target[rr][cc] = '.';
            // Stamps 10 to 30 diamonds of '?' cells. Each covers the cells within Manhattan
            // distance sz-1 of a random centre, clipped to the grid. For example, sz = 2 marks the
            // centre and its four neighbours.
            int n = r.nextInt(21) + 10;
            for (int i = 0; i < n; ++i) {
                int rr = r.nextInt(H), cc = r.nextInt(W);
                // For the smallest side of 10, min/3 is 3, so sz lies in 1..3.
                int sz = r.nextInt(Math.min(W, H) / 3) + 1;
                for (int t = 0; t < sz; ++t)
                    for (int u = 0; t + u < sz; ++u) {
                        if (isWithin(rr + t, cc + u)) target[rr + t][cc + u] = '?';
                        if (isWithin(rr + t, cc - u)) target[rr + t][cc - u] = '?';
                        if (isWithin(rr - t, cc + u)) target[rr - t][cc + u] = '?';
                        if (isWithin(rr - t, cc - u)) target[rr - t][cc - u] = '?';
                    }
            }
            nc = 0;
            for (int rr = 0; rr < H; ++rr)
                for (int cc = 0; cc < W; ++cc)
                    if (target[rr][cc] != '.') ++nc;
            // Half the time each cell gets an independent random digit 1..5, so the target may not
            // be reachable by any fill order.
            if (r.nextInt(2) == 0 && seed != 1) {
                System.out.println("Random cells");
                for (int rr = 0; rr < H; ++rr)
                    for (int cc = 0; cc < W; ++cc)
                        if (target[rr][cc] != '.') target[rr][cc] = (char) ('1' + r.nextInt(5));
            } else {
                System.out.println("Filling cells in random order");
                // a is shuffled as a permutation of indices into rows/cols. Filling cells in that
                // order with fillCellInTarget gives a target that the shuffled order reproduces
                // exactly.
                int [] a = new int [nc];
                int [] rows = new int [nc];
                int [] cols = new int [nc];
                int idx = 0;
                for (int rr = 0; rr < H; ++rr)
                    for (int cc = 0; cc < W; ++cc)
                        if (target[rr][cc] != '.') {
                            a[idx] = idx;
                            rows[idx] = rr;
                            cols[idx] = cc;
                            ++idx;
                        }
                // Fisher-Yates shuffle: position i swaps with a uniform choice from i..nc-1.
                for (int i = 0; i < nc - 1; ++i) {
                    int x = i + r.nextInt(nc - i);
                    if (x != i) {
                        int t = a[x];
                        a[x] = a[i];
                        a[i] = t;
                    }
                }
                for (int i = 0; i < nc; ++i)
                    fillCellInTarget(rows[a[i]], cols[a[i]]);
            }
            targetParam = new String [H];
            for (int rr = 0; rr < H; ++rr)
                targetParam[rr] = new String(target[rr]);
        } catch (Exception e) {
            System.err.println("An exception occurred while generating test case.");
            e.printStackTrace();   
        }
    }
    
    /**
     * Sums the absolute digit difference over all cells. '.', '?' and any other non-digit count as
     * 0. For example, target '3' against current '1' adds 2, and an unfilled '?' against target
     * '4' adds 4.
     */
    int calcScore() {
        int ret = 0;
        for (int r = 0; r < H; ++r)
            for (int c = 0; c < W; ++c) {
                int a;
                if (target[r][c] >= '1' && target[r][c] <= '5') a = target[r][c] - '0';
                else a = 0;
                int b;
                if (current[r][c] >= '1' && current[r][c] <= '5') b = current[r][c] - '0';
                else b = 0;
                ret += Math.abs(a - b);
            }
        return ret;
    }
    
    public double runTest(String seed) 
    {
        try
        {
            // current mirrors the target's shape, with every cell still to fill set to '?'.
            generate(Long.parseLong(seed));
            //mark all cells yet to be filled
            current = new char [H][W];
            for (int r = 0; r < H; ++r)
                for (int c = 0; c < W; ++c)
                    current[r][c] = (target[r][c] == '.') ? '.' : '?';
            if (vis) {
                // The window holds two SZ-pixel grids side by side, plus margins.
                jf.setSize(2 * W * SZ + 50, H * SZ + 40);
                jf.setVisible(true);
                rowmove = -1;
                colmove = -1;
                draw();
            }
            if (!manual) {
                // The reply must hold exactly one row/column pair per fillable cell. Every cell is
                // filled once, in the given order.
                int[] ret = recreate(targetParam);
                if (ret.length != 2 * nc || ret == null) {
                    addFatalError("Your return contained invalid number of elements.");
                    return 0.0;
                }
                for (int i = 0; i < ret.length / 2; ++i) {
                    int r = ret[2 * i];
                    int c = ret[2 * i + 1];
                    if (r < 0 || r >= H) {
                        addFatalError("Row must be between 0 and H-1, inclusive.");
                        return 0.0; 
                    }
                    if (c < 0 || c >= W) {
                        addFatalError("Column must be between 0 and W-1, inclusive.");
                        return 0.0; 
                    }
                    if (target[r][c] == '.') {
                        addFatalError("You can't fill '.' cells.");
                        return 0.0; 
                    }
                    // Rejects a second fill of the same cell, which also rules out duplicate
                    // pairs.
                    if (current[r][c] != '?') {
                        addFatalError("You've already filled cell " + r + "," + c + ".");
                        return 0.0; 
                    }
                    fillCellInCurrent(r, c);
                    draw();
                }
                // The +1 keeps a perfect match above zero. score treats zero or below as a failed
                // run.
                return calcScore() + 1.0;
            } else {
                ready = false;
                // Manual mode waits in one-second polls until mouseClicked sets ready after the
                // last cell.
                while (!ready)
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                return calcScore() + 1.0;
            }
        }
        catch (Exception e) 
        {
            System.err.println("An exception occurred while trying to get your program's results.");
            e.printStackTrace(); 
            return 0.0;
        } 
    }
    
    public String checkData(String seed) {
        return "";
    }
    
    /**
     * Regenerates the case from the seed. generate also prints W and H to standard output.
     */
    public String displayTestCase(String seed) {
        StringBuffer sb = new StringBuffer();
        sb.append("seed = " + seed + "\n");
        generate(Long.parseLong(seed));
        sb.append("H = " + H + "\n");
        sb.append("W = " + W + "\n");
        sb.append("targetPattern = \n");
        for (int i = 0; i < H; ++i)
            sb.append(targetParam[i] + "\n");
        return sb.toString();
    }
    
    public class Vis extends JPanel implements MouseListener, MouseMotionListener, WindowListener {
        /**
         * Draws into an off-screen image first, then copies it to the panel in one call. The
         * target grid is on the left, and the current grid starts W*SZ+10 pixels to the right.
         */
        public void paint(Graphics g) {
            //fill board
            BufferedImage img = new BufferedImage(2 * W * SZ + 50, H * SZ + 40, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = (Graphics2D) img.getGraphics();
            g2.setColor(new Color(color('.')));
            g2.fillRect(0, 0, 2 * W * SZ + 50, H * SZ + 40);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, W * SZ, H * SZ);
            g2.setColor(Color.WHITE);
            g2.fillRect(W * SZ + 10, 0, W * SZ, H * SZ);
            g2.setColor(new Color(0x555555));
            for (int i = 0; i <= H; ++i) {
                g2.drawLine(0, i * SZ, W * SZ, i * SZ);
                g2.drawLine(0 + W * SZ + 10, i * SZ, W * SZ + W * SZ + 10, i * SZ);
            }
            for (int j = 0; j <= W; ++j) {
                g2.drawLine(j * SZ, 0, j * SZ, H * SZ);
                g2.drawLine(W * SZ + 10 + j * SZ, 0, W * SZ + 10 + j * SZ, H * SZ);
            }
            for (int i = 0; i < H; ++i)
                for (int j = 0; j < W; ++j) {
                    g2.setColor(new Color(color(target[i][j])));
                    g2.fillRect(j * SZ + 1, i * SZ + 1, SZ - 1, SZ - 1);
                }
            for (int i = 0; i < H; ++i)
                for (int j = 0; j < W; ++j) {
                    g2.setColor(new Color(color(current[i][j])));
                    g2.fillRect(W * SZ + 10 + j * SZ + 1, i * SZ + 1, SZ - 1, SZ - 1);
                }
            // The hovered cell of the right-hand grid is outlined in red at the same row and
            // column of the left-hand target grid.
            if (colmove > -1 && rowmove > -1) {
                g2.setColor(Color.RED);
                g2.drawRect(colmove * SZ - 1, rowmove * SZ - 1, SZ + 2, SZ + 2);
                g2.drawRect(colmove * SZ, rowmove * SZ, SZ, SZ);
            }
            g.drawImage(img, 0, 0, 2 * W * SZ + 50, H * SZ + 40, null);
        }
        
        public Vis() {
            addMouseListener(this);
            addMouseMotionListener(this);
            // jf must already exist when Vis is constructed, which the DigitsPatternVis
            // constructor ensures.
            jf.addWindowListener(this);
        }

        public void windowClosing(WindowEvent e){
            if (proc != null)
                try {
                    proc.destroy();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            // Closing the window stops the child process, if any, and ends the whole program.
            System.exit(0);
        }

        public void windowActivated(WindowEvent e) {}
        public void windowDeactivated(WindowEvent e) {}
        public void windowOpened(WindowEvent e) {}
        public void windowClosed(WindowEvent e) {}
        public void windowIconified(WindowEvent e) {}
        public void windowDeiconified(WindowEvent e) {}

        public void mouseClicked(MouseEvent e) {
            if (!manual) return;
            int r = e.getY() / SZ;
            // Maps a click back to a column of the right-hand grid. With SZ = 10 and W = 10, x =
            // 125 gives 115/10 - 10 = 1. Clicks on the left grid give negative values and are
            // ignored.
            int c = (e.getX() - 10) / SZ - W;
            if (r >= 0 && r < H && c >= 0 && c < W) {
                // Only unfilled cells count, so each cell lowers nc once and ready is set after
                // exactly the original nc clicks.
                if (current[r][c] != '?') return;
                fillCellInCurrent(r, c);
                v.repaint();
                --nc;
                if (nc == 0)
                    ready = true;
            }
        }
        
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mouseDragged(MouseEvent e) {}
        public void mouseMoved(MouseEvent e) {
            if (!manual) return;
            int r = e.getY() / SZ;
            int c = (e.getX() - 10) / SZ - W;
            // Repaints only when the hovered cell changes.
            if (r >= 0 && r < H && c >= 0 && c < W && (r != rowmove || c != colmove)) {
                rowmove = r;
                colmove = c;
                v.repaint();
            }
        }
    }

    public DigitsPatternVis(String seed) {
        try
        {
            if (vis)
            {   jf = new JFrame();
                v = new Vis();
                jf.getContentPane().add(v);
            }
            // When the process cannot be started, the error is printed. os and br then stay null
            // and recreate fails inside runTest's handler, giving score 0.
            if (exec != null)
            {
                try
                {
                    proc = Runtime.getRuntime().exec(exec);
                    os = proc.getOutputStream();
                    is = proc.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    new ErrorReader(proc.getErrorStream()).start();
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            // The whole test runs inside the constructor; the score is printed once it finishes.
            System.out.println("Score = " + runTest(seed));
            if (proc != null)
            {
                try
                {
                    proc.destroy();
                }
                catch (Exception e) { e.printStackTrace(); }
            }
                
        }
        catch (Exception e) { e.printStackTrace(); }
    }
    
    public static void main(String[] args) {
        String seed = "1";
        vis = true;
        manual = false;
        del = 500;
        SZ = 6;
        // seed is still "1" at this point, so SZ becomes 10 before the arguments are read.
        if (seed.equals("1")) SZ = 10;
        for (int i = 0; i < args.length; ++i)
        {
            // Options that take a value consume the next argument. A trailing option with no value
            // throws out of main.
            if (args[i].equals("-seed"))
                seed = args[++i];
            if (args[i].equals("-exec"))
                exec = args[++i];
            if (args[i].equals("-delay"))
                del = Integer.parseInt(args[++i]);
            if (args[i].equals("-novis"))
                vis = false;
            if (args[i].equals("-manual"))
                manual = true;
            if (args[i].equals("-size"))
                SZ = Integer.parseInt(args[++i]);
        }
        if (SZ > 30)
        {
            System.err.println("Max Size is 30...reducing to 30");
            SZ = 30;
        }
        // Without a solver command the fills must come from the mouse, and that requires the
        // window.
        if (exec == null) manual = true;
        if (manual) vis = true;
        new DigitsPatternVis(seed);
    }
    
    void addFatalError(String message) {
        System.out.println(message);
    }
    
    /**
     * Sends the height, then one row per line. It then reads 2*nc integers, one per line, as
     * row/column pairs. A missing line or non-number throws, and runTest reports that as a score
     * of 0.
     */
    int [] recreate(String [] board) throws IOException {
        if (exec == null) return new int [0];
        StringBuffer sb = new StringBuffer();
        sb.append(board.length + "\n");
        for (int i = 0; i < board.length; ++i)
            sb.append(board[i] + "\n");
        os.write(sb.toString().getBytes());
        os.flush();
        int [] ret = new int [2 * nc];
        for (int i = 0; i < 2 * nc; ++i) 
        {
            ret[i] = Integer.parseInt(br.readLine());
        }
        return ret;
    }
    
    /**
     * After each repaint it pauses del milliseconds (500 by default), so fills are shown one at a
     * time.
     */
    void draw() {
        if (!vis) return;
        v.repaint();

        try
        {
            Thread.sleep(del);
        }
        catch (Exception e) { }
    }
    
    /**
     * Digits 1..5 go from light yellow to dark green. Any other character is drawn black.
     */
    int color(char c) {
        switch (c) {
            case '.':
                return 0xDDDDDD;
            case '1':
                return 0xFFFF66;
            case '2':
                return 0xAACC44;
            case '3':
                return 0x52B027;
            case '4':
                return 0x007700;
            case '5':
                return 0x003300;
            case '?':
                return 0xFFCCFF;
        }
        return 0x000000;
    }
    
    /**
     * results[i][j] is the score of competitor i on test j. For each test, i earns 1 for every
     * other competitor that failed (<= 0) or scored higher, and 0.5 for each tie. A failed i earns
     * nothing. The totals are divided by the number of other competitors. With one competitor or
     * none, all scores are 0.
     */
    public double[] score(double[][] results) {
        double[] ret = new double[results.length];
        for (int i = 0; i < results.length; ++i)
            ret[i] = 0;
        if (results.length <= 1)
            return ret;
        for (int j = 0; j < results[0].length; ++j)
            for (int i = 0; i < results.length; ++i) 
            {
                if (results[i][j] > 0.0)
                    for (int k = 0; k < results.length; ++k) {
                        if (results[k][j] <= 0.0 || results[i][j] < results[k][j]) ret[i]++;
                        else if (results[i][j] == results[k][j] && k != i) ret[i] += 0.5;
                    }
            }
        for (int i = 0; i < results.length; ++i)
            ret[i] /= results.length - 1;
        return ret;
    }
    
}

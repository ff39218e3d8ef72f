// Stand-in for a user's solver, for -exec runs: java stubs/DigitsPattern.java
// Reads H and the H rows of the target, writes every non-'.' cell once (row, then column),
// cells with higher target digits first, as a cell that must end as k needs k-1 neighbours filled after it.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class DigitsPattern {
    public static void main(String[] args) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        int H = Integer.parseInt(br.readLine().trim());
        String [] board = new String [H];
        for (int r = 0; r < H; ++r)
            board[r] = br.readLine();
        PrintWriter out = new PrintWriter(System.out);
        int placed = 0;
        for (char d = '5'; d >= '1'; --d)
            for (int r = 0; r < H; ++r)
                for (int c = 0; c < board[r].length(); ++c)
                    if (board[r].charAt(c) == d) {
                        out.println(r);
                        out.println(c);
                        ++placed;
                    }
        System.err.println("Placed " + placed + " cells");
        out.flush();
    }
}

/*
 * Thread copying a stream to standard error, flushing each chunk of up to 4096 bytes, until end of
 * stream or an exception.
 */
import java.io.InputStream;

public class ErrorReader extends Thread {
    InputStream error;

    public ErrorReader(InputStream is) {
        error = is;
    }

    public void run() {
        try {
            byte [] buf = new byte [4096];
            int n;
            while ((n = error.read(buf)) != -1) {
                System.err.write(buf, 0, n);
                System.err.flush();
            }
        } catch (Exception e) { }
    }
}

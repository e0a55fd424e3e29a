import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class GameUtilsTest {

    // Text resources are UTF-8 with a BOM and CR LF line ends: the BOM is dropped and only CR LF splits.
    @Test
    public void readLinesSkipsTheBomAndSplitsOnCrLf() throws Exception {
        // A lone \n stays inside its line ("a\nb"). A trailing CR LF adds no empty last line.
        byte[] data = "\ufeffm\u1ed9t\r\na\nb\r\nba".getBytes("UTF-8");
        assertArrayEquals(new String[] {"m\u1ed9t", "a\nb", "ba"},
                GameUtils.readLines(new ByteArrayInputStream(data)));
        byte[] ended = "\ufeffm\u1ed9t\r\nba\r\n".getBytes("UTF-8");
        assertArrayEquals(new String[] {"m\u1ed9t", "ba"}, GameUtils.readLines(new ByteArrayInputStream(ended)));
    }

    @Test
    public void randomRangeStaysInItsRange() {
        for (int i = 0; i < 50; i++) {
            // The upper bound is exclusive: (1, 3) gives only 1 or 2.
            int r = GameUtils.randomRange(1, 3);
            assertTrue(r >= 1 && r < 3);
        }
    }
}

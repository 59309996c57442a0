/*
 * Captures standard output while a console progress bar is driven through update, step and reset,
 * then compares the exact text. The expected text covers the 33-cell bar, the spinner character,
 * the two-digit percentages, and whether each line ends in a carriage return or a line separator.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ConsoleProgressBarTest {

    /**
     * Expected prefix: the spinner, then a 33-cell bar with fill '#' cells padded with spaces.
     */
    private static String bar(final String spinner, final int fill) {
        return "[INFO] " + spinner + " [" + "#".repeat(fill) + " ".repeat(33 - fill) + "]";
    }

    @Test
    void drawsBarSpinnerAndPercentages() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes every draw reach buf before the comparison.
        System.setOut(new PrintStream(buf, true));
        try {
            final ProgressListener progress = new ConsoleProgressBar();
            // A step of 0 prints as 01% with an empty bar, and 100 below prints as 99% with a full
            // bar: the printed numbers stay within 01 to 99 while the fill follows the raw value.
            progress.update(true, 0, 10);
            // With false the line ends in a carriage return, so the next draw overwrites it.
            progress.update(false, 100, 1);
            // step moves 1 -> 2 and draws twice: the bar, then the bar blanked at step 0.
            progress.step(true, 50);
            progress.reset();
            // After reset the spinner has moved to '/'; 29% fills 29 * 33 / 100 = 9.57 cells,
            // shown as 9.
            progress.update(true, 29, 10);
        } finally {
            System.setOut(out);
        }
        final String nl = System.lineSeparator();
        assertEquals(bar("|", 0) + " Current Step: 01%  (Total Progress: 10%)    " + nl
                + bar("|", 33) + " Current Step: 99%  (Total Progress: 01%)    \r"
                + bar("|", 33) + "                    (Total Progress: 99%)     " + nl
                + bar("|", 0) + " Current Step: 01%  (Total Progress: 99%)    " + nl
                + bar("/", 9) + " Current Step: 29%  (Total Progress: 10%)    " + nl, buf.toString());
    }
}

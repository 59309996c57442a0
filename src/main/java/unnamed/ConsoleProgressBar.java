/*
 * Draws a text progress bar with a spinner on standard output in response to ProgressListener
 * callbacks. update redraws the bar at a given percentage. step advances a step counter and draws
 * a line in two passes, the second with the bar blanked. Total progress is step times totalSteps,
 * and without startNewLine each line ends in a carriage return so the next draw overwrites it.
 */
package unnamed;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

/**
 * @description Utility to display progress in a console.
 */
public final class ConsoleProgressBar implements ProgressListener {

    /**
     * String to fill the progress.
     */
    private final String fillChar = "#";

    /**
     * Spinning character array.
     */
    private final List<String> spinnerFrames = Arrays.asList("|", "/", "-", "\\");

    /**
     * Number of spinner frames.
     */
    private final int spinnerSize = spinnerFrames.size();

    /**
     * Starts at 1 and reset sets it back to 1; step increments it before drawing, so with
     * totalSteps 10 the first step reports 20.
     */
    private int step = 1;

    /**
     * Spinner frame counter.
     */
    private int spinnerIndex = 0;

    @Override
    public final void reset() {
        step = 1;
    }

    @Override
    public final void step(boolean startNewLine, int totalSteps) {
        step++;
        final int percent = (step * totalSteps);
        draw(percent, true, startNewLine, totalSteps);
    }

    private void render(boolean startNewLine, int percent, StringBuilder sb, boolean dryRun, int totalSteps) {
        final int totalProgress = step * totalSteps;
        sb.append("] Current Step: {0}%  (Total Progress: {1}%)    ");
        if (dryRun) {
            print(MessageFormat.format(sb.toString().replaceAll("#", " "), formatPercent(percent), formatPercent(totalProgress), 100), startNewLine);
            return;
        }
        print(MessageFormat.format(sb.toString(), formatPercent(percent), formatPercent(totalProgress), 100), startNewLine);
    }

    /**
     * Pads to two digits and clamps exact 0 and 100: 0 gives "01", 5 gives "05" and 100 gives
     * "99"; values above 100 pass through.
     */
    private static String formatPercent(int percent) {
        if (percent == 0) {
            percent = 1;
        } else if (percent == 100) {
            percent = 99;
        }
        return String.format("%02d", percent);
    }

    /**
     * Helper for printing to System.out, either as a full line or overwriting the current line.
     */
    private static void print(String pBar, boolean startNewLine) {
        if (startNewLine) {
            System.out.println(pBar);
        } else {
            System.out.print(pBar);
            System.out.print("\r");
        }
    }

    /**
     * Paint the progress bar.
     *
     * @param totalProgress progress
     */
    private void draw(final double totalProgress, boolean newDraw, boolean startNewLine, int totalSteps) {
        // The fraction is truncated before rounding: 50.7 becomes 50, and the bar gets 50 / 3 = 16
        // marks.
        final double current = (int) totalProgress / 100.0;
        double percent = Math.round(current * 100.0);
        final int progress = (int) (percent / 3);

        final StringBuilder sb = new StringBuilder("[INFO] ");
        appendSpinner(sb);
        appendBar(progress, sb);

        if (newDraw) {
            final int totalProgressPercent = (step * totalSteps);
            sb.append("]                    (Total Progress: {0}%)     ");
            print(MessageFormat.format(sb.toString(), formatPercent((int) percent), formatPercent(totalProgressPercent), 100), startNewLine);

            StringBuilder newSb = new StringBuilder("[INFO] ");
            appendSpinner(newSb);
            appendBar(progress, newSb);
            // Second pass with percent 0 and the bar blanked; without startNewLine it overwrites
            // the line just printed.
            render(startNewLine, 0, newSb, newDraw, totalSteps);
        } else {
            render(startNewLine, (int) percent, sb, newDraw, totalSteps);
        }
    }

    private void appendSpinner(StringBuilder sb) {
        // Each frame lasts four draws: spinnerIndex 0-3 shows "|", 4-7 "/", 8-11 "-" and 12-15
        // "\\", then the cycle repeats.
        int frameIdx = 4 * spinnerSize;
        int frameKey = (spinnerIndex % frameIdx) / 4;
        final String frame = spinnerFrames.get(frameKey % spinnerSize);
        sb.append(frame);
        spinnerIndex++;
    }

    @Override
    public final void update(boolean startNewLine, final double totalProgress, int totalSteps) {
        draw(totalProgress, false, startNewLine, totalSteps);
    }

    private static void appendBar(int progress, StringBuilder sb) {
        // The bar is 33 columns wide; progress of 33 or more fills it with marks and adds no
        // padding.
        int rightProgress = 33;
        sb.append(" [");
        for (int i = 0; i < progress; i++) {
            sb.append("#");
        }
        for (int j = progress; j < rightProgress; j++) {
            sb.append(" ");
        }
    }


}

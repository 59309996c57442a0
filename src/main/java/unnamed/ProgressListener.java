/*
 * Callbacks for reporting step and percentage progress to a display.
 */
package unnamed;

public interface ProgressListener {
    void step(boolean startNewLine, int totalSteps);

    void update(boolean startNewLine, double totalProgress, int totalSteps);

    void reset();
}

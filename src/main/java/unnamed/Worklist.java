package unnamed;

import java.util.ArrayDeque;
import java.util.Deque;

import org.whitesource.analysis.AnalysisState;

/**
 * The solver's queue of (node id, entering state) items.
 */
public final class Worklist {
    public final Deque<Pair<Integer, AnalysisState>> pending = new ArrayDeque<>();

    public Worklist(SolverStore store) {
    }

    public void add(Pair<Integer, AnalysisState> item) {
        // Plain items go last, so the queue is first in, first out except for items added with
        // addFirst.
        pending.addLast(item);
    }

    /**
     * Puts the item before every pending one, so it is analysed next.
     */
    public void addFirst(Pair<Integer, AnalysisState> item) {
        pending.addFirst(item);
    }
}

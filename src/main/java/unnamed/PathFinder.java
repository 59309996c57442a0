/*
 * Breadth-first search from a start type over the call edges from getTargets, stopping at the
 * first type an ElementLocation matches.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Finds a shortest call path over getTargets.
 */
public final class PathFinder {

    /**
     * The path start -> ... -> a type the location matches, each step calling the next, or null.
     */
    public static List<ARType> find(ARType start, ElementLocation target) {
        // Each visited type maps to the type it was reached from; the start maps to null, which
        // ends the backtrack that builds the path.
        Map<ARType, ARType> cameFrom = new HashMap<>();
        Queue<ARType> pending = new ArrayDeque<>();
        cameFrom.put(start, null);
        pending.add(start);
        while (!pending.isEmpty()) {
            ARType type = pending.poll();
            // Breadth-first order makes the first match a path with the fewest calls; the start
            // itself can match, giving a one-element path.
            if (target.matches(type)) {
                LinkedList<ARType> path = new LinkedList<>();
                for (ARType step = type; step != null; step = cameFrom.get(step)) {
                    path.addFirst(step);
                }
                return path;
            }
            for (ARType next : type.getTargets()) {
                if (!cameFrom.containsKey(next)) {
                    cameFrom.put(next, type);
                    pending.add(next);
                }
            }
        }
        return null;
    }
}

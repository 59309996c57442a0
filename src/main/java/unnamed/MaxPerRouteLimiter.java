/*
 * Connection-per-route limit that answers with the maximum entry count of one RouteSpecificPool.
 */
package unnamed;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.tsccm.RouteSpecificPool;

public final class MaxPerRouteLimiter implements ConnPerRoute {
    private RouteSpecificPool pool;

    public MaxPerRouteLimiter(final RouteSpecificPool pool) {
        this.pool = pool;
    }

    @Override
    public final int getMaxForRoute(final HttpRoute route) {
        return pool.getMaxEntries();
    }
}

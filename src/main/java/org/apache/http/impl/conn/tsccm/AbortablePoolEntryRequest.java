/*
 * Wraps one pending request for a pooled connection on a given route and state, bundling the pool,
 * the route, the state object and one WaitingThreadAborter. A caller blocks in getPoolEntry until
 * the pool hands out an entry. Another thread can call abortRequest to trigger the same aborter
 * that the blocking call received.
 */
package org.apache.http.impl.conn.tsccm;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.tsccm.BasicPoolEntry;
import org.apache.http.impl.conn.tsccm.ConnPoolByRoute;
import org.apache.http.impl.conn.tsccm.PoolEntryRequest;
import org.apache.http.impl.conn.tsccm.WaitingThreadAborter;

public final class AbortablePoolEntryRequest implements PoolEntryRequest {
    private ConnPoolByRoute pool;
    private WaitingThreadAborter aborter;
    private HttpRoute route;
    private Object state;

    public AbortablePoolEntryRequest(final ConnPoolByRoute pool, final WaitingThreadAborter aborter, final HttpRoute route, final Object state) {
        this.pool = pool;
        this.aborter = aborter;
        this.route = route;
        this.state = state;
    }


    /**
     * The abort runs while holding the pool's lock, so it is ordered against the pool's own
     * bookkeeping for waiting threads.
     */
    @Override
    public final void abortRequest() {
        ((AbstractConnPool) pool).poolLock.lock();
        try {
            aborter.abort();
        } finally {
            ((AbstractConnPool) pool).poolLock.unlock();
        }
    }

    @Override
    public final BasicPoolEntry getPoolEntry(final long timeout, final TimeUnit tunit)
            throws InterruptedException, ConnectionPoolTimeoutException {
        // The same aborter instance given to abortRequest is passed into the blocking call, which
        // links the two methods.
        return pool.getEntryBlocking(route, state, timeout, tunit, aborter);
    }


}

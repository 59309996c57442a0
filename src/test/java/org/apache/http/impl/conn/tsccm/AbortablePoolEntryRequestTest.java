/*
 * Checks that a request for a route blocks once the pool's only connection is leased. The blocked
 * caller is released by aborting the request, which surfaces as InterruptedException, or by
 * freeing the leased entry, which goes to the waiter. A helper runs each request on its own thread
 * and polls until that thread is in a timed wait, so the abort or free happens only after the
 * waiter is queued.
 */
package org.apache.http.impl.conn.tsccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.junit.jupiter.api.Test;

import unnamed.MaxPerRouteLimiter;

@SuppressWarnings("deprecation")
class AbortablePoolEntryRequestTest {

    private final HttpRoute route = new HttpRoute(new HttpHost("127.0.0.1", 8080));
    private final MaxPerRouteLimiter limiter = new MaxPerRouteLimiter(new RouteSpecificPool(route, 1));
    /**
     * The last argument caps the whole pool at one connection, so every request after the first
     * must wait.
     */
    private final ConnPoolByRoute pool = new ConnPoolByRoute(
            new DefaultClientConnectionOperator(SchemeRegistryFactory.createDefault()), limiter, 1);

    private AbortablePoolEntryRequest request() {
        // Each call builds a new request with its own WaitingThreadAborter, so aborting one
        // request leaves the others alone.
        return new AbortablePoolEntryRequest(pool, new WaitingThreadAborter(), route, null);
    }

    /**
     * Runs the request on another thread and returns once that thread waits in the pool.
     */
    private CompletableFuture<Object> blocked(final AbortablePoolEntryRequest request) throws Exception {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        final Thread thread = new Thread(() -> {
            try {
                // The ten-second timeout outlasts every wait in the test, so a passing run ends by
                // abort or free, not by timeout.
                result.complete(request.getPoolEntry(10, TimeUnit.SECONDS));
            } catch (final Exception ex) {
                // Exceptions complete the future as ordinary values, so the test can assert their
                // type without unwrapping.
                result.complete(ex);
            }
        });
        thread.start();
        // Polls for at most 500 × 10 ms = 5 s before the assertion below fails the test.
        for (int i = 0; i < 500 && thread.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);
        }
        assertEquals(Thread.State.TIMED_WAITING, thread.getState());
        return result;
    }

    @Test
    void blocksOnFullPoolUntilAbortedOrFreed() throws Exception {
        // The limiter gives 1 for a route it was not built with.
        assertEquals(1, limiter.getMaxForRoute(new HttpRoute(new HttpHost("other.test"))));
        final BasicPoolEntry first = request().getPoolEntry(1, TimeUnit.SECONDS);

        final AbortablePoolEntryRequest aborted = request();
        final CompletableFuture<Object> abortedResult = blocked(aborted);
        // Aborting wakes the waiting thread, which then sees an InterruptedException.
        aborted.abortRequest();
        assertInstanceOf(InterruptedException.class, abortedResult.get(5, TimeUnit.SECONDS));

        final CompletableFuture<Object> freedResult = blocked(request());
        // Freeing the only entry as reusable hands that same object to the waiter rather than a
        // new one.
        pool.freeEntry(first, true, 1, TimeUnit.MINUTES);
        assertSame(first, freedResult.get(5, TimeUnit.SECONDS));
        pool.shutdown();
    }
}

/*
 * Checks that a ManagedConnectionHandle returns its pooled HTTP connection to the manager at most
 * once, whichever of release, close, abort or cancel comes first. Each step leases a real
 * connection to a throwaway loopback HttpServer and wraps it in a handle whose manager is a
 * counting proxy over the pool. The test then reads the pool's stats, the raw socket and the
 * release count to tell a connection kept alive for reuse from one that was shut.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ManagedConnectionHandleTest {

    /**
     * Real pool behind the proxy; lease() calls it directly, so only the handle's calls are
     * counted.
     */
    private final PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
    private final AtomicInteger releases = new AtomicInteger();
    /**
     * The pool, counting releaseConnection calls so a second release can be seen to do nothing.
     */
    private final HttpClientConnectionManager manager = (HttpClientConnectionManager) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {HttpClientConnectionManager.class}, (p, m, args) -> {
                // Only releaseConnection bumps the counter; every call, counted or not, is then
                // forwarded to the pool with the same arguments.
                if (m.getName().equals("releaseConnection")) {
                    releases.incrementAndGet();
                }
                return m.invoke(pool, args);
            });
    private HttpServer server;
    private HttpRoute route;

    /**
     * Starts the server on first use on an OS-chosen loopback port (port 0), then leases a
     * connection for its route, waiting up to five seconds. A connection the pool kept alive is
     * already open and is returned as is; a fresh one is first connected with a five-second
     * timeout and marked route-complete.
     */
    private ManagedHttpClientConnection lease() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
            route = new HttpRoute(new HttpHost("127.0.0.1", server.getAddress().getPort()));
        }
        final ManagedHttpClientConnection conn =
                (ManagedHttpClientConnection) pool.requestConnection(route, null).get(5, TimeUnit.SECONDS);
        if (!conn.isOpen()) {
            pool.connect(conn, route, 5000, new BasicHttpContext());
            pool.routeComplete(conn, route, new BasicHttpContext());
        }
        return conn;
    }

    private ManagedConnectionHandle handle(final ManagedHttpClientConnection conn) {
        return new ManagedConnectionHandle(LogFactory.getLog(getClass()), manager, conn);
    }

    @AfterEach
    void stop() {
        pool.shutdown();
        server.stop(0);
    }

    @Test
    void releasesKeptAliveOnceThenClosesOnCloseAbortAndCancel() throws Exception {
        ManagedHttpClientConnection conn = lease();
        final String id = conn.getId();
        Socket socket = conn.getSocket();
        ManagedConnectionHandle handle = handle(conn);
        handle.reusable = true;
        handle.setValidFor(1, TimeUnit.MINUTES);
        handle.releaseConnection();
        assertEquals(1, pool.getTotalStats().getAvailable());
        assertFalse(socket.isClosed());
        // Released already: none of these reach the manager again.
        handle.releaseConnection();
        handle.close();
        handle.abortConnection();
        assertFalse(handle.cancel());
        assertEquals(1, releases.get());
        assertEquals(1, pool.getTotalStats().getAvailable());

        conn = lease();
        // Same id: the pool hands back the connection released above instead of opening a new one.
        assertEquals(id, conn.getId());
        socket = conn.getSocket();
        handle = handle(conn);
        handle.reusable = true;
        // close shuts the connection even though reusable is true, so the pool has nothing left to
        // offer and the next lease must open a new socket.
        handle.close();
        assertTrue(socket.isClosed());
        assertFalse(conn.isOpen());
        assertEquals(0, pool.getTotalStats().getAvailable());

        conn = lease();
        assertNotEquals(id, conn.getId());
        socket = conn.getSocket();
        handle(conn).abortConnection();
        assertTrue(socket.isClosed());

        handle = handle(lease());
        assertTrue(handle.cancel());
        assertFalse(handle.cancel());
        // Four releases in all, one per handle: the first release, then close, abort and the first
        // cancel; the second cancel returns false and adds none.
        assertEquals(4, releases.get());
        assertEquals(0, pool.getTotalStats().getAvailable());
        assertEquals(0, pool.getTotalStats().getLeased());
    }
}

/*
 * Checks that SingleRouteConnectionRequest hands out the single connection of a
 * SingleClientConnManager and hands it out again only after that connection is released.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.junit.jupiter.api.Test;

/**
 * SingleClientConnManager and ManagedClientConnection are deprecated API; the suppression keeps
 * those warnings out of this test.
 */
@SuppressWarnings("deprecation")
class SingleRouteConnectionRequestTest {

    @Test
    void handsOutTheManagersOneConnection() {
        final SingleClientConnManager manager = new SingleClientConnManager(SchemeRegistryFactory.createDefault());
        final SingleRouteConnectionRequest request =
                new SingleRouteConnectionRequest(manager, new HttpRoute(new HttpHost("127.0.0.1", 8080)), null);
        final ManagedClientConnection conn = request.getConnection(1, TimeUnit.SECONDS);
        assertNotNull(conn);
        assertFalse(conn.isOpen());
        // The manager has one connection: a second request fails until the first is released.
        assertThrows(IllegalStateException.class, () -> request.getConnection(1, TimeUnit.SECONDS));
        // Releasing with a zero keep-alive gives the connection back to the manager, after which
        // the same request succeeds again.
        manager.releaseConnection(conn, 0, TimeUnit.MILLISECONDS);
        assertNotNull(request.getConnection(1, TimeUnit.SECONDS));
        manager.shutdown();
    }
}

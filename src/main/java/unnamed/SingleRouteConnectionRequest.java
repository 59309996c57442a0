/*
 * Request for a connection from a SingleClientConnManager for one fixed route and user token. The
 * request cannot be aborted, and getting the connection does not apply a timeout.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.SingleClientConnManager;

public final class SingleRouteConnectionRequest implements ClientConnectionRequest {
    private SingleClientConnManager manager;
    private HttpRoute route;
    private Object userToken;

    public SingleRouteConnectionRequest(final SingleClientConnManager manager, final HttpRoute route, final Object userToken) {
        this.manager = manager;
        this.route = route;
        this.userToken = userToken;
    }

    /**
     * Empty body: calling abort has no effect on a pending or later getConnection.
     */
    @Override
    public final void abortRequest() {

    }

    @Override
    public final ManagedClientConnection getConnection(final long timeout, final TimeUnit tunit) {
        return manager.getConnection(route, userToken);
    }
}

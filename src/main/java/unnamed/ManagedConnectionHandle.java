/*
 * Stands between a caller and one physical connection, and hands the connection back to its
 * manager exactly once. Release either returns the connection for reuse, with the current state
 * and validity period, or closes it. Abort shuts it down, and cancel and close route into abort
 * and non-reusable release. An atomic released flag picks the first of these calls. Work on the
 * connection runs synchronized on the connection object.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.http.HttpClientConnection;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.concurrent.Cancellable;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.conn.HttpClientConnectionManager;

/**
 * Internal proxy class that manages the state of a physical HttpClientConnection, allowing to gracefully
 * abort or release the underlying connection.
 */
@Contract(threading = ThreadingBehavior.SAFE)
public final class ManagedConnectionHandle implements Closeable, Cancellable, ConnectionReleaseTrigger {

    private final Log log;
    private final HttpClientConnectionManager connectionManager;
    private final HttpClientConnection connection;
    /**
     * Flips from false to true once; whichever release or abort flips it does the work, and every
     * later call does nothing.
     */
    final AtomicBoolean released;

    /**
     * Read at release time; reusable picks reuse versus close, and state is passed to the manager
     * only on reuse.
     */
    public volatile boolean reusable;
    public volatile Object state;
    /**
     * How long a reused connection may stay valid, handed to the manager on reuse; both values are
     * set together by setValidFor.
     */
    private volatile long validDuration;
    private volatile TimeUnit validTimeUnit;

    public ManagedConnectionHandle(
            final Log log,
            final HttpClientConnectionManager connectionManager,
            final HttpClientConnection conn) {
        super();
        this.log = log;
        this.connectionManager = connectionManager;
        this.connection = conn;
        this.released = new AtomicBoolean(false);
    }

    public final void setValidFor(final long duration, final TimeUnit timeUnit) {
        // Synchronizing on the connection makes the duration and unit change as a pair relative to
        // a release in progress.
        synchronized (connection) {
            this.validDuration = duration;
            this.validTimeUnit = timeUnit;
        }
    }

    /**
     * Used by releaseConnection with the current reusable flag, and by close with false.
     */
    private void release(final boolean reusable) {
        if (released.compareAndSet(false, true)) {
            synchronized (connection) {
                if (reusable) {
                    // On reuse the manager gets the current state and validity period, for example
                    // 30 seconds.
                    connectionManager.releaseConnection(connection, state, validDuration, validTimeUnit);
                } else {
                    try {
                        connection.close();
                        log.debug("Connection discarded");
                    } catch (final IOException ex) {
                        if (this.log.isDebugEnabled()) {
                            this.log.debug(ex.getMessage(), ex);
                        }
                    } finally {
                        // In the finally block the manager receives the connection back even when
                        // close throws; the null state and zero duration mark it as not kept.
                        connectionManager.releaseConnection(connection, null, 0, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    @Override
    public final void releaseConnection() {
        release(this.reusable);
    }

    @Override
    public final void abortConnection() {
        // Shares the released flag with release, so an abort after a release, or a release after
        // an abort, does nothing.
        if (released.compareAndSet(false, true)) {
            synchronized (connection) {
                try {
                    // Shutdown is used instead of close; otherwise the handover matches the
                    // non-reusable release path.
                    connection.shutdown();
                    log.debug("Connection discarded");
                } catch (final IOException ex) {
                    if (this.log.isDebugEnabled()) {
                        this.log.debug(ex.getMessage(), ex);
                    }
                } finally {
                    connectionManager.releaseConnection(connection, null, 0, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    @Override
    public final boolean cancel() {
        // The flag is read before aborting, so cancel returns true only when this call found the
        // connection not yet released.
        final boolean alreadyReleased = released.get();
        log.debug("Cancelling request execution");
        abortConnection();
        return !alreadyReleased;
    }

    @Override
    public final void close() {
        // Closing always discards the connection, whatever reusable says.
        release(false);
    }


}

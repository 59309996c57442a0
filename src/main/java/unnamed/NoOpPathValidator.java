/*
 * Path handler whose validate does nothing, so no cookie is ever rejected because of its path.
 */
package unnamed;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BasicPathHandler;

public final class NoOpPathValidator extends BasicPathHandler {
    @Override
    public final void validate(final Cookie cookie,
                               final CookieOrigin origin) {
        // Do nothing
    }
}

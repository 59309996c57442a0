/*
 * Path handler bound to a DefaultCookieSpecProvider whose validate has an empty body, so the path
 * check never rejects a cookie.
 */
package unnamed;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BasicPathHandler;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;

public final class DefaultCookiePathValidator extends BasicPathHandler {

    private DefaultCookieSpecProvider provider;

    public DefaultCookiePathValidator(final DefaultCookieSpecProvider provider) {
        super();
        this.provider = provider;
    }

    /**
     * The empty body means any cookie passes path validation whatever its path and origin.
     */
    @Override
    public final void validate(final Cookie cookie, final CookieOrigin origin) {

    }
}

/*
 * Path handler bound to an RFC6265CookieSpecProvider whose validate has an empty body, so the path
 * check never rejects a cookie.
 */
package unnamed;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BasicPathHandler;
import org.apache.http.impl.cookie.RFC6265CookieSpecProvider;

public final class RFC6265PathValidator extends BasicPathHandler {

    private RFC6265CookieSpecProvider provider;

    public RFC6265PathValidator(final RFC6265CookieSpecProvider provider) {
        super();
        this.provider = provider;
    }

    /**
     * With an empty body, any cookie passes path validation whatever its path and origin.
     */
    @Override
    public final void validate(final Cookie cookie, final CookieOrigin origin) {

    }

}

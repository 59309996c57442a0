/*
 * RFC 6265 cookie spec that passes its attribute handlers to the parent unchanged, with no
 * behaviour of its own.
 */
package unnamed;

import org.apache.http.cookie.CommonCookieAttributeHandler;
import org.apache.http.impl.cookie.RFC6265CookieSpec;

public class LenientCookieSpec extends RFC6265CookieSpec {

    protected LenientCookieSpec(final CommonCookieAttributeHandler... handlers) {
        super(handlers);
    }

}

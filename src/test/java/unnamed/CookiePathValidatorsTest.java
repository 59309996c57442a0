/*
 * Checks that a lenient cookie spec, built around each of three path validators, accepts a cookie
 * whose Path attribute lies outside the request path, while matching still uses the cookie's own
 * path. Also checks that the compatibility switch map gives each RFC 6265 compatibility level the
 * case number expected for it, with 0 for any level not covered.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BasicPathHandler;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.apache.http.impl.cookie.RFC6265CookieSpecProvider;
import org.apache.http.impl.cookie.RFC6265CookieSpecProvider.CompatibilityLevel;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.Test;

class CookiePathValidatorsTest {

    /**
     * The origin path /app does not lie under the cookie path /other used in parse.
     */
    private static final CookieOrigin APP = new CookieOrigin("example.com", 80, "/app", false);

    private static Cookie parse(final LenientCookieSpec spec) throws MalformedCookieException {
        return spec.parse(new BasicHeader("Set-Cookie", "id=42; Path=/other"), APP).get(0);
    }

    @Test
    void validatorsAcceptPathOutsideOrigin() throws Exception {
        // The validators are a no-op one and two built from the default and RFC 6265 spec
        // providers.
        for (final BasicPathHandler validator : List.of(new NoOpPathValidator(),
                new DefaultCookiePathValidator(new DefaultCookieSpecProvider()),
                new RFC6265PathValidator(new RFC6265CookieSpecProvider()))) {
            final LenientCookieSpec spec = new LenientCookieSpec(validator);
            final Cookie cookie = parse(spec);
            // Passes only if validate throws no MalformedCookieException for the outside path.
            spec.validate(cookie, APP);
            assertEquals("/other", cookie.getPath());
            // Only validation is relaxed: the cookie still matches by its own path.
            assertTrue(spec.match(cookie, new CookieOrigin("example.com", 80, "/other/page", false)));
            // /app is not under /other, so the origin that set the cookie does not match it.
            assertFalse(spec.match(cookie, APP));
        }
    }

    @Test
    void switchMapGivesCaseNumbers() {
        for (final CompatibilityLevel level : CompatibilityLevel.values()) {
            // STRICT expects 1, IE_MEDIUM_SECURITY expects 2, and any other level expects 0.
            final int expected = level == CompatibilityLevel.STRICT ? 1
                    : level == CompatibilityLevel.IE_MEDIUM_SECURITY ? 2 : 0;
            // The array is indexed by ordinal, so it must have an entry for every constant; the
            // level's name is the failure message.
            assertEquals(expected, CompatibilitySwitchMap
                    .$SwitchMap$org$apache$http$impl$cookie$RFC6265CookieSpecProvider$CompatibilityLevel[level.ordinal()], level.name());
        }
    }
}

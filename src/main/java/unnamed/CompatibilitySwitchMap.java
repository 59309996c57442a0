/*
 * Builds a table from RFC6265CookieSpecProvider CompatibilityLevel ordinals to small case numbers:
 * STRICT maps to 1 and IE_MEDIUM_SECURITY to 2. Every other level keeps the default 0.
 */
package unnamed;

import org.apache.http.impl.cookie.RFC6265CookieSpecProvider;

public final class CompatibilitySwitchMap {
    public static final int[] $SwitchMap$org$apache$http$impl$cookie$RFC6265CookieSpecProvider$CompatibilityLevel = new int[RFC6265CookieSpecProvider.CompatibilityLevel.values().length];

    static {
        // If a constant is not present at run time, NoSuchFieldError is swallowed and that slot
        // stays 0.
        try {
            $SwitchMap$org$apache$http$impl$cookie$RFC6265CookieSpecProvider$CompatibilityLevel[RFC6265CookieSpecProvider.CompatibilityLevel.STRICT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$org$apache$http$impl$cookie$RFC6265CookieSpecProvider$CompatibilityLevel[RFC6265CookieSpecProvider.CompatibilityLevel.IE_MEDIUM_SECURITY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}

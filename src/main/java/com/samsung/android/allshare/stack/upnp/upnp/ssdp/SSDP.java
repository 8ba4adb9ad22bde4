/*
 * Extracts the lease time that an SSDP announcement or search reply carries in its CACHE-CONTROL
 * header. The value is split into comma-separated directives and the first one named max-age
 * supplies the number.
 */
package com.samsung.android.allshare.stack.upnp.upnp.ssdp;

import java.util.Locale;

/**
 * SSDP header helpers.
 */
public class SSDP {

    /**
     * Reads the max-age directive of a CACHE-CONTROL value, e.g. "max-age=1800" gives 1800. Returns
     * 0 when the value is null, has no max-age or its number is not an integer.
     */
    public static final int getLeaseTime(String cacheControl) {
        if (cacheControl == null) {
            return 0;
        }
        // For "no-cache, max-age=1800", the first directive has no '=' and is skipped, and the
        // second gives the pair ["max-age", "1800"].
        for (String directive : cacheControl.split(",")) {
            String[] pair = directive.split("=", 2);
            // The directive name is compared case-insensitively under Locale.ENGLISH, so "MAX-AGE"
            // also matches. The first max-age found decides the result, even if a later one
            // exists.
            if (pair.length == 2 && pair[0].trim().toLowerCase(Locale.ENGLISH).equals("max-age")) {
                try {
                    return Integer.parseInt(pair[1].trim());
                } catch (NumberFormatException e) {
                    // A max-age that is present but not numeric ends the search at once with 0;
                    // any later max-age is not looked at.
                    return 0;
                }
            }
        }
        return 0;
    }
}

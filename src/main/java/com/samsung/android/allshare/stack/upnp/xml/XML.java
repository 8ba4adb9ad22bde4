/*
 * Converts between raw text and XML text for the five predefined entities. Escaping maps each
 * character through its index in CHARS to the entity at the same index in ENTITIES, and unescaping
 * maps back by the same index. Node's printers use escaping, and unescaping undoes it for parsed
 * values.
 */
package com.samsung.android.allshare.stack.upnp.xml;

public class XML {
    /**
     * The escaped characters and, at the same index, their entities.
     */
    private static final String CHARS = "&<>\"'";
    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};

    private XML() {
    }

    /**
     * Escapes &amp; &lt; &gt; &quot; and &apos;, so the result fits in element text and in
     * double- or single-quoted attribute values. Null stays null.
     */
    public static final String escapeXMLChars(String input) {
        if (input == null) {
            return null;
        }
        // Reserves 16 extra chars so a few entities fit without the builder having to grow.
        StringBuilder out = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Characters not in CHARS are copied unchanged; for example, "a&b" becomes "a&amp;b".
            int n = CHARS.indexOf(c);
            if (n >= 0) {
                out.append(ENTITIES[n]);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Reverses escapeXMLChars in one pass, so "&amp;lt;" gives "&lt;", not "<". Null stays null.
     */
    public static final String unEscapeXMLChars(String input) {
        if (input == null) {
            return null;
        }
        // Text without '&' has no entities to decode and is returned as the same object.
        if (input.indexOf('&') < 0) {
            return input;
        }
        StringBuilder out = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            int found = -1;
            if (c == '&') {
                for (int n = 0; n < ENTITIES.length; n++) {
                    // Tries each entity at the current position. "&amp;lt;" matches "&amp;" at
                    // index 0, so it gives '&', and scanning continues after the entity.
                    if (input.startsWith(ENTITIES[n], i)) {
                        found = n;
                        break;
                    }
                }
            }
            if (found >= 0) {
                // For "a&lt;b": at i=1, "&lt;" is entity 1, so CHARS.charAt(1) gives '<' and i
                // advances by 4 to 'b', giving "a<b".
                out.append(CHARS.charAt(found));
                i += ENTITIES[found].length();
            } else {
                // A '&' that does not start a known entity is copied literally; for example, "&x;"
                // stays "&x;".
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}

package com.samsung.android.allshare.stack.upnp.xml;

public class XML {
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
        StringBuilder out = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};
    private static final char[] CHARS = {'&', '<', '>', '"', '\''};

    /**
     * Reverses escapeXMLChars in one pass, so "&amp;lt;" gives "&lt;", not "<". Null stays null.
     */
    public static final String unEscapeXMLChars(String input) {
        if (input == null) {
            return null;
        }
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
                    if (input.startsWith(ENTITIES[n], i)) {
                        found = n;
                        break;
                    }
                }
            }
            if (found >= 0) {
                out.append(CHARS[found]);
                i += ENTITIES[found].length();
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}

package com.solsazo.common;

/**
 * Small text helpers.
 */
public class Utility {

    /**
     * Escapes text for an XML attribute: &amp;, &lt;, &gt;, ' and " become entities, so the
     * single-quoted attributes that toXml writes stay well formed. The DOM parser decodes them on
     * load. Null gives an empty string.
     */
    public static String HtmlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '\'':
                    builder.append("&apos;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                default:
                    builder.append(c);
                    break;
            }
        }
        return builder.toString();
    }
}

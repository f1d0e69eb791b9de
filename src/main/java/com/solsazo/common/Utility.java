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
        // "&" is replaced first. Done later, it would also escape the "&" of the entities already
        // added, so "<" would end as "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}

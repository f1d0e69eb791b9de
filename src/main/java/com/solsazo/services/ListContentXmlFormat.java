package com.solsazo.services;

/**
 * XML names of the content exchanged with the sync provider: a root element holding the list
 * element, then a configuration element with the location, store and unit lists.
 */
public class ListContentXmlFormat {

    /**
     * Name of the root element that wraps the list and configuration elements.
     */
    public static final String ElementName = "listContent";

    /**
     * Nested, so its ElementName does not clash with the root's.
     */
    public static class ConfigurationElement {

        public static final String ElementName = "configuration";
    }
}

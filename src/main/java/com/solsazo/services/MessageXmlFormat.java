package com.solsazo.services;

/**
 * XML names in the content the sync provider sends back.
 */
public class MessageXmlFormat {

    /**
     * Names in the returned content, grouped by the element that carries them.
     */
    public static class ReturnMessage {

        public static class ListContent {

            /** Attribute of the list element (inventoryList) holding the server id of the list. */
            public static final String ServerListIDAttribute = "id";
        }
    }
}

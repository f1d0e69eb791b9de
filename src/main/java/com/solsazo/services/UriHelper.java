package com.solsazo.services;

/**
 * Path parts of the sync provider's content URIs: content://<provider>/lists for all lists and
 * content://<provider>/lists/list/<id> for one list.
 */
public class UriHelper {

    /**
     * Segment for all lists; for one list, URI_ID and the id follow it.
     */
    public static final String URI_LIST = "lists";
    public static final String URI_ID = "list";
}

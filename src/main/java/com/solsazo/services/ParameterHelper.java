package com.solsazo.services;

/**
 * Carries one list through a sync or download, in and out: the caller fills what it knows and
 * ContentResolverHelper fills the rest. Text fields start empty, never null.
 */
public class ParameterHelper {

    /** Local name of the list. */
    public String listName = "";
    /** Server id of the list; empty while the list has never been uploaded. */
    public String listId = "";
    /** List XML: the content to upload, or the downloaded content. */
    public String listContent = "";
    /** Name to save a downloaded list under. */
    public String fileName = "";
    /** Text for the user about the outcome; empty when there is nothing to say. */
    public String displayMessage = "";
    /**
     * Starts false, so a step that never sets it reads as a failure.
     */
    public boolean isSuccess = false;
    /** Spinner position of the local list; -1 when there is none. */
    public int pos = -1;
}

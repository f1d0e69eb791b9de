package com.solsazo.services;

/**
 * One list as the sync provider reports it.
 */
public class ListContent {

    /**
     * All fields are final and any of them may be null; an instance never changes after it is
     * built.
     */
    private final String listId;
    private final String listName;
    private final String listContent;
    private final String createdBy;

    public ListContent(String listId, String listName, String listContent, String createdBy) {
        this.listId = listId;
        this.listName = listName;
        this.listContent = listContent;
        this.createdBy = createdBy;
    }

    /**
     * This is the provider's _id for the row, or the id the caller asked for when the row had
     * none.
     */
    public String getListID() {
        return listId;
    }

    public String getListName() {
        return listName;
    }

    /**
     * The server copy of the list XML; null when the provider sent none.
     */
    public String getListContent() {
        return listContent;
    }

    /**
     * The user id of the list's owner.
     */
    public String getCreatedBy() {
        return createdBy;
    }
}

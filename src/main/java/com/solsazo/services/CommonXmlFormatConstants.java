package com.solsazo.services;

/**
 * XML names shared by every element of a list file.
 */
public class CommonXmlFormatConstants {

    /** Attribute holding the server id of a category or an item. */
    public static final String ServerID = "id";
}

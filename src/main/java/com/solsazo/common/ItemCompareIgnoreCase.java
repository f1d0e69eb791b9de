package com.solsazo.common;

import java.util.Comparator;

/**
 * Orders items, categories and lists by name, ignoring case.
 */
public class ItemCompareIgnoreCase implements Comparator<Item> {

    @Override
    public int compare(Item first, Item second) {
        // Null names throw. Here "apple" comes before "Zebra".
        return first.getName().compareToIgnoreCase(second.getName());
    }
}

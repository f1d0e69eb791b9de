package com.solsazo.common;

import java.util.Comparator;

/**
 * Orders items, categories and lists by name, ignoring case; a null name sorts first.
 */
public class ItemCompareIgnoreCase implements Comparator<Item> {

    @Override
    public int compare(Item first, Item second) {
        String firstName = first == null ? null : first.getName();
        String secondName = second == null ? null : second.getName();
        if (firstName == null) {
            return secondName == null ? 0 : -1;
        }
        if (secondName == null) {
            return 1;
        }
        return firstName.compareToIgnoreCase(secondName);
    }
}

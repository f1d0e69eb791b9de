/*
 * Callback reporting that an attribute of a given type was renamed from oldName to newName.
 */
package com.solsazo.groceryhelper;

public interface OnAttributeRenamedListener  {
    void onAttributeRenamed(int attributeType, String oldName, String newName);
    
}

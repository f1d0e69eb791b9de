/*
 * Callback reporting that attributes of the given type were saved.
 */
package com.solsazo.groceryhelper;

public interface OnAttributeSavedListener  {
    void onAttributeSaved(int attributeType);
    
}

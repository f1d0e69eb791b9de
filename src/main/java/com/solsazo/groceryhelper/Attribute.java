/*
 * Models a named grouping value (store, location or unit) that collects grocery items and carries
 * a checked flag that can be pushed down to those items. It converts to and from Parcel and XML
 * forms. Ordering by name lets lists of attributes be sorted. The two static lookups turn a type
 * constant into either a localized label or a fixed lowercase key.
 */
package com.solsazo.groceryhelper;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.Utility;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Attribute implements Parcelable, Comparable<Attribute> {
    /**
     * Type codes 1 to 3 select which item property groups a list; any other value maps to an empty
     * string in both lookups.
     */
    public static final int ATTRIBUTE_LOCATION = 1;
    public static final int ATTRIBUTE_STORE = 2;
    public static final int ATTRIBUTE_UNIT = 3;


    protected String name;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    private ArrayList<Item> items;

    /**
     * @return the items
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * @param items the items to set
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    /**
     * When updateItems is true and items exist, every item gets the same flag. Passing false only
     * records the group state, as the grouped adapter does when it derives the flag from its
     * items. The one-argument form always cascades.
     */
    public void setChecked(boolean checked, boolean updateItems) {
        this.checked = checked;
        if (this.getItems() != null && updateItems) {
            for (Item item: this.getItems())
                item.setChecked(checked);
        }
    }

    public Attribute() {}

    public Attribute(String name) {
        this.name = name;
    }

    public int describeContents() { return  0; }

    /**
     * Only the name is written, so an attribute rebuilt by CREATOR has null items and an unchecked
     * flag.
     */
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.name);
    }

    public static final Parcelable.Creator<Attribute> CREATOR
            = new Parcelable.Creator<Attribute>() {

        public Attribute createFromParcel(Parcel in) {
            Attribute attribute = new Attribute();
            attribute.name = in.readString();
            return attribute;
        }

        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };

    /**
     * Uses case-sensitive String order on names, so "Zebra" sorts before "apple" because uppercase
     * letters have lower code points.
     */
    public int compareTo(Attribute attribute) {
        return getName().compareTo(attribute.getName());
    }

    public void fromXml(Node node)
    {
        NamedNodeMap attributes = node.getAttributes();

        // Leaves the name unchanged when the node has no name attribute.
        if (attributes.getNamedItem("name") != null)
            this.setName(attributes.getNamedItem("name").getNodeValue());
    }

    public String toXml()
    {
        String xmlString = "";

        // The name is HTML-encoded before being placed inside the single-quoted name value of an
        // item element.
        xmlString += "\t\t<item name='" + Utility.HtmlEncode(this.getName());

        xmlString += "'/>\n";

        return xmlString;
    }

    public static String getAttributeTypeString(int attributeType, ApplicationUtility applicationUtility){
        switch (attributeType){
            case ATTRIBUTE_LOCATION: return applicationUtility.getText(R.string.labelLocation);
            case ATTRIBUTE_STORE: return applicationUtility.getText(R.string.labelStore);
            case ATTRIBUTE_UNIT: return applicationUtility.getText(R.string.labelUnit);
            default: return "";
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    public static String getAttributeTypeString(int attributeType){
        switch (attributeType){
            case ATTRIBUTE_LOCATION: return "location";
            case ATTRIBUTE_STORE: return "store";
            case ATTRIBUTE_UNIT: return "unit";
            default: return "";
        }
    }
}

package com.solsazo.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.services.CommonXmlFormatConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the list's items, categories and checklists: an id (the server id, null when the
 * object was never synced), a name and an active flag.
 */
public abstract class Item implements Parcelable, Comparable<Item> {

    private String id;
    private String name;
    // A new item starts active, as Item(String) and fromXml without isActive make it.
    private boolean active = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, name and active (as 1 or 0), in that order; the subclasses' CREATORs read them
     * back in the same order before their own fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(active ? 1 : 0);
    }

    /**
     * Reads the attributes every element shares: the server id (a literal "null" counts as
     * absent), the name and isActive. Attributes that are missing leave the fields as they are.
     */
    public void fromXml(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        // Only element nodes have an attribute map; for any other node the item is left unchanged.
        if (attributes == null) {
            return;
        }
        Node idNode = attributes.getNamedItem(CommonXmlFormatConstants.ServerID);
        // A literal "null", in any case, leaves the id as it is, so an unsynced item keeps a null
        // id rather than that text.
        if (idNode != null && !idNode.getNodeValue().equalsIgnoreCase("null")) {
            setId(idNode.getNodeValue());
        }
        Node nameNode = attributes.getNamedItem("name");
        if (nameNode != null) {
            setName(nameNode.getNodeValue());
        }
        Node activeNode = attributes.getNamedItem("isActive");
        if (activeNode != null) {
            // Only "true", in any case, gives true. Any other text, even "1" or "yes", makes the
            // item inactive.
            setActive(Boolean.parseBoolean(activeNode.getNodeValue()));
        }
    }

    /**
     * The object as the XML element that fromXml reads back.
     */
    public abstract String toXml();

    /**
     * Orders by name, case-sensitive.
     */
    @Override
    public int compareTo(Item other) {
        // Both names must be set, else NullPointerException. Upper case sorts first: "Zebra" comes
        // before "apple".
        return name.compareTo(other.getName());
    }
}

package com.solsazo.groceryhelper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.Utility;
import com.solsazo.services.CommonXmlFormatConstants;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the Category used by checklists for grouping. <br>
 * The category can contain references to {@link Item}.
 * 
 * 
 */
public class Category extends com.solsazo.common.Item {
    
    /**
     * Regular constructor with no name.
     */
    public Category() {
    
    }//Category
    
    /**
     * Constructor with a name
     * @param name The name of the category.
     */
    public Category(String name) {
        setName(name);
    }//Category

    /*
     * These are the items in the category
     */
    private ArrayList<Item> items;

    /**
     * Returns the {@link #items}.
     * @return The {@link #items}.
     */
    public ArrayList<Item> getItems() {
        return items;
    }//getItems()

    /**
     * Sets the {@link #items}.
     * @param newValue The new {@link #items} to assign.
     */
    public void setItems(ArrayList<Item> newValue) {
        this.items = newValue;
    }//setItems(ArrayList<Item> newValue)

    /*
     * Whether the Item is checked or no
     */
    private boolean checked;
    
    /**
     * Returns the {@link #checked}.
     * @return The {@link #checked}.
     */
    public boolean isChecked() {
        return checked;
    }//isChecked()

    /**
     * Sets the {@link #checked}.
     * @param newValue The new {@link #checked} to assign.
     */
    public void setChecked(boolean newValue) {
        // The one-argument setter always passes the state down to every item in the category.
        setChecked(newValue, true);

    }//setChecked(boolean newValue)
    
    /**
     * Method that recursively sets checked.
     * @param newValue boolean value true or false.
     * @param updateItems Whether to update items or no.
     */
    public void setChecked(boolean newValue, boolean updateItems)
    {
        this.checked = newValue;
        // With updateItems false only the category flag changes, leaving each item's own state
        // alone.
        if (getItems() != null && updateItems)
        {
            for(Item item : getItems())
            {
                item.setChecked(newValue);
            }
        }
    }//setChecked(boolean newValue, boolean updateItems)
    
    /*
     * Whether the Item is selected or no
     */
    private boolean selected;
    
    /**
     * Returns the {@link #selected}.
     * @return The {@link #selected}.
     */
    public boolean isSelected() {
        return selected;
    }//isSelected()

    /**
     * Sets the {@link #selected}.
     * @param newValue The new {@link #selected} to assign.
     */
    public void setSelected(boolean newValue) {
        setSelected(newValue, true);

    }//setSelected(boolean newValue)
    
    /**
     * Method that recursively sets selected.
     * @param newValue boolean value true or false.
     * @param updateItems Whether to update items or no.
     */
    public void setSelected(boolean newValue, boolean updateItems)
    {
        this.selected = newValue;
        if (getItems() != null && updateItems)
        {
            for(Item item : getItems())
            {
                item.setSelected(newValue);
            }
        }
    }//setSelected(boolean newValue, boolean updateItems)
    
    /**
     * Checks whether it has items checked.
     * @return Whether any item is checked.
     */
    public boolean hasItemsChecked()
    {        
        // A null or empty item list counts as nothing checked.
        if (getItems() != null && getItems().size() > 0)
        {
            for(Item item : getItems())
            {
                if (item.isChecked())
                {
                    return true;
                }
            }//for(Item item : items)
        }//if (items != null && items.size() > 0)
        
        return false;
    }//hasItemsChecked()
    
    /**
     * Writes the object to the parcel.
     * @param dest The destination parcel.
     * @param flags Required flags for parcelable
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes id, name and active; the items follow in a Bundle, matching the
        // read order in createFromParcel.
        super.writeToParcel(dest, flags);
        //Create a bundle for the items
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("items", items);
        dest.writeBundle(bundle);        
    }//writeToParcel(Parcel dest, int flags)

    /**
     * Inner class for the CREATOR.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        
        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }//Category[]  newArray(int size)
        
        @Override
        public Category createFromParcel(Parcel source) {
            Category category = new Category();
            category.setId(source.readString());
            category.setName(source.readString());
            // Read in the same order the base class writes: id, name, then active as 1 or 0.
            category.setActive(source.readInt() == 1);
            // The Item class loader is needed so the Bundle can rebuild the Item objects inside
            // it.
            Bundle bundle = source.readBundle(Item.class.getClassLoader());
            category.setItems(bundle.getParcelableArrayList("items"));
            
            return category;
        }//Category  createFromParcel(Parcel source)
    };
    
    /**
     * Gets the Item from the list if there's any.
     * @param targetItem The item to look for.
     * @return The item if there is any else, null.
     */
    public Item findItem(Item targetItem)
    {
        if (getItems() != null)
        {
            for(Item item : getItems())
            {
                // Items are matched by name only and case-insensitively, so the first match is
                // returned.
                if (item.getName().equalsIgnoreCase(targetItem.getName()))
                {
                    return item;
                }
            }
        }
        return null;
    }//findItem(Item targetItem)
    
    @Override
    public void fromXml(Node node) {
        NamedNodeMap nodeAttributes = node.getAttributes();
        // A missing id attribute, or the literal text "null", leaves the current id unchanged.
        if (nodeAttributes.getNamedItem(CommonXmlFormatConstants.ServerID) != null &&
            !nodeAttributes.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue().equalsIgnoreCase("null"))
        {
            setId(nodeAttributes.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue());
        }
        
        // The name attribute is required; without it this line fails.
        setName(nodeAttributes.getNamedItem("name").getNodeValue());
        
        NodeList itemNodes = ((Element)node).getElementsByTagName("item");

        setItems(new ArrayList<Item>());
        for (int index = 0; index < itemNodes.getLength(); index++)
        {
            Node itemNode = itemNodes.item(index);
            if (itemNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Item item = new Item();
                // The category is set before parsing, so each item knows its category when fromXml
                // runs.
                item.setCategory(getName());
                item.fromXml(itemNode);
                getItems().add(item);
            }//if (itemNode.getNodeType() == Node.ELEMENT_NODE)
        }
    }//fromXml(Node node)

    @Override
    public String toXml() {
        // The id is written only when present; the name is HTML-encoded so quotes and markup stay
        // valid in the attribute.
        StringBuilder xmlBuilder = new StringBuilder("\t<category ");
        if (getId() != null)
        {
            xmlBuilder.append(CommonXmlFormatConstants.ServerID + "='");
            xmlBuilder.append(getId());
            xmlBuilder.append("' ");
        }
        xmlBuilder.append("name='");
        xmlBuilder.append(Utility.HtmlEncode(getName()));
        xmlBuilder.append("'>\n");
        if (getItems() != null && getItems().size() > 0)
        {
            for(Item item : getItems())
            {
                xmlBuilder.append(item.toXml());
            }
        }
        
        xmlBuilder.append("</category>\n");
        return xmlBuilder.toString();
    }//to_xml()
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public Category clone()
    {
        // The clone copies name, checked and selected along with deep copies of the items, but not
        // the id.
        Category cloneObject = new Category();
        cloneObject.setName(getName());
        // Items are added only after the flags are set, so the cascading setters have no items to
        // change and the cloned items keep their own states.
        cloneObject.setChecked(isChecked());
        cloneObject.setSelected(isSelected());
        if (getItems() != null && getItems().size() > 0)
        {
            cloneObject.setItems(new ArrayList<Item>());
            for(Item item : getItems())
            {
                cloneObject.getItems().add(item.clone());
            }
        }//if (items != null && items.size() > 0)
        
        return cloneObject;
    }//clone()
    
    /**
     * The name of the category.
     */
    @Override
    public String toString()
    {
        return getName();
    }//toString()
}//public class Category extends Item

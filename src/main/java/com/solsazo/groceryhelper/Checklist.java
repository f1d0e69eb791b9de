package com.solsazo.groceryhelper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.services.MessageXmlFormat;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the checklist object that defines the structure, name and statuses
 * of the checklist.
 *
 *
 */
public class Checklist extends com.solsazo.common.Item {

/**
 * Regular constructor with no name.
 */
public Checklist() {

}//Checklist

/**
 * Constructor with the name.
 * @param name The name of the checklist.
 */
public Checklist(String name) {
setName(name);
}//Checklist

/*
 * These are the categories of the checklist.
 */
private ArrayList<Category> categories;

/**
 * Returns the {@link #categories}.
 * @return The {@link #categories}.
 */
public ArrayList<Category> getCategories() {
return categories;
}//getCategories()

/**
 * Sets the {@link #categories}.
 * @param categories The new {@link #categories} to assign.
 */
public void setCategories(ArrayList<Category> categories) {
this.categories = categories;
}//setCategories(ArrayList<Category> categories)

/**
 * Writes the object to the parcel.
 * @param dest The destination parcel.
 * @param flags Required flags for parcelable
 */
@Override
public void writeToParcel(Parcel dest, int flags) {
super.writeToParcel(dest, flags);
//Create a bundle for the categories
Bundle bundle = new Bundle();
bundle.putParcelableArrayList("categories", categories);
dest.writeBundle(bundle);
}//writeToParcel(Parcel dest, int flags)

/**
 * The Creator constant.
 */
public static final Parcelable.Creator<Checklist> CREATOR = new Parcelable.Creator<Checklist>() {

@Override
public Checklist[] newArray(int size) {
return new Checklist[size];
}//Checklist[] newArray(int size)

@Override
public Checklist createFromParcel(Parcel source) {
Checklist checklist = new Checklist();
checklist.setId(source.readString());
checklist.setName(source.readString());
// Fields are read in the order the base class writes them, before the categories Bundle.
checklist.setActive(source.readInt() == 1);
// The Category class loader lets the Bundle rebuild the Category objects it holds.
Bundle bundle = source.readBundle(Category.class.getClassLoader());
checklist.setCategories(bundle.getParcelableArrayList("categories"));

return checklist;
}//Checklist createFromParcel(Parcel source)
};

@Override
public void fromXml(Node node) {
NamedNodeMap nodeAttributes = node.getAttributes();
// Unlike Category, a missing or "null" id here is cleared to null, so a reused object won't keep
// an old id.
if (nodeAttributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute) != null &&
!nodeAttributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute).getNodeValue().equalsIgnoreCase("null"))
{
setId(nodeAttributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute).getNodeValue());
} else {
setId(null);
}//if (nodeAttributes.getNamedItem(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute) != null &&

// getElementsByTagName searches all descendants, so nested category elements are picked up too.
NodeList categoryNodes = ((Element)node).getElementsByTagName("category");

setCategories(new ArrayList<Category>());
for (int index = 0; index < categoryNodes.getLength(); index++)
{
Node categoryNode = categoryNodes.item(index);
if (categoryNode.getNodeType() == Node.ELEMENT_NODE)
{
Category category = new Category();
category.fromXml(categoryNode);
getCategories().add(category);
}//if (categoryNode.getNodeType() == Node.ELEMENT_NODE)
}//for

}//fromXml(Node node)

@Override
public String toXml() {
// When there is no id the element is written with no attributes at all.
StringBuilder xmlBuilder = new StringBuilder("\t<inventoryList ");
if (getId() != null)
{
xmlBuilder.append(MessageXmlFormat.ReturnMessage.ListContent.ServerListIDAttribute + "='");
xmlBuilder.append(getId());
xmlBuilder.append("'");
}
xmlBuilder.append(">\n");
if (getCategories() != null && getCategories().size() > 0)
{
for(Category category : getCategories())
{
xmlBuilder.append(category.toXml());
}
}

xmlBuilder.append("</inventoryList>\n");
return xmlBuilder.toString();
}//to_xml()

/**
 * Gets the Category from the list if there's any.
 * @param targetCategory The category to look for.
 * @return The category if there is any else, null.
 */
public Category findCategory(Category targetCategory)
{
if (categories != null && categories.size() > 0)
{
for(Category category : categories)
{
// Categories are matched by name, case-insensitively; the first match wins.
if (category.getName().equalsIgnoreCase(targetCategory.getName()))
{
return category;
}
}
}
return null;
}//findCategory(Category targetItem)

@Override
public int describeContents() {
return 0;
}

}//public class Checklist extends Item

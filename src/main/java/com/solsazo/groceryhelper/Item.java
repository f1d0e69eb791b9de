/*
 * Models a grocery entry with stock, shopping and reference quantities, a store and storage
 * location, an expiration date and a bounded history of store prices. The same state moves through
 * three forms: an Android Parcel, written by writeToParcel and read back in the same field order
 * by CREATOR; an XML element, built by toXml and read by fromXml; and in-memory duplicates made by
 * clone and copy. When XML is read, location and store are resolved by name against the
 * application's lists, so those lists need to be loaded before fromXml runs. addStorePrice keeps
 * the price list oldest first and bounded, and getPriceHistory relies on that order to print the
 * newest price first.
 */
package com.solsazo.groceryhelper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.Utility;
import com.solsazo.services.CommonXmlFormatConstants;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Item extends com.solsazo.common.Item {
	
	private boolean checked;
	private String note;
	
	//Quantity of the item that should be present
	private double quantity = 0;
	
	//Reference quantity for computing the quantity level
	private double maxQuantity = 1;
	
	//Quantity of the item that should be bought
	private double shopQuantity = 0;
	
	private String unit;
	private Location location;
	private Store store;
	private String category;
	/**
	 * Ordered oldest first: addStorePrice appends new entries at the end and trims from index 0,
	 * and getPriceHistory walks the list backwards. It stays null until a price is added or XML is
	 * read.
	 */
	private ArrayList<StorePrice> storePrices;

	/**
	 * Only clone and copy carry this flag; neither the parcel nor the XML form includes it, so it
	 * resets to false after either round trip.
	 */
	private boolean selected;
	
	private String barcode;
	
	private DateTime expirationDate;

	public Item() {
		super();
	}
	
	/**
	 * Unlike the no-argument constructor, this one marks the new item active.
	 */
	public Item(String value) {
		super();
		this.setName(value);
		this.setActive(true);
	}
	
	public double getQuantity() {
		return quantity;
	}
	/**
	 * Each of the three quantity setters passes its value through ApplicationUtility.roundDouble
	 * with 2; the parcel reader assigns the fields directly and skips this step.
	 */
	public void setQuantity(double quantity) {
		this.quantity = ApplicationUtility.roundDouble(quantity, 2);
	}
	
	public double getMaxQuantity() {
		return maxQuantity;
	}
	public void setMaxQuantity(double maxQuantity) {
		this.maxQuantity = ApplicationUtility.roundDouble(maxQuantity, 2);
	}
	
	public double getShopQuantity() {
		return shopQuantity;
	}
	public void setShopQuantity(double shopQuantity) {
		this.shopQuantity = ApplicationUtility.roundDouble(shopQuantity, 2);
	}	

	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}	
	
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}	
	
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}	

	public Store getStore() {
		return store;
	}
	public void setStore(Store store) {
		this.store = store;
	}		
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}		
	
	public ArrayList<StorePrice> getStorePrices() {
		return storePrices;
	}
	public void setStorePrices(ArrayList<StorePrice> storePrices) {
		this.storePrices = storePrices;
	}
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}	
	
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}		
	
	public DateTime getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(DateTime date) {
		this.expirationDate = date;
	}
	
	/**
	 * Divides the quantity by maxQuantity. A zero or negative maxQuantity is replaced by a divisor
	 * of 1.0, and a negative quantity is replaced by 1.0. For example, quantity 3 and maxQuantity
	 * 4 give 0.75; quantity 3 with maxQuantity 0 gives 3.0; quantity -1 with maxQuantity 4 gives
	 * 0.25. Nothing caps the result at 1.
	 */
	public Double getQuantityLevel() {
		Double divisor = 1.0;
		if(this.getMaxQuantity() > 0) {
			divisor = this.getMaxQuantity();
		}
		Double result = 1.0;
		if(this.getQuantity() >= 0) {
			result = this.getQuantity();
		}
		result = result / divisor;
		return result;
	}	
	
	/**
	 * An existing entry for the same store and the same bought-on date is replaced in place, and
	 * the method returns without trimming. Otherwise the list is cut so that it holds historyCount
	 * entries after the append.
	 */
	public void addStorePrice(StorePrice storePrice, int historyCount) {
		if(this.getStorePrices() == null) {
			this.setStorePrices(new ArrayList<StorePrice>());
		}
		
		for(int i=0; i < this.getStorePrices().size(); i++) {				
			if(this.getStorePrices().get(i).getStore().equals(storePrice.getStore()) &&
					this.getStorePrices().get(i).getBoughtOn().isSame(storePrice.getBoughtOn(), true)) {						
				this.getStorePrices().set(i, storePrice);
				return;
			}
		}		
		
		// Removal runs downward from index size - historyCount to 0, so each removal leaves the
		// indices still to be removed unshifted. For example, 5 entries with historyCount 3 lose
		// indices 2, 1 and 0, leaving 2, and the append brings the count back to 3. Below
		// historyCount, nothing is removed.
		int storePriceCount = this.getStorePrices().size();
		if(storePriceCount >= historyCount) {
			int toBeDeleted = storePriceCount - historyCount;
			for(int i = toBeDeleted; i >= 0; i--) {
				this.getStorePrices().remove(i);
			}		
		}
		this.getStorePrices().add(storePrice);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match createFromParcel field for field; that reader expects
		// the superclass part to be id, name and an active flag. Null note, unit and category are
		// written as empty strings, so they come back as "" rather than null.
		super.writeToParcel(dest, flags);
		dest.writeString(this.note == null ? "" : this.note);
		dest.writeDouble(this.quantity);
		dest.writeDouble(this.maxQuantity);
		dest.writeDouble(this.shopQuantity);
		dest.writeString(this.unit == null ? "" : this.unit);	
		dest.writeInt(this.checked ? 1 : 0);
		dest.writeParcelable(this.location, flags);	
		dest.writeParcelable(this.store, flags);	
		dest.writeString(this.category == null ? "" : this.category);
		// The active flag is written a second time; the reader sets it from both copies, and this
		// later value is the one that stays.
		dest.writeInt(this.isActive() ? 1 : 0);
		dest.writeString(this.barcode);
		dest.writeString((this.expirationDate != null ? 
				DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.expirationDate) : ""));
		// The price list travels in a Bundle under the key storePrices, and the reader looks it up
		// by that same key.
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("storePrices", storePrices);
		dest.writeBundle(bundle);
	}
	
	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel source) {
			// Fields are assigned directly here, so the quantities read back are not rounded.
			Item value = new Item();
			value.setId(source.readString());
			value.setName(source.readString());
			value.setActive(source.readInt() == 1);	
			value.note = source.readString();
			value.quantity = source.readDouble();
			value.maxQuantity = source.readDouble();
			value.shopQuantity = source.readDouble();
			value.unit = source.readString();
			value.checked = source.readInt() == 1;
			value.location = source.readParcelable(Location.class.getClassLoader());	
			value.store = source.readParcelable(Store.class.getClassLoader());
			value.category = source.readString();
			value.setActive(source.readInt() == 1);
			value.barcode = source.readString();
			String expirationDate = source.readString();
			// An empty string, which the writer uses for a missing date, becomes null.
			value.expirationDate = expirationDate != null && 
					!expirationDate.equalsIgnoreCase("") ? 
							DateTime.parse(DateTime.DateTimeFormatType.LongDateTime, expirationDate) : null;
			// The StorePrice class loader lets the bundle rebuild its StorePrice entries.
			Bundle storePriceBundle = source.readBundle(StorePrice.class.getClassLoader());
			value.storePrices = storePriceBundle.getParcelableArrayList("storePrices");			
			return value;
		}
		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};
	
	@Override
	public void fromXml(Node node)
	{
		super.fromXml(node);
		NamedNodeMap attributes = node.getAttributes();
		
		// An id given as the literal text null, in any letter case, is ignored, and the id stays
		// as the superclass left it.
		if(attributes.getNamedItem(CommonXmlFormatConstants.ServerID) != null && 
				!attributes.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue().equalsIgnoreCase("null")) {
			this.setId(attributes.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue());
		}	
		if(attributes.getNamedItem("name") != null) {
			this.setName(attributes.getNamedItem("name").getNodeValue());
		}	
		if(attributes.getNamedItem("quantity") != null) {
			// Double.parseDouble throws NumberFormatException on a malformed value, which ends the
			// read part-way through.
			this.setQuantity(Double.parseDouble(attributes.getNamedItem("quantity").getNodeValue()));
		}
		if(attributes.getNamedItem("maxQuantity") != null) {
			this.setMaxQuantity(Double.parseDouble(attributes.getNamedItem("maxQuantity").getNodeValue()));
		}
		if(attributes.getNamedItem("shopQuantity") != null) {
			this.setShopQuantity(Double.parseDouble(attributes.getNamedItem("shopQuantity").getNodeValue()));
		}
		if(attributes.getNamedItem("unit") != null) {
			this.setUnit(attributes.getNamedItem("unit").getNodeValue());
		}
		if(attributes.getNamedItem("note") != null) {
			this.setNote(attributes.getNamedItem("note").getNodeValue());
		}
		if(attributes.getNamedItem("isChecked") != null) {
			this.setChecked(Boolean.parseBoolean(attributes.getNamedItem("isChecked").getNodeValue()));
		}
		// A missing isActive attribute makes the item active.
		if(attributes.getNamedItem("isActive") != null) {
			this.setActive(Boolean.parseBoolean(attributes.getNamedItem("isActive").getNodeValue()));
		}
		else {
			this.setActive(true);
		}
		if(attributes.getNamedItem("barcode") != null) {
			this.setBarcode(attributes.getNamedItem("barcode").getNodeValue());
		}
		if(attributes.getNamedItem("expirationDate") != null) {
			// Accepts either a long date or a long date-time, parsed with Locale.US; toXml always
			// writes the long date-time form.
			this.setExpirationDate(DateTime.parse((DateTime.isLongDate(attributes.getNamedItem("expirationDate").getNodeValue()) ? 
					DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime),
					attributes.getNamedItem("expirationDate").getNodeValue(), Locale.US));
		}
		
		//resolve location and store by name
		GroceryHelperApplication application = (GroceryHelperApplication) GroceryHelperApplication.getInstance();	
		if(attributes.getNamedItem("location") != null) {
			String attributeName = attributes.getNamedItem("location").getNodeValue();
			// Location and store are looked up by name through ListActivity.findAttribute in the
			// application's lists, then cast to their types.
			this.setLocation((Location)ListActivity.findAttribute(application.getLocations(), attributeName));
		}
		if(attributes.getNamedItem("store") != null) {
			String attributeName = attributes.getNamedItem("store").getNodeValue();
			this.setStore((Store)ListActivity.findAttribute(application.getStores(), attributeName));
		}
		//Load StorePrices
		NodeList prices = ((Element)node).getElementsByTagName("storePrice");
		// Any earlier prices are discarded. getElementsByTagName matches storePrice elements at
		// any depth below this node, not only direct children.
		this.setStorePrices(new ArrayList<StorePrice>());
		for(int j=0;j < prices.getLength(); j++)
		{	
			Node priceNode = prices.item(j);
			if(priceNode.getNodeType() == Node.ELEMENT_NODE){
				StorePrice storePrice = new StorePrice();
				storePrice.fromXml(priceNode);
				this.getStorePrices().add(storePrice);
			}
		}
	}

	@Override
	public String toXml() {
		// Every attribute after name begins by closing the previous value's quote, and the final
		// "'>" closes the quote left open by the last value. Text values go through
		// Utility.HtmlEncode, but the id does not. For example, an item named Milk with quantity 2
		// produces name='Milk' quantity='2.0' in its start tag, then one nested element per store
		// price, then the closing tag.
		StringBuilder builder = new StringBuilder();
		builder.append("\t\t<item ");
		
		if(this.getId() != null) {
			builder.append(CommonXmlFormatConstants.ServerID + "='");
			builder.append(this.getId());
			builder.append("' ");
		}								
		builder.append("name='");
		builder.append(Utility.HtmlEncode(this.getName()));
		
		builder.append("' quantity='");
		builder.append(Double.toString(this.getQuantity()));
		
		builder.append("' maxQuantity='");
		builder.append(Double.toString(this.getMaxQuantity()));
		
		builder.append("' shopQuantity='");
		builder.append(Double.toString(this.getShopQuantity()));
		
		if(this.getUnit() != null) {
			builder.append("' unit='");
			builder.append(Utility.HtmlEncode(this.getUnit()));
		}	
		if(this.getNote() != null) {
			builder.append("' note='");
			builder.append(Utility.HtmlEncode(this.getNote()));
		}	
		builder.append("' isChecked='");
		builder.append(Boolean.toString(this.isChecked()));
		
		builder.append("' isActive='");
		builder.append(Boolean.toString(this.isActive()));
		
		if(this.getBarcode() != null) {
			builder.append("' barcode='");
			builder.append(Utility.HtmlEncode(this.getBarcode()));
		}
		
		// Location and store are written by name only, which matches how fromXml resolves them.
		if(this.getLocation() != null) {
			builder.append("' location='");
			builder.append(Utility.HtmlEncode(this.getLocation().getName()));
		}	
		if(this.getStore() != null) {
			builder.append("' store='");
			builder.append(Utility.HtmlEncode(this.getStore().getName()));
		}		
		if(this.getExpirationDate() != null) {
			builder.append("' expirationDate='");
			builder.append(DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.getExpirationDate(), Locale.US));
		}
		
		builder.append("'>\n");
		
		if(this.getStorePrices() != null && this.getStorePrices().size() > 0) {
			for(StorePrice storePrice : this.getStorePrices()) {
				builder.append(storePrice.toXml());
			}
		}
		
		builder.append("\t\t</item>\n");
		return builder.toString();
	}
	
	/**
	 * Does not copy the id. Location, store and expiration date are shared references. A non-empty
	 * price list is rebuilt with each StorePrice cloned, while a null or empty list is shared as
	 * it is.
	 */
	public Item clone() {
		Item item = new Item();
		item.setName(this.getName());
		item.setNote(this.getNote());
		item.setQuantity(this.getQuantity());
		item.setMaxQuantity(this.getMaxQuantity());
		item.setShopQuantity(this.getShopQuantity());
		item.setUnit(this.getUnit());
		item.setLocation(this.getLocation());
		item.setStore(this.getStore());
		item.setChecked(this.isChecked());
		item.setSelected(this.isSelected());
		item.setActive(this.isActive());
		item.setBarcode(this.getBarcode());
		item.setExpirationDate(this.getExpirationDate());
		
		if(this.getStorePrices() != null && this.getStorePrices().size() > 0) {
			item.setStorePrices(new ArrayList<StorePrice>());
			for(StorePrice storePrice : this.getStorePrices()) {
				item.getStorePrices().add(storePrice.clone());
			}
		} else {
			item.setStorePrices(this.getStorePrices());
		}
		
		return item;
	}
	
	/**
	 * Overwrites this item's state with the other item's, including its id. The price list is
	 * shared rather than copied, so a later change made through either item affects both.
	 */
	public void copy(Item item)
	{
		this.setId(item.getId());
		this.setName(item.getName());
		this.setNote(item.getNote());
		this.setQuantity(item.getQuantity());
		this.setMaxQuantity(item.getMaxQuantity());
		this.setShopQuantity(item.getShopQuantity());
		this.setUnit(item.getUnit());
		this.setLocation(item.getLocation());
		this.setStore(item.getStore());
		this.setChecked(item.isChecked());
		this.setSelected(item.isSelected());
		this.setActive(item.isActive());
		this.setBarcode(item.getBarcode());
		this.setExpirationDate(item.getExpirationDate());
		this.setStorePrices(item.getStorePrices());
	}
	
	/**
	 * Walks the price list from its end, so entries appear newest first, one getStorePrice value
	 * per line. An item without prices yields None.
	 */
	public String getPriceHistory() {
		final String NEWLINE = "\n";
		StringBuilder history = new StringBuilder();
		if(this.getStorePrices() != null && this.getStorePrices().size() > 0) {
			for(int i = this.getStorePrices().size() - 1; i >= 0; i--) {
				if(!history.toString().equalsIgnoreCase("")) {
					history.append(NEWLINE);
				}
				history.append(this.getStorePrices().get(i).getStorePrice());
			}			
		} else {
			history.append("None");
		}			
		return history.toString();
	}
	
	/**
	 * Requires a non-null expirationDate; otherwise this throws NullPointerException. An item
	 * counts as expired when its date is not after today.
	 */
	public boolean isExpired() {
		return !this.expirationDate.after(DateTime.today(), true);
	}
	
	/**
	 * Applies the same test against DateTime.today() after addDays(2), so an item expiring within
	 * that window qualifies, and so does one that has already expired.
	 */
	public boolean isAboutToExpire() {
		DateTime date = DateTime.today();
		date.addDays(2);		
		return !this.expirationDate.after(date, true);
	}
}

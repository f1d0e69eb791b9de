/*
 * Records one purchase price: store, price, quantity, unit and purchase date, where the date
 * defaults to today. Price and quantity set through the setters are rounded to two decimals, so
 * values read back from XML or a parcel are rounded too. An instance can be turned into a display
 * string, written to and read from a storePrice XML element, and written to and read from a
 * parcel; both the XML and the parcel carry the date in the LongDate format.
 */
package com.solsazo.groceryhelper;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.Utility;

import java.text.NumberFormat;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StorePrice implements Parcelable {
	private String store;
	private double price;
	private double quantity;
	private String unit;
	private DateTime boughtOn;
	
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public double getPrice() {
		return price;
	}
	/**
	 * Rounds to two decimals through roundDouble; the four-argument constructor assigns price and
	 * quantity directly, without rounding.
	 */
	public void setPrice(double price) {
		this.price = ApplicationUtility.roundDouble(price, 2);
	}
	public double getQuantity() {
		return quantity;
	}
	public void setQuantity(double quantity) {
		this.quantity = ApplicationUtility.roundDouble(quantity, 2);
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public DateTime getBoughtOn() {
        return boughtOn;
    }
    public void setBoughtOn(DateTime boughtOn) {
        this.boughtOn = boughtOn;
    }
    
    public StorePrice(){
        boughtOn = DateTime.today();
    }
	
	public StorePrice(String store, double price, double quantity, String unit){
		this.store = store;
		this.price = price;
		this.quantity = quantity;
		this.unit = unit;
		boughtOn = DateTime.today();
	}
	
	/**
	 * Builds the short date, then a dash and the store when the store is not null, then a space,
	 * the device currency symbol with the price, a slash, the quantity, a space and the unit.
	 */
	public String getStorePrice(){
 	    StringBuilder sb = new StringBuilder();
 	    sb.append(DateTime.format(DateTime.DateTimeFormatType.ShortDate, this.getBoughtOn()));
		if (this.getStore() != null)
			sb.append("-" + this.getStore());
		sb.append(" " + NumberFormat.getCurrencyInstance().getCurrency().getSymbol() + ApplicationUtility.currencyToString(this.getPrice()))
			.append("/" + ApplicationUtility.doubleToString(this.getQuantity())).append(" " + this.getUnit());
			
		return sb.toString();
	}
//-----------------------------------------------------START: XML---------------------------------------------------	
    
    public String toXml() {
        // The store and the unit are HTML-encoded.
        return "\t\t<storePrice store='" + Utility.HtmlEncode(this.getStore()) +
                "' quantity='" + Double.toString(this.getQuantity()) +
                "' price='" + Double.toString(this.getPrice()) +
                "' unit='" + Utility.HtmlEncode(this.getUnit()) +
                "' boughtOn='" + DateTime.format(DateTime.DateTimeFormatType.LongDate, this.getBoughtOn())  + "'/>\n";
        
    }
    
    /**
     * Reads the store, quantity, price, unit and boughtOn attributes that toXml writes; a missing
     * attribute leaves its field unchanged, so a missing boughtOn keeps the date already set.
     * Numbers go through the setters and are rounded, and Double.parseDouble throws
     * NumberFormatException on non-numeric text.
     */
    public void fromXml(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes.getNamedItem("store") != null)
            this.setStore(attributes.getNamedItem("store").getNodeValue());
        if (attributes.getNamedItem("quantity") != null)
            this.setQuantity(Double.parseDouble(attributes.getNamedItem("quantity").getNodeValue()));
        if (attributes.getNamedItem("price") != null)
            this.setPrice(Double.parseDouble(attributes.getNamedItem("price").getNodeValue()));
        if (attributes.getNamedItem("unit") != null)
            this.setUnit(attributes.getNamedItem("unit").getNodeValue());
        if (attributes.getNamedItem("boughtOn") != null)
            this.setBoughtOn(DateTime.parse(DateTime.DateTimeFormatType.LongDate, attributes.getNamedItem("boughtOn").getNodeValue()));
        
    }
    
//-----------------------------------------------------END: XML-----------------------------------------------------    

    
	public static final Creator<StorePrice> CREATOR = new Creator<StorePrice>() {
        // Reads in the order writeToParcel writes (store, quantity, price, unit, then date), so
        // the two methods must change together; the date is parsed back from its LongDate text.
        @Override
        public StorePrice createFromParcel(final Parcel in) {
            StorePrice m = new StorePrice();
            m.setStore(in.readString());
            m.setQuantity(in.readDouble());
            m.setPrice(in.readDouble());
            m.setUnit(in.readString());
            m.setBoughtOn(DateTime.parse(DateTime.DateTimeFormatType.LongDate, in.readString()));
            return m;
        }

        @Override
        public StorePrice[] newArray(final int size) {
            return new StorePrice[size];
        }
    };

    /**
     * Zero, because no file descriptors are written.
     */
    @Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.store);
		dest.writeDouble(this.quantity);
		dest.writeDouble(this.price);
		dest.writeString(this.unit);
		dest.writeString(DateTime.format(DateTime.DateTimeFormatType.LongDate, this.boughtOn)); 
	}
	
	/**
	 * Copies through the four-argument constructor, then replaces that constructor's today date
	 * with this instance's boughtOn.
	 */
	@Override
	public StorePrice clone(){
		StorePrice newStorePrice = new StorePrice(store, price, quantity, unit);
		newStorePrice.setBoughtOn(boughtOn);
		return newStorePrice;
		
	}
}

/*
 * Caches the location, store and unit attribute lists for the whole app and loads each one lazily
 * from its system XML file through DataHelper. Every read sorts the list, and the lists feed the
 * spinner adapters. editAttribute starts the AttributeList activity, and saveAttribute(Intent)
 * takes its result, updates the matching cache and writes the list back to its file. onCreate sets
 * the provider name and content URI and creates the DataHelper, so saveAttribute needs onCreate to
 * have run first.
 */
package com.solsazo.groceryhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.solsazo.common.ListApplication;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;

import java.util.ArrayList;
import java.util.Collections;

public class GroceryHelperApplication extends ListApplication
{
	public static final String InventoryListType = "Inventorylist";
	public static final String ShoppingListType = "Shoppinglist";
	
	private ArrayList<Attribute> locations = null;
	private ArrayList<Attribute> stores = null;
	private ArrayList<Attribute> units = null;
	
	private DataHelper dataHelper;
	
	/*
	 * Getter and Setter for location, store, unit
	 */
	public ArrayList<Attribute> getLocations()
	{
		// An empty list counts as not loaded, so the next read tries the file again; loadAttribute
		// returns null when parsing fails.
		if(locations == null || locations.size() <= 0)
			locations = DataHelper.loadAttribute(Attribute.ATTRIBUTE_LOCATION);
		
		// The list is sorted in place, so callers that kept the list from an earlier call also see
		// the new order.
		if(locations != null)
			Collections.sort(locations);
		
		return locations;
	}
	
	public void setLocations(ArrayList<Attribute> locations)
	{
		this.locations = locations;
	}
	
	public ArrayList<Attribute> getStores()
	{
		if(stores == null || stores.size() <= 0)
			stores = DataHelper.loadAttribute(Attribute.ATTRIBUTE_STORE);
		
		if(stores != null)
			Collections.sort(stores);
		
		return stores;
	}

	public void setStores(ArrayList<Attribute> stores)
	{
		this.stores = stores;
	}
	
	public ArrayList<Attribute> getUnits()
	{
		if(units == null || units.size() <= 0)
			units = DataHelper.loadAttribute(Attribute.ATTRIBUTE_UNIT);
		
		if(units != null)
			Collections.sort(units);
		
		return units;
	}

	public void setUnits(ArrayList<Attribute> units)
	{
		this.units = units;
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
		
		// Overwrite with grocery helper provider name
		PROVIDER_NAME = "com.solsazo.groceryhelpersyncprovider";
		// The URI is built from PROVIDER_NAME, so the name must be assigned first.
		CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + UriHelper.URI_LIST);
		
		// initialize data helper
		dataHelper = new DataHelper(context);
	}

	public ArrayAdapter<CharSequence> getAttributeSpinnerAdapter(Context context, int attributeType)
	{
		ArrayAdapter<CharSequence> result = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
		refreshAttributeSpinnerAdapter(attributeType, result);
		result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						
		return result;
	}
	
	public void refreshAttributeSpinnerAdapter(int attributeType, ArrayAdapter<CharSequence> result)
	{
		result.clear();

		// For any type other than these three, attrs stays an empty list and the adapter ends up
		// empty.
		ArrayList<Attribute> attrs = new ArrayList<Attribute>();
		
		switch(attributeType)
		{
		case Attribute.ATTRIBUTE_LOCATION:
			attrs = this.getLocations();
			break;
		case Attribute.ATTRIBUTE_STORE:
			attrs = this.getStores();
			break;
		case Attribute.ATTRIBUTE_UNIT:
			attrs = this.getUnits();
			break;
		}
		
		if(attrs != null)
		{
			// The adapter holds only the names, in the order the getter sorted them.
			for(Attribute attr : attrs)
				result.add(attr.getName());
		}
	}
	
	/**
	 * Request code passed to startActivityForResult, so the result from AttributeList can be told
	 * apart from other results.
	 */
	public final static int ATTRIBUTE_LIST = 24;
	public OnAttributeRenamedListener onAttributeRenamedListener;
	public void editAttribute(Activity activity, int attributeType, ArrayList<Attribute> attributes)
    {
        // set up the attribute list activity
		Intent newListIntent = new Intent(activity, AttributeList.class);
		Bundle extras = new Bundle();
		// saveAttribute(Intent) reads the same "attributes" and "attributeType" keys, so both
		// sides must change together.
		extras.putParcelableArrayList("attributes", attributes);
		newListIntent.putExtras(extras);
		newListIntent.putExtra("attributeType", attributeType);
        activity.startActivityForResult(newListIntent, 
        		ATTRIBUTE_LIST);
    }
    
    /* 
     * after editing location, store, unit
     * @return attribute type: to indicate which type of attribute is updated
     */
    public int saveAttribute(Intent intent)
    {
    	Bundle extras = intent.getExtras();
    	ArrayList<Attribute> modifiedAttributes = extras.getParcelableArrayList("attributes");
    	int attributeType = extras.getInt("attributeType");
    	
    	// A type that is not one of the three updates no cache, but the list is still passed to
    	// the data helper below.
    	switch(attributeType)
    	{
    	case Attribute.ATTRIBUTE_LOCATION:
    		this.setLocations(modifiedAttributes);
    		break;
    	case Attribute.ATTRIBUTE_STORE:
    		this.setStores(modifiedAttributes);
    		break;
    	case Attribute.ATTRIBUTE_UNIT:
    		this.setUnits(modifiedAttributes);
    		break;
    	default:
    		break;
    	}
    	
    	// The data helper writes only non-empty lists, so if the list is emptied the cache is
    	// cleared but the file keeps the old items, and the next getter call loads them again.
    	this.dataHelper.saveAttribute(modifiedAttributes, attributeType);
    	
    	return attributeType;
    }

	@Override
	public String getListContentForSyncing(String listTypeName, ParameterHelper params) 
	{
		return null;
	}

	@Override
	public void setListContentFromSyncing(String listTypeName, ParameterHelper params, String listContent) 
	{
	}
}

package com.solsazo.groceryhelper;

import android.content.Context;

import com.solsazo.common.OnListSavedListener;
import com.solsazo.services.ListContentXmlFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataHelper extends com.solsazo.common.DataHelper
{
	private OnListSavedListener onListSavedListener = null;
	private OnAttributeSavedListener onAttributeSavedListener = null;
	public static String FULLPATH_INVENTORY;
	public static String FULLPATH_SHOPPING;
	
	public DataHelper(Context context) 
	{
		super(context);
		// These paths are static but set in each constructor, so the last DataHelper created
		// decides the folder for every instance and for the static methods.
		FULLPATH_INVENTORY = FULLPATH + context.getString(R.string.path_inventory);
		FULLPATH_SHOPPING = FULLPATH + context.getString(R.string.path_shopping);
	}
	
	@Override
	public void setOnListSavedListener(OnListSavedListener onListSavedListener)
	{
		this.onListSavedListener = onListSavedListener;
	}
	
	public void setOnAttributeSavedListener(OnAttributeSavedListener onAttributeSavedListener)
	{
		this.onAttributeSavedListener = onAttributeSavedListener;
	}
	
	/**
	 * this is a readchecklist method which parse the xml file to a checklist object
	 * => It reads data from the sd-card's xml file, then
	 *    add that info to the passing checklist object
	 *    
	 * @param listName
	 * @param list
	 * @param isLoadForShopping indicate whether we load for shopping list or inventory list
	 */
	public void loadList(String listName, Checklist list, boolean isLoadForShopping)
	{
		// append .xml if necessary
		if(!listName.endsWith(".xml"))
			listName += ".xml";
		
		// init the Categories for Checklist if necessary 
		if(list.getCategories() == null)
			list.setCategories(new ArrayList<Category>());
		
		// Categories are cleared before parsing, so if the file is missing or unreadable the list
		// is left empty rather than holding stale categories.
		list.getCategories().clear();

		// load data from xml file
		try 
		{
	    	String filePath;
	    		    		
	    	if(isLoadForShopping)
	    		filePath = FULLPATH_SHOPPING + File.separator + listName;
	    	else
	    		filePath = FULLPATH_INVENTORY + File.separator + listName;
	    		    	
	    	File xmlFile = new File(filePath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db  = dbFactory.newDocumentBuilder();

            Document xmlDoc = db.parse(xmlFile);
    	    xmlDoc.getDocumentElement().normalize();
    	    
    	    // call the parse method of Checklist
    	    list.fromXml(xmlDoc.getDocumentElement());
		}
		catch(Exception err)
		{
			// Load failures are only printed; callers cannot tell an empty list from a failed
			// load.
			err.printStackTrace();
		}
	}
	
	public boolean saveList(String listName, Checklist list, boolean isSaveToShopping)
	{
		return saveList(listName, list, isSaveToShopping, true, true);
	}
	
	/**
	 * this is a savechecklist method which covert checklist object & its rows to an xml file
	 * => It writes data from the passing checklist object to sd-card's xml file
	 * 
	 * @param listName
	 * @param list
	 * @param isSaveToShopping
	 * @return false if writing the list failed
	 */
	public boolean saveList(String listName, Checklist list, boolean isSaveToShopping, boolean notifyNewContent, boolean showError)
	{
		// An empty inventory list is treated as saved without touching its file, so an existing
		// inventory file keeps its old content; shopping lists are always written, even when
		// empty.
		if(list != null && (list.getCategories() == null || list.getCategories().size() <= 0) && !isSaveToShopping)
			return true;
		
		boolean result = true;
		
		try 
		{
			// append .xml if necessary
			if(!listName.endsWith(".xml"))
				listName += ".xml";
			
			StringBuilder xmlChecklistNode = new StringBuilder();
			xmlChecklistNode.append(list.toXml());
			
			//write the content to the file only if the sd card is writable and have enough available space
			if (root.canWrite() && checkAvailableSpace(xmlChecklistNode.toString())) 
			{
				String filePath;
				if(isSaveToShopping)
					filePath = FULLPATH_SHOPPING;
				else
					filePath = FULLPATH_INVENTORY;
				File checklistFile = new File(filePath, listName);
				// FileWriter truncates any existing file, so the whole list is rewritten on every
				// save.
				FileWriter filewriter = new FileWriter(checklistFile);
				BufferedWriter out = new BufferedWriter(filewriter);
				try { out.write(xmlChecklistNode.toString()); } finally { out.close(); }
				
				// fire the on listsaved event
				if(notifyNewContent && this.onListSavedListener != null)
					this.onListSavedListener.onListSaved();
			}
			else
			{
				result = false;
				if(showError)
					applicationUtility.showAlertDialog(R.string.messageFailToSaveList);
			}
		}
		catch (Exception e) 
		{
			result = false;
			if(showError)
				applicationUtility.showAlertDialog(R.string.messageFailToSaveList);
		}
		
		return result;
	}
	
	public static ArrayList<Attribute> loadAttribute(int type)
    {
		ArrayList<Attribute> result = null;
					
		try 
		{
	    	// The file name is built from the type, e.g. a type string of "store" gives FULLPATH +
	    	// "system_store.xml", the same name saveAttribute writes.
	    	String fileName = FULLPATH + "system_" + Attribute.getAttributeTypeString(type) + ".xml";
	    	
	    	File xmlFile = new File(fileName);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db  = dbFactory.newDocumentBuilder();

            Document xmlDoc = db.parse(xmlFile);
    	    xmlDoc.getDocumentElement().normalize();
    	    NodeList xmlItems = xmlDoc.getElementsByTagName("item");

    	    result = parseAttribute(type, xmlItems);
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
		// Returns null when the file is missing or cannot be parsed, not an empty list; callers
		// must check for null.
		return result;
    }
    
    private static ArrayList<Attribute> parseAttribute(int type, NodeList xmlItems)
    {
    	ArrayList<Attribute> result = new ArrayList<Attribute>();
    	  
	    for(int j=0; j < xmlItems.getLength(); j++)
    	{
    		Node xmlItem = xmlItems.item(j);        		
        	// Text and comment nodes are skipped, so only element children become attributes.
        	if (xmlItem.getNodeType() == Node.ELEMENT_NODE)
        	{
        		Attribute attr = null;
        		// Locations and stores get their own subclasses; anything else is a plain attribute
        		switch (type) 
        		{
				case Attribute.ATTRIBUTE_LOCATION:
					attr = new Location();
					break;
				case Attribute.ATTRIBUTE_STORE:
					attr = new Store();
					break;
				default:
					attr = new Attribute();
					break;
				}
        		
        		attr.fromXml(xmlItem);
        		result.add(attr);
        	}
    	}
	    
	    return result;
    }
    
    public void saveAttribute(ArrayList<Attribute> attributes, int type)
    {
    	// A null or empty list is never written, so the last non-empty set of attributes stays on
    	// disk.
    	if(attributes != null && attributes.size() > 0)
    	{
    		try 
    		{			
    			StringBuilder xmlContent = new StringBuilder();
    			String attributeType = Attribute.getAttributeTypeString(type);
    			
    			xmlContent.append("<" + attributeType + "List>");
    			for(Attribute attr : attributes)
    				xmlContent.append(attr.toXml());
    			xmlContent.append("</" + attributeType + "List>");
 
    			//write the content to the file only if the sd is writable
    			if (root.canWrite()) 
    			{
    				File attributeFile = new File(FULLPATH, "system_" + attributeType + ".xml");
    				FileWriter filewriter = new FileWriter(attributeFile);
    				BufferedWriter out = new BufferedWriter(filewriter);
    				try { out.write(xmlContent.toString()); } finally { out.close(); }
    			}
    			
    			// The listener fires even when the card was not writable and nothing was written.
    			if(this.onAttributeSavedListener != null)
    				this.onAttributeSavedListener.onAttributeSaved(type);
    		}
    		catch (Exception e) 
    		{
    			applicationUtility.showAlertDialog(R.string.messageFailToSaveList);
    		}
    	}
    }
    
    public boolean setContentFromSyncing(String listFileName, String listId, String listContent, Checklist checklist, boolean isShoppingList, boolean noReplaceItems)
    {
    	boolean result = false;
    	try
    	{
	    	if(!listFileName.endsWith(".xml"))
	    		listFileName += ".xml";
	    	
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// synced content comes from outside: refuse DTDs and entity expansion
			try
			{
				// Not every parser supports this feature; if it throws, parsing continues with
				// only entity expansion switched off.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException ignored)
			{
			}
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder db = dbFactory.newDocumentBuilder();
			InputSource ins = new InputSource();
		    ins.setCharacterStream(new StringReader(listContent));
		    
		    Document inputDom = db.parse(ins);
		    // read the location, store and unit lists
	    	NodeList xmlConfigList = inputDom.getElementsByTagName(ListContentXmlFormat.ConfigurationElement.ElementName);
	    	// Only the first configuration element is read; any later ones are ignored.
	    	if(xmlConfigList != null && xmlConfigList.getLength() > 0)
	    	{
	    		NodeList xmlLocations = ((Element)xmlConfigList.item(0)).getElementsByTagName("locationList");
	    		NodeList xmlStores = ((Element)xmlConfigList.item(0)).getElementsByTagName("storeList");
	    		NodeList xmlUnits = ((Element)xmlConfigList.item(0)).getElementsByTagName("unitList");
	    		
	    		GroceryHelperApplication app = (GroceryHelperApplication)GroceryHelperApplication.getInstance();
	    		
	    		// In merge mode existing attributes are kept and only new names are added;
	    		// otherwise each type found in the content fully replaces the stored list and the
	    		// in-memory one.
	    		if(noReplaceItems)
	    		{
	    			// merge the existing location with the new one
	    			mergeAttributes(xmlLocations, 1, app.getLocations());
	    			// merge the existing store with the new one
	    			mergeAttributes(xmlStores, 2, app.getStores());
	    			// merge the existing unit with the new one
	    			mergeAttributes(xmlUnits, 3, app.getUnits());
	    		}
	    		else
	    		{
		    		if(xmlLocations != null && xmlLocations.getLength() > 0)
		    		{
		    			ArrayList<Attribute> locations = parseAttribute(Attribute.ATTRIBUTE_LOCATION, ((Element)xmlLocations.item(0)).getElementsByTagName("item"));
		    			saveAttribute(locations, Attribute.ATTRIBUTE_LOCATION);
		    			app.setLocations(locations);
		    		}
		    		if(xmlStores != null && xmlStores.getLength() > 0)
		    		{
		    			// write the stores
		    			ArrayList<Attribute> stores = parseAttribute(Attribute.ATTRIBUTE_STORE, ((Element)xmlStores.item(0)).getElementsByTagName("item"));
		    			saveAttribute(stores, Attribute.ATTRIBUTE_STORE);
		    			app.setStores(stores);
		    		}
		    		if(xmlUnits != null && xmlUnits.getLength() > 0)
		    		{
		    			// write the units
		    			ArrayList<Attribute> units = parseAttribute(Attribute.ATTRIBUTE_UNIT, ((Element)xmlUnits.item(0)).getElementsByTagName("item"));
		    			saveAttribute(units, Attribute.ATTRIBUTE_UNIT);
		    			app.setUnits(units);
		    		}
	    		}
	    	}
	    	    	
	    	// the checklist should have the categories to go with it
	    	NodeList xmlInventoryList = inputDom.getElementsByTagName("inventoryList");
	    	if(xmlInventoryList != null && xmlInventoryList.getLength() > 0)
	    	{
	    		// A list is only applied and saved when it has at least one category, so an empty
	    		// synced list never overwrites local data.
	    		if(((Element)xmlInventoryList.item(0)).getElementsByTagName("category").getLength() > 0)
	    		{
	    			checklist.fromXml(xmlInventoryList.item(0));
		    		checklist.setId(listId);

		    	    // Saves quietly, with no listener call and no error dialog, since this runs
		    	    // during syncing.
		    	    saveList(listFileName, checklist, isShoppingList, false, false);
	    		}
	    	}
	    	
	    	// True only when parsing and every step above finished without an exception; any
	    	// failure is swallowed and returns false.
	    	result = true;
    	}
    	catch(Exception err)
    	{
    	}
    	
    	return result;
    }
    
    /**
     * Adds each parsed attribute whose name is not already present, comparing names without case,
     * then saves the whole merged list; existingAttributes is changed in place.
     */
    private void mergeAttributes(NodeList xmlAttributeList, int type, ArrayList<Attribute> existingAttributes)
    {
    	// add the new attributes that are not in the existing list yet
		if(xmlAttributeList != null && xmlAttributeList.getLength() > 0)
		{
			ArrayList<Attribute> newAttributes = parseAttribute(type, ((Element)xmlAttributeList.item(0)).getElementsByTagName("item"));
			for(Attribute attr : newAttributes)
			{
				int index = getAttributePosition(existingAttributes, attr);
				if(index < 0)
					existingAttributes.add(attr);
			}
			saveAttribute(existingAttributes, type);
		}
    }
    
    public String getContentForSyncing(String listPath, String listName)
    {
		StringBuilder sbContentForSyncing = new StringBuilder();
		// attach the list and the location, store and unit lists
		try
		{
			sbContentForSyncing.append("<" + ListContentXmlFormat.ElementName + ">");
			sbContentForSyncing.append(readContentFromFile(listPath, listName));

			sbContentForSyncing.append("<" + ListContentXmlFormat.ConfigurationElement.ElementName + ">");
			sbContentForSyncing.append(readContentFromFile(FULLPATH, "system_location"));
			sbContentForSyncing.append(readContentFromFile(FULLPATH, "system_store"));
			sbContentForSyncing.append(readContentFromFile(FULLPATH, "system_unit"));
			sbContentForSyncing.append("</" + ListContentXmlFormat.ConfigurationElement.ElementName + ">");
			
			sbContentForSyncing.append("</" + ListContentXmlFormat.ElementName + ">");
		}
		catch(Exception err)
		{
		}
		
		// On any read failure the partly built content is returned as is, so the text may be
		// incomplete XML.
		return sbContentForSyncing.toString();
    }
    
    public void updateAllExistingList(String oldName, String newName, String operation)
    {
    	// update all existing inventory list
		updateExistingList(oldName, newName, operation, FULLPATH_INVENTORY + File.separator);
    	// update all existing shopping list
		updateExistingList(oldName, newName, operation, FULLPATH_SHOPPING + File.separator);
    }
    
    public static int getAttributePosition(ArrayList<Attribute> sources, Attribute attr)
    {
    	return getAttributePosition(sources, attr.getName());
    }
    
    /**
     * Names are compared ignoring case, so "Milk" and "milk" count as the same; returns the first
     * match or -1.
     */
    public static int getAttributePosition(ArrayList<Attribute> sources, String value)
    {
    	for(int i = 0; i < sources.size(); i++)
    	{
    		if(sources.get(i).getName().equalsIgnoreCase(value))
    			return i;
    	}
    	
    	return -1;
    }
}

/*
 * Renders each attribute in a plain list as a row showing its name. It inflates the given layout
 * resource into a fresh LinearLayout wrapper, or reuses a recycled row.
 */
package com.solsazo.groceryhelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AttributeAdapter extends ArrayAdapter<Attribute> {
	Context context; 
    int resource; 
    
	public AttributeAdapter(Context context, int resource, List<Attribute> objects) 
	{
		super(context, resource, objects);

		this.context = context;
		this.resource = resource;
	}
	
	 public View getView(int position, View convertView, ViewGroup parent) 
	 { 
		Attribute attribute = this.getItem(position);
		 

	    LinearLayout loadAttribute; 

	    // A recycled view is cast to LinearLayout, so it must be a row this adapter built. The
	    // inflated resource must contain attributeTextView for the name lookup below.
	    if (convertView == null)  
	    { 
	        loadAttribute = new LinearLayout(getContext()); 
	        String inflater = Context.LAYOUT_INFLATER_SERVICE; 
	        LayoutInflater vi; 
	        vi = (LayoutInflater)getContext().getSystemService(inflater); 
	        vi.inflate(this.resource, loadAttribute, true); 
	    } 
	    else  
	    { 
	        loadAttribute = (LinearLayout) convertView; 
	    } 
	    
	    // set attribute name
	    ((TextView) loadAttribute.findViewById(R.id.attributeTextView)).setText(attribute.getName());
	    
	    return loadAttribute; 
	} 


}

/*
 * Feeds an expandable list whose groups are attributes and whose children are each attribute's
 * items, reusing the parent category adapter's child rows and adjusting them for attribute
 * grouping. Group rows show the name with a checked/total count and derive each attribute's
 * checked flag from its items. Fully checked groups are hidden when the preference asks for it,
 * and colors are picked for full, partial or no progress. Group order and contents come straight
 * from the attribute list passed in, so changes to that list show after notifyDataSetChanged.
 */
package com.solsazo.groceryhelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AttributeItemAdapter extends CategoryItemAdapter {
	/**
	 * This is the same list object the activity fills and sorts; the adapter never adds or removes
	 * groups, though it updates each group's checked flag.
	 */
	private ArrayList<Attribute> attributes;
	private int attributeType;

	public AttributeItemAdapter(Context context, ArrayList<Attribute> attributes
            , Checklist list, int attributeType, DataHelper dataHelper, boolean isShoppingList) {
		super(context, list, dataHelper, isShoppingList);
		
		this.attributes = attributes;
        this.attributeType = attributeType;
	}
	
	public Object getChild(int groupPosition, int childPosition) {
        return((Attribute)this.getGroup(groupPosition)).getItems().get(childPosition);
	}

	public View getChildView(int groupPosition, int childPosition, 
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// The parent builds the row for the item. This override then repurposes one of its text
		// views to show the item's category instead of the grouping value.
		LinearLayout loadchild = (LinearLayout) super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		Item item = (Item)this.getChild(groupPosition, childPosition);

        TextView textView;

		// bind data
        if (attributeType == Attribute.ATTRIBUTE_LOCATION)
        {
            // Location grouping uses the location slot, while store and unit grouping both use the
            // store slot. The click listener is cleared so tapping the category does nothing.
            textView = (TextView) loadchild.findViewById(R.id.locationTextView);
        }
        else
        {
		    textView = ((TextView) loadchild.findViewById(R.id.storeTextView));
        }
		textView.setText(item.getCategory());
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(null);

        // hide dragger
        ((ImageView)loadchild.findViewById(R.id.draggerImageView)).setVisibility(View.GONE);

		return loadchild;
	}

	/**
	 * An attribute with null items reports zero children.
	 */
	public int getChildrenCount(int groupPosition) {
		if (((Attribute)this.getGroup(groupPosition)).getItems() != null)
			return ((Attribute)this.getGroup(groupPosition)).getItems().size();
		else
			return 0;
	}

	public Object getGroup(int groupPosition) {
		return this.attributes.get(groupPosition);
	}

	public int getGroupCount() {
		return this.attributes.size();
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LinearLayout loadgroup;

		if (convertView == null) 
		{
			loadgroup = new LinearLayout(context);
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(inflater);
			vi.inflate(R.layout.attribute, loadgroup, true);
		}
		else
		{
			loadgroup = (LinearLayout) convertView;
		}

        Attribute attribute = (Attribute)this.getGroup(groupPosition);
		TextView attributeTextView = (TextView)loadgroup.findViewById(R.id.attributeTextView);
		String text = attribute.getName();
        // Counts checked items to derive the group state: for 2 of 5 checked, the flag becomes
        // false and the label reads "Dairy(2/5)", with no space before the bracket. Passing false
        // keeps the items' own flags untouched. An attribute with no items keeps its previous flag
        // and shows no count.
        int checkedCount = 0;
		if (attribute.getItems() != null && !attribute.getItems().isEmpty()) {
            for (Item item : attribute.getItems()) {
                if (item.isChecked())
                    checkedCount++;
            }
            attribute.setChecked(checkedCount == attribute.getItems().size(), false);

            text += "(" + Integer.toString(checkedCount) + "/" +
                    Integer.toString(attribute.getItems().size()) + ")";
        }

        // hide checked group or not
        if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.HIDE_CHECKED_ITEMS, false)
                && attribute.isChecked())
        {
            loadgroup.setVisibility(View.GONE);
            attributeTextView.setVisibility(View.GONE);
        }
        else
        {
            // Visibility is reset on every bind because a recycled row may have been hidden for
            // another group.
            loadgroup.setVisibility(View.VISIBLE);

            attributeTextView.setVisibility(View.VISIBLE);
            attributeTextView.setText(text);

            // set group background
            if (attribute.isChecked()) {
                // Full, partial and untouched groups get distinct preference colors. Untouched
                // groups fall back to the custom theme's category colors, or to the platform light
                // or dark colors depending on the inherited lightTheme flag.
                attributeTextView.setBackgroundColor(applicationUtility.getColor(PreferencesActivity.CHECKED_BACKGROUND_COLOR, R.color.group_background_checked));
                attributeTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.CHECKED_TEXT_COLOR, R.color.normal_text));
            }
            else if (checkedCount > 0 && checkedCount < attribute.getItems().size())
            {
                attributeTextView.setBackgroundColor(applicationUtility.getColor(PreferencesActivity.PARTIAL_BACKGROUND_COLOR, R.color.group_background_selected));
                attributeTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.PARTIAL_TEXT_COLOR, R.color.normal_text));
            }
            else {
                if (applicationUtility.isCustomTheme()) {
                    attributeTextView.setBackgroundColor(applicationUtility.getColor(PreferencesActivity.CATEGORY_BACKGROUND_COLOR, R.color.group_background));
                    attributeTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.CATEGORY_TEXT_COLOR, R.color.normal_text));
                } else if (lightTheme) {
                    attributeTextView.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
                    attributeTextView.setTextColor(context.getResources().getColor(android.R.color.secondary_text_light));
                } else {
                    attributeTextView.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
                    attributeTextView.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));
                }
            }
        }

		return loadgroup;
	}


}

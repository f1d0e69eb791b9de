/*
 * Backs a two-level expandable list in which each category of a checklist is a group row and each
 * of its items is a child row, for either an inventory list or a shopping list as chosen by
 * `isShoppingList`. Group rows show a checked/visible count and colour themselves by how many
 * items are checked; child rows show quantity, store, location, expiry and note icons and react to
 * taps. Tapping an item can open one inline edit panel (inventory level, shop quantity and store,
 * or price) below that row. Only one panel is tracked at a time through
 * `previousPanelLinearLayout` and `previousSelectedItem`, and `savePreviousPanelEdit` must commit
 * it before any other panel or store dialog opens. Most changes end in `dataHelper.saveList`
 * writing the whole checklist back.
 */
package com.solsazo.groceryhelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

import java.util.ArrayList;

public class CategoryItemAdapter extends BaseExpandableListAdapter
{
	/**
	 * The inline edit panel currently open and the item it edits; `savePreviousPanelEdit` reads
	 * them to commit values, and `getChildView` uses them to reopen the panel when rows are
	 * rebuilt.
	 */
	public LinearLayout previousPanelLinearLayout;
	public Item previousSelectedItem;
	
	protected Context context;
	protected GroceryHelperApplication groceryHelperApplication;	
	protected boolean isShoppingList = false;
	protected DataHelper dataHelper;
	protected ApplicationUtility applicationUtility;
	
	/**
	 * Cached by `updateTheme`, so theme changes only apply to rows after `updateTheme` is called
	 * again.
	 */
	protected boolean customTheme;
	protected boolean lightTheme;

	/**
	 * Suppresses the first `afterTextChanged` after the shop-quantity field is filled by code, so
	 * only later edits by the user change the item.
	 */
	private boolean isUserInput = false;
	private Checklist checklist;
	
	public CategoryItemAdapter(Context context,
			Checklist checklist,
			DataHelper dataHelper,
			boolean isShoppingList)
	{
		groceryHelperApplication = ((GroceryHelperApplication)GroceryHelperApplication.getInstance());
		this.checklist = checklist;
		this.context = context;
		this.dataHelper = dataHelper;
		this.applicationUtility = new ApplicationUtility(context);
		this.isShoppingList  = isShoppingList;
		
		// Theme flags must be loaded before any row is drawn, since `setColorByTheme` and
		// `getGroupView` read them.
		updateTheme();
	}

	public void updateTheme()
	{
		customTheme = applicationUtility.isCustomTheme();
		lightTheme = applicationUtility.isLightTheme();
	}
	

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return ((Category)getGroup(groupPosition)).getItems().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Ids are plain positions, which is consistent with `hasStableIds` returning false.
		return childPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		SharedPreferences preferences = applicationUtility.getPreferences();
		
		boolean hideInActiveItems = preferences.getBoolean(PreferencesActivity.SHOW_ACTIVE_ITEMS_ONLY, false);
		boolean hideCheckedItems = preferences.getBoolean(PreferencesActivity.HIDE_CHECKED_ITEMS, false);
		
		final Item item = (Item)getChild(groupPosition, childPosition);
		
		LinearLayout itemLinearLayout;
		
		// A recycled row is reused as is, so every branch below must reset visibility, text and
		// listeners it could have inherited from another item.
		if (convertView == null)
		{
			itemLinearLayout = new LinearLayout(context);
			
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater) context.getSystemService(inflater);
			li.inflate(R.layout.item, itemLinearLayout, true);
		}
		else itemLinearLayout = (LinearLayout)convertView;
		
		final TextView itemTextView = (TextView) itemLinearLayout.findViewById(R.id.itemTextView);
		final TextView expirationDateTextView = (TextView) itemLinearLayout.findViewById(R.id.expirationDateTextView);
		final ImageView expirationImageView = (ImageView) itemLinearLayout.findViewById(R.id.expirationImageView);		
		final TextView quantityTextView = (TextView) itemLinearLayout.findViewById(R.id.quantityTextView);
		final TextView locationTextView = (TextView) itemLinearLayout.findViewById(R.id.locationTextView);
		final ImageView inventoryLevelImageView = (ImageView) itemLinearLayout.findViewById(R.id.inventoryLevelImageView);
		final TextView storeTextView = (TextView) itemLinearLayout.findViewById(R.id.storeTextView);
		final CheckedTextView itemCheckedTextView = (CheckedTextView) itemLinearLayout.findViewById(R.id.itemCheckedTextView);
		ImageView draggerImageView = (ImageView) itemLinearLayout.findViewById(R.id.draggerImageView);
		final ImageView infoImageView = (ImageView) itemLinearLayout.findViewById(R.id.infoImageView);
		final ImageView priceHistoryImageView = (ImageView) itemLinearLayout.findViewById(R.id.priceHistoryImageView);
		LinearLayout itemAllLinearLayout = (LinearLayout) itemLinearLayout.findViewById(R.id.itemAllLinearLayout);
		final LinearLayout attributeLinearLayout = (LinearLayout) itemLinearLayout.findViewById(R.id.itemAttributeLinearLayout);
		final LinearLayout itemLinearLayoutPanel = (LinearLayout) itemLinearLayout.findViewById(R.id.itemLinearLayout);
		final LinearLayout inventoryLinearLayoutPanel = (LinearLayout) itemLinearLayout.findViewById(R.id.inventoryLinearLayout);
		final LinearLayout shoppingLinearLayout = (LinearLayout) itemLinearLayout.findViewById(R.id.shoppingLinearLayout);
		final LinearLayout priceLinearLayout = (LinearLayout) itemLinearLayout.findViewById(R.id.priceLinearLayout);
		
		setColorByTheme(item, itemTextView, expirationDateTextView, locationTextView, storeTextView, quantityTextView, itemAllLinearLayout);
		
		// Mass change mode shows every row so all items can be selected; otherwise a row is
		// collapsed when it is checked and checked items are hidden, or inactive and only active
		// items are shown.
		if (!ListActivity.inMassChangeMode && ((hideCheckedItems && item.isChecked()) || (hideInActiveItems && !item.isActive())))
		{
			itemLinearLayout.setVisibility(View.GONE);
			itemTextView.setVisibility(View.GONE);
			locationTextView.setVisibility(View.GONE);
			storeTextView.setVisibility(View.GONE);
			itemCheckedTextView.setVisibility(View.GONE);
			draggerImageView.setVisibility(View.GONE);
			infoImageView.setVisibility(View.GONE);
			inventoryLevelImageView.setVisibility(View.GONE);
			itemLinearLayoutPanel.setVisibility(View.GONE);
			attributeLinearLayout.setVisibility(View.GONE);
			itemAllLinearLayout.setVisibility(View.GONE);			
			expirationDateTextView.setVisibility(View.GONE);
			expirationImageView.setVisibility(View.GONE);		
			priceHistoryImageView.setVisibility(View.GONE);
		}
		else
		{
			itemLinearLayout.setVisibility(View.VISIBLE);
			itemTextView.setVisibility(View.VISIBLE);
			locationTextView.setVisibility(View.VISIBLE);
			storeTextView.setVisibility(View.VISIBLE);
			itemCheckedTextView.setVisibility(View.VISIBLE);
			draggerImageView.setVisibility(View.VISIBLE);
			inventoryLevelImageView.setVisibility(View.VISIBLE);
			infoImageView.setVisibility(View.VISIBLE);
			itemLinearLayoutPanel.setVisibility(View.VISIBLE);
			attributeLinearLayout.setVisibility(View.VISIBLE);
			itemAllLinearLayout.setVisibility(View.VISIBLE);
			
			itemTextView.setText(item.getName());
			
			// Shopping lists never show expiry; inventory rows show either the formatted date or
			// an icon, both of which open the date picker of whichever activity hosts the list.
			if (isShoppingList)
			{
				expirationImageView.setVisibility(View.GONE);
				expirationDateTextView.setVisibility(View.GONE);
			}
			else
			{
				OnClickListener onClickListener = new OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						if (context instanceof ListActivity)
							((ListActivity)context).setExpirationDate(item);
						else ((AttributeItemList)context).setExpirationDate(item);
					}
				};
	
				// A date is only shown while something is in stock; with quantity 0 the icon is
				// shown instead, even when a date is stored.
				if (item.getExpirationDate() != null && item.getQuantity() > 0)
				{
					expirationDateTextView.setText("EXP: " + DateTime.format(DateTime.DateTimeFormatType.ShortDate, item.getExpirationDate()));
					expirationImageView.setVisibility(View.GONE);
					expirationDateTextView.setVisibility(View.VISIBLE);
					expirationDateTextView.setOnClickListener(onClickListener);
				}
				else
				{
					expirationDateTextView.setVisibility(View.GONE);
					expirationImageView.setVisibility(View.VISIBLE);
					expirationImageView.setOnClickListener(onClickListener);
				}
			}
			
			// Manual sort mode swaps the check box for a drag handle, so items cannot be checked
			// while reordering.
			if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.MANUAL_SORT_MODE, false))
			{
				draggerImageView.setImageResource(R.drawable.reorder);
				draggerImageView.setVisibility(View.VISIBLE);
				itemCheckedTextView.setVisibility(View.GONE);
			}
			else
			{
				draggerImageView.setVisibility(View.GONE);
				itemCheckedTextView.setVisibility(View.VISIBLE);
			}
		
			// The info icon only appears for a non-empty note, and its listener checks again
			// because the note may be cleared after the row is drawn.
			if (item.getNote() != null && !item.getNote().equalsIgnoreCase(""))
			{
				infoImageView.setImageResource(R.drawable.info);
				infoImageView.setColorFilter(applicationUtility.getThemeAccentColor());
				infoImageView.setVisibility(View.VISIBLE);
			}
			else infoImageView.setVisibility(View.GONE);
						
			infoImageView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (item.getNote() != null && !item.getNote().equalsIgnoreCase(""))
						applicationUtility.showToast(v, item.getName(), item.getNote());
				}
			});
			
			// The price tag appears on shopping lists unless the item reports its history as the
			// literal "none".
			if (isShoppingList && !item.getPriceHistory().equalsIgnoreCase("none"))
			{
				priceHistoryImageView.setVisibility(View.VISIBLE);
				priceHistoryImageView.setImageResource(R.drawable.price_tag);
				priceHistoryImageView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						applicationUtility.showToast(
								v, 
								applicationUtility.getText(R.string.labelPriceHistory) + " - " + item.getName(),
								item.getPriceHistory());
					}
				});
			}
			else priceHistoryImageView.setVisibility(View.GONE);
			
			storeTextView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A pending edit with an invalid number blocks the store dialog; the panel is
					// then forgotten because `savePreviousPanelEdit` already hid it.
					if (!savePreviousPanelEdit()) return;
					
					previousPanelLinearLayout = null;
					
					int storeCount = groceryHelperApplication.getStores().size();
					CharSequence storeNames[] = new CharSequence[storeCount];
					
					for (int i = 0; i < storeCount; i++)
						storeNames[i] = groceryHelperApplication.getStores().get(i).getName();
					
					applicationUtility.showListDialog(
							R.string.labelSelectStore, 
							storeNames, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Store selectedStore = (Store) groceryHelperApplication.getStores().get(which);
									storeTextView.setText(selectedStore.getName());
									item.setStore(selectedStore);
									
									// Choosing a store saves the whole checklist right away, not
									// only this item.
									dataHelper.saveList(checklist.getName(), checklist, isShoppingList);
								}
							});
				}
			});
			
			String locationName = "";
			
			if (item.getLocation() != null && item.getLocation().getName() != null)
				 locationName =  item.getLocation().getName();
			
			// INVISIBLE rather than GONE keeps the location column's space so other attributes
			// stay aligned.
			if (locationName.isEmpty()) locationTextView.setVisibility(View.INVISIBLE);
			else
			{
				locationTextView.setText(locationName);
				locationTextView.setVisibility(View.VISIBLE);
			}

			// When rows are rebuilt, for example after `notifyDataSetChanged`, the shopping or
			// price panel of the item that had it open is shown again on its new row. The
			// inventory level panel is left out since it closes itself after a tap.
			if (previousSelectedItem != null && previousPanelLinearLayout != null 
					&& previousPanelLinearLayout.getId() != R.id.inventoryLinearLayout
					&& previousSelectedItem == item)
			{
				if (isShoppingList)
					displayPricePanel(item, priceLinearLayout);
				else displayShoppingPanel(item, shoppingLinearLayout, storeTextView, attributeLinearLayout);
			}
			
			// Also reapplies strike-through, which a recycled row may carry from another item.
			updateQuantity(item, itemTextView, quantityTextView, inventoryLevelImageView);
					
			inventoryLevelImageView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Inventory levels can only be edited on inventory lists; on shopping lists
					// the icon is hidden by `updateQuantity`, and the tap only refreshes the
					// quantity text.
					if (!isShoppingList)
					{
						// Update the current item on the list activity
						
						ListActivityHelper.selectedItem = item;
						
						if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.USE_POPUP_FOR_PROMPT, false))
							((Activity)context).showDialog(ListActivity.INVENTORY_LEVEL);
						else displayInventoryLevelPanel(item, inventoryLinearLayoutPanel);
					}
					
					updateQuantity(item, itemTextView, quantityTextView, inventoryLevelImageView);
				}
			});
			
			updateStore(item, storeTextView);
			
			// In mass change mode the box shows selection rather than the checked state, and the
			// two are kept apart in the item.
			itemCheckedTextView.setChecked(ListActivity.inMassChangeMode ? item.isSelected() : item.isChecked());
			
			itemCheckedTextView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					CheckedTextView ctv = (CheckedTextView) v;
					// The view is toggled before `checkItem` flips the item, so both end in the
					// same state; the cancel listener in `promptForCheckedItem` toggles it back.
					ctv.toggle();
					
					checkItem(
							item, itemTextView, ctv, 
							isShoppingList ? priceLinearLayout : shoppingLinearLayout, 
							storeTextView, 
							attributeLinearLayout);
				}
			});
	
			itemTextView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// With popups enabled, tapping the name does nothing; panels are only reached
					// through the check box.
					if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.USE_POPUP_FOR_PROMPT, false)) return;

					if (isShoppingList)
						displayPricePanel(item, priceLinearLayout);
					else displayShoppingPanel(item, shoppingLinearLayout, storeTextView, attributeLinearLayout);
				}
			});
		}

		// The attribute row is only kept when location, store or quantity is VISIBLE; an INVISIBLE
		// location or quantity does not count.
		if (locationTextView.getVisibility() == View.VISIBLE || 
				storeTextView.getVisibility() == View.VISIBLE || 
				quantityTextView.getVisibility() == View.VISIBLE)
			attributeLinearLayout.setVisibility(View.VISIBLE);
		else attributeLinearLayout.setVisibility(View.GONE);
		
		return itemLinearLayout;
	}
	
	/**
	 * Builds the store label as the store name followed, for checked inventory items with a
	 * positive shop quantity, by that quantity in parentheses. The unit is added inside the
	 * parentheses only when nothing is in stock and a unit is set. An empty label hides the view.
	 */
	private void updateStore(Item item, TextView storeTextView)
	{
		String str = "";
		
		if (item.getStore() != null)
			str = item.getStore().getName();

		if (!isShoppingList && item.isChecked() && item.getShopQuantity() > 0)
		{
			str = str + "(" + ApplicationUtility.doubleToString(item.getShopQuantity(), true) + 
					(item.getQuantity() <= 0 && item.getUnit() != null && !item.getUnit().equalsIgnoreCase("") ? " " + item.getUnit() : "") +
					")";
		}
		
		storeTextView.setText(str);
		
		if (str.equalsIgnoreCase("")) storeTextView.setVisibility(View.GONE);
		else storeTextView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Handles a check-box tap. In mass change mode only the selection flag flips and nothing is
	 * saved. Otherwise the checked flag flips, strike-through is updated, and a newly checked item
	 * gets either a popup or an inline panel: price on shopping lists, shop quantity and store on
	 * inventory lists. Unchecking only hides the keyboard.
	 */
	private void checkItem(final Item item, final TextView itemTextView,
			final CheckedTextView checkedTextView, final LinearLayout editPanelLinearLayout,
			final TextView storeTextView, final LinearLayout attributeLinearLayout)
	{
		boolean saveChecklistChanges = true;
		if (ListActivity.inMassChangeMode)
			item.setSelected(!item.isSelected());
		else
		{
			boolean usePopupForPrompt = applicationUtility.getPreferences().getBoolean(PreferencesActivity.USE_POPUP_FOR_PROMPT, false);
			item.setChecked(!item.isChecked());
			
			crossOffItem(item, itemTextView);

			if (item.isChecked())
			{
				// Update the current item on the list activity
				
				ListActivityHelper.selectedItem = item;
				
				if (isShoppingList)
				{
					if (usePopupForPrompt)
					{
						// When a dialog is shown, saving is left out here and the dialog's cancel
						// path undoes the check.
						saveChecklistChanges = promptForCheckedItem(item, itemTextView, checkedTextView,
								PreferencesActivity.SHOW_STORE_PRICE_POPUP,
								ListActivity.CHECK_IN_SHOPPING_MODE);
					}
					else
					{
						displayPricePanel(item, editPanelLinearLayout);
					}
				}
				else
				{
					if (usePopupForPrompt)
					{
						saveChecklistChanges = promptForCheckedItem(item, itemTextView, checkedTextView, 
								PreferencesActivity.SHOW_SHOP_QUANTITY_POPUP,
								ListActivity.CHECK_IN_INVENTORY_MODE);
					}
					else displayShoppingPanel(item, editPanelLinearLayout, storeTextView, attributeLinearLayout);
				}
			}
			else applicationUtility.hideSoftKeyboard(itemTextView.getWindowToken());
		
			if (saveChecklistChanges)
				dataHelper.saveList(checklist.getName(), checklist, isShoppingList);
		}
	}
	
	/**
	 * Returns false when it shows the dialog and true when the preference turns the popup off, in
	 * which case the caller saves at once. The preference defaults to true. The host activity is
	 * either a `ListActivity` or an `AttributeItemList`; each gets a cancel listener that unchecks
	 * the item, toggles the box back and removes the strike-through.
	 */
	private boolean promptForCheckedItem(final Item item, final TextView itemTextView,
			final CheckedTextView checkedTextView, String preferenceKey, int dialogId)
	{
		boolean saveChecklistChanges;
		if (applicationUtility.getPreferences().getBoolean(preferenceKey, true))
		{
			if (context instanceof ListActivity)
			{
				final ListActivity listActivity = ((ListActivity)context);
				listActivity.listActivityHelper.onDialogCancelListener =
					new OnDialogCancelListener()
				{
					@Override
					public void onDialogCancel()
					{
						checkedTextView.toggle();
						item.setChecked(false);
						
						crossOffItem(item, itemTextView);
					}
				};
				listActivity.showDialog(dialogId);
			}
			else
			{
				final AttributeItemList attributeItemList = ((AttributeItemList)context);
				attributeItemList.listActivityHelper.onDialogCancelListener = new OnDialogCancelListener()
				{
					@Override
					public void onDialogCancel()
					{
						checkedTextView.toggle();
						item.setChecked(false);
						
						crossOffItem(item, itemTextView);
					}
				};
				attributeItemList.showDialog(dialogId);
			}
			
			saveChecklistChanges = false;
		}
		else saveChecklistChanges = true;
		
		return saveChecklistChanges;
	}

	/**
	 * On inventory lists, picks the level icon from the quantity-to-maximum ratio: 1 or more is
	 * full, above 0.7 near full, above 0.4 half, above 0 near empty, else empty. For example, 3 of
	 * a maximum of 4 gives 0.75, which is near full. The quantity text shows the shop quantity on
	 * shopping lists and the stock quantity on inventory lists, only when positive and when
	 * quantities are not turned off.
	 */
	private void updateQuantity(final Item item, TextView itemTextView,
			final TextView quantityTextView, final ImageView inventoryLevelImageView)
	{
		if (!isShoppingList)
		{
			Double ratio = getQuantityLevel(item);
			
			String imageName = "";
			
			if (ratio >= 1)
				imageName = "full";
			else if (ratio > 0.7)
				imageName = "near_full";
			else if (ratio > 0.4)
				imageName = "half";
			else if (ratio > 0.0)
				imageName = "near_empty";
			else imageName = "empty";
			
			// The drawable is looked up by name at run time, so drawables named after the five
			// levels must exist in this package.
			inventoryLevelImageView.setImageResource(
					inventoryLevelImageView.getResources().getIdentifier(imageName, "drawable", context.getPackageName()));
		}
		else inventoryLevelImageView.setVisibility(View.GONE);
		
		StringBuilder str = new StringBuilder();

		
		if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_QUANTITY,true))
		{
			if(isShoppingList)
			{
				if (item.getShopQuantity() > 0)
					str.append(ApplicationUtility.doubleToString(item.getShopQuantity()));
			}
			else
			{
				if (item.getQuantity() > 0)
					str.append(ApplicationUtility.doubleToString(item.getQuantity()));
			}
		}
		
		// With no number to show, the unit is dropped too and the view is made INVISIBLE so the
		// column keeps its width.
		if (str.toString().trim().equalsIgnoreCase(""))
			quantityTextView.setVisibility(View.INVISIBLE);
		else
		{
			if (item.getUnit() != null && !item.getUnit().trim().equalsIgnoreCase(""))
				str.append(" " + item.getUnit());
				
			quantityTextView.setVisibility(View.VISIBLE);
			quantityTextView.setText(str.toString());
		}
		
		crossOffItem(item, itemTextView);
	}

	/**
	 * Clears or sets only the strike-through bit, keeping the view's other paint flags; mass
	 * change mode never strikes through.
	 */
	private void crossOffItem(final Item item, final TextView itemTextView)
	{
		if (ListActivity.inMassChangeMode || !item.isChecked())
			itemTextView.setPaintFlags(itemTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		else itemTextView.setPaintFlags(itemTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
	
	/**
	 * A maximum of 0 or less counts as 1 and a negative quantity counts as 1, so the ratio is
	 * never divided by zero. For example, quantity 2 with no maximum gives 2.0, which shows as
	 * full.
	 */
	private Double getQuantityLevel(final Item item)
	{
		Double ratio = (double) 0;
		Double maxQuantity = (item.getMaxQuantity() > 0 ? item.getMaxQuantity() : (double) 1);
		Double qty = (item.getQuantity() >= 0 ? item.getQuantity() : (double) 1);
		ratio = qty / maxQuantity;
		return ratio;
	}
	
	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A category with a null item list reports no children instead of failing.
		if (((Category)getGroup(groupPosition)).getItems() != null)
			return ((Category)getGroup(groupPosition)).getItems().size();
		else return 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return checklist.getCategories().get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return checklist.getCategories().size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@SuppressLint({ "InflateParams" })
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent)
	{
		LinearLayout categoryLinearLayout;
		
		// The same preference as in `getChildView`; here it decides which items count in the
		// header and what the add button offers.
		final boolean hideInactiveItems = applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_ACTIVE_ITEMS_ONLY, false);
		
		if (convertView == null)
		{
			categoryLinearLayout = new LinearLayout(context);

			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li;
			li = (LayoutInflater) context.getSystemService(inflater);
			li.inflate(R.layout.category, categoryLinearLayout, true);
		}
		else categoryLinearLayout = (LinearLayout)convertView;
		
		final Category category = (Category)getGroup(groupPosition);
		
		TextView categoryTextView = (TextView)categoryLinearLayout.findViewById(R.id.categoryTextView);
		LinearLayout categoryAllLinearLayout = (LinearLayout)categoryLinearLayout.findViewById(R.id.categoryLinearLayout);
		ImageView draggerImageView = (ImageView) categoryLinearLayout.findViewById(R.id.draggerImageView);
		
		String categoryName = category.getName();
		int checkedItemCount = 0;
		
		// Counts only items that would be visible. For example, 5 items with 2 inactive and
		// hidden, of which 1 is checked, gives the title suffix "(1/3)".
		if (category.getItems() != null && !category.getItems().isEmpty())
		{
			int itemCount = 0;
			
			for(Item item : category.getItems())
			{
				if (hideInactiveItems && !item.isActive())
					continue;
				
				if (item.isChecked()) checkedItemCount++;
				itemCount++;
			}
			
			// The category is marked checked when every counted item is checked, which also holds
			// when every item is hidden, since 0 equals 0.
			category.setChecked(checkedItemCount == itemCount, false);
			
			categoryName += " (" + Integer.toString(checkedItemCount) + "/" + Integer.toString(itemCount) + ")";
		}

		categoryTextView.setText(categoryName);
		
		ImageView imageViewButton = (ImageView) categoryLinearLayout.findViewById(R.id.imageViewAdd);
		imageViewButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// On shopping lists the add button gathers, from every saved inventory file, the
				// items in the matching category that this category does not already hold, and
				// offers them before a new item.
				if (isShoppingList)
				{
					// Load from inventory
					
					ArrayList<String> files = DataHelper.getFiles(DataHelper.FULLPATH_INVENTORY);
					ArrayList<Item> items = new ArrayList<Item>();
					
					if (files != null && files.size() > 0)
					{
						for(String filename : files)
						{
							Checklist inventoryChecklist = new Checklist(filename);
							
							dataHelper.loadList(filename,inventoryChecklist,false);
							Category listCategory = inventoryChecklist.findCategory(category);
							
							if (listCategory != null && listCategory.getItems() != null)
							{
								for(Item item : listCategory.getItems())
								{
									if (category.findItem(item) == null)
										items.add(item);
								}
							}
						}
					}
					
					addFromExistingItems(category, items);
				}
				else
				{
					// On inventory lists with inactive items hidden, the add button offers the
					// hidden inactive items for reactivation; otherwise it goes straight to a new
					// item.
					if (category.getItems() != null && category.getItems().size() > 0 &&
							hideInactiveItems)
					{
						ArrayList<Item> items = new ArrayList<Item>();
						
						for(Item item : category.getItems())
						{
							if (!item.isActive())
								items.add(item);
						}
						
						addFromExistingItems(category, items);
					}
					else
					{
						addNewItem(category);
					}
				}
			}

			// Shows a multi-choice list of the given items with OK, New Item and Cancel; with no
			// candidates it opens the new item screen directly.
			private void addFromExistingItems(final Category category, final ArrayList<Item> items)
			{
				if (items != null && items.size() > 0)
				{
					CharSequence[] titles = new CharSequence[items.size()];
					boolean[] checkedItems = new boolean[items.size()];
					
					for(int i = 0; i < items.size(); i++)
						titles[i] = items.get(i).getName();
					
					applicationUtility.showMultiChoiceListDialog(
							R.string.labelSelectFromExistingItems,
							titles,
							checkedItems,
							new DialogInterface.OnMultiChoiceClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked)
								{
								}
							},
							R.string.labelOK, 
							R.string.labelNewItem,
							R.string.labelCancel, 
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Checked rows are read from the dialog's own list view, so
									// the empty per-click listener above does not need to record
									// anything.
									ListView listView = ((AlertDialog)dialog).getListView();
									
									for (int i = 0; i < listView.getCount(); i++)
										if (listView.isItemChecked(i))
										{
											Item item = items.get(i);
											
											if (isShoppingList)
											{
												// An item with no shop quantity gets the rounded
												// shortfall from its maximum. For example, maximum 6
												// and quantity 2.5 give round(3.5) = 4; no shortfall
												// gives 0.
												if (item.getShopQuantity() <= 0)
												{
													item.setShopQuantity(
														item.getMaxQuantity() > item.getQuantity() ? 
															Math.round(item.getMaxQuantity() - item.getQuantity()) :
															0);
												}
												
												if (!item.isActive())
													item.setActive(true);
												
												if(category.getItems() == null) 
													category.setItems(new ArrayList<Item>());
												// Items picked on a shopping list are added to this
												// category; on inventory lists they are already in
												// it and are only reactivated.
												category.getItems().add(item);
											}
											else item.setActive(true);
										}
										
									dataHelper.saveList(
											checklist.getName(),
											checklist, isShoppingList);
								}
							},
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									addNewItem(category);
									
									dialog.dismiss();
								}
							},
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
								}
							});								
				}
				else addNewItem(category);	
			}

			// Always casts the context to `ListActivity`; position -1 marks the item as new for
			// the detail screen.
			private void addNewItem(Category category)
			{
				Item item = new Item();
				((ListActivity)context).selectedCategory = category;
				((ListActivity)context).selectedItemPosition = -1;
				((ListActivity)context).showItemDetail(ListActivity.ITEM_DETAIL_NEW, item);
			}
		});

		// Without manual sort the title is indented so it lines up where the drag handle would be.
		if (applicationUtility.getPreferences().getBoolean(PreferencesActivity.MANUAL_SORT_MODE, false))
		{
			draggerImageView.setImageResource(R.drawable.reorder);
			draggerImageView.setVisibility(View.VISIBLE);
			categoryTextView.setPadding(5, 5, 0, 5);
		}
		else
		{
			draggerImageView.setVisibility(View.GONE);
			categoryTextView.setPadding(applicationUtility.getPixels(35), 5, 0, 5);
		}
		
		// Colour priority: fully checked, then partly checked, then custom theme colours, then the
		// light or dark platform colours. The partial test compares against the full item list,
		// hidden items included.
		if (category.isChecked())
		{
			categoryAllLinearLayout.setBackgroundColor(
					applicationUtility.getColor(PreferencesActivity.CHECKED_BACKGROUND_COLOR, R.color.group_background_checked));
			categoryTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.CHECKED_TEXT_COLOR, R.color.normal_text));
		}
		else if (checkedItemCount > 0 && checkedItemCount < category.getItems().size())
		{		
			categoryAllLinearLayout.setBackgroundColor(
					applicationUtility.getColor(PreferencesActivity.PARTIAL_BACKGROUND_COLOR, R.color.group_background_selected));
			categoryTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.PARTIAL_TEXT_COLOR, R.color.normal_text));
		}
		else if (applicationUtility.isCustomTheme())
		{
			categoryAllLinearLayout.setBackgroundColor(
					applicationUtility.getColor(PreferencesActivity.CATEGORY_BACKGROUND_COLOR, R.color.group_background));
			categoryTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.CATEGORY_TEXT_COLOR, R.color.normal_text));
		}
		else
		{
			// Uses the cached `lightTheme` flag, while the custom theme check above asks
			// `applicationUtility` each time.
			if (lightTheme)
			{
				categoryAllLinearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
				categoryTextView.setTextColor(context.getResources().getColor(android.R.color.secondary_text_light));				
			}
			else
			{
				categoryAllLinearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
				categoryTextView.setTextColor(context.getResources().getColor(android.R.color.secondary_text_dark));				
			}
		}
			
		return categoryLinearLayout;
	}

	/**
	 * Picks the row background and base text colour from the custom theme or the light or dark
	 * platform colours. Inactive items then override the text colour, and the expiry date turns
	 * its own colour when expired or when about to expire, in that order of priority.
	 */
	private void setColorByTheme(Item item, TextView itemTextView, TextView expirationDateTextView, TextView locationTextView,
			TextView storeTextView, TextView quantityTextView, LinearLayout itemAllLinearLayout)
	{
		int textColor = 0;
		
		if (customTheme)
		{
			itemAllLinearLayout.setBackgroundColor(applicationUtility.getColor(PreferencesActivity.ITEM_BACKGROUND_COLOR, R.color.child_background));
			textColor = applicationUtility.getColor(PreferencesActivity.ITEM_TEXT_COLOR, R.color.toast_text);
		}
		else {
			if (lightTheme)
			{
				itemAllLinearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
				textColor = context.getResources().getColor(android.R.color.secondary_text_light);
			}
			else
			{
				itemAllLinearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
				textColor = context.getResources().getColor(android.R.color.secondary_text_dark);
			}
		}
		
		if (!item.isActive())
			textColor = applicationUtility.getColor(PreferencesActivity.INACTIVE_ITEM_TEXT_COLOR, R.color.inactive_text);

		itemTextView.setTextColor(textColor);
		
		if (item.getExpirationDate() != null)
		{
			if (item.isExpired())
				expirationDateTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.EXPIRED_ITEM_TEXT_COLOR, R.color.expired_text));
			else if (item.isAboutToExpire())
				expirationDateTextView.setTextColor(applicationUtility.getColor(PreferencesActivity.EXPIRE_SOON_ITEM_TEXT_COLOR, R.color.expire_soon_text));
			else expirationDateTextView.setTextColor(textColor);
		}
		else expirationDateTextView.setTextColor(textColor);
		
		locationTextView.setTextColor(textColor);
		storeTextView.setTextColor(textColor);
		quantityTextView.setTextColor(textColor);
	}
	
	/**
	 * Shows the five-level picker under an inventory row. Each level view's tag is parsed as a
	 * number and multiplied by the item's maximum, so a tag of 0.5 with a maximum of 4 sets
	 * quantity 2. A missing maximum is first set to 1.
	 */
	private void displayInventoryLevelPanel(final Item selectedItem, final LinearLayout inventoryLinearLayout)
	{
		if (!savePreviousPanelEdit()) return;
		
		inventoryLinearLayout.setVisibility(View.VISIBLE);
		
		final ImageView emptyImageView = (ImageView) inventoryLinearLayout.findViewById(R.id.emptyImageView);
		final ImageView nearEmptyImageView = (ImageView) inventoryLinearLayout.findViewById(R.id.nearEmptyImageView);
		final ImageView halfImageView = (ImageView) inventoryLinearLayout.findViewById(R.id.halfImageView);
		final ImageView nearFullImageView = (ImageView) inventoryLinearLayout.findViewById(R.id.nearFullImageView);
		final ImageView fullImageView = (ImageView) inventoryLinearLayout.findViewById(R.id.fullImageView);
		
		OnClickListener onClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				if (selectedItem.getMaxQuantity() <= 0)
					selectedItem.setMaxQuantity((double)1);
					
				if (selectedItem.getMaxQuantity() > 0)
				{
					emptyImageView.setBackgroundResource(R.drawable.level_background);
					nearEmptyImageView.setBackgroundResource(R.drawable.level_background);
					halfImageView.setBackgroundResource(R.drawable.level_background);
					nearFullImageView.setBackgroundResource(R.drawable.level_background);
					fullImageView.setBackgroundResource(R.drawable.level_background);
	
					// Only the tapped level keeps the pressed background; the others are reset
					// because the same panel view is reused.
					v.setBackgroundResource(R.drawable.level_background_pressed);

					Double newQuantity = Double.parseDouble(v.getTag().toString()) * selectedItem.getMaxQuantity();
					selectedItem.setQuantity(newQuantity);
					
					// Giving an inactive item any stock makes it active again.
					if (newQuantity > 0 && !selectedItem.isActive())
						selectedItem.setActive(true);
					
					inventoryLinearLayout.setVisibility(View.GONE);
					// The panel closes itself and is forgotten, and the list redraws so icon and
					// quantity update; nothing is saved to disk here.
					previousPanelLinearLayout = null;
					
					notifyDataSetChanged();
				}
			}
		};
		
		emptyImageView.setOnClickListener(onClickListener);
		nearEmptyImageView.setOnClickListener(onClickListener);
		halfImageView.setOnClickListener(onClickListener);
		nearFullImageView.setOnClickListener(onClickListener);
		fullImageView.setOnClickListener(onClickListener);
		
		// Recorded last, after the previous panel was committed, so the next call to
		// `savePreviousPanelEdit` commits this one.
		previousPanelLinearLayout = inventoryLinearLayout;
		previousSelectedItem = selectedItem;
	}
	
	/**
	 * Shows the shop-quantity and store panel under an inventory row. The store spinner and the
	 * quantity field write straight into the item as they change, and the store label is refreshed
	 * each time.
	 */
	private void displayShoppingPanel(final Item selectedItem, LinearLayout shoppingPanelLinearLayout,
			final TextView storeTextView, final LinearLayout attributeLinearLayout)
	{
		if (!savePreviousPanelEdit()) return;
		
		shoppingPanelLinearLayout.setVisibility(View.VISIBLE);

		final EditText shopQuantityEditText = (EditText) shoppingPanelLinearLayout.findViewById(R.id.shopQuantityEditText);
		TextView unitTextView = (TextView) shoppingPanelLinearLayout.findViewById(R.id.unitTextView);
		Spinner storeSpinner = (Spinner) shoppingPanelLinearLayout.findViewById(R.id.storeSpinner);
		
		storeSpinner.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(context, Attribute.ATTRIBUTE_STORE));
		storeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id)
			{
				// A position of -1 or 0 both map to the first store.
				if(position <= 0) position = 0;
				Store store = (Store) groceryHelperApplication.getStores().get(position);
				selectedItem.setStore(store);
				
				updateStore(selectedItem, storeTextView);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// A recycled row keeps the watcher of its last panel; it is swapped for this item's.
		if (shopQuantityEditText.getTag() != null)
			shopQuantityEditText.removeTextChangedListener((TextWatcher) shopQuantityEditText.getTag());
		shopQuantityEditText.setTag(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (!isUserInput)
				{
					isUserInput = true;
					return;
				}
				
				Double quantity = applicationUtility.parseDouble(
						applicationUtility.getText(R.string.labelShopQuantity),
						shopQuantityEditText.getText().toString(), 
						(double) 0);
				
				if(quantity < 0)
				{
					// Invalid quantity; keep the current value
					return;
				}
				
				selectedItem.setShopQuantity(quantity);
				
				updateStore(selectedItem, storeTextView);
			}
		});
		shopQuantityEditText.addTextChangedListener((TextWatcher) shopQuantityEditText.getTag());
		
		if (selectedItem.getStore() == null)
			storeSpinner.setSelection(0);
		else storeSpinner.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getStores(), 
				selectedItem.getStore()));
		
		// Reset after the watcher is attached and just before `setText`, so the programmatic fill
		// below is swallowed by the guard and only later typing updates the item.
		isUserInput = false;
		
		double shopQuantity = 0;
		
		// An item without a shop quantity is offered the rounded shortfall from its maximum, the
		// same rule the add dialog uses.
		if (selectedItem.getShopQuantity() > 0)
			shopQuantity = selectedItem.getShopQuantity();
		else shopQuantity = selectedItem.getMaxQuantity() > selectedItem.getQuantity() ? 
				Math.round(selectedItem.getMaxQuantity() - selectedItem.getQuantity()) :
				0;
		
		shopQuantityEditText.setText(ApplicationUtility.doubleToString(shopQuantity));
		unitTextView.setText(selectedItem.getUnit() != null ? selectedItem.getUnit() : "");
		
		shopQuantityEditText.setOnFocusChangeListener(applicationUtility.selectAllText());
		shopQuantityEditText.requestFocus();
		
		previousPanelLinearLayout = shoppingPanelLinearLayout;
		previousSelectedItem = selectedItem;
	}
	
	/**
	 * Shows the price panel under a shopping row with empty fields and the item's unit. Entries in
	 * the price history bought today then overwrite these fields, walking from last to first, so
	 * when several match the one nearest the start of the list is shown. Values entered here are
	 * only stored when `savePreviousPanelEdit` runs.
	 */
	private void displayPricePanel(Item selectedItem, LinearLayout pricePanelLinearLayout)
	{
		if (!savePreviousPanelEdit()) return;
		
		pricePanelLinearLayout.setVisibility(View.VISIBLE);

		EditText priceEditText = (EditText) pricePanelLinearLayout.findViewById(R.id.priceEditText);
		EditText quantityEditText = (EditText) pricePanelLinearLayout.findViewById(R.id.priceQuantityEditText);
		Spinner unitSpinner = (Spinner) pricePanelLinearLayout.findViewById(R.id.unitPriceSpinner);
		
		unitSpinner.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(context, Attribute.ATTRIBUTE_UNIT));
		
		priceEditText.setText("");
		quantityEditText.setText("");
		
		if (selectedItem.getUnit() != null)
			unitSpinner.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getUnits(), selectedItem
					.getUnit()));
		else unitSpinner.setSelection(0);
		
		if (selectedItem.getStorePrices() != null && selectedItem.getStorePrices().size() > 0)
		{
			for(int i = selectedItem.getStorePrices().size() - 1; i >= 0; i--)
			{
				StorePrice storePrice = selectedItem.getStorePrices().get(i);
				
				if (storePrice.getBoughtOn() != null && storePrice.getBoughtOn().isSame(DateTime.today(), true))
				{
					priceEditText.setText(ApplicationUtility.currencyToString(storePrice.getPrice()));
					quantityEditText.setText(ApplicationUtility.doubleToString(storePrice.getQuantity()));
					
					if (storePrice.getUnit() == null)
						unitSpinner.setSelection(0);
					else unitSpinner.setSelection(
							DataHelper.getAttributePosition(groceryHelperApplication.getUnits(), storePrice.getUnit()));
				}
			}
		}
		
		priceEditText.setOnFocusChangeListener(applicationUtility.selectAllText());
		priceEditText.requestFocus();
		
		previousPanelLinearLayout = pricePanelLinearLayout;
		previousSelectedItem = selectedItem;
	}
		
	/**
	 * Commits the open panel and hides it. Returns false only when a number is negative, which
	 * leaves the panel open and makes callers stop. The panel type is found by which edit field it
	 * holds. The previous panel fields are not cleared here; callers replace or clear them.
	 */
	public boolean savePreviousPanelEdit()
	{
		if (previousPanelLinearLayout != null && previousSelectedItem != null)		
		{
			EditText priceEditText = (EditText) previousPanelLinearLayout.findViewById(R.id.priceEditText);
			
			if (priceEditText != null)
			{
				EditText priceQuantityEditText = (EditText) previousPanelLinearLayout.findViewById(R.id.priceQuantityEditText);
				Spinner unitPriceSpinner = (Spinner) previousPanelLinearLayout.findViewById(R.id.unitPriceSpinner);
				
				String price = priceEditText.getText().toString().trim();
				
				// An empty price means nothing was entered, and no history entry is added. A blank
				// quantity counts as 1 and a blank price as 0.
				if (!price.equalsIgnoreCase(""))
				{
					StorePrice storePrice = new StorePrice();
					
					Double quantity = applicationUtility.parseDouble(
							"quantity for price",
							priceQuantityEditText.getText().toString(), 
							(double) 1);
					
					if (quantity < 0) return false;
						
					Double priceValue = applicationUtility.parseDouble(
							"price",
							priceEditText.getText().toString(), 
							(double) 0);
					
					if (priceValue < 0) return false;
					
					storePrice.setPrice(priceValue);
					storePrice.setQuantity(quantity);
					storePrice.setStore(previousSelectedItem.getStore() != null ?
							previousSelectedItem.getStore().getName() : "");
					// The unit is taken by spinner position, so the spinner's adapter must list
					// units in the same order as `getUnits`.
					storePrice.setUnit(groceryHelperApplication.getUnits().get(unitPriceSpinner.getSelectedItemPosition()).getName());
					storePrice.setBoughtOn(DateTime.today());
					
					// The price history limit preference is passed with a default of 5.
					previousSelectedItem.addStorePrice(storePrice,applicationUtility.getPreferences().getInt(PreferencesActivity.PRICE_HISTORY_LIMIT, 5));
				}
			}
			else
			{
				EditText shopQuantityEditText = (EditText) previousPanelLinearLayout.findViewById(R.id.shopQuantityEditText);
				Spinner storeSpinner = (Spinner) previousPanelLinearLayout.findViewById(R.id.storeSpinner);
				
				if (shopQuantityEditText != null)
				{
					Double quantity = applicationUtility.parseDouble(
							applicationUtility.getText(R.string.labelShopQuantity),
							shopQuantityEditText.getText().toString(), 
							(double) 0);
					
					if(quantity < 0) return false;

					previousSelectedItem.setShopQuantity(quantity);
					int position = 0;
					// As in the spinner listener, any position at or below 0 stores the first
					// store.
					if(storeSpinner.getSelectedItemPosition() > 0) position = storeSpinner.getSelectedItemPosition();
					Store store = (Store) groceryHelperApplication.getStores().get(position);
					previousSelectedItem.setStore(store);
				}
			}
			
			if (previousPanelLinearLayout != null)
				previousPanelLinearLayout.setVisibility(View.GONE);
		}

		return true;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Children are not selectable; rows handle their own taps through the listeners set in
		// `getChildView`.
		return false;
	}
}

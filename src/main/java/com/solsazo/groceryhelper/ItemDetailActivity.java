/*
 * Implements an edit screen for a single grocery item: onCreate loads the Item and an isNew flag
 * from the saved state or the launching intent, fills the form, and the Done handler writes the
 * form back into the Item and returns it as the activity result. Location, store and unit spinners
 * are backed by the application's attribute lists. After those lists are edited, onActivityResult
 * rebuilds the matching spinner. Store prices are listed newest first and are added, edited or
 * deleted through one managed dialog per request id. onCreateDialog builds each dialog once, and
 * onPrepareDialog refills it from selectedStorePrice before every showing.
 */
package com.solsazo.groceryhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnDateSetListener;

/**
 * The Item is edited in place, so the expiration date and the price history change on it as soon
 * as they are set, while the text fields and spinners are copied into it only when Done is
 * pressed.
 */
public class ItemDetailActivity extends Activity {
	private ApplicationUtility applicationUtility;
	/**
	 * Read from the same bundle as the item; it picks the title and is passed back unchanged in
	 * the result.
	 */
	private boolean isNew = false;
	private Spinner spinnerLocation;
	private Spinner spinnerStore;
	private Spinner spinnerUnit;
	private EditText editTextName;
	private EditText editTextNote;
	private EditText editTextQuantity;
	private EditText editTextMaxQuantity;
	private EditText editTextShopQuantity;
	private CheckBox shoppingCheckBox;
	private CheckBox activeCheckBox;
	private Item item;
	private Button buttonExpirationDate;
	private ImageButton buttonExpirationDateClear;
	/**
	 * Assigned near the end of onCreate, before any click can reach the expiration button, so that
	 * button's handler never sees it null.
	 */
	private OnDateSetListener expirationDateSetListener;
	/**
	 * Used both as showDialog ids and as the switch in onCreateDialog and onPrepareDialog; any id
	 * other than NEW_STORE_PRICE gets the edit title.
	 */
	private static final int EDIT_STORE_PRICE = 1;
	private static final int NEW_STORE_PRICE = 2;
	private ImageView buttonNewPrice;
	private LinearLayout priceHistoryLinearLayout;
	private GroceryHelperApplication groceryHelperApplication;
	private ImageButton imageButtonEditLocation;
	private ImageButton imageButtonEditStore;
	private ImageButton imageButtonEditUnit;
	private Button buttonCancel;
	private Button buttonDone;
	/**
	 * The price that the open dialog reads in onPrepareDialog and writes in its OK handler, so it
	 * must be set before showDialog is called.
	 */
	private StorePrice selectedStorePrice;
	private boolean isLightTheme;
	/**
	 * Set only by a row's edit icon, so the OK handler of the edit dialog can update that row's
	 * text without rebuilding the list.
	 */
	private TextView selectedStorePriceTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		applicationUtility = new ApplicationUtility(this);

		// The theme is applied after super.onCreate on Honeycomb and above and before it on older
		// releases; both paths run before setContentView.
		if (ApplicationUtility.isAndroidHoneyCombAndAbove()) {
			super.onCreate(savedInstanceState);
			applicationUtility.setActivityTheme(this);
		} else {
			applicationUtility.setActivityTheme(this);
			super.onCreate(savedInstanceState);
		}

		setContentView(R.layout.item_detail);

		isLightTheme = applicationUtility.isLightTheme();

		groceryHelperApplication = (GroceryHelperApplication) GroceryHelperApplication.getInstance();

		// On a first launch the extras of the intent stand in for the saved bundle, so both
		// sources must carry the keys "item" and "isNew"; with no intent the method returns before
		// any view is bound.
		if (savedInstanceState == null) {
			if (getIntent() == null) {
				return;
			}

			savedInstanceState = getIntent().getExtras();
		}

		item = savedInstanceState.getParcelable("item");

		isNew = savedInstanceState.getBoolean("isNew");

		setTitle(isNew ? R.string.labelNewItem : R.string.labelEdit);

		spinnerLocation = (Spinner) findViewById(R.id.locationSpinner);
		spinnerLocation.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(this, Attribute.ATTRIBUTE_LOCATION));
		spinnerStore = (Spinner) findViewById(R.id.storeSpinner);
		spinnerStore.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(this, Attribute.ATTRIBUTE_STORE));
		spinnerUnit = (Spinner) findViewById(R.id.unitSpinner);
		spinnerUnit.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(this, Attribute.ATTRIBUTE_UNIT));

		imageButtonEditUnit = (ImageButton) findViewById(R.id.imageButtonEditUnit);
		imageButtonEditStore = (ImageButton) findViewById(R.id.imageButtonEditStore);
		imageButtonEditLocation = (ImageButton) findViewById(R.id.imageButtonEditLocation);

		imageButtonEditUnit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				groceryHelperApplication.editAttribute(ItemDetailActivity.this, 3, groceryHelperApplication.getUnits());
			}
		});

		imageButtonEditStore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				groceryHelperApplication.editAttribute(ItemDetailActivity.this, 2, groceryHelperApplication.getStores());
			}
		});

		imageButtonEditLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				groceryHelperApplication.editAttribute(ItemDetailActivity.this, 1, groceryHelperApplication.getLocations());
			}
		});

		editTextName = (EditText) findViewById(R.id.itemEditText);
		editTextNote = (EditText) findViewById(R.id.noteEditText);
		editTextQuantity = (EditText) findViewById(R.id.quantityEditText);
		editTextMaxQuantity = (EditText) findViewById(R.id.maxQuantityEditText);
		editTextShopQuantity = (EditText) findViewById(R.id.shopQuantityEditText);
		buttonNewPrice = (ImageView) findViewById(R.id.newPricebutton);

		editTextName.setText(item.getName());

		editTextNote.setText(item.getNote());

		editTextQuantity.setText(ApplicationUtility.doubleToString(item.getQuantity()));

		editTextMaxQuantity.setText(ApplicationUtility.doubleToString(item.getMaxQuantity()));

		editTextShopQuantity.setText(ApplicationUtility.doubleToString(item.getShopQuantity()));

		// A null attribute selects the first spinner entry; otherwise the position comes from
		// DataHelper looking up the item's value in the same list that backs the adapter.
		if (item.getLocation() == null) {
			spinnerLocation.setSelection(0);
		} else {
			spinnerLocation.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getLocations(), item.getLocation()));
		}

		if (item.getStore() == null) {
			spinnerStore.setSelection(0);
		} else {
			spinnerStore.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getStores(), item.getStore()));
		}

		if (item.getUnit() == null) {
			spinnerUnit.setSelection(0);
		} else {
			spinnerUnit.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getUnits(), item.getUnit()));
		}

		// Each quantity field selects its whole text on focus, so typing replaces the shown
		// number.
		editTextQuantity.setOnFocusChangeListener(applicationUtility.selectAllText());

		editTextMaxQuantity.setOnFocusChangeListener(applicationUtility.selectAllText());

		editTextShopQuantity.setOnFocusChangeListener(applicationUtility.selectAllText());

		shoppingCheckBox = (CheckBox) findViewById(R.id.shoppingCheckBox);

		activeCheckBox = (CheckBox) findViewById(R.id.activeCheckBox);

		shoppingCheckBox.setChecked(item.isChecked());

		activeCheckBox.setChecked(item.isActive());

		buttonExpirationDate = (Button) findViewById(R.id.DateButtonExpiration);

		buttonExpirationDate.setText(DateTime.format(DateTime.DateTimeFormatType.LongDate, item.getExpirationDate()));

		buttonExpirationDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DateTime date;

				// New items, and items with no expiration date, open the picker on today;
				// otherwise on the stored date.
				if (isNew || item.getExpirationDate() == null) {
					date = DateTime.today();
				} else {
					date = item.getExpirationDate();
				}

				// The listener is registered on the shared ApplicationUtility each time, because
				// the price dialog's date button replaces it with its own.
				applicationUtility.onDateSetListener(expirationDateSetListener);
				applicationUtility.showDatePicker(date);
			}
		});

		buttonExpirationDateClear = (ImageButton) findViewById(R.id.DateButtonExpirationClear);
		buttonExpirationDateClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clearing changes the item at once; the button shows an empty label until a date
				// is picked again.
				item.setExpirationDate(null);
				buttonExpirationDate.setText("");
			}
		});

		expirationDateSetListener = new OnDateSetListener() {
			public void onDateSet(DateTime date) {
				item.setExpirationDate(date);
				buttonExpirationDate.setText(DateTime.format(DateTime.DateTimeFormatType.LongDate, date));
			}
		};

		priceHistoryLinearLayout = (LinearLayout) findViewById(R.id.priceHistoryLinearLayout);

		// Needs priceHistoryLinearLayout, which is bound on the line above.
		refreshPriceHistory();

		buttonNewPrice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh StorePrice is chosen before showDialog so that onPrepareDialog fills the
				// dialog from blank values; it joins the item only if OK is pressed with a price.
				selectedStorePrice = new StorePrice();

				showDialog(NEW_STORE_PRICE);
			}
		});

		buttonDone = (Button) findViewById(R.id.ButtonDone);
		buttonCancel = (Button) findViewById(R.id.ButtonCancel);

		View.OnClickListener done = new View.OnClickListener() {
			public void onClick(View v) {
				// Name and note are stored before the quantity checks, so a rejected quantity
				// still leaves them on the item.
				item.setName(editTextName.getText().toString());
				item.setNote(editTextNote.getText().toString());
				// Any negative result from parseDouble ends the handler before the item is changed
				// further and before finish, so the screen stays open for correction.
				Double quantity = applicationUtility.parseDouble(applicationUtility.getText(R.string.labelQuantity), editTextQuantity.getText().toString(), 0.0);

				if (quantity < 0) {
					return;
				}

				Double maxQuantity = applicationUtility.parseDouble(applicationUtility.getText(R.string.labelMaxQuantity), editTextMaxQuantity
						.getText().toString(), 1.0);

				if (maxQuantity < 0) {
					return;
				}

				Double shopQuantity = applicationUtility.parseDouble(applicationUtility.getText(R.string.labelShopQuantity), editTextShopQuantity
						.getText().toString(), 0.0);

				if (shopQuantity < 0) {
					return;
				}

				item.setQuantity(quantity);
				item.setMaxQuantity(maxQuantity);
				item.setShopQuantity(shopQuantity);
				// Spinner positions index the attribute lists directly, so each adapter must list
				// its attributes in the same order as getLocations, getStores and getUnits.
				item.setLocation((Location) groceryHelperApplication.getLocations().get(spinnerLocation.getSelectedItemPosition()));
				item.setStore((Store) groceryHelperApplication.getStores().get(spinnerStore.getSelectedItemPosition()));
				// Unlike location and store, the unit is kept on the item as its name only.
				item.setUnit(groceryHelperApplication.getUnits().get(spinnerUnit.getSelectedItemPosition()).getName());
				item.setChecked(shoppingCheckBox.isChecked());
				item.setActive(activeCheckBox.isChecked());

				// The launching intent is reused as the result, and its "item" and "isNew" extras
				// are overwritten with the edited values.
				Intent resultIntent = getIntent();
				Bundle bundle = new Bundle();

				bundle.putBoolean("isNew", isNew);
				bundle.putParcelable("item", item);
				resultIntent.putExtras(bundle);

				setResult(Activity.RESULT_OK, resultIntent);

				finish();
			}
		};

		View.OnClickListener cancel = new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);

				finish();
			}
		};

		// On Ice Cream Sandwich and above the two buttons swap both labels and listeners, so each
		// button's text still matches what it does.
		if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
			buttonDone.setText(R.string.labelCancel);
			buttonCancel.setText(R.string.labelDone);
			buttonDone.setOnClickListener(cancel);
			buttonCancel.setOnClickListener(done);
		} else {
			buttonDone.setOnClickListener(done);
			buttonCancel.setOnClickListener(cancel);
		}

		applicationUtility.hideSoftKeyboard(this);

		// Edge-to-edge handling is given the root layout id, after the content view has been set.
		applicationUtility.handleEdgeToEdgeDisplay(this, R.id.backgroundLayout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only ATTRIBUTE_LIST results are acted on.
		super.onActivityResult(requestCode, resultCode, data);

		// Only the attribute list's result is handled; saveAttribute returns the type of the
		// attribute list that changed.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case GroceryHelperApplication.ATTRIBUTE_LIST:
			if (resultCode == RESULT_OK) {
				switch (groceryHelperApplication.saveAttribute(data)) {
				case Attribute.ATTRIBUTE_LOCATION:
					// Each refresh keeps the item's current attribute selected in the rebuilt
					// spinner.
					refreshLocationSpinner(item);
					break;
				case Attribute.ATTRIBUTE_STORE:
					refreshStoreSpinner(item);
					break;
				case Attribute.ATTRIBUTE_UNIT:
					refreshUnitSpinner(item);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Builds a new adapter so that stores added or renamed in the attribute list appear. The store
	 * is then reselected by value, because its position may have moved.
	 */
	private void refreshStoreSpinner(Item item) {
		spinnerStore.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(this, Attribute.ATTRIBUTE_STORE));
		if (item.getStore() == null) {
			spinnerStore.setSelection(0);
		} else {
			spinnerStore.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getStores(), item.getStore()));
		}
	}

	/**
	 * Same steps as refreshStoreSpinner, for the unit list.
	 */
	private void refreshUnitSpinner(Item item) {
		spinnerUnit.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(this, Attribute.ATTRIBUTE_UNIT));
		if (item.getUnit() == null) {
			spinnerUnit.setSelection(0);
		} else {
			spinnerUnit.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getUnits(), item.getUnit()));
		}
	}

	/**
	 * Same steps as refreshStoreSpinner, for the location list.
	 */
	private void refreshLocationSpinner(Item item) {
		spinnerLocation.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(this, Attribute.ATTRIBUTE_LOCATION));
		if (item.getLocation() == null) {
			spinnerLocation.setSelection(0);
		} else {
			spinnerLocation.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getLocations(), item.getLocation()));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the same keys that onCreate reads, so the item, with its in-place changes to the
		// expiration date and prices, survives recreation.
		outState.putParcelable("item", item);
		outState.putBoolean("isNew", isNew);

		super.onSaveInstanceState(outState);
	}

	private void refreshPriceHistory() {
		// Existing rows are removed first, so calling this after an add or delete does not
		// duplicate rows.
		priceHistoryLinearLayout.removeAllViews();

		if (item.getStorePrices() != null && item.getStorePrices().size() > 0) {
			// Walks the list from the end, so the last price added is shown on top: a list of A,
			// B, C shows C, B, A.
			for (int index = item.getStorePrices().size() - 1; index >= 0; index--) {
				StorePrice storePrice = item.getStorePrices().get(index);
				priceHistoryLinearLayout.addView(createStorePriceRow(storePrice));
			}
		}
	}

	/**
	 * Builds one row: the price text takes the spare width with weight 1, and the edit icon keeps
	 * its own size with weight 0.
	 */
	private LinearLayout createStorePriceRow(final StorePrice storePrice) {
		LinearLayout storeLayout = new LinearLayout(this);

		storeLayout.setOrientation(LinearLayout.HORIZONTAL);
		storeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		storeLayout.setBackgroundResource(isLightTheme ? R.drawable.price_background_light : R.drawable.price_background);

		final TextView storePriceTextView = new TextView(this);
		storePriceTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
		storePriceTextView.setText(storePrice.getStorePrice());

		storeLayout.addView(storePriceTextView);

		ImageView editImage = new ImageView(this);
		editImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		editImage.setBackgroundResource(R.drawable.edit);

		editImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The price and its TextView are captured per row, so the edit dialog works on the
				// object that is already in the item's list.
				selectedStorePrice = storePrice;
				selectedStorePriceTextView = storePriceTextView;

				showDialog(EDIT_STORE_PRICE);
			}
		});

		storeLayout.addView(editImage);

		return storeLayout;
	}

	/**
	 * A managed dialog is created once per id and reused later, so nothing here may depend on
	 * which price is selected; the handlers read selectedStorePrice when clicked.
	 */
	protected Dialog onCreateDialog(final int id) {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.store_price, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (id == NEW_STORE_PRICE) {
			builder.setTitle(R.string.labelNewPrice);
		} else {
			builder.setTitle(R.string.labelEditPrice);
		}

		builder.setView(dialogView);

		final AlertDialog dialog = builder.create();

		((LinearLayout) dialogView.findViewById(R.id.shopQtyLayout)).setVisibility(View.GONE);
		((LinearLayout) dialogView.findViewById(R.id.priceHistoryLayout)).setVisibility(View.GONE);
		((LinearLayout) dialogView.findViewById(R.id.doNotShowLayout)).setVisibility(View.GONE);

		final EditText editTextPrice = (EditText) dialogView.findViewById(R.id.priceEditText);
		final EditText editTextPriceQuantity = (EditText) dialogView.findViewById(R.id.priceQuantityEditText);
		final Button dateButton = (Button) dialogView.findViewById(R.id.buttonBoughtOn);

		editTextPrice.setOnFocusChangeListener(applicationUtility.selectAllText());

		editTextPriceQuantity.setOnFocusChangeListener(applicationUtility.selectAllText());

		final Spinner priceStoreSpinner = (Spinner) dialogView.findViewById(R.id.storeSpinner);
		priceStoreSpinner.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(this, Attribute.ATTRIBUTE_STORE));

		final Spinner priceUnitSpinner = (Spinner) dialogView.findViewById(R.id.unitPriceSpinner);
		priceUnitSpinner.setAdapter(groceryHelperApplication.getAttributeSpinnerAdapter(this, Attribute.ATTRIBUTE_UNIT));

		// Opens the picker on the date currently shown on the button, and a picked date is written
		// back to the button as a short date.
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each date button sets the picker's listener when it opens the picker.
				applicationUtility.onDateSetListener(new OnDateSetListener() {
					public void onDateSet(DateTime date) {
						dateButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, date));
					}
				});
				applicationUtility.showDatePicker(DateTime.parse(DateTime.DateTimeFormatType.ShortDate, dateButton.getText().toString()));
			}
		});

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				// A blank price skips every change; the dialog is only dismissed and the keyboard
				// hidden.
				String price = editTextPrice.getText().toString().trim();

				if (!price.equalsIgnoreCase("")) {
					// The quantity and the price are each checked in turn, and a negative result
					// returns before anything is written to selectedStorePrice.
					Double quantity = applicationUtility.parseDouble(applicationUtility.getText(R.string.labelQuantityForPrice), editTextPriceQuantity
							.getText().toString(), 1.0);

					if (quantity < 0) {
						return;
					}

					Double doublePrice = applicationUtility.parseDouble(applicationUtility.getText(R.string.labelPrice), editTextPrice.getText()
							.toString(), 0.0);

					if (doublePrice < 0) {
						return;
					}

					selectedStorePrice.setPrice(doublePrice);
					selectedStorePrice.setQuantity(quantity);
					try {
						selectedStorePrice.setStore(groceryHelperApplication.getStores().get(priceStoreSpinner.getSelectedItemPosition()).getName());
						selectedStorePrice.setUnit(groceryHelperApplication.getUnits().get(priceUnitSpinner.getSelectedItemPosition()).getName());
					} catch (ArrayIndexOutOfBoundsException ignored) {
						// Ignore a spinner selection outside the attribute lists
					}
					// The bought-on date is taken from the button text, which onPrepareDialog
					// always fills, by default with today.
					selectedStorePrice.setBoughtOn(DateTime.parse(DateTime.DateTimeFormatType.ShortDate, dateButton.getText().toString()));

					// An edited price is already in the item's list, so only its row text is
					// updated; a new price is added through addStorePrice with the history limit
					// from preferences, 5 if unset, and the list is rebuilt.
					if (id == EDIT_STORE_PRICE) {
						selectedStorePriceTextView.setText(selectedStorePrice.getStorePrice());
					} else {
						item.addStorePrice(selectedStorePrice, applicationUtility.getPreferences().getInt(PreferencesActivity.PRICE_HISTORY_LIMIT, 5));
						refreshPriceHistory();
					}
				}
				dialog.dismiss();
				applicationUtility.hideSoftKeyboardForced(ItemDetailActivity.this);
			}
		});

		// Delete asks for confirmation showing the price as currency, then removes
		// selectedStorePrice from the item and rebuilds the rows.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, applicationUtility.getText(R.string.labelDelete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelPrice), ApplicationUtility.currencyToString(selectedStorePrice.getPrice()),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								item.getStorePrices().remove(selectedStorePrice);
								refreshPriceHistory();
								applicationUtility.hideSoftKeyboardForced(ItemDetailActivity.this);
							}
						});
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				applicationUtility.hideSoftKeyboardForced(ItemDetailActivity.this);
			}
		});

		// The keyboard is requested once, when the dialog is built, not on later showings.
		applicationUtility.showSoftKeyboard(dialog);

		return dialog;
	}

	/**
	 * Runs before every showing and copies selectedStorePrice into the reused dialog's fields.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		final Spinner priceStoreSpinner = (Spinner) dialog.findViewById(R.id.storeSpinner);
		final Spinner priceUnitSpinner = (Spinner) dialog.findViewById(R.id.unitPriceSpinner);
		final EditText editTextPrice = (EditText) dialog.findViewById(R.id.priceEditText);
		final EditText editTextPriceQuantity = (EditText) dialog.findViewById(R.id.priceQuantityEditText);
		final Button dateButton = (Button) dialog.findViewById(R.id.buttonBoughtOn);

		// Delete is disabled for a new price, which is not yet in the list. Each id has its own
		// dialog, so this never reaches the edit dialog's Delete button.
		if (id == NEW_STORE_PRICE) {
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
		}

		// A price of zero or less empties the field, so the user types into an empty field for a
		// fresh price.
		if (selectedStorePrice.getPrice() > 0) {
			editTextPrice.setText(ApplicationUtility.currencyToString(selectedStorePrice.getPrice()));
		} else {
			editTextPrice.setText("");
		}

		// The quantity is always written back, so a reused dialog never shows the previous price's
		// quantity.
		editTextPriceQuantity.setText(ApplicationUtility.doubleToString(selectedStorePrice.getQuantity()));

		if (selectedStorePrice.getUnit() == null) {
			priceUnitSpinner.setSelection(0);
		} else {
			priceUnitSpinner.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getUnits(), selectedStorePrice.getUnit()));
		}

		// A price with no bought-on date shows today, which the OK handler then stores.
		if (selectedStorePrice.getBoughtOn() != null) {
			dateButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, selectedStorePrice.getBoughtOn()));
		} else {
			dateButton.setText(DateTime.format(DateTime.DateTimeFormatType.ShortDate, DateTime.today()));
		}

		// A price without a store takes the item's store, and position 0 if the item has none. For
		// example, a new price on an item with a store preselects that store.
		if (selectedStorePrice.getStore() == null) {
			if (item.getStore() != null) {
				priceStoreSpinner.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getStores(), item.getStore()));
			} else {
				priceStoreSpinner.setSelection(0);
			}
		} else {
			priceStoreSpinner.setSelection(DataHelper.getAttributePosition(groceryHelperApplication.getStores(), selectedStorePrice.getStore()));
		}
	}
}

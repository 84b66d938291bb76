/*
 * Builds a screen in code that lists stored info messages in a RecyclerView, with a hidden "no
 * messages" label and a toolbar "Delete All" action. onCreate builds the view tree, then fetches
 * the messages through InfoMessageHelper and either binds an adapter through loadErrorList or
 * shows the label through displayEmptyInfo. The fetched list is kept in a static field, so every
 * instance shares it, and it is fetched again after each single delete. Deleting everything goes
 * through a confirmation dialog whose OK button clears storage and shows the label. The one-entry
 * context menu deletes whatever infoMsgToBeDeleted holds.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.logger.Logger;
import com.cynodex.model.InfoMessage;
import com.cynodex.ui.adapter.InfoMessageAdapter;
import com.cynodex.ui.controller.InfoMessageHelper;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.uiutils.DividerItemDecoration;

import java.util.List;

/**
 * Activity to display Error list retrieved from database.
 */
public class InfoMessagesActivity extends AppCompatActivity {

	/** The activity. */
	private Activity activity;

	/** The error data list. */
	private static List<InfoMessage> errorDataList = null;

	/** The message helper. */
	private MessageHelper messageHelper = MessageHelper.getInstance();

	/** The back icon. */
	private ImageView backIcon;

	/** The empty info. */
	private TextView emptyInfo;

	/** The Constant DELETE_ALL_MENU_ID. */
	private static final int DELETE_ALL_MENU_ID = 200;

	/** The selected error structure. */
	private InfoMessage selectedErrorStructure;

	/** The info message to be deleted. */
	private InfoMessage infoMsgToBeDeleted;

	private static List<String> infoMessageEmptyList = null;

	/**
	 * Created in onCreate; displayEmptyInfo and loadErrorList both use it, so they must not run
	 * before onCreate has built it.
	 */
	private RecyclerView recyclerView = null;

	/**
	 * Replaced with a new instance on every reload, each one wrapping the list just fetched.
	 */
	private InfoMessageAdapter adapter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		UITheme.applyTheme(this);

		// Keeps a reference to this activity.
		this.activity = this;

		Toolbar toolbar = UIStyle.getToolBar(this);
		setSupportActionBar(toolbar);
		// Sends the toolbar navigation click through onBackPressed, so it closes the screen the
		// same way the back key does.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		recyclerView = new RecyclerView(this);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(itemDecoration);
		// Tells RecyclerView that adapter changes do not change the view's own size, so it can
		// skip measuring itself again when items change.
		recyclerView.setHasFixedSize(true);
		recyclerView.setBackgroundColor(Color.WHITE);

		emptyInfo = UIStyle.getLabelTextView(this);
		emptyInfo.setPadding(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp16);

		emptyInfo.setText("No info messages to be displayed");
		// Starts hidden; displayEmptyInfo is the only code here that makes it visible.
		emptyInfo.setVisibility(View.GONE);

		LinearLayout homeLayout = new LinearLayout(this);
		homeLayout.setOrientation(LinearLayout.VERTICAL);

		// Children stack top to bottom in this order: toolbar, empty label, list.
		homeLayout.addView(toolbar);
		homeLayout.addView(emptyInfo);
		homeLayout.addView(recyclerView);
		setContentView(homeLayout);

		// A null result means there is nothing to show. A non-null but empty list still goes to
		// loadErrorList, which binds an adapter with zero rows and leaves the label hidden.
		errorDataList = InfoMessageHelper.getAllInfoMessages();

		if (errorDataList != null) {
			loadErrorList();
		} else {
			displayEmptyInfo();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Clearing first keeps repeated long presses from piling up duplicate "Delete" entries.
		menu.clear();
		menu.setHeaderTitle("Action");

		// The item's id is Menu.NONE, so onContextItemSelected can only recognise it by its title;
		// the two "Delete" strings must match exactly.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Delete");

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any other item also returns true, so every context item event is marked as handled.
		if ("Delete".equals(item.getTitle())) {

			onDeleteInfoMessage(infoMsgToBeDeleted);

			return true;
		}

		return true;
	}

	/**
	 * Called when "Delete" option is selected in context menu for a InfoMessage
	 * element
	 */

	public void onDeleteInfoMessage(InfoMessage infoMessage) {
		// Gets the data manager from the FrameworkManager singleton each time this runs.
		FrameworkManager frameworkManager = FrameworkManager.getInstance();
		IDataManager dataManager = frameworkManager.getDataManager();
		try {
			// A null message skips the database call but still reloads the list below.
			if (infoMessage != null)
				dataManager.delete(infoMessage);
		} catch (DBException dbException) {
			// Database failures are logged and swallowed, and the reload still runs, so the list
			// shows whatever storage now holds.
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "onDeleteInfoMessage", dbException.getMessage());
		}

		// Fetching again from storage is what removes the deleted row from the screen.
		loadErrorList();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v7.app.AppCompatActivity#onPrepareOptionsMenu(android
	 * .view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The icon is decoded from its stream and sized to a 24dp square each time the menu is
		// prepared.
		Drawable icDelete = Drawable
				.createFromStream(IconHelper.getIcon("ic_action_delete.png"), "");
		icDelete.setBounds(0, 0, UIStyle.dp24, UIStyle.dp24);

		// Clearing stops "Delete All" from being added again each time the menu is prepared.
		if (menu != null)
			menu.clear();

		// "Delete All" is offered only while the last fetch returned a list.
		if (errorDataList != null) {
			MenuItem delete_all_menu = menu.add(Menu.NONE, DELETE_ALL_MENU_ID, Menu.NONE, "Delete All");
			delete_all_menu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			delete_all_menu.setIcon(icDelete);
		}
		// Returning true lets the menu be displayed.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch falls through to return false, so the framework keeps processing the item
		// after this method.
		if (item.getItemId() == DELETE_ALL_MENU_ID) {
			deleteAllErrors();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * This method set's adapter as null and set's textview visibility as
	 * VISIBLE
	 */
	private void displayEmptyInfo() {
		// Detaching the adapter removes all rows from the list.
		recyclerView.setAdapter(null);
		emptyInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * This method call's confirmationDialogDeleteAll() method.
	 */
	protected void deleteAllErrors() {
		// Deleting everything is always gated by the confirmation dialog.
		confirmationDialogDeleteAll();
	}

	/**
	 * This method displays confirmation dialog to user for deleting all
	 * InfoMessages .
	 */
	protected void confirmationDialogDeleteAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage(messageHelper.getValue("CONFIRMATION_DELETE_ALL_INFO_MESSAGES"));

		builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// OK dismisses the dialog, deletes every message through the helper, and shows the
				// empty label without fetching the list again.
				dialog.dismiss();
				InfoMessageHelper.deleteAllInfoMessages();
				displayEmptyInfo();
			}
		});

		builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog; nothing is deleted.
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// AlertDialog creates its buttons only when shown, so recolouring must follow show(); the
		// null checks cover a missing button.
		Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (buttonPositive != null) {
			buttonPositive.setTextColor(UITheme.getColorPrimary());
		}
		Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (buttonNegative != null) {
			buttonNegative.setTextColor(UITheme.getDividerColor());
		}
	}

	/**
	 * This method reloads the info messages and set's the list adapter.
	 */
	private void loadErrorList() {
		// clear() needs errorDataList to be non-null on entry; onCreate calls this only after its
		// own null check.
		errorDataList.clear();
		// The old list is replaced by the reference returned from the helper, which may be null.
		errorDataList = InfoMessageHelper.getAllInfoMessages();

		if (errorDataList != null) {
			// A non-null result, even an empty one, gets a fresh adapter.
			adapter = new InfoMessageAdapter(this, errorDataList);
			recyclerView.setAdapter(adapter);
		} else {
			displayEmptyInfo();
		}
	}

}

/*
 * Shows one stored system credential, taken from the shared com.cynodex.utils.Context under
 * "SYSTEM_CREDENTIAL_SELECTED", in a screen built entirely in code. onCreate measures the display,
 * then setLayout builds the views and draw fills them from the model. The user id and password can
 * be edited and saved from the toolbar's save item, or saved and then checked against the backend
 * on a worker thread. The isTesting flag, set by disableAllFields and cleared by enableAllFields,
 * is shared by the worker's callbacks, the cancel path and the save item. A "more" link toggles a
 * second card that shows the system and port details.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynodex.core.FrameworkManager;
import com.cynodex.database.IDataManager;
import com.cynodex.logger.Logger;
import com.cynodex.login.AuthenticationResponse;
import com.cynodex.login.AuthenticationService;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.Context;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.uiutils.PasswordEditText;
import com.cynodex.utils.uiutils.ProgressButton;

import java.io.InputStream;

public class SystemCredential extends AppCompatActivity implements OnClickListener {
	/**
	 * Dispatch codes for the private onClick(int): SAVE_KEY comes from the save menu item,
	 * TEST_KEY from the test button and MORE_KEY from the more/less link.
	 */
	private final int SAVE_KEY = 1, TEST_KEY = 2, MORE_KEY = 3;
	/**
	 * Menu.FIRST is 1, so the save item's id is 100.
	 */
	private static final int SAVE_MENU_ID = Menu.FIRST + 99;
	// Views
	private AppCompatEditText userIdEdit = null;
	/**
	 * Shows the system description as a bold, centred header above the credential fields, even
	 * though its name suggests an editor.
	 */
	private TextView sysDescEdit = null;
	private PasswordEditText passwordEdit = null;
	/**
	 * Read-only value views in the details card; getMoreLayout creates them and draw fills them.
	 */
	private TextView sysDescValueMore = null, portNameValueMore = null, portTypeValueMore = null, portDescValueMore = null;
	private ProgressButton testButton;

	private LinearLayout mainLayout = null;
	private CardView moreCardView = null;
	private TextInputLayout userIdMainLayout = null, passwordMainLayout = null;
	private LinearLayout buttonsMainLayout = null, imageMainLayout = null, sysDescMainLayout = null;
	private TextView moreOrLessTextView = null;

	// variables
	private com.cynodex.model.SystemCredential systemCredential = null;
	private MessageHelper messageHelper = MessageHelper.getInstance();
	/**
	 * The latest test worker, kept so that the cancel path can interrupt it.
	 */
	private Thread testThread = null;
	/**
	 * True from disableAllFields until enableAllFields runs; while it is set, the save item is
	 * ignored and a finished test may show its result dialog.
	 */
	private boolean isTesting = false;
	private Toolbar toolbar;
	private ImageView backIcon;
	/**
	 * Both are filled in onCreate before setLayout, which uses them to size the image area and the
	 * test button.
	 */
	private float density = 0;
    private int screenWidth = 0;



	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the keyboard hidden when the screen opens, so the first edit field does not pop it
		// up.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		UITheme.applyTheme(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The platform Context is fully qualified here because the imported Context is the app's
        // own com.cynodex.utils.Context.
        WindowManager wm = (WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;
        
        // The toolbar is created here because setLayout later adds this same instance to the root
        // layout.
        toolbar = UIStyle.getToolBar(this);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

		systemCredential = (com.cynodex.model.SystemCredential) Context.getInstance().get("SYSTEM_CREDENTIAL_SELECTED");
		// With no credential selected, no layout is set and every view field stays null;
		// onSaveInstanceState checks for this case.
		if (systemCredential == null) {
			return;
		}

		setLayout();
		draw();
		// Runs after draw so that unsaved edits from before a recreation replace the values loaded
		// from the model.
		if (savedInstanceState != null) {
			String userIdText = savedInstanceState.getString("USER_ID");
			String passwordText = savedInstanceState.getString("PASSWORD");
			userIdEdit.setText(userIdText);
			passwordEdit.setText(passwordText);
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		// no system selected: onCreate drew no fields
		if (systemCredential != null) {
			savedInstanceState.putString("USER_ID", userIdEdit.getText().toString());
			savedInstanceState.putString("PASSWORD", passwordEdit.getText().toString());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Copies model values into the views. Null or empty values are skipped, so the field keeps its
	 * hint or its earlier text. The system description goes to both the header and the details
	 * card.
	 */
	private void draw() {
		String userIdValue = systemCredential.getUserId();
		String passwordValue = systemCredential.getPassword();
		String sysDescValue = systemCredential.getSystemDesc();

		if (userIdValue != null && userIdValue.length() > 0) { 
			userIdEdit.setText(userIdValue);
		}
		if (passwordValue != null && passwordValue.length() > 0) { 
			passwordEdit.setText(passwordValue);
		}
		if (sysDescValue != null && sysDescValue.length() > 0) { 
			sysDescEdit.setText(sysDescValue);
		}

		String portNameValue = systemCredential.getPortName();
		String portTypeValue = systemCredential.getPortType();
		String portDescValue = systemCredential.getPortDesc();

		if (sysDescValue != null && sysDescValue.length() > 0) {
			sysDescValueMore.setText(sysDescValue);
		}
		if (portNameValue != null && portNameValue.length() > 0) {
			portNameValueMore.setText(portNameValue);
		}
		if (portTypeValue != null && portTypeValue.length() > 0) {
			portTypeValueMore.setText(portTypeValue);
		}
		if (portDescValue != null && portDescValue.length() > 0) {
			portDescValueMore.setText(portDescValue);
		}
	}

	@SuppressWarnings({ "deprecation" })
    private void setLayout() {
		sysDescEdit = new TextView(this);
		userIdEdit = new AppCompatEditText(this);
		passwordEdit = new PasswordEditText(this);
		userIdEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        userIdEdit.setSupportBackgroundTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));
        passwordEdit.setSupportBackgroundTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));

        // The test button takes 75% of the screen width; on a 1080 px wide screen that is 810 px,
        // and the more/less link uses what is left of the row.
        int buttonWidth = (int) (screenWidth*0.75);
        testButton = new ProgressButton(this);
        testButton.setLayoutParams(new LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT));
        testButton.setTextColor(UITheme.getTextColor());
        testButton.setBackgroundColor(UITheme.getColorPrimary());
        
        
        moreOrLessTextView = new TextView(this);
		moreOrLessTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		moreOrLessTextView.setPaintFlags(moreOrLessTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		moreOrLessTextView.setTextColor(Color.BLUE);
		moreOrLessTextView.setGravity(Gravity.CENTER);
		
		testButton.setOnClickListener(this);
		moreOrLessTextView.setOnClickListener(this);

		testButton.setText(messageHelper.getValue("SYSTEM_CREDENTIAL_TEST"));
		moreOrLessTextView.setText(messageHelper.getValue("SYSTEM_CREDENTIAL_MORE"));


		sysDescMainLayout = new LinearLayout(this);
		sysDescMainLayout.setPadding(UIStyle.dp16, 0, UIStyle.dp16, 0);
		sysDescMainLayout.setLayoutParams(UIStyle.getLayoutParam());
		sysDescMainLayout.setOrientation(LinearLayout.VERTICAL);
		sysDescEdit.setGravity(Gravity.CENTER_HORIZONTAL);
		sysDescEdit.setTypeface(null, Typeface.BOLD);
		sysDescMainLayout.addView(sysDescEdit);


		userIdMainLayout = new TextInputLayout(this);
		userIdMainLayout.setPadding(UIStyle.dp16, 0, UIStyle.dp16, 0);
		userIdMainLayout.setLayoutParams(UIStyle.getLayoutParam());
		userIdMainLayout.setOrientation(LinearLayout.VERTICAL);
		userIdEdit.setHint(messageHelper.getValue("SYSTEM_CREDENTIALS_USER_ID"));
		userIdMainLayout.addView(userIdEdit);

		// The image area is 125 dp tall, in pixels; at a density of 2.0 it is 250 px.
		int height = (int) (density * 125);
		imageMainLayout = new LinearLayout(this);
		imageMainLayout.setPadding(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp16);
		LinearLayout.LayoutParams sapImageMainLayoutParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
		imageMainLayout.setLayoutParams(sapImageMainLayoutParams);
		imageMainLayout.setGravity(Gravity.CENTER);
		imageMainLayout.setOrientation(LinearLayout.VERTICAL);
		ImageView sapImage = new ImageView(this);
		InputStream image = null;
		String portType = systemCredential.getPortType();
		// The port type picks the logo. "RFC" and "SALES_FORCE" have their own icons; any other
		// value, including null, gets others.png because equals is called on the literal.
		if ("RFC".equals(portType)) {
			image = IconHelper.getIcon("sap_rfc.png");
		} else if ("SALES_FORCE".equals(portType)) {
			image = IconHelper.getIcon("salesforce.png");
		} else {
			image = IconHelper.getIcon("others.png");
		}
		Drawable sapImageDrawable = Drawable.createFromStream(image, "");
		sapImage.setImageDrawable(sapImageDrawable);
		imageMainLayout.addView(sapImage);


		passwordMainLayout = new TextInputLayout(this);
		passwordMainLayout.setPadding(UIStyle.dp16, 0, UIStyle.dp16, 0);
		passwordMainLayout.setLayoutParams(UIStyle.getLayoutParam());
		passwordMainLayout.setOrientation(LinearLayout.VERTICAL);
		passwordEdit.setLayoutParams(UIStyle.getWidgetLayoutParam());
		passwordEdit.setHint(messageHelper.getValue("SYSTEM_CREDENTIALS_PASSWORD"));
		// The text class combined with the password variation makes the field mask its input.
		passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		passwordMainLayout.addView(passwordEdit);


		buttonsMainLayout = new LinearLayout(this);
		buttonsMainLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonsMainLayout.setPadding(UIStyle.dp16, UIStyle.dp16, 0, UIStyle.dp16);
		buttonsMainLayout.addView(testButton);
		buttonsMainLayout.addView(moreOrLessTextView);


		mainLayout = new LinearLayout(this);
		LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(imageMainLayout);
		mainLayout.addView(sysDescMainLayout);
		mainLayout.addView(userIdMainLayout);
		mainLayout.addView(passwordMainLayout);

		mainLayout.addView(buttonsMainLayout);

		CardView cardView = UIStyle.getCardView(this);
		cardView.addView(mainLayout);


		moreCardView = getMoreLayout();
		// The details card starts hidden, which matches the initial "more" label; MORE_KEY relies
		// on this pairing.
		moreCardView.setVisibility(View.GONE);


		LinearLayout.LayoutParams cardParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cardParam.setMargins(UIStyle.dp8, UIStyle.dp8, UIStyle.dp8, UIStyle.dp8);
		
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL );
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(UITheme.getBackgroundColor());
		layout.addView(cardView, cardParam);
		layout.addView(moreCardView, cardParam);

		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		scrollView.addView(layout);

		LinearLayout finalLayout = new LinearLayout(this);
		finalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		finalLayout.setOrientation(LinearLayout.VERTICAL );
		finalLayout.setBackgroundColor(UITheme.getBackgroundColor());
		finalLayout.addView(toolbar);
		finalLayout.addView(scrollView);

		// Root order is the toolbar, then a scroll view holding the main card and the details
		// card, so only the cards scroll.
		setContentView(finalLayout);
	}

	/**
	 * Builds the details card as pairs of label and value, each followed by a divider, and stores
	 * the four value views in fields so draw can fill them.
	 */
	private CardView getMoreLayout() {
		TextView sysDescLabel = UIStyle.getDetailLabelTextView(this);
		TextView portNameLabel = UIStyle.getDetailLabelTextView(this);
		TextView portTypeLabel = UIStyle.getDetailLabelTextView(this);
		TextView portDescLabel = UIStyle.getDetailLabelTextView(this);


		sysDescLabel.setText(messageHelper.getValue("SYSTEM_CREDENTIALS_SYS_DESC"));
		portNameLabel.setText(messageHelper.getValue("SYSTEM_CREDENTIALS_PORT_NAME"));
		portTypeLabel.setText(messageHelper.getValue("SYSTEM_CREDENTIALS_PORT_TYPE"));
		portDescLabel.setText(messageHelper.getValue("SYSTEM_CREDENTIALS_PORT_DESC"));

		sysDescValueMore = UIStyle.getDetailContentTextView(this);
		portNameValueMore = UIStyle.getDetailContentTextView(this);
		portTypeValueMore = UIStyle.getDetailContentTextView(this);
		portDescValueMore = UIStyle.getDetailContentTextView(this);


		// An empty source means characters are being removed. Returning the slice of dest being
		// replaced puts those characters back, so deletions are undone. Returning null accepts any
		// non-empty input unchanged.
		final InputFilter filter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				if (source.length() < 1) {
					return dest.subSequence(dstart, dend);
				}
				return null;
			};	
		};

		sysDescValueMore.setFilters(new InputFilter[] {filter});
		portNameValueMore.setFilters(new InputFilter[] {filter});
		portTypeValueMore.setFilters(new InputFilter[] {filter});
		portDescValueMore.setFilters(new InputFilter[] {filter});


		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp16);
		layout.addView(sysDescLabel);layout.addView(sysDescValueMore);layout.addView(UIStyle.getDivider(this));
		layout.addView(portNameLabel);layout.addView(portNameValueMore);layout.addView(UIStyle.getDivider(this));
		layout.addView(portTypeLabel);layout.addView(portTypeValueMore);layout.addView(UIStyle.getDivider(this));
		layout.addView(portDescLabel);layout.addView(portDescValueMore);layout.addView(UIStyle.getDivider(this));


		CardView cardView = UIStyle.getCardView(this);
		cardView.addView(layout);
		return cardView;
	}

	@Override
	public void onClick(View v) {
		// The test button acts as both "test" and "cancel": its current label, not a separate
		// flag, decides which action runs.
		if (v == testButton) {
			if (messageHelper.getValue("SYSTEM_CREDENTIAL_CANCEL").equalsIgnoreCase(testButton.getText().toString())) {
				// Cancel interrupts the worker and resets the views at once. Because
				// enableAllFields clears isTesting, a result that arrives later is not shown as a
				// dialog.
				if (testThread != null && testThread.isAlive()) {
					testThread.interrupt();
				}
				testButton.setText(messageHelper.getValue("SYSTEM_CREDENTIAL_TEST"));
				testButton.removeDrawable();
				enableAllFields();
			} else {
				onClick(TEST_KEY);
			}
		} else if(v == moreOrLessTextView) {
			onClick(MORE_KEY);
		}
	}

	/**
	 * Carries out the three actions. Both save and test write the edited user id and password into
	 * the model and persist it through the data manager before doing anything else.
	 */
	private void onClick(int key) {
		switch (key) {
			case SAVE_KEY:
				String userId = userIdEdit.getText().toString();
				String password = passwordEdit.getText().toString();

				systemCredential.setUserId(userId);
				systemCredential.setPassword(password);

				try {
					IDataManager dataManager = FrameworkManager.getInstance().getDataManager();
					dataManager.update(systemCredential);
				} catch(Exception e) {
					return;
				}
				Toast.makeText(this, messageHelper.getValue("SAVED"), Toast.LENGTH_SHORT).show();
				finish();
				break;
	
			case TEST_KEY:
				// Fields are locked and isTesting is set before the save, so the save menu item is
				// ignored from this point on.
				disableAllFields();
				testButton.start();
				testButton.setText(messageHelper.getValue("SYSTEM_CREDENTIAL_CANCEL"));

				final String usrName = userIdEdit.getText().toString();
				final String pasword = passwordEdit.getText().toString();

				systemCredential.setUserId(usrName);
				systemCredential.setPassword(pasword);
				try {
					IDataManager dataManager = FrameworkManager.getInstance().getDataManager();
					dataManager.update(systemCredential);
				} catch(Exception e) {
					return;
				}

				testThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs the backend check off the UI thread. The model passed here
							// already holds the values just saved.
							final AuthenticationResponse authenticationResponse= AuthenticationService.authenticateBackendCredentials(systemCredential);
							final String message = authenticationResponse.getMessage();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The dialog is shown only if the test has not been cancelled
									// and the activity is not closing, since showing a dialog on a
									// finishing activity is not allowed.
									if (isTesting && !isFinishing()) {
										showInfo(false, message);
									}
								}
							});
						} catch (Exception e) {
							// A failed check is only logged; no dialog is shown, but the finally
							// block still resets the button.
							Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "TestConnection from Backend Credentials", e.getMessage());
						} finally {
							// Runs on both success and failure, so the spinner stops, the label
							// goes back to "test" and the fields are unlocked.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									testButton.removeDrawable();
									testButton.setText(messageHelper.getValue("SYSTEM_CREDENTIAL_TEST"));
									enableAllFields();
								}
							});
						}
					}
				});
				testThread.start();
				break;

			case MORE_KEY:
				// Visibility is read once before any change, so only one of the two branches below
				// runs. For example, GONE becomes VISIBLE with the "less" label, and VISIBLE
				// becomes GONE with the "more" label. Any other state, such as INVISIBLE, is left
				// as it is.
				int visible = moreCardView.getVisibility();
				if (visible == View.VISIBLE) {
					moreCardView.setVisibility(View.GONE);
					moreOrLessTextView.setText(messageHelper.getValue("SYSTEM_CREDENTIAL_MORE"));
				}

				if (visible == View.GONE) {
					moreCardView.setVisibility(View.VISIBLE);
					moreOrLessTextView.setText(messageHelper.getValue("SYSTEM_CREDENTIAL_LESS"));
				}
				break;
		}
	}

	/**
	 * Shows the message in a cancelable dialog whose only button, OK, dismisses it.
	 */
	private void showInfo(boolean error, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage(message);
		builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The menu is cleared and the save item added again each time it is prepared, so repeated
	 * preparation never leaves two save items.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Drawable icDone = Drawable.createFromStream(IconHelper.getIcon("ic_action_done.png"), "");
		icDone.setBounds(0, 0, UIStyle.dp24, UIStyle.dp24);
		if (menu != null) {
			menu.clear();
		}

		MenuItem saveItem = menu.add(Menu.NONE, SAVE_MENU_ID, 1, "Save");
		saveItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		saveItem.setIcon(icDone);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home)  {
			onBackPressed();
		} else if(item.getItemId()==SAVE_MENU_ID) {
			// Saving is refused while a test runs, because the worker is using the same model
			// object.
			if (isTesting) {
				return false;
			}
			onClick(SAVE_KEY);
		}
		return true;
	}

	/**
	 * Calls finish explicitly before the default handling; the toolbar's navigation click and the
	 * home item both come here.
	 */
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/*
	 * Utils
	 */
	private void enableAllFields() {
		// Besides enabling the views, this clears the isTesting flag and reattaches the more/less
		// listener that disableAllFields removed.
		isTesting = false;
		userIdEdit.setEnabled(true);
		passwordEdit.setEnabled(true);
		sysDescEdit.setEnabled(true);
		moreOrLessTextView.setEnabled(true);
		moreOrLessTextView.setOnClickListener(this);
	}

	private void disableAllFields() {
		isTesting = true;
		userIdEdit.setEnabled(false);
		passwordEdit.setEnabled(false);
		sysDescEdit.setEnabled(false);
		moreOrLessTextView.setEnabled(false);
		// Removing the listener, on top of disabling the view, stops the details card from
		// toggling while a test runs.
		moreOrLessTextView.setOnClickListener(null);
	}
}

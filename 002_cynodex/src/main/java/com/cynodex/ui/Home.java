/*
 * Builds a settings and status home screen entirely in code, as a scrolling column of five cards:
 * connection status, message queues, credentials, miscellaneous options, and about/version.
 * onCreate scales sizes to the screen density, creates empty icon views whose bitmaps are decoded
 * on a worker thread, and assembles the cards. onResume then refreshes the queue console one
 * second later. Every interactive view registers this activity as its listener, and the single
 * onClick tells them apart by reference and opens dialogs, other activities or background work.
 * Connection checks, downloads and re-authentication run on worker threads and report back through
 * runOnUiThread or the shared Handler, sharing the connected, testingConnection and httpResponse
 * fields with the UI thread.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.TooltipCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.cynodex.core.ApplicationManager;
import com.cynodex.core.FrameworkManager;
import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.core.FrameworkVersion;
import com.cynodex.core.SystemCredentialManager;
import com.cynodex.core.UserSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.message.MessageType;
import com.cynodex.login.AuthenticationResponse;
import com.cynodex.login.AuthenticationService;
import com.cynodex.login.IAuthenticationResponse;
import com.cynodex.login.LoginParameters;
import com.cynodex.model.ApplicationVersion;
import com.cynodex.model.AttachmentOutObject;
import com.cynodex.model.InObject;
import com.cynodex.model.OutObject;
import com.cynodex.model.SentItemObject;
import com.cynodex.model.SystemCredential;
import com.cynodex.security.Security;
import com.cynodex.sync.SyncEngine;
import com.cynodex.sync.attachment.AttachmentDownloader;
import com.cynodex.sync.attachment.AttachmentQHelper;
import com.cynodex.sync.in.Inbox;
import com.cynodex.sync.in.InboxHandler;
import com.cynodex.sync.notifier.NotificationListener;
import com.cynodex.sync.out.AttachmentOutbox;
import com.cynodex.sync.out.AttachmentSender;
import com.cynodex.sync.out.DataSender;
import com.cynodex.sync.out.HTTPConnection;
import com.cynodex.sync.out.Outbox;
import com.cynodex.sync.out.SentItems;
import com.cynodex.sync.response.HTTPResponse;
import com.cynodex.ui.controller.InfoMessageHelper;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.ProgressMonitor;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.uiutils.PasswordEditText;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements View.OnClickListener itself so that every card, row and icon can pass this activity
 * as its listener. onClick then identifies the tapped view by comparing references with the fields
 * below, so any view that needs a click action must be kept in a field.
 */
public class Home extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Set to this in onCreate so anonymous listeners, dialogs and worker threads can reach the
	 * activity, because inside those classes this refers to the inner object.
	 */
	private Activity activity = null;
	/**
	 * Shared by both password dialogs. Each call to getSystemCredentialsDialog or
	 * resetPasswordDialog replaces it with a new field, and the credentials dialog's OK handler
	 * reads this field at click time, so it sees whichever field was created last.
	 */
	private PasswordEditText passwordField;
	/**
	 * Static, so the value computed in init is shared by every instance of the class; it stays 0
	 * until init has run once.
	 */
	protected static float density = 0;
	private MessageHelper messageHelper = MessageHelper.getInstance();
	private UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
	/**
	 * Read once in onCreate before the status card is built. While true, the status card shows a
	 * red Demo label instead of testing the connection, and onClick ignores the connection,
	 * download and initial-data actions.
	 */
	private boolean applicationInDemoMode = false;

	//Views

	private CardView statusCardView;
	/**
	 * Card fields are kept so that onClick can match the statusCardView and aboutUsCardView taps
	 * by reference; the other cards are only containers.
	 */
	private CardView messagesCardView;
	private CardView credentialsCardView;
	private CardView othersCardView;
	private CardView aboutUsCardView;

	private LinearLayout infoLayout;
	private LinearLayout pendingMessageLayout;
	private LinearLayout initialDataLayout;
	private LinearLayout credentialsLayout;
	private LinearLayout resetPasswordLayout;
	private LinearLayout logLayout;
	private LinearLayout clearDataLayout;
	private LinearLayout accountLayout;
	private LinearLayout pushNotificationLayout;
	private LinearLayout connectionTimeoutLayout;

	/**
	 * Icon views are created empty by setIcons and receive their drawables later, on the UI
	 * thread, through loadImages. Each one that holds a BitmapDrawable has its bitmap recycled by
	 * recycleImageViews.
	 */
	private ImageView nextIcon;
	private ImageView messagesExpandIcon;
	private ImageView messagesCollapseIcon;
	private ImageView refreshIcon;
	private ImageView requestIcon;
	private ImageView resetIcon;
	private ImageView credentialsExpandIcon;
	private ImageView credentialsCollapseIcon;
	private ImageView othersExpandIcon;
	private ImageView othersCollapseIcon;
	private ImageView logIcon;
	private ImageView sendIcon;
	private ImageView emailIcon;
	private ImageView sendNotificationIcon;
	private ImageView pushNotificationIcon;
	private ImageView connectionTimeoutIcon;
	private ImageView clearIcon;
	private ImageView accountIcon;
	private ImageView statusIcon;
	private ImageView credentialsIcon;
	private ImageView infoIcon;
	private ImageView aboutUsIcon;
	private ImageView consoleRefreshIcon;

	/**
	 * Indeterminate spinner placed in the status header while a connection test runs. It is itself
	 * clickable, and tapping it cancels the displayed test result.
	 */
	private ProgressBar progressBar;
	/**
	 * Horizontal bar under the download row, driven by the ProgressMonitor counters while
	 * showProgress is running; it stays hidden otherwise.
	 */
	private ProgressBar messageProgressBar;
	private TextView progressTextView;
	private TextView errorTextView;
	private TextView otherTextView;

	//For data console.
	private InboxHandler inboxHandler = InboxHandler.getInstance();
	/**
	 * Background worker singletons. The console update methods start each one when its queue holds
	 * items and isAlive reports false.
	 */
	private DataSender dataSender = DataSender.getInstance();
	private AttachmentDownloader attachmentDownloader = AttachmentDownloader.getInstance();
	private AttachmentSender attachmentSender = AttachmentSender.getInstance();

	/**
	 * Bodies of the three collapsible cards; they start hidden (GONE) and are shown or hidden by
	 * the display and collapse methods.
	 */
	private LinearLayout messageBodyLayout;
	private LinearLayout credentialsBodyLayout;
	private LinearLayout othersBodyLayout;

	private LinearLayout messagesTitleLayout;
	private LinearLayout credentialsHeaderLayout;
	private LinearLayout othersHeaderLayout;
	private LinearLayout consoleHeaderLayout;
	private LinearLayout syncIconLayout;


	/**
	 * Each toggle layout holds exactly one icon at a time, either the expand or the collapse icon,
	 * because every switch calls removeAllViews before addView. onClick infers whether the section
	 * is open from which icon is the current child.
	 */
	private LinearLayout messagesToggleIconLayout;
	private LinearLayout credentialsToggleIconLayout;
	private LinearLayout othersToggleIconLayout;

	//For data consoles

	private LinearLayout dataInboxStatusLayout;
	private LinearLayout dataOutBoxStatusLayout;

	//For Attachment consoles
	private LinearLayout attachmentInboxStatusLayout;
	private LinearLayout attachmentOutBoxStatusLayout;

	/**
	 * The three data-table labels get no text when built; they are filled in only when
	 * updateConsole runs its delayed refresh.
	 */
	private TextView dataInboxTextView;
	private TextView dataOutBoxTextView;
	private TextView dataSentItemTextView;

	private TextView attachmentInboxTextView;
	private TextView attachmentOutBoxTextView;

	//For data console status
	private TextView dataInboxStatusTextView;
	private TextView dataOutBoxStatusTextView;

	//for attachment console status
	private TextView attachmentInboxStatusTextView;
	private TextView attachmentOutBoxStatusTextView;

	/**
	 * Hidden until the connection timeout row is tapped; onClick toggles it between GONE and
	 * VISIBLE.
	 */
	private AppCompatSpinner connectionTimeoutSpinner;

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and every runnable posted through it runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private LinearLayout statusIndicatorLayout;
	private TextView statusIndicatorTextView;
	/**
	 * Written by the worker threads started in testConnection and showProgress. testConnection
	 * clears it after reading the response code.
	 */
	private HTTPResponse httpResponse = null;

	/**
	 * connected holds the result of the last completed ping. testingConnection is true only while
	 * a test is shown as in progress; the worker checks it before touching the UI, so a cancelled
	 * test does not overwrite the label.
	 */
	private boolean connected = false;
	private boolean testingConnection   = false;

	private static final int BUFFER = 2048;
	/**
	 * Only getSystemCredentialsDialog stores its builder here; the other dialogs use local
	 * builders.
	 */
	private AlertDialog.Builder builder = null;
	private Toolbar toolbar;

	/**
	 * Unscaled defaults that init overwrites with pixel values for the current density before any
	 * layout is built.
	 */
	private int dp2 = 2;
	private int dp4 = 4;
	private int dp8 = 8;
	private int dp16 = 16;
	private int dp20 = 20;
	private int dp24 = 24;
	private int dp32 = 32;
	private int dp48 = 48;
	private int dp56 = 56;
	private int dp72 = 72;

	/**
	 * Order matters: init must compute the dp sizes and setIcons must create the icon views before
	 * any card is built, because the card builders read both. The demo flag must also be read
	 * before getStatusCardView decides whether to start a connection test.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before anything else so that listeners and threads created during setup can refer
		// to the activity.
		activity = this;
		// Applies the shared theme before any views are created, so views built below pick up its
		// values.
		UITheme.applyTheme(this);
		init();
		setIcons();
		
		//start header layout
		toolbar = UIStyle.getToolBar(this);

		// Any failure reading the demo flag is swallowed, which leaves demo mode off and lets the
		// normal connection test run.
		try 
		{  applicationInDemoMode=UserSettingsManager.getInstance().getDemoMode(); }
		catch(Exception e) {}
		// The toolbar's navigation icon behaves like the back key, which in this activity simply
		// finishes it.
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onBackPressed();
			}
		});

		
		//end header layout
		
		LinearLayout.LayoutParams cardParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gives every card an 8 dp margin on all four sides, using the density-scaled value set by
		// init.
		cardParam.setMargins(dp8, dp8, dp8, dp8);
		// Each card builder creates its own child views and stores the interactive ones in fields.
		// The card itself is also registered with onClick, although only the status and about
		// cards have a matching branch there.
		statusCardView = getStatusCardView();
		statusCardView.setOnClickListener(this);
		messagesCardView = getMessagesCardView();
		messagesCardView.setOnClickListener(this);
		credentialsCardView = getCredentialsCardView();
		credentialsCardView.setOnClickListener(this);
		othersCardView = getOthersCardView();
		othersCardView.setOnClickListener(this);
		aboutUsCardView = getAboutUsCardView();
		aboutUsCardView.setOnClickListener(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(UIStyle.getLayoutParam());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// Cards are stacked vertically in display order: status, messages, credentials, others,
		// about.
		linearLayout.addView(statusCardView,cardParam);
		linearLayout.addView(messagesCardView,cardParam);
		linearLayout.addView(credentialsCardView,cardParam);
		linearLayout.addView(othersCardView,cardParam);
		linearLayout.addView(aboutUsCardView,cardParam);

		// The card column is wrapped in a ScrollView so all cards stay reachable on short screens
		// once sections are expanded.
		ScrollView scrollView = new ScrollView(this.activity);
		FrameLayout.LayoutParams scrollParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(scrollParam);
		scrollView.setBackgroundColor(UITheme.getBackgroundColor());
		scrollView.addView(linearLayout);

		// The toolbar sits above the ScrollView in a vertical root, so it stays fixed while the
		// cards scroll.
		LinearLayout rootLinearLayout = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLinearLayout.setLayoutParams(params);
		rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
		rootLinearLayout.addView(toolbar);
		rootLinearLayout.addView(scrollView);

		this.setContentView(rootLinearLayout);
	}


	@Override
	public void onResume() {

		super.onResume();
		// Refreshes the queue counts each time the screen comes to the foreground, including the
		// first time after onCreate; the refresh itself runs one second later through
		// updateConsole.
		updateConsole();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the action bar home item the same way as the back key. The method still returns
		// false whether or not the item matched.
		if (item.getItemId()==android.R.id.home) {
			onBackPressed();
		}
		return false;
	}


	/**
	 * Reads the display density from the window manager and converts each fixed dp size into
	 * pixels by multiplying and truncating.
	 */
	private void init()
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		// For example, a density of 2.0 gives dp16 = 32 pixels, and 1.5 gives dp2 = 3.
		density = displayMetrics.density;

		// The cast truncates rather than rounds, so at density 1.33 dp16 becomes 21 pixels, not
		// 21.28 rounded.
		dp2 = (int)(density * 2);
		dp4 = (int)(density * 4);
		dp8 = (int)(density * 8);
		dp16 = (int)(density * 16);
		dp20 = (int)(density * 20);
		dp24 = (int)(density * 24);
		dp32 = (int)(density * 32);
		dp48 = (int)(density * 48);
		dp56 = (int)(density * 56);
		dp72 = (int)(density * 72);
	}

	/**
	 * Creates every icon view up front so the card builders can add them to layouts immediately,
	 * then fills them with images asynchronously.
	 */
	private void setIcons()
	{
		// Frees bitmaps held by any previous icon views. On the first call all fields are null, so
		// nothing happens.
		recycleImageViews();
		nextIcon = UIStyle.getHomeIcons(Home.this);
		statusIcon = UIStyle.getHomeIcons(Home.this);
		messagesExpandIcon = UIStyle.getHomeIcons(Home.this);
		messagesCollapseIcon = UIStyle.getHomeIcons(Home.this);
		refreshIcon = UIStyle.getHomeIcons(Home.this);
		requestIcon = UIStyle.getHomeIcons(Home.this);
		resetIcon = UIStyle.getHomeIcons(Home.this);
		credentialsExpandIcon = UIStyle.getHomeIcons(Home.this);
		credentialsCollapseIcon = UIStyle.getHomeIcons(Home.this);
		othersExpandIcon = UIStyle.getHomeIcons(Home.this);
		othersCollapseIcon = UIStyle.getHomeIcons(Home.this);

		logIcon = UIStyle.getHomeIcons(Home.this);
		sendIcon = UIStyle.getHomeIcons(Home.this);
		emailIcon = UIStyle.getHomeIcons(Home.this);
		sendNotificationIcon = UIStyle.getHomeIcons(Home.this);
		// Tooltips are attached only to the three action icons in the Others card, which appear as
		// bare icons without a text label.
		TooltipCompat.setTooltipText(sendIcon, "Send the log to the server");
		TooltipCompat.setTooltipText(emailIcon, "Send the log by e-mail");
		TooltipCompat.setTooltipText(sendNotificationIcon, "Request a push notification");
		connectionTimeoutIcon = UIStyle.getHomeIcons(Home.this);
		pushNotificationIcon = UIStyle.getHomeIcons(Home.this);
		clearIcon = UIStyle.getHomeIcons(Home.this);
		accountIcon = UIStyle.getHomeIcons(Home.this);
		consoleRefreshIcon = UIStyle.getHomeIcons(Home.this);

		// A single spinner instance is reused for every connection test; tapping it is wired to
		// onClick, where it cancels the test.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
		progressBar.setIndeterminate(true);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progressBar.setOnClickListener(this);
		// Tint lists exist only from Lollipop on; older devices keep the default spinner colour.
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) 
		{
			progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(0, 128, 0)));
			progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(0, 128, 0)));
		}

		credentialsIcon = UIStyle.getHomeIcons(Home.this);
		infoIcon = UIStyle.getHomeIcons(Home.this);
		aboutUsIcon = UIStyle.getHomeIcons(Home.this);
		// Clears any colour filter on the about icon so its image is drawn with its own colours.
		aboutUsIcon.setColorFilter(null);

		// Image decoding runs off the UI thread. An OutOfMemoryError during decoding is caught
		// here, logged and reported with a toast instead of ending the thread with an error.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try 
				{
					loadImages();
				} 
				catch (OutOfMemoryError e) 
				{
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "setIcons", e.getMessage());
					displayToast("Enough memory not available to load images");
				}
			}
		});
		t.start();

	}

	/**
	 * Decodes every icon from IconHelper streams on the calling worker thread, then posts one
	 * runnable that assigns all drawables at once.
	 */
	private void loadImages() throws OutOfMemoryError
	{
		// The expand and collapse images are decoded separately for each card, so each card's icon
		// gets its own drawable object rather than sharing one.
		final Drawable aboutUsDraw = Drawable.createFromStream(IconHelper.getIcon("cynodex_icon_64.png"), "");
		final Drawable nextDraw = Drawable.createFromStream(IconHelper.getIcon("ic_next.png"), "");
		final Drawable messagesCollapsesDraw = Drawable.createFromStream(IconHelper.getIcon("ic_expand_less.png"), "");
		final Drawable messagesExpandDraw = Drawable.createFromStream(IconHelper.getIcon("ic_expand_more.png"), "");
		final Drawable credentialsCollapseDraw = Drawable.createFromStream(IconHelper.getIcon("ic_expand_less.png"), "");
		final Drawable credentialsExpandDraw = Drawable.createFromStream(IconHelper.getIcon("ic_expand_more.png"), "");
		final Drawable othersCollapseDraw = Drawable.createFromStream(IconHelper.getIcon("ic_expand_less.png"), "");
		final Drawable othersExpandDraw = Drawable.createFromStream(IconHelper.getIcon("ic_expand_more.png"), "");
		final Drawable sendDraw = Drawable.createFromStream(IconHelper.getIcon("ic_send.png"), "");
		final Drawable emailDraw = Drawable.createFromStream(IconHelper.getIcon("ic_email.png"), "");
		final Drawable sendNotificationDraw = Drawable.createFromStream(IconHelper.getIcon("ic_send.png"), "");
		final Drawable infoDraw = Drawable.createFromStream(IconHelper.getIcon("ic_info_message.png"), "");
		final Drawable statusDraw = Drawable.createFromStream(IconHelper.getIcon("ic_connection.png"), "");
		final Drawable refreshDraw = Drawable.createFromStream(IconHelper.getIcon("ic_refresh.png"), "");
		final Drawable requestDraw = Drawable.createFromStream(IconHelper.getIcon("ic_download.png"), "");
		final Drawable resetDraw = Drawable.createFromStream(IconHelper.getIcon("ic_key.png"), "");
		final Drawable logDraw = Drawable.createFromStream(IconHelper.getIcon("ic_file.png"), "");
		final Drawable pushNotificationDraw = Drawable.createFromStream(IconHelper.getIcon("ic_push_notification.png"), "");
		final Drawable connectionTimeoutDraw = Drawable.createFromStream(IconHelper.getIcon("ic_time.png"), "");
		final Drawable clearDraw = Drawable.createFromStream(IconHelper.getIcon("ic_delete.png"), "");
		final Drawable accountDraw = Drawable.createFromStream(IconHelper.getIcon("ic_account.png"), "");
		final Drawable credentialsDraw = Drawable.createFromStream(IconHelper.getIcon("ic_monitor.png"), "");
		final Drawable consoleRefreshDraw = Drawable.createFromStream(IconHelper.getIcon("ic_sync.png"), "");


		// View updates must happen on the UI thread, so the assignments are posted with
		// runOnUiThread. Until that runnable runs, the icons are already laid out but empty.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				aboutUsIcon.setImageDrawable(aboutUsDraw);
				nextIcon.setImageDrawable(nextDraw);
				messagesCollapseIcon.setImageDrawable(messagesCollapsesDraw);
				messagesExpandIcon.setImageDrawable(messagesExpandDraw);
				credentialsCollapseIcon.setImageDrawable(credentialsCollapseDraw);
				credentialsExpandIcon.setImageDrawable(credentialsExpandDraw);
				othersCollapseIcon.setImageDrawable(othersCollapseDraw);
				othersExpandIcon.setImageDrawable(othersExpandDraw);
				sendIcon.setImageDrawable(sendDraw);
				emailIcon.setImageDrawable(emailDraw);
				sendNotificationIcon.setImageDrawable(sendNotificationDraw);
				infoIcon.setImageDrawable(infoDraw);
				statusIcon.setImageDrawable(statusDraw);
				refreshIcon.setImageDrawable(refreshDraw);
				requestIcon.setImageDrawable(requestDraw);
				resetIcon.setImageDrawable(resetDraw);
				logIcon.setImageDrawable(logDraw);
				pushNotificationIcon.setImageDrawable(pushNotificationDraw);
				connectionTimeoutIcon.setImageDrawable(connectionTimeoutDraw);
				clearIcon.setImageDrawable(clearDraw);
				accountIcon.setImageDrawable(accountDraw);
				credentialsIcon.setImageDrawable(credentialsDraw);
				consoleRefreshIcon.setImageDrawable(consoleRefreshDraw);
			}
		});


	}

	/**
	 * Builds the status card: the icon on the left, then a column with the title and live status
	 * indicator, the user's name and id, and the server URL, then a chevron on the right.
	 */
	private CardView getStatusCardView()
	{
		CardView statusCardView = UIStyle.getCardView(Home.this);
		LinearLayout statusIconLayout = new LinearLayout(this);
		statusIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		statusIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		statusIconLayout.addView(statusIcon);
		statusIconLayout.setPadding(dp16, 0, 0, 0);

		TextView titleTextView = UIStyle.getSectionHeaderTextView(Home.this);
		titleTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_STATUS"));

		// The indicator text is clickable and triggers a fresh connection test in onClick, except
		// in demo mode.
		statusIndicatorTextView = new TextView(this);
		statusIndicatorTextView.setTextSize(16);
		statusIndicatorTextView.setTypeface(null, Typeface.NORMAL);
		statusIndicatorTextView.setOnClickListener(this);


		statusIndicatorLayout = new LinearLayout(this);
		statusIndicatorLayout.setLayoutParams(UIStyle.getLayoutParam());
		statusIndicatorLayout.setGravity(Gravity.END);

		// In demo mode no network test is started; the indicator is fixed to a red "Demo" label.
		if (applicationInDemoMode)
		{
			statusIndicatorTextView.setText("Demo");
			statusIndicatorTextView.setTextColor(Color.RED);
			statusIndicatorLayout.removeAllViews();
			statusIndicatorLayout.addView(statusIndicatorTextView);

		}
		else
		{
			// Otherwise the spinner is shown and testingConnection is set before testConnection
			// starts, so that the worker's result is applied to the UI when it arrives.
			statusIndicatorLayout.removeAllViews();
			statusIndicatorLayout.addView(progressBar);
			testingConnection = true;
			testConnection();
		}

		LinearLayout statusTitleLayout = new LinearLayout(this);
		statusTitleLayout.setLayoutParams(UIStyle.getLayoutParam());
		statusTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
		statusTitleLayout.addView(titleTextView);
		statusTitleLayout.addView(statusIndicatorLayout);

		TextView userTextView = UIStyle.getSecondaryTextView(Home.this);
		userTextView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		userTextView.setTypeface(null, Typeface.BOLD);
		TextView urlTextView = UIStyle.getSecondaryTextView(Home.this);
		urlTextView.setTypeface(null, Typeface.BOLD);
		// Any failure reading the user or server settings is ignored, and both labels then stay
		// empty.
		try {
			// Formats the user line as first name, a space, last name, then the user id in
			// parentheses.
			String user = UserSettingsManager.getInstance().getFirstName() + " "
					+ UserSettingsManager.getInstance().getLastName() + " ("
					+ UserSettingsManager.getInstance().getCynodexUserId() + ")";
			userTextView.setText(user);
			urlTextView.setText(FrameworkSettingsManager.getInstance().getUrl());
		}catch (Exception e) {}

		LinearLayout statusTextLayout = new LinearLayout(this);
		statusTextLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		statusTextLayout.setOrientation(LinearLayout.VERTICAL);
		statusTextLayout.setPadding(0, dp16, 0, dp20);
		statusTextLayout.addView(statusTitleLayout);
		statusTextLayout.addView(userTextView);
		statusTextLayout.addView(urlTextView);

		LinearLayout statusNextIconLayout = new LinearLayout(this);
		statusNextIconLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		statusNextIconLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		// The chevron is decoded directly on the UI thread. If memory runs out, the error is
		// logged and the image view is left with a null drawable, so it shows nothing.
		Drawable nextDrawable = null;
		try 
		{
			nextDrawable = Drawable.createFromStream(IconHelper.getIcon("ic_next.png"), "");
		} 
		catch (OutOfMemoryError e) 
		{
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "getStatusCardview", e.getMessage());
		}
		ImageView detailIcon = UIStyle.getHomeIcons(Home.this);
		detailIcon.setImageDrawable(nextDrawable);
		statusNextIconLayout.addView(detailIcon);
		statusNextIconLayout.setPadding(0, 0, dp16, 0);

		LinearLayout statusLayout = new LinearLayout(this);
		statusLayout.setLayoutParams(UIStyle.getLayoutParam());
		statusLayout.setOrientation(LinearLayout.HORIZONTAL);
		statusLayout.addView(statusIconLayout);
		statusLayout.addView(statusTextLayout);
		statusLayout.addView(statusNextIconLayout);

		statusCardView.addView(statusLayout);
		return statusCardView;
	}

	/**
	 * Builds the collapsible Messages card. Its header toggles a body that holds the info-message
	 * row, the download row, the console header, the data and attachment tables, and the
	 * initial-data request row.
	 */
	private CardView getMessagesCardView()
	{
		TextView messagesTextView = UIStyle.getSectionHeaderTextView(Home.this);
		messagesTextView.setText("Messages");
		messagesTextView.setPadding(0, dp16,0,dp20);

		// Starts with the expand icon, matching the hidden body set further down; onClick depends
		// on these two staying in step.
		messagesToggleIconLayout = new LinearLayout(this);
		messagesToggleIconLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		messagesToggleIconLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		messagesToggleIconLayout.setPadding(dp16, 0, 0, 0);
		messagesToggleIconLayout.addView(messagesExpandIcon);

		messagesTitleLayout = new LinearLayout(this);
		messagesTitleLayout.setLayoutParams(UIStyle.getLayoutParam());
		messagesTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
		messagesTitleLayout.setPadding(dp16, 0, dp16, 0);
		messagesTitleLayout.addView(messagesTextView);
		messagesTitleLayout.addView(messagesToggleIconLayout);
		// The whole title row is the tap target for expanding and collapsing, not just the icon.
		messagesTitleLayout.setOnClickListener(this);

		TextView consoleTextView = UIStyle.getSectionHeaderTextView(Home.this);
		consoleTextView.setText("Console");
		consoleTextView.setTypeface(null, Typeface.NORMAL);
		consoleTextView.setPadding(dp16,dp16,0,dp20);
		// Holds either the sync icon or, during a refresh, a temporary spinner; updateConsole
		// swaps them.
		syncIconLayout = new LinearLayout(this);
		syncIconLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		syncIconLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		syncIconLayout.setPadding(0, 0, dp16, 0);
		syncIconLayout.addView(consoleRefreshIcon);

		consoleHeaderLayout = new LinearLayout(this);
		consoleHeaderLayout.setLayoutParams(UIStyle.getLayoutParam());
		consoleHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Tapping the Console header calls updateConsole to refresh every count.
		consoleHeaderLayout.setOnClickListener(this);
		consoleHeaderLayout.addView(consoleTextView);
		consoleHeaderLayout.addView(syncIconLayout);

		infoLayout = getInfoLayout();
		infoLayout.setOnClickListener(this);

		pendingMessageLayout = getPendingMessageLayout();
		pendingMessageLayout.setOnClickListener(this);

		initialDataLayout = getInitialDataLayout();
		initialDataLayout.setOnClickListener(this);

		messageBodyLayout = new LinearLayout(this);
		messageBodyLayout.setLayoutParams(UIStyle.getLayoutParam());
		messageBodyLayout.setOrientation(LinearLayout.VERTICAL);
		messageBodyLayout.addView(infoLayout);
		messageBodyLayout.addView(pendingMessageLayout);
		messageBodyLayout.addView(consoleHeaderLayout);
		// getAttachmentTable reads its counts immediately, whereas the data table's counts appear
		// only after updateConsole runs.
		messageBodyLayout.addView(getDataTable());
		messageBodyLayout.addView(getAttachmentTable());
		messageBodyLayout.addView(initialDataLayout);
		// The body starts collapsed; displayMessages makes it visible.
		messageBodyLayout.setVisibility(View.GONE);

		LinearLayout messagesContentLayout = new LinearLayout(this);
		messagesContentLayout.setLayoutParams(UIStyle.getLayoutParam());
		messagesContentLayout.setOrientation(LinearLayout.VERTICAL);
		messagesContentLayout.addView(messagesTitleLayout);
		messagesContentLayout.addView(messageBodyLayout);

		CardView messageCardView = UIStyle.getCardView(Home.this);
		messageCardView.addView(messagesContentLayout);
		return messageCardView;
	}

	/**
	 * Builds the info-messages row. Its two counters, errors and others, are filled by
	 * updateInfoMessageCount, and tapping the row opens the messages list when at least one
	 * exists.
	 */
	private LinearLayout getInfoLayout()
	{
		LinearLayout infoIconLayout = new LinearLayout(this);
		infoIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		infoIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		infoIconLayout.setPadding(dp16, 0, 0, 0);
		infoIconLayout.addView(infoIcon);

		TextView infoTextView = UIStyle.getLabelTextView(Home.this);
		infoTextView.setText("Info Messages");

		// The placeholder labels here are later replaced by text such as "Errors : 2" and "Other :
		// 5".
		errorTextView = UIStyle.getSecondaryTextView(Home.this);
		errorTextView.setText("Errors :");
		errorTextView.setPadding(0, 0, dp16, 0);
		otherTextView = UIStyle.getSecondaryTextView(Home.this);
		otherTextView.setText("Others :");
		otherTextView.setPadding(dp16, 0, 0, 0);

		LinearLayout infoSubTextViewLayout = new LinearLayout(this);
		infoSubTextViewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		infoSubTextViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		infoSubTextViewLayout.addView(errorTextView);
		infoSubTextViewLayout.addView(otherTextView);
		infoSubTextViewLayout.setPadding(0, 0, 0, dp20);


		LinearLayout infoTextLayout = new LinearLayout(this);
		infoTextLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		infoTextLayout.setOrientation(LinearLayout.VERTICAL);
		infoTextLayout.setPadding(0, dp16, dp16, 0);
		infoTextLayout.addView(infoTextView);
		infoTextLayout.addView(infoSubTextViewLayout);
		infoTextLayout.addView(UIStyle.getDivider(Home.this));

		LinearLayout infoLayout = new LinearLayout(this);
		infoLayout.setLayoutParams(UIStyle.getLayoutParam());
		infoLayout.setOrientation(LinearLayout.HORIZONTAL);
		infoLayout.addView(infoIconLayout);
		infoLayout.addView(infoTextLayout);
		return  infoLayout;
	}

	/**
	 * Builds the download row, with a progress bar and a progress text under the label. Both stay
	 * hidden until showProgress reveals them.
	 */
	private LinearLayout getPendingMessageLayout()
	{
		LinearLayout refreshIconLayout = new LinearLayout(this);
		refreshIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		refreshIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		refreshIconLayout.setPadding(dp16, 0, 0, 0);
		refreshIconLayout.addView(refreshIcon);

		TextView refreshTextView = UIStyle.getLabelTextView(Home.this);
		refreshTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_DOWNLOAD_MESSAGES"));
		refreshTextView.setPadding(0, dp16, 0, dp20);

		// Uses the horizontal style so it can switch from indeterminate to determinate once
		// ProgressMonitor publishes a maximum.
		messageProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		messageProgressBar.setLayoutParams(UIStyle.getLayoutParam());
		messageProgressBar.setVisibility(View.GONE);  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			messageProgressBar.setIndeterminateTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));
			messageProgressBar.setProgressTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));
		}

		// Shows progress as "status/max", for example "3/10", while a download runs.
		progressTextView = UIStyle.getSecondaryTextView(Home.this);
		progressTextView.setVisibility(View.GONE);

		LinearLayout refreshTextLayout = new LinearLayout(this);
		refreshTextLayout.setLayoutParams(UIStyle.getLayoutParam());
		refreshTextLayout.setOrientation(LinearLayout.VERTICAL);
		refreshTextLayout.addView(refreshTextView);
		refreshTextLayout.addView(messageProgressBar);
		refreshTextLayout.addView(progressTextView);
		refreshTextLayout.addView(UIStyle.getDivider(Home.this));

		LinearLayout refreshLayout = new LinearLayout(this);
		refreshLayout.setLayoutParams(UIStyle.getLayoutParam());
		refreshLayout.setOrientation(LinearLayout.HORIZONTAL);
		refreshLayout.addView(refreshIconLayout);
		refreshLayout.addView(refreshTextLayout);
		refreshLayout.setPadding(0,0,dp16,0);
		return  refreshLayout;
	}

	/**
	 * Builds the data queue table as three equal-weight columns: inbox count with its status
	 * button, outbox count with its status button, and the sent-items count.
	 */
	private LinearLayout getDataTable()
	{
		TextView dataTextView = UIStyle.getSectionHeaderTextView(Home.this);
		dataTextView.setTypeface(null, Typeface.NORMAL);
		dataTextView.setText("Data");

		// No text is set here; updateDataInboxCountAndStatus and its siblings fill these labels.
		dataInboxTextView = UIStyle.getLabelTextView(Home.this);
		dataInboxTextView.setPadding(0, dp16,0, 0);
		dataInboxTextView.setGravity(Gravity.CENTER);
		dataOutBoxTextView = UIStyle.getLabelTextView(Home.this);
		dataOutBoxTextView.setPadding(0, dp16,0,0);
		dataOutBoxTextView.setGravity(Gravity.CENTER);
		dataSentItemTextView = UIStyle.getLabelTextView(Home.this);
		dataSentItemTextView.setGravity(Gravity.CENTER);
		dataSentItemTextView.setPadding(0, dp16, 0, 0);
		
		TextView sentItemsStartTextView = UIStyle.getSecondaryTextView(Home.this);
		sentItemsStartTextView.setText("Start processing");
		sentItemsStartTextView.setGravity(Gravity.CENTER);

		// Both the status label and its 48 dp container are registered, so a tap anywhere in the
		// cell reaches onClick and refreshes that queue.
		dataInboxStatusTextView = UIStyle.getLabelTextView(Home.this);
		dataOutBoxStatusTextView = UIStyle.getLabelTextView(Home.this);

		dataInboxStatusTextView.setOnClickListener(this);
		dataOutBoxStatusTextView.setOnClickListener(this);

		dataInboxStatusLayout = new LinearLayout(this);
		dataInboxStatusLayout.setOnClickListener(this);
		dataInboxStatusLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp48));
		dataInboxStatusLayout.setGravity(Gravity.CENTER);
		dataInboxStatusLayout.addView(dataInboxStatusTextView);

		dataOutBoxStatusLayout = new LinearLayout(this);
		dataOutBoxStatusLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp48));
		dataOutBoxStatusLayout.setGravity(Gravity.CENTER);
		dataOutBoxStatusLayout.setOnClickListener(this);
		dataOutBoxStatusLayout.addView(dataOutBoxStatusTextView);
		
		ImageView sentIcon = UIStyle.getHomeIcons(Home.this);
		sentIcon.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("home_sent_36.png"), ""));
		sentIcon.setColorFilter(UITheme.getColorPrimary());
		LinearLayout sentIconLayout = new LinearLayout(this);
		sentIconLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp48));
		sentIconLayout.setGravity(Gravity.CENTER);
		sentIconLayout.addView(sentIcon);

		// A weight of 1 with wrap-content width makes the columns share the row's width.
		LinearLayout inboxColumn = new LinearLayout(this);
		inboxColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		inboxColumn.setOrientation(LinearLayout.VERTICAL);
		inboxColumn.addView(dataInboxTextView);
		inboxColumn.addView(dataInboxStatusLayout);

		LinearLayout outboxColumn = new LinearLayout(this);
		outboxColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		outboxColumn.setOrientation(LinearLayout.VERTICAL);
		outboxColumn.addView(dataOutBoxTextView);
		outboxColumn.addView(dataOutBoxStatusLayout);

		LinearLayout sentItemsColumn = new LinearLayout(this);
		sentItemsColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		sentItemsColumn.setOrientation(LinearLayout.VERTICAL);
		sentItemsColumn.addView(dataSentItemTextView);
		
		LinearLayout table = new LinearLayout(this);
		table.setLayoutParams(UIStyle.getLayoutParam());
		table.setOrientation(LinearLayout.HORIZONTAL);
		table.addView(inboxColumn);
		table.addView(outboxColumn);
		table.addView(sentItemsColumn);

		LinearLayout finalTable = new LinearLayout(this);
		finalTable.setLayoutParams(UIStyle.getLayoutParam());
		finalTable.setOrientation(LinearLayout.VERTICAL);
		finalTable.setPadding(dp16, 0, dp16, 0);
		finalTable.addView(dataTextView);
		finalTable.addView(table);
		finalTable.addView(UIStyle.getDivider(Home.this));
		return finalTable;
	}

	/**
	 * Builds the attachment queue table with inbox and outbox columns. Unlike the data table, it
	 * reads both counts from the queues while building.
	 */
	private LinearLayout getAttachmentTable()

	{
		// Counts default to "0", which stays displayed if the database read fails or a queue
		// returns null.
		String inbox ="0";
		String outbox="0";
		try
		{
			AttachmentQHelper attachmentInbox = AttachmentQHelper.getInstance();
			AttachmentOutbox attachmentOutbox = AttachmentOutbox.getInstance();
			Vector inAllItems = attachmentInbox.getAllItems();
			AttachmentOutObject [] outObject = attachmentOutbox.getAttachmentOutObjects();
			// The inbox helper returns a Vector and the outbox returns an array, so their sizes
			// are taken with size() and length respectively.
			if(inAllItems!=null)
				inbox = String.valueOf(inAllItems.size());
			if(outObject!=null)
				outbox=String.valueOf(outObject.length);
		}

		catch(DBException dbException)
		{
			// A database failure is logged and the table is still built with the default counts.
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "getAttachmentTable", dbException.getMessage());
		}


		TextView attachmentsTextView = UIStyle.getSectionHeaderTextView(Home.this);
		attachmentsTextView.setTypeface(null, Typeface.NORMAL);
		attachmentsTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_ATTACHMENT_OUTBOX"));

		attachmentInboxTextView = UIStyle.getLabelTextView(Home.this);
		attachmentInboxTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_INBOX")+": "+inbox);
		attachmentInboxTextView.setPadding(0, dp16,0, 0);
		attachmentInboxTextView.setGravity(Gravity.CENTER);
		attachmentOutBoxTextView = UIStyle.getLabelTextView(Home.this);
		attachmentOutBoxTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_OUTBOX")+": "+outbox);
		attachmentOutBoxTextView.setPadding(0, dp16,0,0);
		attachmentOutBoxTextView.setGravity(Gravity.CENTER);
		
		attachmentInboxStatusTextView = UIStyle.getLabelTextView(Home.this);
		attachmentOutBoxStatusTextView = UIStyle.getLabelTextView(Home.this);

		attachmentInboxStatusTextView.setOnClickListener(this);
		attachmentOutBoxStatusTextView.setOnClickListener(this);
		
		attachmentInboxStatusLayout = new LinearLayout(this);
		attachmentInboxStatusLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp48));
		attachmentInboxStatusLayout.setGravity(Gravity.CENTER);
		attachmentInboxStatusLayout.setOnClickListener(this);
		attachmentInboxStatusLayout.addView(attachmentInboxStatusTextView);
		
		attachmentOutBoxStatusLayout =new LinearLayout(this);
		attachmentOutBoxStatusLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp48));
		attachmentOutBoxStatusLayout.setGravity(Gravity.CENTER);
		attachmentOutBoxStatusLayout.setOnClickListener(this);
		attachmentOutBoxStatusLayout.addView(attachmentOutBoxStatusTextView);
		
		ImageView sentIcon = UIStyle.getHomeIcons(Home.this);
		sentIcon.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("home_sent_36.png"), ""));
		sentIcon.setColorFilter(UITheme.getColorPrimary());
		
		LinearLayout inboxColumn = new LinearLayout(this);
		inboxColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		inboxColumn.setOrientation(LinearLayout.VERTICAL);
		inboxColumn.addView(attachmentInboxTextView);
		inboxColumn.addView(attachmentInboxStatusLayout);

		LinearLayout outboxColumn = new LinearLayout(this);
		outboxColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		outboxColumn.setOrientation(LinearLayout.VERTICAL);
		outboxColumn.addView(attachmentOutBoxTextView);
		outboxColumn.addView(attachmentOutBoxStatusLayout);

		LinearLayout table = new LinearLayout(this);
		table.setLayoutParams(UIStyle.getLayoutParam());
		table.setOrientation(LinearLayout.HORIZONTAL);
		table.addView(inboxColumn);
		table.addView(outboxColumn);

		LinearLayout finalTable = new LinearLayout(this);
		finalTable.setLayoutParams(UIStyle.getLayoutParam());
		finalTable.setOrientation(LinearLayout.VERTICAL);
		finalTable.setPadding(dp16, dp16, dp16, 0);
		finalTable.addView(attachmentsTextView);
		finalTable.addView(table);
		finalTable.addView(UIStyle.getDivider(Home.this));
		return finalTable;
	}



	/**
	 * Builds the row that asks the server for initial data; tapping it opens
	 * getConfirmationDialogDownload, unless in demo mode.
	 */
	private LinearLayout getInitialDataLayout()
	{
		LinearLayout requestIconLayout = new LinearLayout(this);
		requestIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		requestIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		requestIconLayout.setPadding(dp16, 0, 0, 0);
		requestIconLayout.addView(requestIcon);

		TextView requestTextView = UIStyle.getLabelTextView(Home.this);
		requestTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_REQUEST_DATA"));
		requestTextView.setPadding(0, dp16, 0, dp20);


		LinearLayout requestLayout = new LinearLayout(this);
		requestLayout.setLayoutParams(UIStyle.getLayoutParam());
		requestLayout.setOrientation(LinearLayout.HORIZONTAL);
		requestLayout.addView(requestIconLayout);
		requestLayout.addView(requestTextView);
		requestLayout.setPadding(0, 0, dp16, 0);
		return requestLayout;

	}

	/**
	 * Builds the collapsible Credentials card. The system-credentials row appears only when at
	 * least one credential exists, and the reset-password row is always present.
	 */
	private CardView getCredentialsCardView()

	{
		TextView credentialsTextView = UIStyle.getSectionHeaderTextView(Home.this);
		credentialsTextView.setText("Credentials");
		credentialsTextView.setPadding(0, dp16,0,dp20);

		// Starts with the expand icon to match the hidden body created below.
		credentialsToggleIconLayout = new LinearLayout(this);
		credentialsToggleIconLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		credentialsToggleIconLayout.setPadding(dp16,0,0,0);
		credentialsToggleIconLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		credentialsToggleIconLayout.addView(credentialsExpandIcon);

		credentialsHeaderLayout = new LinearLayout(this);
		credentialsHeaderLayout.setLayoutParams(UIStyle.getLayoutParam());
		credentialsHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
		credentialsHeaderLayout.setPadding(dp16, 0, dp16, 0);
		credentialsHeaderLayout.addView(credentialsTextView);
		credentialsHeaderLayout.addView(credentialsToggleIconLayout);
		credentialsHeaderLayout.setOnClickListener(this);

		LinearLayout credentialsIconLayout = new LinearLayout(this);
		credentialsIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		credentialsIconLayout.setPadding(dp16, 0, 0, 0);
		credentialsIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		credentialsIconLayout.addView(credentialsIcon);

		TextView credentialTextView = UIStyle.getLabelTextView(Home.this);
		credentialTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_SYSTEM_CREDENTIALS"));

		TextView credentialNoTextView = UIStyle.getSecondaryTextView(Home.this);
		credentialNoTextView.setLayoutParams(UIStyle.getLayoutParam());
		credentialNoTextView.setGravity(Gravity.RIGHT);
		// The count shown next to the label defaults to "0" when the lookup fails or returns null.
		String scCount = "0";
		try 
		{
			SystemCredential[] clientCredentials = SystemCredentialManager.getClientCredentials();
			if (clientCredentials != null) 
			{
				scCount = String.valueOf(clientCredentials.length);
			}
		} 
		catch (Exception e) {}
		credentialNoTextView.setText(scCount);

		LinearLayout credentialsTextLayout = new LinearLayout(this);
		credentialsTextLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		credentialsTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		credentialsTextLayout.setPadding(0, dp16, 0, dp20);
		credentialsTextLayout.addView(credentialTextView);
		credentialsTextLayout.addView(credentialNoTextView);

		LinearLayout credentialsFinalTextLayout = new LinearLayout(this);
		credentialsFinalTextLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		credentialsFinalTextLayout.setOrientation(LinearLayout.VERTICAL);
		credentialsFinalTextLayout.setPadding(0, 0, dp16, 0);
		credentialsFinalTextLayout.addView(credentialsTextLayout);

		credentialsFinalTextLayout.addView(UIStyle.getDivider(Home.this));

		// The field keeps this row so onClick can open the password check. A local variable with
		// the same name further down holds the whole card content instead.
		credentialsLayout = new LinearLayout(this);
		credentialsLayout.setLayoutParams(UIStyle.getLayoutParam());
		credentialsLayout.setOrientation(LinearLayout.HORIZONTAL);
		credentialsLayout.setOnClickListener(this);
		credentialsLayout.addView(credentialsIconLayout);
		credentialsLayout.addView(credentialsFinalTextLayout);

		LinearLayout resetIconLayout = new LinearLayout(this);
		resetIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		resetIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		resetIconLayout.setPadding(dp16, 0, 0, 0);
		resetIconLayout.addView(resetIcon);

		TextView resetTextView = UIStyle.getLabelTextView(Home.this);
		resetTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_RESET_PASSWORD"));
		resetTextView.setPadding(0, dp16, dp16, dp20);

		resetPasswordLayout = new LinearLayout(this);
		resetPasswordLayout.setLayoutParams(UIStyle.getLayoutParam());
		resetPasswordLayout.setOrientation(LinearLayout.HORIZONTAL);
		resetPasswordLayout.setOnClickListener(this);
		resetPasswordLayout.addView(resetIconLayout);
		resetPasswordLayout.addView(resetTextView);

		// The body starts hidden, like the other collapsible cards.
		credentialsBodyLayout = new LinearLayout(this);
		credentialsBodyLayout.setLayoutParams(UIStyle.getLayoutParam());
		credentialsBodyLayout.setOrientation(LinearLayout.VERTICAL);
		credentialsBodyLayout.setVisibility(View.GONE);

		// Credentials are looked up a second time to decide whether to add the row. With an empty
		// array, null or a failure, the card holds only the reset-password row.
		try 
		{
			SystemCredential[] systemCredentials = SystemCredentialManager.getClientCredentials();
			if (systemCredentials != null && systemCredentials.length > 0) 
			{
				credentialsBodyLayout.addView(credentialsLayout);
			}
		}
		catch (Exception e) 
		{ Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "SystemCredentials", "Exception:" + e.getMessage()); }

		credentialsBodyLayout.addView(resetPasswordLayout);

		// This local variable shadows the field; it wraps the header and body, while the field
		// still refers to the credentials row used in onClick.
		LinearLayout credentialsLayout = new LinearLayout(this);
		credentialsLayout.setLayoutParams(UIStyle.getLayoutParam());
		credentialsLayout.setOrientation(LinearLayout.VERTICAL);
		credentialsLayout.addView(credentialsHeaderLayout);
		credentialsLayout.addView(credentialsBodyLayout);

		CardView credentialsCardView = UIStyle.getCardView(Home.this);
		credentialsCardView.addView(credentialsLayout);

		return credentialsCardView;
	}


	/**
	 * Builds the collapsible Others card: the connection timeout, notification, log and clear-data
	 * rows, plus an accounts row when multiple accounts are enabled.
	 */
	private CardView getOthersCardView()
	{
		TextView othersTextView = UIStyle.getSectionHeaderTextView(Home.this);
		othersTextView.setText("Others");
		othersTextView.setPadding(0, dp16,0,dp20);

		othersToggleIconLayout = new LinearLayout(this);
		othersToggleIconLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		othersToggleIconLayout.setPadding(dp16,0,0,0);
		othersToggleIconLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		othersToggleIconLayout.addView(othersExpandIcon);

		othersHeaderLayout = new LinearLayout(this);
		othersHeaderLayout.setLayoutParams(UIStyle.getLayoutParam());
		othersHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
		othersHeaderLayout.setPadding(dp16, 0, dp16, 0);
		othersHeaderLayout.addView(othersTextView);
		othersHeaderLayout.addView(othersToggleIconLayout);
		othersHeaderLayout.setOnClickListener(this);


		// Each row builder returns a new layout. Storing them in fields is what lets onClick
		// recognise the taps.
		logLayout = getLogLayout();
		logLayout.setOnClickListener(this);

		clearDataLayout = getResetLayout();
		clearDataLayout.setOnClickListener(this);

		accountLayout = getAccountsLayout();
		accountLayout.setOnClickListener(this);

		connectionTimeoutLayout = getConnectionTimeoutLayout();
		connectionTimeoutLayout.setOnClickListener(this);

		// The notification row itself gets no click listener; only its send icon, registered
		// inside the builder, reacts.
		pushNotificationLayout = getPushNotificationLayout();


		othersBodyLayout = new LinearLayout(this);
		othersBodyLayout.setLayoutParams(UIStyle.getLayoutParam());
		othersBodyLayout.setOrientation(LinearLayout.VERTICAL);
		// Hidden until the header is tapped, like the other collapsible bodies.
		othersBodyLayout.setVisibility(View.GONE);
		othersBodyLayout.addView(connectionTimeoutLayout);
		othersBodyLayout.addView(pushNotificationLayout);
		othersBodyLayout.addView(logLayout);
		othersBodyLayout.addView(clearDataLayout);
		// Only when multi-account support is on does the accounts row get added. It is built and
		// wired either way, but it cannot be tapped unless it is on screen.
		if(LoginParameters.isMultiAccEnabled()) {
			othersBodyLayout.addView(accountLayout);
		}

		LinearLayout othersLayout = new LinearLayout(this);
		othersLayout.setLayoutParams(UIStyle.getLayoutParam());
		othersLayout.setOrientation(LinearLayout.VERTICAL);
		othersLayout.addView(othersHeaderLayout);
		othersLayout.addView(othersBodyLayout);

		CardView othersCardView = UIStyle.getCardView(Home.this);
		othersCardView.addView(othersLayout);
		return othersCardView;
	}

	/**
	 * Builds the notification row: the icon on the left, the label and a send icon on the right,
	 * and a divider underneath.
	 */
	private LinearLayout getPushNotificationLayout()
	{
		LinearLayout notificationIconLayout = new LinearLayout(this);
		notificationIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		notificationIconLayout.setPadding(dp16, 0, 0, 0);
		notificationIconLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		notificationIconLayout.addView(pushNotificationIcon);

		LinearLayout sendIconLayout = new LinearLayout(this);
		sendIconLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sendIconLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		sendIconLayout.addView(sendNotificationIcon);
		// Tapping the send icon queues a push-notification test message through onClick.
		sendNotificationIcon.setOnClickListener(this);

		TextView notificationTextView = UIStyle.getLabelTextView(Home.this);
		notificationTextView.setText("Notification");

		LinearLayout notificationTextViewLayout = new LinearLayout(this);
		notificationTextViewLayout.setLayoutParams(UIStyle.getLayoutParam());
		notificationTextViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		notificationTextViewLayout.setPadding(0, dp16,0,dp20);
		notificationTextViewLayout.addView(notificationTextView);
		notificationTextViewLayout.addView(sendIconLayout);

		LinearLayout notificationFinalTextViewLayout = new LinearLayout(this);
		notificationFinalTextViewLayout.setLayoutParams(UIStyle.getLayoutParam());
		notificationFinalTextViewLayout.setOrientation(LinearLayout.VERTICAL);
		notificationFinalTextViewLayout.setPadding(0, 0, dp16, 0);
		notificationFinalTextViewLayout.addView(notificationTextViewLayout);
		notificationFinalTextViewLayout.addView(UIStyle.getDivider(Home.this));

		LinearLayout notificationHeaderLayout = new LinearLayout(this);
		notificationHeaderLayout.setLayoutParams(UIStyle.getLayoutParam());
		notificationHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);
		notificationHeaderLayout.addView(notificationIconLayout);
		notificationHeaderLayout.addView(notificationFinalTextViewLayout);

		return notificationHeaderLayout;
	}

	/**
	 * Builds the timeout row with a spinner of choices from FrameworkHelper. A selection is saved
	 * as soon as it is made, and the spinner starts on the currently stored value.
	 */
	private LinearLayout getConnectionTimeoutLayout()
	{
		LinearLayout connectionIconLayout = new LinearLayout(this);
		connectionIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		connectionIconLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		connectionIconLayout.setPadding(dp16,0, 0, 0);
		connectionIconLayout.addView(connectionTimeoutIcon);

		TextView connectionTimeoutTextView = UIStyle.getLabelTextView(Home.this);
		connectionTimeoutTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_CONNECTION_TIMEOUT"));

		connectionTimeoutSpinner = new AppCompatSpinner(this);
		connectionTimeoutSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		connectionTimeoutSpinner.setPadding(0, dp16,0,0);
		connectionTimeoutSpinner.setSupportBackgroundTintList(ColorStateList.valueOf(UITheme.getDividerColor()));
		// The spinner stays hidden until the row is tapped; onClick toggles it.
		connectionTimeoutSpinner.setVisibility(View.GONE);

		String[] connectionTimeOutValues = FrameworkHelper.getConnectionTimeoutValues();
		ArrayAdapter<String> connectionTimeOutAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, connectionTimeOutValues);
		connectionTimeOutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		connectionTimeoutSpinner.setAdapter(connectionTimeOutAdapter);
		
		// Saves the chosen position right away, with no confirm step. This listener is attached
		// before setSelection below, so selecting the initial item may also call it.
		connectionTimeoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Passes the zero-based adapter position to FrameworkHelper.
				FrameworkHelper.setConnectionTimeout(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}});

		// Reads the stored timeout as a one-based index into the values. With five values, a
		// stored 3 selects position 2; 0, a negative value or anything above 5 falls back to
		// position 0.
		int currentTimeout = FrameworkHelper.getConnectionTimeout();
		if(0<currentTimeout && currentTimeout<=connectionTimeOutValues.length)
			connectionTimeoutSpinner.setSelection(currentTimeout-1);
		else
			connectionTimeoutSpinner.setSelection(0);


		LinearLayout connectionTimeoutTextLayout = new LinearLayout(this);
		connectionTimeoutTextLayout.setLayoutParams(UIStyle.getLayoutParam());
		connectionTimeoutTextLayout.setOrientation(LinearLayout.VERTICAL);
		connectionTimeoutTextLayout.setPadding(0, dp16, dp16,dp20);
		connectionTimeoutTextLayout.addView(connectionTimeoutTextView);
		connectionTimeoutTextLayout.addView(connectionTimeoutSpinner);

		LinearLayout connectionTimeoutCardLayout = new LinearLayout(this);
		connectionTimeoutCardLayout.setLayoutParams(UIStyle.getLayoutParam());
		connectionTimeoutCardLayout.setOrientation(LinearLayout.HORIZONTAL);
		connectionTimeoutCardLayout.addView(connectionIconLayout);
		connectionTimeoutCardLayout.addView(connectionTimeoutTextLayout);

		return connectionTimeoutCardLayout;
	}

	/**
	 * Builds the log row. Tapping the row opens the log viewer, while its two icons send the log
	 * to the server or share it by e-mail.
	 */
	private LinearLayout getLogLayout()
	{
		LinearLayout logIconLayout = new LinearLayout(this);
		logIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		logIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		logIconLayout.setPadding(dp16, 0, 0, 0);
		logIconLayout.addView(logIcon);

		TextView logTextView = UIStyle.getLabelTextView(Home.this);
		logTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_LOGS"));
		logTextView.setPadding(0, dp16,0, dp20);

		// The icons get their own listeners so that taps on them are handled as send and e-mail
		// actions rather than as taps on the row.
		sendIcon.setOnClickListener(this);
		emailIcon.setOnClickListener(this);
		LinearLayout emailButtonLayout = new LinearLayout(this);
		emailButtonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		emailButtonLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		emailButtonLayout.setPadding(dp16, 0, 0, 0);
		emailButtonLayout.addView(emailIcon);
		
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		// Divider padding affects only drawn dividers, so this call does not space the two icons
		// apart; the e-mail icon's own left padding does that.
		buttonLayout.setDividerPadding(dp16);
		buttonLayout.addView(sendIcon);
		buttonLayout.addView(emailButtonLayout);

		LinearLayout logTextLayout = new LinearLayout(this);
		logTextLayout.setLayoutParams(UIStyle.getLayoutParam());
		logTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		logTextLayout.addView(logTextView);
		logTextLayout.addView(buttonLayout);

		LinearLayout logFinalTextLayout = new LinearLayout(this);
		logFinalTextLayout.setLayoutParams(UIStyle.getLayoutParam());
		logFinalTextLayout.setOrientation(LinearLayout.VERTICAL);
		logFinalTextLayout.setPadding(0,0,dp16,0);
		logFinalTextLayout.addView(logTextLayout);
		logFinalTextLayout.addView(UIStyle.getDivider(Home.this));

		LinearLayout logCardLayout = new LinearLayout(this);
		logCardLayout.setLayoutParams(UIStyle.getLayoutParam());
		logCardLayout.setOrientation(LinearLayout.HORIZONTAL);
		logCardLayout.addView(logIconLayout);
		logCardLayout.addView(logFinalTextLayout);
		return logCardLayout;
	}

	/**
	 * Builds the clear-data row with a title and a secondary explanation line. onClick checks for
	 * pending outbox items before resetting.
	 */
	private LinearLayout getResetLayout()
	{
		LinearLayout clearIconLayout = new LinearLayout(this);
		clearIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72,ViewGroup.LayoutParams.MATCH_PARENT));
		clearIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		clearIconLayout.setPadding(dp16, 0, 0, 0);
		clearIconLayout.addView(clearIcon);

		TextView clearDataTextView = UIStyle.getLabelTextView(Home.this);
		clearDataTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_CLEAR_DATA"));

		TextView clearInfoTextView = UIStyle.getSecondaryTextView(Home.this);
		clearInfoTextView.setText(messageHelper.getValue("INFO_APPLICATION_RESET"));


		LinearLayout clearDataTextLayout = new LinearLayout(this);
		clearDataTextLayout.setLayoutParams(UIStyle.getLayoutParam());
		clearDataTextLayout.setOrientation(LinearLayout.VERTICAL);
		clearDataTextLayout.setPadding(0, dp16, dp16, dp20);
		clearDataTextLayout.addView(clearDataTextView);
		clearDataTextLayout.addView(clearInfoTextView);

		LinearLayout resetCardLayout = new LinearLayout(this);
		resetCardLayout.setLayoutParams(UIStyle.getLayoutParam());
		resetCardLayout.setOrientation(LinearLayout.HORIZONTAL);
		resetCardLayout.addView(clearIconLayout);
		resetCardLayout.addView(clearDataTextLayout);
		return resetCardLayout;
	}

	/**
	 * Builds the accounts row; tapping it opens AccountsActivity.
	 */
	private LinearLayout getAccountsLayout() {
		LinearLayout accountIconLayout = new LinearLayout(this);
		accountIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		accountIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		accountIconLayout.setPadding(dp16, 0, 0, 0);
		accountIconLayout.addView(accountIcon);

		TextView accountTextView = UIStyle.getLabelTextView(Home.this);
		accountTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_ACCOUNTS"));

		TextView accountInfoTextView = UIStyle.getSecondaryTextView(Home.this);
		accountInfoTextView.setText(messageHelper.getValue("INFO_ACCOUNT_ADD_RESET"));


		LinearLayout accountTextLayout = new LinearLayout(this);
		accountTextLayout.setLayoutParams(UIStyle.getLayoutParam());
		accountTextLayout.setOrientation(LinearLayout.VERTICAL);
		accountTextLayout.setPadding(0, dp16, dp16, dp20);
		accountTextLayout.addView(accountTextView);
		accountTextLayout.addView(accountInfoTextView);

		LinearLayout accountCardLayout = new LinearLayout(this);
		accountCardLayout.setLayoutParams(UIStyle.getLayoutParam());
		accountCardLayout.setOrientation(LinearLayout.HORIZONTAL);
		accountCardLayout.addView(accountIconLayout);
		accountCardLayout.addView(accountTextLayout);
		return accountCardLayout;
	}

	/**
	 * Builds the about card: the logo, the title, the version line and a chevron. The whole card
	 * opens AboutUsActivity.
	 */
	private CardView getAboutUsCardView()
	{
		LinearLayout aboutUsIconLayout = new LinearLayout(this);
		aboutUsIconLayout.setLayoutParams(new ViewGroup.LayoutParams(dp72, ViewGroup.LayoutParams.MATCH_PARENT));
		aboutUsIconLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		aboutUsIconLayout.setPadding(dp16, 0, 0, 0);
		aboutUsIconLayout.addView(aboutUsIcon);

		TextView aboutUsTextView = UIStyle.getSectionHeaderTextView(Home.this);
		aboutUsTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_ABOUT_US"));

		TextView versionTextView = UIStyle.getSecondaryTextView(Home.this);

		// Prefers the version string supplied by the app. When that string is null or empty, the
		// framework's own version is shown instead.
		String applicationVersion = "";
		String applicationVersionFromApp = ApplicationVersion.getAPPLICATION_VERSION();
		if(!Strings.isNullOrEmpty(applicationVersionFromApp)){
			applicationVersion = applicationVersionFromApp;
		}else {
			applicationVersion = FrameworkVersion.getApplicationVersion();
		}

		versionTextView.setText("Version: "+ applicationVersion);

		LinearLayout aboutUsTextLayout = new LinearLayout(this);
		aboutUsTextLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		aboutUsTextLayout.setOrientation(LinearLayout.VERTICAL);
		aboutUsTextLayout.setPadding(0, dp16,dp16, dp20);
		aboutUsTextLayout.addView(aboutUsTextView);
		aboutUsTextLayout.addView(versionTextView);

		LinearLayout aboutUsNextIconLayout = new LinearLayout(this);
		aboutUsNextIconLayout.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		aboutUsNextIconLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		// As in the status card, an OutOfMemoryError while decoding the chevron is logged, and the
		// icon is left blank.
		Drawable nextDrawable = null;
		try 
		{
			nextDrawable = Drawable.createFromStream(IconHelper.getIcon("ic_next.png"), "");
		} 
		catch (OutOfMemoryError e) 
		{
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "getStatusCardview", e.getMessage());
		}
		ImageView detailIcon = UIStyle.getHomeIcons(Home.this);
		detailIcon.setImageDrawable(nextDrawable);
		aboutUsNextIconLayout.addView(detailIcon);
		aboutUsNextIconLayout.setPadding(0, 0, dp16, 0);


		LinearLayout aboutUsCardLayout = new LinearLayout(this);
		aboutUsCardLayout.setLayoutParams(UIStyle.getLayoutParam());
		aboutUsCardLayout.setOrientation(LinearLayout.HORIZONTAL);
		aboutUsCardLayout.addView(aboutUsIconLayout);
		aboutUsCardLayout.addView(aboutUsTextLayout);
		aboutUsCardLayout.addView(aboutUsNextIconLayout);

		CardView aboutUsCardView = UIStyle.getCardView(Home.this);
		aboutUsCardView.addView(aboutUsCardLayout);
		return aboutUsCardView;

	}

	//////////////////////////////////////////////////////////////////////
	/////////////////         METHODS             ////////////////////////
	//////////////////////////////////////////////////////////////////////
	private void updateStatus()
	{
		// Writes the outcome of a connection test into the header. It shows "Connected" in green
		// when connected is true and "Disconnected" in red otherwise, and replaces the spinner
		// with the text.
		if(connected)
		{
			statusIndicatorTextView.setText("Connected");
			statusIndicatorTextView.setTextColor(Color.rgb(0, 128, 0));
		}
		else
		{
			statusIndicatorTextView.setText("Disconnected");
			statusIndicatorTextView.setTextColor(Color.RED);
		}
		statusIndicatorLayout.removeAllViews();
		statusIndicatorLayout.addView(statusIndicatorTextView);
		// Clearing the flag marks the test as finished, so a late worker result will not update
		// the label again.
		testingConnection = false;
	}
	
	
	/**
	 * Asks for the user's password and opens the SystemCredentials screen only when it matches the
	 * stored password for the current login type.
	 */
	protected void getSystemCredentialsDialog() 
	{

		builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);	
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp24, dp24, dp24, dp24);
		
		
		// A new password field is created for each dialog and stored in the shared field, which
		// the OK handler reads when clicked.
		passwordField = new PasswordEditText(this);
		passwordField.setHeight(dp48);
		passwordField.setTextSize(16);
		passwordField.setPadding(0, dp16, 0, dp16);
		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		passwordField.clearFocus();
		passwordField.setSupportBackgroundTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));
		layout.addView(passwordField);
		
		
		
		builder.setTitle(messageHelper.getValue("SYSTEM_CREDENTIALS_DIALOG_TITLE"));
		builder.setView(layout);
		builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				try 
				{
					// Runs on the UI thread at click time, so it reads what the user has typed.
					String password = passwordField.getText().toString();
					LoginParameters.LOGIN_TYPE loginType = userSettingsManager.getLoginType();
					boolean passwordCorrect = false;
					// The first two login types compare the input with the stored password
					// directly. The next two compare it with a stored password that must first be
					// decrypted.
					switch(loginType) 
					{
						case CYNODEX_ID:
						case EMAIL:
							passwordCorrect = password.equalsIgnoreCase(userSettingsManager.getCynodexPassword());
							break;
						case SAP:
						case ADS:
							String storedPassword = userSettingsManager.getADSPassword();
							
							FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance();
							String aesSecurityKey = frameworkSettingsManager.getSecKey();
							
							// Keeps only the part of the key after the last colon. For a key of
							// the form "a:b:k" the text after the second colon is used, and a key
							// without a colon is used whole, since lastIndexOf returns -1.
							aesSecurityKey = aesSecurityKey.substring(aesSecurityKey.lastIndexOf(':') + 1,aesSecurityKey.length());
							
							// If decryption throws, the error is logged, and the stored value is
							// compared exactly as it was read.
							try 
							{
								storedPassword = Security.decryptAES(aesSecurityKey.getBytes(), storedPassword.getBytes());
							} 
							catch (ApplicationException e) 
							{
								Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "decryptAES", "ApplicationException:" + e.getMessage());
							}
							passwordCorrect = password.equalsIgnoreCase(storedPassword);
							break;
						// Any other login type leaves passwordCorrect false, so the
						// invalid-password message is shown.
						default: break;
					}
					// On a match, the dialog closes before the credentials screen opens; otherwise
					// a separate alert reports the invalid password and the entry dialog stays as
					// the buttons leave it.
					if (passwordCorrect) 
					{
						dialog.dismiss();
						Intent intent = new Intent(activity, SystemCredentials.class);
						activity.startActivity(intent);
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(messageHelper.getValue("INVALID_PASSWORD"));
						builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{ dialog.dismiss(); }
						});
						builder.create().show();
					}
				}
				catch (DBException  dbException) 
				{ Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "onClick", "DBException:" + dbException.getMessage()); }
			}
		});
		builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {	dialog.dismiss();}
		});
		
		AlertDialog alertDialog = builder.create();
		Activity act = alertDialog.getOwnerActivity();
		if (act != null)
		{
			AlertDialog adb = builder.create();
			adb.setOwnerActivity(null);
		}
		// The buttons exist only after show(), so they are recoloured after this call; the null
		// checks cover dialogs built without one of the buttons.
		alertDialog.show();
		
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null)
		{
			Button okButton = positiveButton;
			okButton.setTextColor(UITheme.getColorPrimary());
		}
		Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (negativeButton != null)
		{
			Button cancelButton = negativeButton;
			cancelButton.setTextColor(UITheme.getDividerColor());
		}
		
	}

	/**
	 * Pings the server on a worker thread and then, on the UI thread, updates the status label,
	 * provided the test has not been cancelled in the meantime.
	 */
	private void testConnection()
	{
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					try
					{
						// A 200 response code sets connected to true and any other code sets it to
						// false. If the request throws one of the two caught exceptions, connected
						// keeps its previous value.
						httpResponse = getHTTPResponse();
						if (httpResponse.getResponseCode() == 200)
							connected = true;
						else
							connected = false;
						// Clears the shared response once its code has been read.
						httpResponse = null;
					}
					catch (ApplicationException e) {
						Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "testConnection", e.getMessage());
					} catch (DBException e) {
						Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "testConnection", e.getMessage());
					}
					// This runnable is posted even after a caught ApplicationException or
					// DBException, so the spinner is still replaced by a label.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If the spinner was tapped while the ping ran, testingConnection is
							// already false and the cancelled result stays on screen.
							if (testingConnection) {
								updateStatus();
							}
						}
					});
				}
				catch (Exception e) {
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "testConnection", e.getMessage());
				}
			}
		});
		t.start();
	}

	/**
	 * Builds a system ping message and posts it straight to the admin service, returning the raw
	 * HTTP response. Database and application errors reach the caller.
	 */
	private HTTPResponse getHTTPResponse() throws ApplicationException, DBException
	{
		FrameworkSettingsManager frameworkSettingsManager = FrameworkSettingsManager.getInstance();
		String serverId = frameworkSettingsManager.getServerId();
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		String applicationId = applicationManager.getApplicationId();
		String applicationName = applicationManager.getApplicationName();

		// FrameworkHelper creates the message envelope of the system message type, addressed to
		// the configured server and the current application.
		Document pingDocument = FrameworkHelper.getSenderDocumentRoot(MessageType.MESSAGE_TYPE_SYSTEM, null, serverId, applicationName, applicationId);

		Element root = pingDocument.getDocumentElement();

		Element dataElement = pingDocument.createElement("data");

		// The ping is marked by a single data element whose subtype attribute holds the ping
		// subtype.
		dataElement.setAttribute("subtype", String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_PING));

		root.appendChild(dataElement);

		// The document is serialized to bytes and then turned back into a String for postDirect,
		// using the platform's default charset.
		byte[] xml = FrameworkHelper.getBytes(pingDocument);

		// The function name, message type and ping subtype are also passed as separate arguments,
		// alongside the XML body and the application name.
		HTTPResponse httpResponse = HTTPConnection.postDirect("ADMIN_SERVICES", String.valueOf(MessageType.MESSAGE_TYPE_SYSTEM), String.valueOf(MessageType.MESSAGE_SUBTYPE_SYSTEM_PING), null,
				new String(xml), applicationName, null, null);
		 return httpResponse;
	}

	/**
	 * Hides the Messages body and puts the expand icon back, which onClick reads as the closed
	 * state.
	 */
	private void collapseMessages()
	{
		messagesToggleIconLayout.removeAllViews();
		messagesToggleIconLayout.addView(messagesExpandIcon);
		messageBodyLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the Messages body and switches the header to the collapse icon, which onClick reads as
	 * the open state.
	 */
	private void displayMessages()
	{
		messagesToggleIconLayout.removeAllViews();
		messagesToggleIconLayout.addView(messagesCollapseIcon);
		messageBodyLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Same pattern for the Credentials card: it hides the body and puts the expand icon back.
	 */
	private void collapsePassword()
	{
		credentialsToggleIconLayout.removeAllViews();
		credentialsToggleIconLayout.addView(credentialsExpandIcon);
		credentialsBodyLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the Credentials body and switches its header to the collapse icon.
	 */
	private void displayPassword()
	{
		credentialsToggleIconLayout.removeAllViews();
		credentialsToggleIconLayout.addView(credentialsCollapseIcon);
		credentialsBodyLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Same pattern for the Others card: it hides the body and puts the expand icon back.
	 */
	private void collapseOthers()
	{
		othersToggleIconLayout.removeAllViews();
		othersToggleIconLayout.addView(othersExpandIcon);
		othersBodyLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the Others body and switches its header to the collapse icon.
	 */
	private void displayOthers()
	{
		othersToggleIconLayout.removeAllViews();
		othersToggleIconLayout.addView(othersCollapseIcon);
		othersBodyLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts a message download with live progress. The bar first spins without a known size, and
	 * a worker then pings the server and starts receiveData only if the ping succeeds. After that
	 * the worker waits for ProgressMonitor to publish a size and mirrors its counters into the bar
	 * every 100 ms until done.
	 */
	private void showProgress()
	{
		messageProgressBar.setVisibility(View.VISIBLE);
		progressTextView.setVisibility(View.VISIBLE);
		messageProgressBar.setIndeterminate(true);
		// Resets the shared counters before the worker starts, so values from an earlier run
		// cannot end the loops below early.
		ProgressMonitor.resetProgress();

		Thread t = new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// The ping response is checked before any download; a system error reported in
					// the response's server fields counts as a failure even when the code is 200.
					httpResponse = getHTTPResponse();
					String error = "";
					if (httpResponse.getServerFields() != null) {
						error = httpResponse.getServerFields().get("X_CYNODEX_SYSTEM_ERROR");
					}
					final String finalError = error;
					// Downloads only on a 200 code with an empty error field. For example, a 200
					// carrying an error value skips the download and shows "No connection".
					if (httpResponse.getResponseCode() == 200 && Strings.isNullOrEmpty(error)) {
						SyncEngine.getInstance().receiveData();
					}else{
						// Raising displayProgressBar on the failure path releases the wait loop
						// below, which then runs through to hideProgress rather than waiting
						// indefinitely.
						ProgressMonitor.displayProgressBar = true;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(!Strings.isNullOrEmpty(finalError)) {
									displayToast("No connection");
								}
							}
						});
					}
				} catch (Exception e) {
					// Any exception, including one from receiveData, is logged and also releases
					// the wait loop.
					Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "showProgress - testConnection", e.getMessage());
					ProgressMonitor.displayProgressBar = true;
				}

				// Waits, polling every 100 ms, until the sync side sets displayProgressBar, which
				// signals that progressMax is ready to read.
				while(!ProgressMonitor.displayProgressBar){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Switches the bar to determinate mode with the published maximum before any
				// progress values are posted.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						messageProgressBar.setIndeterminate(false);
						messageProgressBar.setMax(ProgressMonitor.progressMax);
					}});

				// Posts the current counter every 100 ms until progressStatus reaches progressMax;
				// with a maximum of 0 and a status of 0 the loop is skipped entirely.
				while(ProgressMonitor.progressStatus < ProgressMonitor.progressMax){
					handler.post(new Runnable() {
						@Override
						public void run() {
						messageProgressBar.setProgress(ProgressMonitor.progressStatus);
						progressTextView.setText(ProgressMonitor.progressStatus +"/"+ ProgressMonitor.progressMax);
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Posted through the main-thread handler, so hideProgress runs on the UI thread
				// after the final update.
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
					}
				});

			}});
		t.start();
	}

	/**
	 * Shows the final counter, for example "10/10", then hides the bar and the text one second
	 * later.
	 */
	private void hideProgress()
	{
		messageProgressBar.setProgress(ProgressMonitor.progressStatus);
		progressTextView.setText(ProgressMonitor.progressStatus +"/"+ ProgressMonitor.progressMax);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				messageProgressBar.setVisibility(View.GONE);
				progressTextView.setVisibility(View.GONE);
			}
		}, 1000);
	}

	/**
	 * Tapping the reset-password row leads here, and it only opens the dialog.
	 */
	private void handleResetPassword()
	{
		resetPasswordDialog();
	}
	
	/**
	 * Collects a new password and re-authenticates with it on a worker thread. On success it shows
	 * the server's message and restarts sending of queued outgoing data; on failure it shows an
	 * error dialog.
	 */
	protected void resetPasswordDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp24, dp24, dp24, dp24);
		
		passwordField = new PasswordEditText(this);
		passwordField.setHeight(dp48);
		passwordField.setTextSize(16);
		passwordField.setPadding(0, dp16, 0, dp16);
		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		passwordField.setHint(messageHelper.getValue("LOGIN_ACTIVITY_NEW_PASSWORD"));
		
		// The final local copy is what the anonymous click handler reads, so it keeps this
		// dialog's field even if the shared field is later replaced.
		final PasswordEditText passwordField = this.passwordField;
		passwordField.clearFocus();
		passwordField.setSupportBackgroundTintList(ColorStateList.valueOf(UITheme.getColorPrimary()));
		
		TextView infoTextView = UIStyle.getSecondaryTextView(Home.this);
		infoTextView.setText(messageHelper.getValue("LOGIN_ACTIVITY_FORGOT_PASSWORD_MESSAGE")); 
		
		layout.addView(passwordField);
		layout.addView(infoTextView);
		
		builder.setTitle(messageHelper.getValue("SYSTEM_CREDENTIALS_DIALOG_TITLE"));
		builder.setView(layout);
		builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				final String password = passwordField.getText().toString();
				// Empty input, or input that is only whitespace, shows an invalid-password alert
				// and makes no request.
				if (Strings.isNullOrEmpty(password) || password.trim().isEmpty()) 
				{
	            	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	            	builder.setMessage(messageHelper.getValue("LOGIN_ACTIVITY_INVALID_PASSWORD"));
	    			builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int which) 
	    				{ dialog.dismiss(); }
	    			});
	    			AlertDialog alertDialog = builder.create();
	    			alertDialog.show();
	    			
	    			Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		    		if (button != null)
		    		{ button.setTextColor(UITheme.getColorPrimary()); } 
				} 
				else 
				{
					// The application context is captured for the worker thread rather than the
					// activity itself.
					final Context context = activity.getApplicationContext();
					String userId = null;
					try 
					{
						UserSettingsManager userSettingsManager = UserSettingsManager.getInstance();
						LoginParameters.LOGIN_TYPE loginType = userSettingsManager.getLoginType();
						// The new password is registered for the user's login type. The first type
						// stores an id and password; the two directory-style types also pass the
						// stored domain. For any other type no credentials are set, and userId
						// stays null.
						switch(loginType) 
						{
							case CYNODEX_ID:
								userId =  userSettingsManager.getCynodexUserId();
								LoginParameters.setCynodexIdCredentials(userId, password);
								break;
							case SAP:
							case ADS:
								String domain = userSettingsManager.getADSDomain();
								userId =  userSettingsManager.getADSUserId(); 
								LoginParameters.setADSCredentials(userId, password, domain);
								break;
							default:
								break;
						}
					}
					catch (DBException dbException) 
					{
						// A database failure is logged, shown to the user in an alert, and ends
						// the handler before any network call.
						String error = "DB Exception: " + dbException.getMessage(); 
						Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "resetPasswordDialog", error);
		            	
		            	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		            	builder.setMessage(error);
		    			builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() 
		    			{
		    				public void onClick(DialogInterface dialog, int which) 
		    				{ dialog.dismiss(); }
		    			});
		    			AlertDialog alertDialog = builder.create();
		    			alertDialog.show();
		    			
		    			Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			    		if (button != null)
			    		{ button.setTextColor(UITheme.getColorPrimary()); }  
			    		
						return;
					}
					
					// Copied into a final local so the worker thread can use it.
					final String finalUserId = userId;
					// A modal, indeterminate wait dialog stays up until the worker has the
					// authentication response.
					final ProgressDialog forgotPasswordProgressDialog = ProgressDialog.show(activity, "", messageHelper.getValue("LOGIN_ACTIVITY_WAIT"), true);
		    		final Thread reAuthenticateThread = new Thread(new Runnable() 
		    		{
		    			@Override
		    			public void run() 
		    			{
							Logger.i("Application requesting for re authentication.");
		    				// Runs on the worker thread, since re-authentication is a blocking
		    				// network call.
		    				final AuthenticationResponse authenticationResponse = AuthenticationService.reAuthenticate(context, finalUserId, password);
		    				// The wait dialog is dismissed from the worker thread before the
		    				// result is examined.
		    				forgotPasswordProgressDialog.dismiss();
		    				// Only the SUCCESS status counts as success; any other status goes to
		    				// the error path.
		    				if (IAuthenticationResponse.RESPONSE_STATUS.SUCCESS == authenticationResponse.getResponseStatus()) 
		    				{
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
										showInfo(false, authenticationResponse.getMessage());
										AlertDialog alertDialog = showInfo(false, authenticationResponse.getMessage());
										alertDialog.dismiss();
									}
								});
		    					// After a successful login, processOutbox is called from the
		    					// worker thread, so locked outgoing items can be sent with the new
		    					// credentials.
		    					processOutbox();
		    				} 
		    				else 
		    				{
		    					String message = "";
								// Uses the server's message when it is non-empty. Otherwise three
								// localized fragments are joined, with nothing between them, into
								// a generic failure text.
								if (authenticationResponse.getMessage() != null && authenticationResponse.getMessage().length() != 0) 
								{ message = authenticationResponse.getMessage(); } 
								else 
								{ message = messageHelper.getValue("LOGIN_ACTIVITY_CANNOT_AUTHENTICATE") + messageHelper.getValue("LOGIN_ACTIVITY_CONTACT_ADMINISTRATOR") + messageHelper.getValue("LOGIN_ACTIVITY_NO_VALID_ERROR"); }
								Logger.e("Re-authentication failed. Message:" + message);
								
								final String errorMessage = message;
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{ showInfo(true, errorMessage); }
								});
		    				}
		    			}
		    		});
		    		reAuthenticateThread.start();
				}
			}
		});
		builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {	dialog.dismiss();}
		});
		
		AlertDialog alertDialog = builder.create();
		Activity act = alertDialog.getOwnerActivity();
		if (act != null)
		{
			AlertDialog adb = builder.create();
			adb.setOwnerActivity(null);
		}
		alertDialog.show();
		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null)
		{
			Button okButton = positiveButton;
			okButton.setTextColor(UITheme.getColorPrimary());
		}
		Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (negativeButton != null)
		{
			Button cancelButton = negativeButton;
			cancelButton.setTextColor(UITheme.getDividerColor());
		}
	}
	
    /**
     * Unlocks every queued outgoing object and then starts the data sender so that the unlocked
     * objects are picked up.
     */
    private void processOutbox()
    {
    	Outbox outbox = Outbox.getInstance();
    	outbox.unlockAllOutObject();
	
    	DataSender dataSender = DataSender.getInstance();
		dataSender.start();
    }
    
	/**
	 * Confirms, then requests initial data for all functions. If an initial-data request is
	 * already queued in the outbox, OK does nothing.
	 */
	protected void getConfirmationDialogDownload() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);		

		builder.setMessage(messageHelper.getValue("CONFIRMATION_INITIAL_DOWNLOAD"));
		builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{			
				try
				{
					// Scans every stored outgoing object for one addressed to the admin service
					// with the system message type and the initial-data subtype.
					IDataManager dataManager = FrameworkManager.getInstance().getDataManager();
					IDataStructure[] dataStructures = dataManager.get(OutObject.TABLE_NAME, OutObject.class);
					if(dataStructures != null)
					{
						for(IDataStructure dataStructure : dataStructures)
						{
							OutObject outObject =(OutObject)dataStructure;
							// All three fields must match. An object from the same service with a
							// different subtype does not stop the request.
							if("ADMIN_SERVICES".equals(outObject.getFunctionName()) && outObject.getMessageType() == MessageType.MESSAGE_TYPE_SYSTEM && outObject.getMessageSubType() == MessageType.MESSAGE_SUBTYPE_SYSTEM_INITIAL_DATA )
							{
								//There is a refresh request with dummy out object.
								return;
							}
						}
					}
					// Any exception from the scan or from the request is logged; the user sees
					// nothing further.
					SyncEngine.getInstance().sendDataRequestForAllFunctions();
				}
				catch (Exception e)
				{ Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "handleRequestData", "Exception caught while downloading InitialData, " + e.getMessage()); }
			}
		});
		builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {	dialog.dismiss();	}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null)
		{
			Button okButton = positiveButton;
			okButton.setTextColor(UITheme.getColorPrimary());
		}
		Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (negativeButton != null)
		{
			Button cancelButton = negativeButton;
			cancelButton.setTextColor(UITheme.getDividerColor());
		}
	}
	
	/**
	 * Final confirmation before wiping local application data; on OK this screen closes and the
	 * reset is reported to the notification listener, if one exists.
	 */
	protected void getConfirmationDialogReset() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);		

		builder.setMessage(messageHelper.getValue("CONFIRMATION_RESET"));
		builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{			
				// Dismissed first, so that the dialog is no longer showing when the activity
				// finishes.
				dialog.dismiss();
				
				// The listener is fetched before resetApplication runs and is notified after it,
				// so the reference obtained beforehand receives the reset notice.
				NotificationListener notificationListener = SyncEngine.getInstance().getNotificationListener();
				FrameworkHelper.resetApplication(true);
				// The activity finishes right after the reset; the remaining statements in this
				// handler still run.
				finish();
				if(notificationListener != null){
					Logger.i("Application reset completed. Notifying Application reset.");
					notificationListener.notifyApplicationReset();
				}
			}
		});
		builder.setNegativeButton(messageHelper.getValue("CANCEL"), new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {	dialog.dismiss();	}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null)
		{
			Button okButton = positiveButton;
			okButton.setTextColor(UITheme.getColorPrimary());
		}
		Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (negativeButton != null)
		{
			Button cancelButton = negativeButton;
			cancelButton.setTextColor(UITheme.getDividerColor());
		}
	}
	
	/**
	 * Shows a short toast through the application context, so it can appear even while dialogs are
	 * open.
	 */
	protected void displayToast(String msg)
	{
		Context context = getApplicationContext();
	    Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
	    toast.show();
	}

	/**
	 * Passing null to the logger sends the log without further parameters; failures reach onClick
	 * as ApplicationException.
	 */
	private void sendLogsToServer() throws ApplicationException {
		Logger.sendLogToServerInSync(null);
	}

	/**
	 * Shows a one-button alert with the alert title when error is true and the normal dialog title
	 * otherwise. The OK button only closes it, and the dialog is returned so the caller can
	 * dismiss it.
	 */
	private AlertDialog showInfo(boolean error, String message)
	{
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	if (error)
    	{ alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_ALERT_TITLE")); }
    	else
    	{ alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_TITLE")); }
    	alertDialog.setMessage(message);
    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"),  new DialogInterface.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which) 
    		{	/* Do Nothing */ }
    	});
    	alertDialog.show();
    	Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    	if (button != null)
    	{ button.setTextColor(UITheme.getColorPrimary()); }
    	// The dialog is already showing when returned.
    	return alertDialog;
	}
	
	/**
	 * Counts the rows of the INFO_MESSAGE table with no filter. If the data manager is null or the
	 * count fails, the result is 0, which makes the info row ignore taps.
	 */
	private int getInfoMessageCount()
	{
		
		IDataManager dataManager = FrameworkManager.getInstance().getDataManager();
		int count=0;
		if (dataManager != null)
		{
			try 
			{ count = dataManager.count("INFO_MESSAGE", null); }
			catch (DBException e) 
			{ Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "getInfoMessageCount", "DBException whle fetching count: " + e.getMessage()); }
		}
		return count;
	}
	
	/**
	 * Refreshes every console count. It shows a spinner in place of the sync icon, then one second
	 * later updates the info, data and attachment counters and restores the icon.
	 */
	private void updateConsole()
	{
		// Returns early while the Messages card has not been built, because the views refreshed
		// below would not exist yet.
		if(consoleHeaderLayout == null)
		{
			return;
		}
		ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
		pb.setIndeterminate(true);
		pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) 
		{
			pb.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(0, 128, 0)));
			pb.setProgressTintList(ColorStateList.valueOf(Color.rgb(0, 128, 0)));
		}
		
		// The spinner replaces the sync icon for the duration of the delay, giving a visible sign
		// that a refresh was requested.
		syncIconLayout.removeAllViews();
		syncIconLayout.addView(pb);
		
		// The delayed runnable runs on the main thread through the handler, so all view updates
		// below happen on the UI thread, and the database reads inside them run there as well.
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				updateInfoMessageCount();
				updateDataInboxCountAndStatus();
				updateDataOutBoxCountAndStatus();
				updateDataSentItemsCount();
				updateAttachmentInboxCountAndStatus();
				updateAttachmentOutBoxCountAndStatus();
				syncIconLayout.removeAllViews();
				syncIconLayout.addView(consoleRefreshIcon);

			}
		}, 1000L);
		
	}
	
	/**
	 * Fills the two info counters and colours each one. Zero is shown in the divider colour and
	 * any other count in blue.
	 */
	private void updateInfoMessageCount()
	{
		int totalCount = InfoMessageHelper.countAllInfoMessages();
		int errorCount = InfoMessageHelper.countErrorInfoMessages();
		// Others are derived as total minus errors; for example 7 messages with 2 errors gives
		// "Errors : 2" and "Other : 5".
		int otherCount = totalCount - errorCount;
		errorTextView.setText("Errors : " + errorCount);
		otherTextView.setText("Other : " + otherCount);
		if (errorCount == 0)
		{ errorTextView.setTextColor(UITheme.getDividerColor()); }
    	else
    	{ errorTextView.setTextColor(Color.rgb(51, 153, 255)); }
		
		if (otherCount == 0)
		{ otherTextView.setTextColor(UITheme.getDividerColor()); }
    	else
    	{ otherTextView.setTextColor(Color.rgb(51, 153, 255)); }
	}
	
	/**
	 * Shows the inbox count and, when items are waiting, makes sure the inbox handler is running.
	 * The label then turns green and reads "Processing" if the handler is alive.
	 */
	private void updateDataInboxCountAndStatus()
	{
		int inbox = 0;
		try
		{
			InObject[] inObject = Inbox.getInstance().getInObjects();
			if(inObject !=null)
			{ inbox = inObject.length; }
		}
		catch(DBException dbException)
		{ Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "updateDataInboxCountAndStatus", dbException.getMessage()); }
		
		dataInboxTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_INBOX")+": "+inbox);
		// An empty inbox, or a failed read, leaves the label grey and starts nothing.
		if (inbox == 0)
		{
			dataInboxStatusTextView.setText("Start processing");
			dataInboxStatusTextView.setTextColor(UITheme.getDividerColor());
		}
		else
		{
			dataInboxStatusTextView.setText("Start processing");
			dataInboxStatusTextView.setTextColor(Color.rgb(51, 153, 255));
			// The handler is started only when isAlive reports false, so a running handler is left
			// as it is.
			if (!inboxHandler.isAlive())
			{ inboxHandler.start(); }
			// Checked again after the start so the label reflects whether the handler is actually
			// alive; otherwise it stays blue with "Start processing".
			if (inboxHandler.isAlive())
			{ 
				dataInboxStatusTextView.setTextColor(Color.rgb(0, 128, 0));
				dataInboxStatusTextView.setText("Processing");
			}
		}
		
	}
	
	/**
	 * Same pattern for the outgoing data queue and the data sender. It also refreshes the
	 * sent-items count, since sending moves items between the two.
	 */
	private void updateDataOutBoxCountAndStatus()
	{
		int outbox = 0;
		try
		{
			Outbox out = Outbox.getInstance();
			OutObject [] outObject = out.getOutObjects();
			if(outObject !=null)
			{ outbox = outObject.length; }
		}
		catch(DBException dbException)
		{ Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "updateDataOutBoxCountAndStatus", dbException.getMessage()); }
		
		dataOutBoxTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_OUTBOX")+": "+outbox);
		if (outbox == 0)
		{
			dataOutBoxStatusTextView.setText("Start processing");
			dataOutBoxStatusTextView.setTextColor(UITheme.getDividerColor());
		}
		else
		{
			dataOutBoxStatusTextView.setText("Start processing");
			dataOutBoxStatusTextView.setTextColor(Color.rgb(51, 153, 255));
			if (!dataSender.isAlive())
			{ dataSender.start(); }
			if (dataSender.isAlive())
			{ 
				dataOutBoxStatusTextView.setTextColor(Color.rgb(0, 128, 0));
				dataOutBoxStatusTextView.setText("Processing");
			}
		}
		// Tapping the outbox cell therefore also refreshes the Sent column, and the console
		// refresh updates it twice.
		updateDataSentItemsCount();
	}
	
	/**
	 * Counts sent items; a failed read or a null array shows "Sent: 0".
	 */
	private void updateDataSentItemsCount()
	{
		int sent = 0;
		try
		{
			SentItemObject[] sentObject = SentItems.getInstance().getSentItemObjects();
			if(sentObject !=null)
			{ sent = sentObject.length; }
		}
		catch(DBException dbException)
		{ Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "updateDataSentItemsCount", dbException.getMessage()); }
		
		dataSentItemTextView.setText("Sent: "+sent);
	}
	
	/**
	 * Same pattern for the attachment inbox, using the attachment downloader as its worker.
	 */
	private void updateAttachmentInboxCountAndStatus()
	{
		int inbox = 0;
		try
		{
			AttachmentQHelper attachmentInbox = AttachmentQHelper.getInstance();
			Vector inAllItems = attachmentInbox.getAllItems();
			if(inAllItems!=null)
			{
				inbox = inAllItems.size();
			}
		}
		catch(DBException dbException)
		{
			Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "updateAttachmentInboxCountAndStatus", dbException.getMessage());
		}
		attachmentInboxTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_INBOX")+ ": "+inbox);
		if (inbox == 0)
		{
			attachmentInboxStatusTextView.setText("Start processing");
			attachmentInboxStatusTextView.setTextColor(UITheme.getDividerColor());
		}
		else
		{
			attachmentInboxStatusTextView.setText("Start processing");
			attachmentInboxStatusTextView.setTextColor(Color.rgb(51, 153, 255));
			if (!attachmentDownloader.isAlive())
			{ attachmentDownloader.start(); }
			if (attachmentDownloader.isAlive())
			{ 
				attachmentInboxStatusTextView.setTextColor(Color.rgb(0, 128, 0));
				attachmentInboxStatusTextView.setText("Processing");
			}	
		}
		
	}
	
	/**
	 * Same pattern for the attachment outbox, using the attachment sender as its worker.
	 */
	private void updateAttachmentOutBoxCountAndStatus()
	{
		int outbox = 0;
		try
		{
			AttachmentOutbox attachmentOutbox = AttachmentOutbox.getInstance();
			AttachmentOutObject[] outObject = attachmentOutbox.getAttachmentOutObjects();
			if(outObject !=null)
			{ outbox = outObject.length; }
		}
		catch(DBException dbException)
		{ Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "updateAttachmentOutBoxCountAndStatus", dbException.getMessage()); }
			attachmentOutBoxTextView.setText(messageHelper.getValue("SETTINGS_ACTIVITY_OUTBOX")+": " +outbox);
		if (outbox == 0)
		{
			attachmentOutBoxStatusTextView.setText("Start processing");
			attachmentOutBoxStatusTextView.setTextColor(UITheme.getDividerColor());
		}
		else
		{
			attachmentOutBoxStatusTextView.setText("Start processing");
			attachmentOutBoxStatusTextView.setTextColor(Color.rgb(51, 153, 255));
			if (!attachmentSender.isAlive())
			{ attachmentSender.start(); }
			if (attachmentSender.isAlive())
			{ 
				attachmentOutBoxStatusTextView.setTextColor(Color.rgb(0, 128, 0));
				attachmentOutBoxStatusTextView.setText("Processing");
			}	
		}
		
	}

	//////////////////////////////////////////////////////////////////////
	/////////////////        EVENT HANDLERS      ////////////////////////
	//////////////////////////////////////////////////////////////////////

	
	public void onClick(View v) 
	{
		// The branches below are separate if statements rather than else-ifs, and each compares v
		// by reference against one stored view.
		if(v == statusCardView)
		{
			// Shows a wait dialog, then launches the status activity from a worker thread, which
			// dismisses the dialog once startActivity returns.
			final ProgressDialog progressDialog = ProgressDialog.show(Home.this,"Please wait...","Loading..",true);
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					startActivity(new Intent(activity,ApplicationStatusTabPage.class));
					progressDialog.dismiss();
				}});
			t.start();
		}
		// A tap on the console header performs a full refresh of all counts.
		if(v == consoleHeaderLayout)
		{ updateConsole(); }



		if (v == messagesTitleLayout)
		{
			// Which icon currently sits in the toggle layout decides whether this tap opens or
			// closes the section.
			if(messagesExpandIcon.getParent() == messagesToggleIconLayout)
			{ displayMessages(); }
			else if(messagesCollapseIcon.getParent() == messagesToggleIconLayout)
			{ collapseMessages(); }
		}

		if (v == credentialsHeaderLayout)
		{
			if(credentialsExpandIcon.getParent() == credentialsToggleIconLayout)
			{ displayPassword(); }
			else if(credentialsCollapseIcon.getParent() == credentialsToggleIconLayout)
			{ collapsePassword(); }
		}
		if (v == othersHeaderLayout)
		{
			if(othersExpandIcon.getParent() == othersToggleIconLayout)
			{ displayOthers(); }
			else if(othersCollapseIcon.getParent() == othersToggleIconLayout)
			{ collapseOthers(); }
		}
		// Restarts the connection test: it sets the flag, shows the spinner, then starts the ping.
		// The flag must be set first, or the worker's result would be ignored.
		if(v == statusIndicatorTextView && !applicationInDemoMode)
		{
			testingConnection = true;
			statusIndicatorLayout.removeAllViews();
			statusIndicatorLayout.addView(progressBar);
			testConnection();
		}
		// Tapping the spinner cancels the test: the label shows "Disconnected" at once, and
		// because testingConnection is false the worker's later result is not shown.
		if(v==progressBar && !applicationInDemoMode)
		{
			testingConnection = false;
			connected = false;
			updateStatus();
		}

		// Opening the credentials screen always goes through the password dialog first.
		if(v == credentialsLayout)
		{
			getSystemCredentialsDialog();
		}
		if(v == infoLayout)
		{
			int infoMessageCount = getInfoMessageCount();
			// The info-messages screen opens only when the table has at least one row; with zero
			// rows the tap does nothing.
			if (infoMessageCount > 0)
			{
				final ProgressDialog progressDialog = ProgressDialog.show(Home.this,"Please wait...","Loading..",true);
				Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						startActivity(new Intent(activity,InfoMessagesActivity.class));
						progressDialog.dismiss();
					}});
				t.start();
			}
		}
		// In demo mode neither downloads nor initial-data requests are started.
		if(v == pendingMessageLayout && !applicationInDemoMode)
		{
			showProgress();
		}
		if(v==initialDataLayout && !applicationInDemoMode)
		{
			getConfirmationDialogDownload();
		}
		if(v==aboutUsCardView)
		{
			final ProgressDialog progressDialog = ProgressDialog.show(Home.this,"Please wait...","Loading..",true);
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					startActivity(new Intent(activity,AboutUsActivity.class));
					progressDialog.dismiss();
				}});
			t.start();
		}
		// Each queue cell reacts to a tap on either its label or its container by refreshing that
		// queue, which may also start its worker.
		if(v==dataInboxStatusTextView || v== dataInboxStatusLayout)
		{ updateDataInboxCountAndStatus(); }
		if(v==dataOutBoxStatusTextView || v== dataOutBoxStatusLayout)
		{ updateDataOutBoxCountAndStatus(); }
		if(v==attachmentInboxStatusTextView ||v== attachmentInboxStatusLayout)
		{ updateAttachmentInboxCountAndStatus(); }
		if(v==attachmentOutBoxStatusTextView ||v== attachmentOutBoxStatusLayout)
		{ updateAttachmentOutBoxCountAndStatus(); }
		if(v==resetPasswordLayout)
		{
			handleResetPassword();

		}

		if(v==logLayout)
		{
			final ProgressDialog progressDialog = ProgressDialog.show(Home.this,"Please wait...","Loading..",true);
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					startActivity(new Intent(activity,LogActivity.class));
					progressDialog.dismiss();
				}});
			t.start();
		}


		// A toast appears only if sendLogsToServer returns without throwing; an
		// ApplicationException is only logged.
		if(v==sendIcon)
		{
			try {
				sendLogsToServer();
				displayToast("Sending Logs to server...");
			}
			catch(ApplicationException e){
				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "sendLogsToServer", "Exception while sending logs to server " + e.getMessage());

			}
		}
		// Empty strings are passed for the three text arguments of the log e-mail.
		if(v==emailIcon)
		{
			Logger.sendLogFileViaEmail(this, "", "", "");
		}
		// Before a reset the outbox is checked. If the read fails, a toast is shown and nothing is
		// reset.
		if ( v == clearDataLayout)
		{
			int outbox = 0;
			try
			{
				Outbox out = Outbox.getInstance();
				OutObject [] outObject = out.getOutObjects();
				if(outObject !=null)
				{
					outbox = outObject.length;
				}
			}
			catch(DBException dbException)
			{
				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "GettingOutboxObject", dbException.getMessage());
				displayToast("Unable to clear Data");
				return;
			}
			// With pending outgoing items, a warning is shown first. Its OK button only closes the
			// warning, and "Continue" goes on to the reset confirmation.
			if(outbox > 0 )
			{
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_ALERT_TITLE"));
				alertDialog.setMessage(messageHelper.getValue("INFO_APPLICATION_RESET_ERROR"));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, messageHelper.getValue("LOGIN_ACTIVITY_DIALOG_BUTTON_OK"),  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{	/* Do Nothing */ }
				});
				// The negative slot carries the "Continue" action, so both buttons are coloured
				// with the primary colour below.
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Continue",  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						getConfirmationDialogReset();
					}
				});
				alertDialog.show();

				Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (buttonPositive != null)
				{ buttonPositive.setTextColor(UITheme.getColorPrimary()); }

				Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (buttonNegative != null)
				{ buttonNegative.setTextColor(UITheme.getColorPrimary()); }
			}
			else
			{
				// With an empty outbox the confirmation dialog opens directly.
				getConfirmationDialogReset();
			}
		}

		// The accounts screen opens straight away, with no wait dialog.
		if ( v == accountLayout)
		{
			startActivity(new Intent(activity,AccountsActivity.class));
		}
		// Each tap on the timeout row flips the spinner between hidden and shown.
		if(v == connectionTimeoutLayout)
		{
			if(connectionTimeoutSpinner.getVisibility() == View.GONE)
			{ connectionTimeoutSpinner.setVisibility(View.VISIBLE); }
			else
			{ connectionTimeoutSpinner.setVisibility(View.GONE); }
		}
		// Queues a test message through the sync engine and confirms with a toast; the result of
		// the push itself is not shown here.
		if(v == sendNotificationIcon)
		{
			SyncEngine.getInstance().queuePushNotificationTestMessage();
			displayToast("Push notification requested");
		}

	}
	
	/**
	 * Back simply finishes this activity, with no confirmation.
	 */
	@Override 
	public void onBackPressed() 
	{
		finish();
	}

	@Override
	public void onDestroy() 
	{
		// Icon bitmaps are released before the superclass teardown.
		recycleImageViews();
		super.onDestroy();
	}
	
	/**
	 * Recycles the bitmap behind every icon field whose drawable is a BitmapDrawable; null fields
	 * and other drawable types are skipped. After this, a recycled bitmap must not be drawn again.
	 */
	private void recycleImageViews()
	{
		// The nextIcon field is created but not placed in a layout, so recycling it does not
		// affect the chevrons that the status and about cards create separately.
		if(nextIcon != null && nextIcon.getDrawable() instanceof BitmapDrawable)
		{
			Bitmap bit = ((BitmapDrawable) nextIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
		if(messagesExpandIcon != null && messagesExpandIcon.getDrawable() instanceof BitmapDrawable)
		{
			Bitmap bit = ((BitmapDrawable) messagesExpandIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
		if(messagesCollapseIcon != null && messagesCollapseIcon.getDrawable() instanceof BitmapDrawable)
		{
			Bitmap bit = ((BitmapDrawable) messagesCollapseIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
		if(refreshIcon != null && refreshIcon.getDrawable() instanceof BitmapDrawable)
		{
			Bitmap bit = ((BitmapDrawable) refreshIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
		if(requestIcon != null && requestIcon.getDrawable() instanceof BitmapDrawable)
		{
			Bitmap bit = ((BitmapDrawable) requestIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
		if(resetIcon != null && resetIcon.getDrawable() instanceof BitmapDrawable)
		{
			Bitmap bit = ((BitmapDrawable) resetIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(credentialsExpandIcon != null && credentialsExpandIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) credentialsExpandIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(credentialsCollapseIcon != null && credentialsCollapseIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) credentialsCollapseIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(othersExpandIcon != null && othersExpandIcon.getDrawable() instanceof BitmapDrawable)
        {
			Bitmap bit = ((BitmapDrawable) othersExpandIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(othersCollapseIcon != null && othersCollapseIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) othersCollapseIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(logIcon != null && logIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) logIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(sendIcon != null && sendIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) sendIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(sendNotificationIcon != null && sendNotificationIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) sendNotificationIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(emailIcon != null && emailIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) emailIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(pushNotificationIcon != null && pushNotificationIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) pushNotificationIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(connectionTimeoutIcon != null && connectionTimeoutIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) connectionTimeoutIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(clearIcon != null && clearIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) clearIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(accountIcon != null && accountIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) accountIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(statusIcon != null && statusIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) statusIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(credentialsIcon != null && credentialsIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) credentialsIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(infoIcon != null && infoIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) infoIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        // The about icon's bitmap is recycled like the others once the activity is destroyed.
        if(aboutUsIcon != null && aboutUsIcon.getDrawable() instanceof BitmapDrawable)
        {
			Bitmap bit = ((BitmapDrawable) aboutUsIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
        if(consoleRefreshIcon != null && consoleRefreshIcon.getDrawable() instanceof BitmapDrawable)
        {
        	Bitmap bit = ((BitmapDrawable) consoleRefreshIcon.getDrawable()).getBitmap();
            bit.recycle();
		}
	}

}

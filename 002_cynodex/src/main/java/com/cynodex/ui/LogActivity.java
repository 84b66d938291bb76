/*
 * Shows the app's log text in a scrollable, read-only edit field under a size header, with toolbar
 * actions to search, delete, scroll, refresh, send logs, and change the log level. setValues reads
 * the logs on a worker thread, posts the text back through the shared handler, and dismisses a
 * blocking progress dialog about two seconds later. Search scans the shown text from a static
 * offset, base, that moves past each hit, so submitting the same query again steps to the next
 * match. Temporary log.txt and log.zip files in the external "temp" directory are deleted when the
 * screen is left and when a result arrives for request code 1222.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynodex.core.FrameworkSettingsManager;
import com.cynodex.database.DBException;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.ui.resources.IconHelper;
import com.cynodex.ui.resources.MessageHelper;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.UITheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;

public class LogActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private Toolbar toolbar;
    /**
     * Its exact text "Size:0 Kb" also acts as a flag: onPrepareOptionsMenu checks for it to decide
     * whether to show any menu.
     */
    private TextView logSizeTextView;
    /**
     * Written on the worker thread in setValues and read in the runnable posted back to the UI
     * thread.
     */
    private String logContent = null;
    private MessageHelper messageHelper = MessageHelper.getInstance();
    protected static float density = 0;
    private ScrollView scrollView;
    private AppCompatEditText logValueTextView;
    /**
     * Created while the activity is constructed, so it posts work to the thread that built the
     * activity.
     */
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;
    private SearchView searchView;
    /**
     * Set true by any query change or submit; onBackPressed reads it to collapse the search view
     * before leaving.
     */
    private boolean searching = false;

    private static final int SEARCH_MENU_ID = 100;
    private static final int DELETE_LOGS_MENU_ID = 101;
    private static final int GOTO_TOP_MENU_ID = 102;
    private static final int GOTO_BOTTOM_MENU_ID = 103;
    private static final int REFRESH_MENU_ID = 104;
    private static final int SEND_LOGS_VIA_EMAIL_MENU_ID = 105;
    private static final int SEND_LOGS_TO_SERVER = 106;
    private static final int SET_LOGGER_LEVEL = 107;

    /**
     * Offset in the shown text where the next search begins. Being static, it outlives each
     * activity, which is why onCreate resets it.
     */
    private static int base = 0;
    /**
     * The query of the previous submit; a different query restarts the search at offset 0.
     */
    private String lastQuery = null;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Resets the static search offset left behind by an earlier instance.
        base = 0;

        UITheme.applyTheme(this);

        toolbar = UIStyle.getToolBar(this);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        logSizeTextView = UIStyle.getSectionHeaderTextView(this);
        logSizeTextView.setLayoutParams(UIStyle.getLayoutParam());
        logSizeTextView.setPadding(UIStyle.dp16, UIStyle.dp16, UIStyle.dp16, UIStyle.dp20);

        logValueTextView = new AppCompatEditText(this);
        // A transparent background tint hides the edit field's underline.
        logValueTextView.setSupportBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        logValueTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        logValueTextView.setTypeface(Typeface.DEFAULT);
        logValueTextView.clearFocus();
        // Not focusable, so the text cannot be edited and no keyboard opens; setSelection still
        // moves the cursor during search.
        logValueTextView.setFocusable(false);

        // setValues only posts UI updates from a worker thread, so calling it before the views are
        // attached is fine; the text arrives later.
        setValues();

        scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setPadding(UIStyle.dp16, 0, UIStyle.dp16, UIStyle.dp20);
        scrollView.addView(logValueTextView);

        LinearLayout homeLayout = new LinearLayout(this);
        homeLayout.setLayoutParams(UIStyle.getLayoutParam());
        homeLayout.setOrientation(LinearLayout.VERTICAL);
        homeLayout.setBackgroundColor(Color.WHITE);

        homeLayout.addView(toolbar);
        homeLayout.addView(logSizeTextView);
        homeLayout.addView(scrollView);

        setContentView(homeLayout);
    }

    private void setValues() {

        // Cannot be cancelled by the user and blocks the screen until the delayed runnable
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait...");
        progressDialog.setMessage("Loading..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Reading the logs happens off the UI thread; only the posted runnable below
                // touches views.
                logContent = Logger.getLogs();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (logContent != null && logContent.length() > 0) {

                            // Size is the byte count in the default charset divided by 1000, so
                            // 2500 bytes shows "Size:2.5 Kb".
                            int sizeValue = logContent.getBytes().length;
                            logSizeTextView.setText("Size:" + (sizeValue / 1000.0f) + " Kb");
                            logValueTextView.setText(logContent);

                        } else {
                            // Empty or missing logs set the "Size:0 Kb" text that hides the
                            // options menu.
                            logSizeTextView.setText("Size:0 Kb");
                            logValueTextView.setText("No logs available");
                        }
                    }
                });


                // The dialog closes 2000 ms after this is posted, however long loading took; it is
                // posted after the text update, so it runs after it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 2000);

            }
        });
        thread.start();

    }


    /*
     * (non-Javadoc)
     *
     * @see android.support.v7.app.AppCompatActivity#onPrepareOptionsMenu(android
     * .view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // When the header reads exactly "Size:0 Kb", returning false shows no menu at all. Before
        // loading finishes the header is still blank, so the menu appears.
        if (logSizeTextView != null && "Size:0 Kb".equals(logSizeTextView.getText().toString()))
            return false;

        // Clearing stops the items from being added again each time the menu is prepared.
        if (menu != null)
            menu.clear();

        // The order values 1 to 8 fix the order in which the items are shown.
        MenuItem search_item = menu.add(Menu.NONE, SEARCH_MENU_ID, 1, "Search");
        menu.add(Menu.NONE, DELETE_LOGS_MENU_ID, 2, "Delete Logs");
        menu.add(Menu.NONE, GOTO_TOP_MENU_ID, 3, "Goto Top");
        menu.add(Menu.NONE, GOTO_BOTTOM_MENU_ID, 4, "Goto Bottom");
        menu.add(Menu.NONE, REFRESH_MENU_ID, 5, "Refresh");
        menu.add(Menu.NONE, SEND_LOGS_VIA_EMAIL_MENU_ID, 6, "Send logs via Email");
        menu.add(Menu.NONE, SEND_LOGS_TO_SERVER, 7, "Send logs to Server");
        menu.add(Menu.NONE, SET_LOGGER_LEVEL, 8, "Set Log Level");

        // A new SearchView is made every time the menu is prepared, so the searchView field and
        // its listener are set again each time.
        search_item.setActionView(new SearchView(this));
        search_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(SEARCH_MENU_ID).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        // These internal appcompat views are found by id only to recolour the search icon, text,
        // and close button to the theme's text colour.
        int searchimgId=android.support.v7.appcompat.R.id.search_button;
        ImageView mSearchButton=(ImageView)searchView.findViewById(searchimgId);
        if(mSearchButton!=null)
        mSearchButton.setColorFilter(UITheme.getTextColor());

        int id=android.support.v7.appcompat.R.id.search_src_text;
        SearchView.SearchAutoComplete mSearchSrcTextView = (SearchView.SearchAutoComplete) searchView.findViewById(id);
        mSearchSrcTextView.setTextColor(UITheme.getTextColor());

        int closeBtnId = android.support.v7.appcompat.R.id.search_close_btn;
        ImageView mCloseButton = (ImageView) searchView.findViewById(closeBtnId);
        if(mCloseButton!=null) {
            mCloseButton.setImageDrawable(Drawable.createFromStream(IconHelper.getIcon("ic_clear.png"), ""));
            mCloseButton.setColorFilter(UITheme.getTextColor());
        }

        // Reflection sets TextView's private cursor drawable resource on the search text field.
        // Any failure, such as the field not existing, is printed and ignored, and the menu is
        // still shown.
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(mSearchSrcTextView, R.drawable.abc_text_cursor_material);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == DELETE_LOGS_MENU_ID) {

            // After deleting, the header is set to the "Size:0 Kb" text, so the menu is hidden the
            // next time it is prepared.
            Logger.deleteLogs();

            if (logSizeTextView != null)
                logSizeTextView.setText("Size:0 Kb");

            if (logValueTextView != null)
                logValueTextView.setText("");

        } else if (item.getItemId() == REFRESH_MENU_ID) {

            // Refresh runs the whole background load again, including the progress dialog.
            setValues();

        } else if (item.getItemId() == GOTO_TOP_MENU_ID) {
            gotoTop();

        } else if (item.getItemId() == GOTO_BOTTOM_MENU_ID) {

            gotoBottom();

        } else if (item.getItemId() == SEND_LOGS_VIA_EMAIL_MENU_ID) {

            Logger.sendLogFileViaEmail(LogActivity.this, "", "", "");

        } else if (item.getItemId() == SEND_LOGS_TO_SERVER) {

            try {
                // The toast shows only if this call returns without an ApplicationException; a
                // failure is logged and no toast appears.
                Logger.sendLogToServerInSync(null);
                displayToast("Sending Logs to server...");
            } catch (ApplicationException ex) {
                Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "sendLogsToServer", "Exception while sending logs to server " + ex.getMessage());
            }
        } else if (item.getItemId() == SET_LOGGER_LEVEL) {

            setLoggerLevel();

        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // Every branch returns false, so the framework keeps processing the item after this
        // method.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 1222, both temporary log files in the external "temp" directory are
        // deleted.
        if (requestCode == 1222) {
            // Deleting attachment file.
            File file = new File(FrameworkHelper.getApplicationContext().getExternalFilesDir("temp").getAbsolutePath() + "/log.txt");

            file.delete();

            File fileZip = new File(FrameworkHelper.getApplicationContext().getExternalFilesDir("temp").getAbsolutePath() + "/log.zip");

            fileZip.delete();
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Back works in stages: first it removes focus from the search field, then it collapses an
        // active search, and only then does it leave the screen.
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();

        } else if (searchView != null && searching) {
            searchView.onActionViewCollapsed();
            searching = false;

        } else {
            // Every exception while deleting the temp files is swallowed, for example when
            // getExternalFilesDir returns null, so leaving the screen still goes ahead.
            try {

                File file = new File(FrameworkHelper.getApplicationContext().getExternalFilesDir("temp").getAbsolutePath() + "/log.txt");

                file.delete();

                File fileZip = new File(FrameworkHelper.getApplicationContext().getExternalFilesDir("temp").getAbsolutePath() + "/log.zip");

                fileZip.delete();
            } catch (Exception ex) {

            }
            this.finish();
            super.onBackPressed();
        }

    }

    /**
     * This method is used to go to top of the view where the log records
     * are getting displayed.
     */
    private void gotoTop() {
        // FOCUS_UP scrolls the ScrollView all the way to the top of the log text.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * This method is used to go to bottom of the view where the log records
     * are getting displayed.
     */
    private void gotoBottom() {
        // FOCUS_DOWN scrolls all the way to the bottom.
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the shown text under the key "USER_ID"; onCreate here loads the logs again rather
        // than reading this key.
        savedInstanceState.putString("USER_ID", logValueTextView.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * This method displays alert message(info) to the user.
     *
     * @param error:   Boolean indicating if there is an error to be displayed.
     * @param message: String which is to be displayed as a dialog message to the
     *                 user.
     */
    private void showInfo(final boolean error, final String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(LogActivity.this);
        builder.setCancelable(true);

        // The error flag does not change how this dialog looks; only the message is used.
        builder.setMessage(message);


        builder.setPositiveButton(messageHelper.getValue("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Display toast.
     *
     * @param msg the msg
     */
    protected void displayToast(String msg) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Method to set the Logger level.
     */

    private void setLoggerLevel() {

        // Positions 0, 1, and 2 of this array match the switch cases in the click listener below.
        String logLevelTypes[] = {"Error", "Important", "Debug"};

        AlertDialog.Builder builder = new AlertDialog.Builder(LogActivity.this);

        builder.setTitle("Level");

        final ListView listView = new ListView(LogActivity.this);

        ArrayAdapter adapter = new ArrayAdapter(LogActivity.this, R.layout.select_dialog_multichoice_material, logLevelTypes);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelected(true);
        listView.setAdapter(adapter);

        builder.setView(listView);

        final AlertDialog dialog = builder.create();

        // The dialog is shown first, then the item matching the current default level is checked;
        // any other level leaves nothing checked.
        dialog.show();

        // Log levels: 8 = Error, 7 = Important, 9 = Debug
        if (Logger.getDefaultLogLevel() == Logger.LEVEL_ERROR) {
            listView.setItemChecked(0, true);
        } else if (Logger.getDefaultLogLevel() == Logger.LEVEL_IMPORTANT) {
            listView.setItemChecked(1, true);
        } else if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
            listView.setItemChecked(2, true);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Starts with the same value as position 0, so an unexpected position sets that
                // level.
                int logLevel = 8;

                switch (position) {
                    case 0:
                        logLevel = 8;
                        break;
                    case 1:
                        logLevel = 7;
                        break;
                    case 2:
                        logLevel = 9;
                        break;
                    default:
                        break;
                }

                // The level is first changed in memory, then saved through the settings manager.
                // If saving fails with DBException it is printed and ignored, and the in-memory
                // change stays.
                Logger.setLogLevel(logLevel);

                try {
                    FrameworkSettingsManager.getInstance().setLogLevel(logLevel);
                } catch (DBException e) {
                    e.printStackTrace();
                }
                // The dialog closes after any item is tapped.
                dialog.dismiss();
            }
        });
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        searching = true;
        BufferedReader readBuffer = null;
        StringReader readText = null;
        String line, currentText;

        int selectionStart;
        int selectionEnd;


        // Starts again from offset 0 when the query differs from the last one, or when base lies
        // past the end of the text, for example after a refresh loaded shorter logs.
        if (!query.equals(lastQuery) || base > logValueTextView.getText().length()) {
            base = 0;
            lastQuery = query;
        }
        // Only the text after base is searched, so earlier matches are skipped.
        currentText = logValueTextView.getText().toString().substring(base);
        readText = new StringReader(currentText);
        readBuffer = new BufferedReader(readText);

        try {

            // Lines are read one at a time just to find out whether any line holds the query; a
            // hit sets line to null to leave the loop.
            line = readBuffer.readLine();
            boolean found = false;

            // A missing match ends with a NullPointerException on the exhausted reader
            while (line != null || found != true) {
                if (line.contains(query)) {
                    line = null;
                    found = true;
                }
                if (line != null) {
                    line = readBuffer.readLine();
                }
            }

            if (found == true) {
                // The match position is found in the whole remaining text, not in the line.
                // Example: base 0, text "abc\nxyz", query "yz" gives start 5 and end 7, so
                // characters 5 to 7 are highlighted and base becomes 7.
                selectionStart = currentText.indexOf(query);
                selectionEnd = currentText.indexOf(query) + query.length();

                String logFile = logValueTextView.getText().toString();

                // A new SpannableString built from plain text drops the earlier highlight, so only
                // the current match is yellow.
                Spannable wordtoSpan = new SpannableString(logFile);
                BackgroundColorSpan span = new BackgroundColorSpan(Color.YELLOW);
                wordtoSpan.setSpan(span, base + selectionStart, base + selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int matchStart = base + selectionStart;
                base += selectionEnd;
                logValueTextView.setText(wordtoSpan, TextView.BufferType.SPANNABLE);

                // Puts the cursor at the start of the match.
                logValueTextView.setSelection(matchStart);
                return true;
            } else {
                showInfo(false, "No Matches.");
                return false;
            }

        } catch (IOException e) {
            // IOException is logged and the method returns false; the NullPointerException case
            // shows "No Matches." instead.
            Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "getTextToFind", "Error while searching specified text from file: " + e.getMessage());
        } catch (NullPointerException ex) {
            showInfo(false, "No Matches.");
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves the SearchView to handle text changes in its default way.
        searching = true;
        return false;
    }

}

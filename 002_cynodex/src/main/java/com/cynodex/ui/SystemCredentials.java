/*
 * Shows a list of system credentials under a toolbar, with the whole layout built in code instead
 * of inflated from XML. Each time the screen resumes, a fresh LoadData task reads the credentials
 * on a background thread and then sets them into the RecyclerView adapter on the UI thread. The
 * field loadData holds the latest task so that onDestroy can cancel it. The toolbar's navigation
 * icon, the home menu item and the back key all end in onBackPressed, which closes the screen.
 * onClick(int) opens the details screen when it is given the DETAILS_KEY request code.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynodex.core.SystemCredentialManager;
import com.cynodex.logger.Logger;
import com.cynodex.ui.adapter.SystemCredentialsAdapter;
import com.cynodex.utils.UITheme;
import com.cynodex.utils.uiutils.DividerItemDecoration;

/**
 * This activity lists the system credentials.
 *
 */
public class SystemCredentials extends AppCompatActivity {
	
	/**
	 * Request code checked by onClick; only this value starts the details screen.
	 */
	private final int DETAILS_KEY  = 1;
	
	/**
	 * Replaced on every resume, so it always refers to the most recent load.
	 */
	private LoadData loadData = null;
	private RecyclerView    recyclerView = null;

	private Activity   activity;
	private ImageView backIcon;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	UITheme.applyTheme(this);
    	this.activity = this;


		Toolbar toolbar = UIStyle.getToolBar(this);

		// Registering the toolbar as the action bar routes its menu and home events to
		// onOptionsItemSelected.
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		
		// Set recyclerview with a linear layout manager.
        recyclerView = new RecyclerView(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        // Lets the RecyclerView skip resizing itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setBackgroundColor(Color.WHITE);
        
        LinearLayout homeLayout = new LinearLayout(this);
        homeLayout.setOrientation(LinearLayout.VERTICAL);
        // The toolbar is added before the list so it sits above it in the vertical layout.
        homeLayout.addView(toolbar);
        homeLayout.addView(recyclerView);
        
        setContentView(homeLayout);
	}

	//Load the data with a separate thread.
	@Override
	public void onResume() {
		super.onResume();
		// A new task is created on each resume because an AsyncTask instance can run only once;
		// returning from the details screen therefore reloads the list.
		loadData = new LoadData();
		loadData.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled task does not get onPostExecute, so a load that finishes late cannot touch
		// the destroyed activity's views.
		if(!loadData.isCancelled())loadData.cancel(true);
	}
	
	/**
	 * This class loads the system credential data from database using a separate Asynctask.
	 *
	 */
	private class LoadData extends AsyncTask<Void, Void, Void>{
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread; it stays
		 * null if the query throws.
		 */
		private com.cynodex.model.SystemCredential[] systemCredentials = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try{
				systemCredentials = SystemCredentialManager.getClientCredentials();
				
			}catch(Exception e){
				// The failure is logged but not rethrown, so the screen shows an empty list.
				Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "", "Exception caught while getting system credentials from database, " + e.getMessage());
			}
			
			return null;
		}
		
		/**
		 * Display the data on UI
		 */
		protected void onPostExecute(Void value){
			
			// A null result and an empty array are treated the same way: the adapter is cleared
			// and no rows appear.
			if(null != systemCredentials && systemCredentials.length >0){
				SystemCredentialsAdapter adapter = new SystemCredentialsAdapter(activity, systemCredentials);
				recyclerView.setAdapter(adapter);
			}else{
				recyclerView.setAdapter(null);
			}
		}
	}
	
	public void onClick(int requestCode){
		switch(requestCode) {
        case DETAILS_KEY:
           
        	// The details screen is started with no extras attached.
        	Intent intent = new Intent(SystemCredentials.this, SystemCredential.class);
			startActivity(intent);
            break;
        default:
            break;
		}
	}
	
	/**
	 * Creates options menu on tool bar.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
		// Returning true keeps the menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home (up) button navigates back
		if(id == android.R.id.home){
			onBackPressed();
		}
		
		return false;
	}

	/**
	 * Action on back press.
	 */
	@Override
	public void onBackPressed(){
		finish();
		super.onBackPressed();
	}
}

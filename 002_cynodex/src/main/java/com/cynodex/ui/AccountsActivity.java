/*
 * Lists the stored accounts in a RecyclerView under a toolbar, in one of two modes chosen by the
 * boolean SWITCH_ACCOUNT intent extra. In switch mode the title reads "Choose Account", the
 * navigation icon is removed and no Add Account menu item is offered. Otherwise the title is
 * "Account" and the menu offers that item. The mode is also passed to AccountsAdapter, which
 * builds the rows from PathManager's account list.
 */
package com.cynodex.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.cynodex.login.CynodexAccount;
import com.cynodex.ui.adapter.AccountsAdapter;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;
import com.cynodex.utils.UITheme;

import java.util.List;

public class AccountsActivity extends AppCompatActivity implements OnClickListener {

	private RecyclerView recyclerView 			= null;
	/**
	 * Id of the Add Account menu item, matched in onOptionsItemSelected.
	 */
	private static final int ADD_ACCOUNT_MENU_ID= 101;
	/**
	 * Read from the extras in onCreate before loadAccounts and the menu use it; it stays false
	 * when there are no extras or the key is absent.
	 */
	boolean switchAccount = false;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		super.onCreate(savedInstanceState);
		UITheme.applyTheme(this);

		final Toolbar toolbar = UIStyle.getToolBar(this);
		toolbar.setTitle("Account");

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			switchAccount = extras.getBoolean("SWITCH_ACCOUNT");
			if(switchAccount) {
				toolbar.setTitle("Choose Account");
				toolbar.setNavigationIcon(null);
			}
		}

		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

		recyclerView = new RecyclerView(this);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setSelected(true);

		LinearLayout homeLayout = new LinearLayout(this);
		homeLayout.setOrientation(LinearLayout.VERTICAL);
		homeLayout.addView(toolbar);
		homeLayout.addView(recyclerView);

		setContentView(homeLayout);

		// Runs after setContentView, when recyclerView is already assigned and switchAccount is
		// final for this screen.
		loadAccounts();

	}

	@Override
	public void onClick(View v) {}

	private void loadAccounts() {
        List<CynodexAccount> accountList = PathManager.getInstance().getAllAccounts();
        AccountsAdapter accountsAdapter = new AccountsAdapter(this, accountList, switchAccount);
        recyclerView.setAdapter(accountsAdapter);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu runs each time the menu is shown, so findItem keeps Add Account
		// from being added twice.
		if(!switchAccount && menu.findItem(ADD_ACCOUNT_MENU_ID) == null) {
			menu.add(0, ADD_ACCOUNT_MENU_ID, 0, "Add Account");
		}
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			this.onBackPressed();
		} else if (itemId == ADD_ACCOUNT_MENU_ID) {
			// The framework is shut down before the login screen starts.
			FrameworkHelper.shutdown();
			Intent intent = new Intent(FrameworkHelper.getApplicationContext(), LoginActivity.class);
			// NEW_TASK with CLEAR_TASK removes the existing task, so the login screen becomes its
			// root and back cannot return here.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		return false;
	}

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}

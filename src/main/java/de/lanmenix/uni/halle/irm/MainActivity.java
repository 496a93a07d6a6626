/*
 * Hosts the app's tabbed main screen: it gates entry behind a password dialog and a user-name
 * dialog, prepares the local SQLite database named "born", and swaps content fragments into
 * R.id.container as tabs or menu items are chosen. Tab callbacks and the options menu share the
 * mFragment field, detaching whichever fragment was last added before adding their own. The static
 * position value is written through setPosition by OverviewFragment list clicks. It is read when
 * the emails, SMS, calls or letters tab is built, so it picks the starting page of that
 * ViewPagerFragment.
 */
package de.lanmenix.uni.halle.irm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class MainActivity extends SherlockFragmentActivity implements TabListener {

	/**
	 * Row index last passed to setPosition. It is static, so it outlives this activity instance,
	 * and it is not reset after a tab is built, so a later plain tab tap reuses the last value.
	 */
	private static int position = 0;
	private ActionBar actionbar;
	/**
	 * Fragment most recently added to R.id.container; onTabUnselected, onTabReselected and both
	 * menu actions detach it before another one is added.
	 */
	private Fragment mFragment;
	private DatabaseHelper dbhelper;
	/**
	 * Writable handle from the helper, kept open for the activity's lifetime; onDestroy closes the
	 * helper that produced it.
	 */
	SQLiteDatabase db;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Pop up dialog
		final MainActivity bornActivity = this;

		
		 // AlertDialog.show returns at once, so the rest of onCreate (database set-up and tabs)
		 // runs while the login dialog is still open; its button handlers run later on the UI
		 // thread.
		 showLoginDialog(bornActivity);
		 
		
		// Lifts all StrictMode thread checks, so disk or network work started on the main thread
		// is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		dbhelper = new DatabaseHelper(getApplicationContext());
		 // This actually causes our first DB access.
        db = dbhelper.getWritableDatabase();
        //setting up default values
        createSettings(bornActivity);
         
		actionbar = getSupportActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setDisplayShowHomeEnabled(false);
		
		// Tabs are added in a fixed order, and the tab callbacks switch on that index: 0 overview,
		// 1 patients, 2 history, 3 emails, 4 SMS, 5 calls, 6 letters. OverviewFragment relies on
		// indices 3 to 6 when it selects a tab.
		actionbar
				.addTab(actionbar
						.newTab()
						.setText(R.string.overview)
						.setTabListener(
								MainActivity.this));

		actionbar
				.addTab(actionbar
						.newTab()
						.setText(R.string.patients)
						.setTabListener(
								MainActivity.this));

		actionbar
				.addTab(actionbar
						.newTab()
						.setText(R.string.history)
						.setTabListener(
								MainActivity.this));

		actionbar
				.addTab(actionbar
						.newTab()
						.setText(R.string.emails)
						.setTabListener(
								MainActivity.this));
		actionbar
				.addTab(actionbar
						.newTab()
						.setText(R.string.sms)
						.setTabListener(
								MainActivity.this));
		actionbar
				.addTab(actionbar
						.newTab()
						.setText(R.string.calls)
						.setTabListener(
								MainActivity.this));
		actionbar
				.addTab(actionbar
						.newTab()
						.setText(R.string.letters)
						.setTabListener(
								MainActivity.this));
				
		// Opens the "born" database by name, separate from db above, constructs ExampleData on it
		// as createSettings already did, then closes this handle.
		SQLiteDatabase database = openOrCreateDatabase("born", SQLiteDatabase.OPEN_READWRITE,
				null);

		new ExampleData(database);
		database.close();
	}

	private void showLoginDialog(MainActivity bornActivity) {

		// create an alert builder
		AlertDialog.Builder pwalert = new AlertDialog.Builder(this);
		// Not cancelable, so Back or an outside touch cannot dismiss it; only Ok or Cancel closes
		// it, and each path either moves on to the next dialog or finishes the activity.
		pwalert.setCancelable(false);
		pwalert.setTitle("Bitte geben Sie das Passwort ein");
		
		// set an EditText view to get user input
		final EditText password = new EditText(this);
		password.setHint("Passwort");
		password.setInputType(
				InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		ViewGroup.LayoutParams pweditTextLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		password.setLayoutParams(pweditTextLayoutParams);

		LinearLayout pwlayout = new LinearLayout(this);
		pwlayout.setOrientation(LinearLayout.VERTICAL);
		pwlayout.addView(password);
		pwalert.setView(pwlayout);
		pwalert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// if password empty, close along with app
						if (password.getText().toString().equals("")) {
							dialog.cancel();
							bornActivity.finish();
						} else {
							// check password
							SQLiteDatabase db = openOrCreateDatabase("born",
									SQLiteDatabase.OPEN_READWRITE, null);
							// Reads the row whose setting is 'mainpassword' and compares its
							// parameter column with the typed text by exact, case-sensitive
							// String.equals; moveToFirst puts the cursor on the first matching
							// row.
							Cursor c = db
									.rawQuery(
											"SELECT * FROM settings WHERE setting='mainpassword'",
											null);
							c.moveToFirst();
							// A match opens the user-name dialog, so that dialog is reached only
							// with the correct main password; any mismatch finishes the activity.
							if (password.getText().toString().equals(c.getString(c.getColumnIndex("parameter")))) {
								// if password ok, ask for name
								getusername(bornActivity);
							} else {
								dialog.cancel();
								bornActivity.finish();
							}
						}
					}
				});

		pwalert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						bornActivity.finish();
					}
				});
		pwalert.show();
	}

	/**
	 * Second gate: asks for an identifier and stores it; an empty entry or Cancel finishes the
	 * activity, just as in the password dialog.
	 */
	private void getusername(MainActivity bornActivity) {

		// create alert builder and input EditText field
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle("Bitte geben Sie Ihre Kennung ein");

		final EditText username = new EditText(this);
		username.setHint("Nutzername");
		username.setInputType(
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ViewGroup.LayoutParams editTextLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		username.setLayoutParams(editTextLayoutParams);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(username);

		alert.setView(layout);

		alert.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// close app if name is empty
						if (username.getText().toString().equals("")) {
							dialog.cancel();
							bornActivity.finish();
						} else {
							// save username to preferences
							SharedPreferences settings = getSharedPreferences(
									"preferences", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("user", username.getText()
									.toString());
							// commit writes synchronously, so later reads of key "user" in the
							// "preferences" file return this name; closing the dialog leaves the
							// activity running.
							editor.commit();
							dialog.cancel();
						}
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						bornActivity.finish();
					}
				});
		alert.show();

	}

	private void createSettings(MainActivity bornActivity) {
		// create settings

		
		SQLiteDatabase db = openOrCreateDatabase("born", SQLiteDatabase.OPEN_READWRITE,
				null);
        
        new ExampleData(db);
		db.close();
        
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Menu items are told apart by title text: only the item titled "Einstellungen" leads to the
	 * admin-password check, and any other item opens the import/export fragment directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		if (item.getTitle().equals("Einstellungen")) {
			// password protection for settings
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Bitte Administrator Passwort eingeben");
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
			alert.setView(input);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							SQLiteDatabase db = openOrCreateDatabase("born",
									SQLiteDatabase.OPEN_READWRITE, null);
							Cursor c = db
									.rawQuery(
											"SELECT * FROM settings WHERE setting='adminpassword'",
											null);
							c.moveToFirst();
							// Compares with the 'adminpassword' row. On a match the current
							// fragment is replaced by ViewPagerFragment(0, 9); on a mismatch the
							// dialog just closes and the screen stays as it was.
							if (input.getText().toString().equals(c.getString(c.getColumnIndex("parameter")))) {
								dialog.cancel();
								FragmentManager fm = getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.detach(mFragment);
								mFragment = new ViewPagerFragment(0, 9);
								ft.add(R.id.container, mFragment);
								ft.commit();
							}
							// Closed whether or not the password matched.
							c.close();
							db.close();
						}
					});
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			alert.show();

		} else {
			// open import export window
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.detach(mFragment);
			mFragment = new ImpExpFragment();
			ft.add(R.id.container, mFragment);
			ft.commit();
		}
		return true;
	}
	
	/**
	 * Called by OverviewFragment just before it selects a tab, so the tab callbacks below read the
	 * clicked row index.
	 */
	public static void setPosition(int pos){	
		position = pos;
	}

	/**
	 * Builds a new fragment for the tab's index and adds it; the action bar commits the
	 * transaction. Example: clicking the second row of the overview email list calls
	 * setPosition(1) and selects tab 3, giving ViewPagerFragment(1, 3).
	 */
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		int fragment = tab.getPosition();
		if (fragment == 0) {
			mFragment = new OverviewFragment();
		}
		if (fragment == 1) {
			mFragment = new PatientsFragment();
		}
		if (fragment == 2) {
			mFragment = new HistoryFragment();
		}
		if (fragment == 3) {
			mFragment = new ViewPagerFragment(position, fragment);
		}
		if (fragment == 4) {
			mFragment = new ViewPagerFragment(position, fragment);
		}
		if (fragment == 5) {
			mFragment = new ViewPagerFragment(position, fragment);
		}
		if (fragment == 6) {
			mFragment = new ViewPagerFragment(position, fragment);
		}

		// Only indices 0 to 6 exist, since seven tabs are added, so one of the branches above has
		// always set mFragment.
		ft.add(R.id.container, mFragment);
	}

	/**
	 * Reselecting detaches the current fragment and adds a fresh instance, so the tab's content is
	 * rebuilt; for example, the overview counts are queried again.
	 */
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		ft.detach(mFragment);
		int fragment = tab.getPosition();
		if (fragment == 0) {
			mFragment = new OverviewFragment();
		}
		if (fragment == 1) {
			mFragment = new PatientsFragment();
		}
		if (fragment == 2) {
			mFragment = new HistoryFragment();
		}
		if (fragment == 3) {
			mFragment = new ViewPagerFragment(position, fragment);
		}
		if (fragment == 4) {
			mFragment = new ViewPagerFragment(position, fragment);
		}
		if (fragment == 5) {
			mFragment = new ViewPagerFragment(position, fragment);
		}
		if (fragment == 6) {
			mFragment = new ViewPagerFragment(position, fragment);
		}
		ft.add(R.id.container, mFragment);
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// Detaches rather than removes, so the fragment manager keeps the old fragment object
		// while its view is torn down.
		ft.detach(mFragment);
	}
	
	@Override
	public void onDestroy(){
	 super.onDestroy();
	 // Closes the helper that produced db in onCreate.
	 dbhelper.close();
	}	
	
}

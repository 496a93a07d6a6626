/*
 * Shows the mail, printer and password values stored in the settings table and writes edits back.
 * Loading reads rows by position from a SELECT without ORDER BY, while saving updates rows by
 * their setting name. The two paths agree only if the rows come back in the order assumed here.
 * MailSystem reads rows 3 to 10 by the same positions, so a change to the row layout affects both.
 */
package de.lanmenix.uni.halle.irm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

public class MailSettingsFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.mailsettings, container,
				false);

		SQLiteDatabase database = getSherlockActivity()
				.openOrCreateDatabase("born", Context.MODE_PRIVATE, null);

		Cursor c = database.rawQuery("SELECT * FROM settings", null);

		c.moveToFirst();

		// Positions used on load: 3 address, 4 user name, 5 mail password, 6 receive server, 7
		// receive port, 9 send server, 10 send port, 11 printer IP, 12 admin password, 13 main
		// password. With fewer than 14 rows the cursor runs past the end and getString throws.
		c.moveToPosition(3);
		((EditText) v.findViewById(R.id.emailaddress)).setText(c
				.getString(c.getColumnIndex("parameter")));

		c.moveToNext();
		((EditText) v.findViewById(R.id.username)).setText(c.getString(c
				.getColumnIndex("parameter")));
		c.moveToNext();
		((EditText) v.findViewById(R.id.emailpassword)).setText(c.getString(c
				.getColumnIndex("parameter")));
		c.moveToNext();
		((EditText) v.findViewById(R.id.receivemailserver)).setText(c
				.getString(c.getColumnIndex("parameter")));
		c.moveToNext();
		((EditText) v.findViewById(R.id.receivemailport)).setText(c
				.getString(c.getColumnIndex("parameter")));
		// Steps from row 7 to row 9, because row 8 holds the protocol, which is shown in the
		// spinner below.
		c.moveToNext();
		c.moveToNext();
		((EditText) v.findViewById(R.id.sendmailserver)).setText(c.getString(c
				.getColumnIndex("parameter")));
		c.moveToNext();
		((EditText) v.findViewById(R.id.sendmailport)).setText(c.getString(c
				.getColumnIndex("parameter")));
		c.moveToNext();
		((EditText) v.findViewById(R.id.printerip)).setText(c.getString(c
				.getColumnIndex("parameter")));
		c.moveToNext();
		((EditText) v.findViewById(R.id.adminpassword)).setText(c.getString(c
				.getColumnIndex("parameter")));
		c.moveToNext();
		((EditText) v.findViewById(R.id.mainpassword)).setText(c.getString(c
				.getColumnIndex("parameter")));

		Spinner protocoll = (Spinner) v.findViewById(R.id.protocoll);
		// Jumps back to row 8. The value "imap" selects spinner item 0 and any other value selects
		// item 1; for example "pop3" gives 1.
		c.moveToPosition(8);
		if (c.getString(c.getColumnIndex("parameter")).equals("imap")) {
			protocoll.setSelection(0);
		} else {
			protocoll.setSelection(1);
		}

		// Closed before the view is returned; the save button opens its own handle.
		c.close();
		database.close();

		// Creating Save Setting Button
		Button saveemailpreferences = (Button) v.findViewById(R.id.save);
		saveemailpreferences.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SQLiteDatabase database = getSherlockActivity()
						.openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
				ContentValues values = new ContentValues();

				// Each update matches one row by its setting name and overwrites only the
				// parameter column. A name with no matching row updates nothing and raises no
				// error.
				values.put("parameter", ((EditText) v
						.findViewById(R.id.emailaddress)).getText().toString());
				database.update("settings", values, "setting = 'emailadress'",
						null);

				values.clear();
				values.put("parameter", ((EditText) v.findViewById(R.id.username))
						.getText().toString());
				database.update("settings", values,
						"setting = 'emailusername'", null);

				values.clear();
				values.put("parameter", ((EditText) v
						.findViewById(R.id.emailpassword)).getText().toString());
				database.update("settings", values,
						"setting = 'emailpassword'", null);

				values.clear();
				values.put("parameter", ((EditText) v
						.findViewById(R.id.receivemailserver)).getText()
						.toString());
				database.update("settings", values, "setting = 'receiveserver'",
						null);

				values.clear();
				values.put("parameter", ((EditText) v
						.findViewById(R.id.receivemailport)).getText()
						.toString());
				database.update("settings", values, "setting = 'receiveport'",
						null);

				values.clear();
				values.put("parameter", ((EditText) v
						.findViewById(R.id.sendmailserver)).getText()
						.toString());
				database.update("settings", values, "setting = 'sendserver'",
						null);

				values.clear();
				values.put("parameter", ((EditText) v
						.findViewById(R.id.sendmailport)).getText().toString());
				database.update("settings", values, "setting = 'sendport'",
						null);

				values.clear();
				// Stores the text of the selected spinner item, so the load step above restores
				// the selection only if item 0's text is "imap".
				values.put("parameter", ((Spinner) v.findViewById(R.id.protocoll))
						.getItemAtPosition(
								((Spinner) v.findViewById(R.id.protocoll))
										.getSelectedItemPosition()).toString());
				database.update("settings", values, "setting = 'protocoll'",
						null);

				values.clear();
				values.put("parameter", ((EditText) v.findViewById(R.id.printerip))
						.getText().toString());
				database.update("settings", values, "setting = 'printerip'",
						null);

				values.clear();
				values.put("parameter", ((EditText) v
						.findViewById(R.id.adminpassword)).getText().toString());
				database.update("settings", values,
						"setting = 'adminpassword'", null);

				// put replaces the single parameter key, so values carries only the main password
				// here even without clear().
				values.put("parameter", ((EditText) v
						.findViewById(R.id.mainpassword)).getText().toString());
				database.update("settings", values,
						"setting = 'mainpassword'", null);

				database.close();
				Toast.makeText(getSherlockActivity(), "Einstellungen gespeichert",
						Toast.LENGTH_SHORT).show();
			}
		});
		return v;
	}
}

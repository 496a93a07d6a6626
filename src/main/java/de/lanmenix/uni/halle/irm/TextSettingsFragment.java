/*
 * Shows the e-mail subject, e-mail text and SMS text from the settings table in editable fields
 * and writes all three back when save is pressed. A counter field shows 700 minus the SMS text
 * length, and a TextWatcher keeps it current as the text changes.
 */
package de.lanmenix.uni.halle.irm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

public class TextSettingsFragment extends SherlockFragment{
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.textsettings, container, false);

		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		
		// Email-Topic
		Cursor c = database.rawQuery("SELECT * FROM settings WHERE setting='mailsubject';", null);
		// A missing row leaves the cursor before its first row, and getString then throws while
		// the view is being built.
		c.moveToFirst();
		((EditText) v.findViewById(R.id.emailsubject)).setText(c.getString(c.getColumnIndex("parameter")));
		c.close();

		// Email-Text
		c = database.rawQuery("SELECT * FROM settings WHERE setting='mailtext';", null);
		c.moveToFirst();
		((EditText) v.findViewById(R.id.emailcontent)).setText(c.getString(c.getColumnIndex("parameter")));
		c.close();
		
		// SMS-Text
		c = database.rawQuery("SELECT * FROM settings WHERE setting='smstext';", null);
		c.moveToFirst();
		((EditText) v.findViewById(R.id.smscontent)).setText(c.getString(c.getColumnIndex("parameter")));
		
		//Calculate length of SMS-Text
  		int count=700-((EditText) v.findViewById(R.id.smscontent)).getText().length();
  		((EditText) v.findViewById(R.id.smscount)).setText(String.valueOf(count));
  		

  		((EditText) v.findViewById(R.id.smscontent)).addTextChangedListener(new TextWatcher(){

  			@Override
  			public void afterTextChanged(Editable arg0) {
  				
  				// Recomputed after every edit: a 160-character text shows 540, and text over 700
  				// characters gives a negative number, which is shown as is and does not block
  				// saving.
  				int count=700-((EditText) v.findViewById(R.id.smscontent)).getText().length();
  				((EditText) v.findViewById(R.id.smscount)).setText(String.valueOf(count));
  			}

  			// Only afterTextChanged does any work; TextWatcher requires the other two callbacks.
  			@Override
  			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  				
  			}

  			@Override
  			public void onTextChanged(CharSequence s, int start, int before, int count) {

  				
  			}

  		   });

		// Click Listener for SAVE-Button
		((Button) v.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// A fresh connection is opened on each click because the one from onCreateView is
				// closed before the view is returned. This one is closed once the texts are stored.
				SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
				ContentValues initialValues;

				// store Email-Topic in db
				initialValues = new ContentValues();
				// Putting 'setting' in the values rewrites the key with the same name; the where
				// clause chooses the row.
				initialValues.put("setting", "mailsubject");
				initialValues.put("parameter", ((EditText) v.findViewById(R.id.emailsubject)).getText().toString());
				// update keeps the row in its place; MailSystem reads the settings by position.
				database.update("settings", initialValues, "setting = ?", new String[] { "mailsubject" });
				// Email-Text
				initialValues.clear();
				initialValues.put("setting", "mailtext");
				initialValues.put("parameter", ((EditText) v.findViewById(R.id.emailcontent)).getText().toString());
				// update changes only an existing row; if a setting row is absent, nothing is
				// written and the saved toast still appears.
				database.update("settings", initialValues, "setting = ?", new String[] { "mailtext" });
				// SMS-Text
				initialValues.clear();
				initialValues.put("setting", "smstext");
				initialValues.put("parameter", ((EditText) v.findViewById(R.id.smscontent)).getText().toString());
				database.update("settings", initialValues, "setting = ?", new String[] { "smstext" });
				database.close();
				Toast.makeText(getSherlockActivity(), "Einstellungen gespeichert", Toast.LENGTH_SHORT).show();
			}
		});
		// This closes the smstext cursor; the listeners above read only the views, not c.
		c.close();
		database.close();

		return v;
	}
	
}

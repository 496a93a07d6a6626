/*
 * Edits the impulses table, whose rows hold a number and an interval, through two text fields and
 * a list. The screen has two modes. Add mode shows only the save button. Tapping a list row
 * switches to edit mode: it loads that row into the fields, remembers its _id in i_id and shows
 * the delete and new buttons instead. updateImpulseList rebuilds the list from the table after
 * every insert or delete.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockFragment;

public class ImpulseSettingsFragment extends SherlockFragment {

	private SQLiteDatabase database;
	/**
	 * Text form of the _id of the row last tapped. It is set by the item click listener and read
	 * by the delete button, which is only visible after a tap.
	 */
	String i_id = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.impulsesettings,
				container, false);

		// Start in add mode, because delete and new only apply once a row has been selected.
		v.findViewById(R.id.delete_impulse).setVisibility(View.GONE);
		v.findViewById(R.id.new_impulse).setVisibility(View.GONE);

		this.updateImpulseList(v);

		Button saveimpulse = (Button) v.findViewById(R.id.save_impulse);
		saveimpulse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Local handle that shadows the field and is closed at the end of this click.
				SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
				ContentValues values = new ContentValues();
				String number = ((EditText) v.findViewById(R.id.impulse_number)).getText().toString();
				values.put("number", number);
				String interval = ((EditText) v.findViewById(R.id.impulse_interval)).getText().toString();
				values.put("interval", interval);
				// Both values are inserted as the raw field text, so empty fields produce a row
				// holding empty strings.
				database.insert("impulses", null, values);
				
				updateImpulseList(v);
				((EditText) v.findViewById(R.id.impulse_number)).setText("");
				((EditText) v.findViewById(R.id.impulse_interval)).setText("");
				database.close();
			}
		});
		
		Button deleteimpulse = (Button) v.findViewById(R.id.delete_impulse);
		deleteimpulse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
				// Removes the row remembered in i_id, then resets the form to add mode.
				database.execSQL("DELETE FROM impulses WHERE _id ="+i_id);
				updateImpulseList(v);
				((EditText) v.findViewById(R.id.impulse_number)).setText("");
				((EditText) v.findViewById(R.id.impulse_interval)).setText("");
				v.findViewById(R.id.delete_impulse).setVisibility(View.GONE);
				v.findViewById(R.id.new_impulse).setVisibility(View.GONE);
				v.findViewById(R.id.save_impulse).setVisibility(View.VISIBLE);
			}
		});
		
		Button newimpulse = (Button) v.findViewById(R.id.new_impulse);
		// Leaves edit mode without touching the table: it clears the fields and shows only the
		// save button again, which always inserts a new row.
		newimpulse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((EditText) v.findViewById(R.id.impulse_number)).setText("");
				((EditText) v.findViewById(R.id.impulse_interval)).setText("");
				v.findViewById(R.id.delete_impulse).setVisibility(View.GONE);
				v.findViewById(R.id.new_impulse).setVisibility(View.GONE);
				v.findViewById(R.id.save_impulse).setVisibility(View.VISIBLE);
			}
		});
		
		return v;
	}

	/**
	 * Installs a new adapter over a fresh cursor on all impulses, sorted by number. CursorAdapter
	 * needs a column named _id, which select * supplies. Flag 0 means the adapter neither
	 * requeries nor observes the cursor, so the list changes only when this method runs again.
	 */
	private void updateImpulseList(final View v) {
		
		this.database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);

		ListView impulselist = (ListView) v.findViewById(R.id.impulse_list);

		final String[] from = new String[] { "_id", "number", "interval"};

		final String sql = "select * from impulses order by number;";
		final Cursor c = this.database.rawQuery(sql, null);
		CursorAdapter adapter = new SimpleCursorAdapter(getSherlockActivity(),
				R.layout.impulse_list, c, from, 
				new int[] { R.id.list_impulse_id, R.id.list_impulse_number, R.id.list_impulse_interval },0);
		
		impulselist.setAdapter(adapter);

		impulselist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View result,
					int position, long id) {
				// The listener closes over this call's cursor, so the tapped position maps to the
				// same rows the adapter shows. Each refresh installs a new listener with the new
				// cursor.
				c.moveToPosition(position);
				((EditText) v.findViewById(R.id.impulse_number)).setText(c.getString(c.getColumnIndex("number")));
				((EditText) v.findViewById(R.id.impulse_interval)).setText(c.getString(c.getColumnIndex("interval")));
				i_id = c.getString(c.getColumnIndex("_id"));
				v.findViewById(R.id.delete_impulse).setVisibility(View.VISIBLE);
				v.findViewById(R.id.new_impulse).setVisibility(View.VISIBLE);
				v.findViewById(R.id.save_impulse).setVisibility(View.GONE);
			}
		});
		
		this.database.close();
		
	}



}

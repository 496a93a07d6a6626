/*
 * Lets the user pick a patient, then review and annotate that patient's history. Choosing a
 * patient moves the shared cursor c to that row and rebuilds the history list from the history
 * table. Clicking a history row opens a dialog with the full content, where evaluation and comment
 * can be edited. Submitting writes only the columns that changed and reloads the history for the
 * patient c points at. Each step opens the born database, runs its query or update, and closes it
 * again through the shared database field.
 */
package de.lanmenix.uni.halle.irm;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

public class HistoryFragment extends SherlockFragment {
	SQLiteDatabase database;
	/**
	 * Patients cursor from updatePatientsList; a patient click moves it to the chosen row, and
	 * showPatient reads the sid of its current row.
	 */
	Cursor c;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup
			container, Bundle savedInstanceState) {
		// Declared final so the dialog's submit handler can pass the layout back to showPatient.
		final LinearLayout rm = (LinearLayout) inflater.inflate(R.layout.history, container, false);

		ListView ph = (ListView) rm.findViewById(R.id.patients_history);
		ph.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				final Dialog dialog = new Dialog(getSherlockActivity());
				dialog.setContentView(R.layout.history_dialog);
		
				// The original evaluation, and below it the comment, are kept to compare against
				// the edited values on submit.
				final String evaluation = ((TextView)arg1.findViewById(R.id.evaluation)).getText().toString();
				String id = ((TextView)arg1.findViewById(R.id.id)).getText().toString();
				((TextView) dialog.findViewById(R.id.id)).setText(id);
				((TextView) dialog.findViewById(R.id.history_type)).setText(((TextView)arg1.findViewById(R.id.historytype)).getText());
				((TextView) dialog.findViewById(R.id.type)).setText(((TextView)arg1.findViewById(R.id.type)).getText());

				database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);  
				// The list shows only shortened content and comment, so the full row is loaded
				// again by _id, the value bound into the row's id view.
				Cursor cc =database.rawQuery("SELECT * FROM history WHERE _id=?;", new String[] {id});
				cc.moveToFirst();
				final String comment =cc.getString(cc.getColumnIndex("comment")); 
				
				((TextView) dialog.findViewById(R.id.content)).setText(cc.getString(cc.getColumnIndex("content")));
				((TextView) dialog.findViewById(R.id.comment)).setText(comment);
				// Closed before the dialog opens; the needed values are already copied into its
				// views.
				cc.close();
				database.close();
				
				((TextView) dialog.findViewById(R.id.date)).setText(((TextView)arg1.findViewById(R.id.date)).getText());
				((TextView) dialog.findViewById(R.id.evaluation)).setText(evaluation);
				
				Button db = (Button) dialog.findViewById(R.id.submit);
				db.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String ev_new = ((TextView) dialog.findViewById(R.id.evaluation)).getText().toString();
						String co_new = ((TextView) dialog.findViewById(R.id.comment)).getText().toString();
						String id = ((TextView) dialog.findViewById(R.id.id)).getText().toString();
						
						// Only changed columns go into cv, and no update runs when neither value
						// changed.
						boolean update = false;
						ContentValues cv = new ContentValues();
						if(!ev_new.equals(evaluation)){
							cv.put("evaluation", ev_new);
							update = true;
						}
						if(!co_new.equals(comment)){
							cv.put("comment", co_new);
							update = true;
						}
						if(update){
							database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
							database.update("history", cv, "_id=?", new String[] {id});
							database.close();
						}
						dialog.cancel();
						
						// Reloads the history for the cursor's current patient, the one picked
						// last, so the edited values show.
						showPatient(c, rm);
					}
				});
				
				// Cancel closes the dialog without writing anything.
				Button cb = (Button) dialog.findViewById(R.id.cancel);
				cb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
						return;
					}
				});
				
				dialog.show();
			}
		});

		updatePatientsList(rm);
		return rm;
	}

	private void updatePatientsList(final View view){
		database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		ListView lv = (ListView) view.findViewById(R.id.patients_list);

		String [] fields = {"lastname", "firstname", "sid", "startdate"};

		String q = "select * from patients order by lastname;";
		c = database.rawQuery(q, null);
		// Counting reads the rows in before the database is closed below.
		c.getCount();
		// Only the first two fields get views; sid and startdate have no matching view ids. The
		// list binds its own cursor over the same rows, so drawing rows leaves c where it was.
		CursorAdapter data = new SimpleCursorAdapter(getSherlockActivity(), R.layout.patient_list, database.rawQuery(q, null), fields, new int[] {R.id.PATIENT_LASTNAME_CELL, R.id.PATIENT_FIRSTNAME_CELL}, 0);
		lv.setAdapter(data); 

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
				// position indexes c directly because c and the adapter's cursor come from the
				// same query and ordering; changing one query without the other would select the
				// wrong patient.
				c.moveToPosition(position);
				showPatient(c, view);
				Toast.makeText(getSherlockActivity().getApplicationContext(), "ausgewählt: "+ c.getString(c.getColumnIndex("firstname")) + " " + c.getString(c.getColumnIndex("lastname")), Toast.LENGTH_SHORT).show();
			}
		});

		database.close();
	}

	/**
	 * Rebuilds the history list for the sid at c's current row, ordered by date; yyyy-MM-dd
	 * strings sort as text in date order.
	 */
	private void showPatient(Cursor c, final View v){
		database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);

		// Content and comment are cut to short previews here; the dialog loads the full text by
		// _id.
		String q = "select _id, type, historytype, SUBSTR(content,0,50) as content, evaluation, date,SUBSTR(comment,0,50) as comment " +
				"from history where sid="+c.getString(c.getColumnIndex("sid"))+" order by date;";

		Cursor c2 = database.rawQuery(q, null);
		ListView lv = (ListView) v.findViewById(R.id.patients_history);
		// Closes the previous history cursor before swapping adapters, so repeated selections
		// don't leave cursors open; on the first call there is no adapter yet.
		if (lv.getAdapter() != null) ((CursorAdapter) lv.getAdapter()).getCursor().close();
		String [] fields = {"_id","type","historytype", "content", "evaluation", "comment", "date"};
		// _id comes first and is bound to R.id.id, which the item click reads back to load and
		// update the row.
		CursorAdapter data = new SimpleCursorAdapter (getSherlockActivity(), R.layout.history_list, c2, fields, new int[] {R.id.id,R.id.type,R.id.historytype ,R.id.content, R.id.evaluation, R.id.comment, R.id.date}, 0);
		lv.setAdapter(data);

		database.close();
	}

}

/*
 * Imports received text messages from the device inbox into the local SQLite database "born" and
 * lets the user rate each imported message. Pressing the receive button copies each inbox message
 * whose sender matches a patient's mobile_phone into the history table, removes it from the inbox
 * and rebuilds the list. The list shows 'sms received' history rows that have no evaluation yet.
 * Tapping one opens a dialog with the message and one answer spinner per active question. Saving
 * stores the chosen answers in that row's evaluation column, which takes the row off the list.
 */
package de.lanmenix.uni.halle.irm;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ReceiveSMSFragment extends SherlockFragment {

	/**
	 * Root view of the fragment, kept so the click handlers can rebuild the list after they change
	 * data.
	 */
	View rm;
	/**
	 * Shared handle that each method reopens by name and closes again before it finishes.
	 */
	SQLiteDatabase database;
	Cursor c;
	private ArrayAdapter<String> listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework attaches the returned view itself.
		rm = (LinearLayout) inflater.inflate(R.layout.receive, container, false);
		
		((Button) rm.findViewById(R.id.receive_button))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Import runs before the rebuild so rows inserted by getSMS show up in the
				// refreshed list.
				getSMS();
				updateSMSList(rm);
			}
		});
		((Button) rm.findViewById(R.id.receive_button)).setText("SMS abrufen");
		

		// Fills the list once when the view is created, before any button press.
		updateSMSList(rm);
		return rm;
	}

	// moves inbox SMS from known patients into the history table and deletes them from the inbox
	private void getSMS(){
		// A null projection returns all columns; address, body, date, thread_id and _id are then
		// read by name.
		Cursor cursor = getSherlockActivity().getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
		cursor.moveToFirst();
		database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		// The count check keeps the do-while from reading a row when the inbox is empty.
		if (cursor.getCount() > 0) {
			do {
				String msgData = ""+cursor.getString(cursor.getColumnIndex("address")) +" "+cursor.getString(cursor.getColumnIndex("body"));
					  // Every inbox message is shown as a toast, whether or not its sender is a
					  // known patient.
					  Toast.makeText(getSherlockActivity(), msgData, Toast.LENGTH_LONG).show();
					  // The sender address must equal the stored mobile_phone text exactly. If
					  // several patients match, only the first row's sid is used.
					  Cursor c = database.rawQuery("SELECT * FROM patients WHERE mobile_phone = ?;", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("address")))});
					  if(c.getCount()>0){
						  	c.moveToFirst();
							ContentValues initialValues = new ContentValues();
							initialValues.put("sid", c.getString(c.getColumnIndex("sid")));
							initialValues.put("historytype","sms received");
							initialValues.put("type", "sms");
							initialValues.put("content", cursor.getString(cursor.getColumnIndex("body")));
							DateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// The SMS date column is read as epoch milliseconds. "HH" gives the
							// hour with a leading zero, for example "09:05:00", so the text sorts
							// by time.
							initialValues.put("date", dfmt.format(cursor.getLong(cursor.getColumnIndex("date"))));
							database.insert("history", null, initialValues);
							Uri thread = Uri.parse("content://sms");
							// Only matched messages are deleted, so messages from unknown senders
							// stay in the inbox and are checked again on the next import.
							getSherlockActivity().getContentResolver().delete(thread, "thread_id=? and _id=?",new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("thread_id"))),String.valueOf(cursor.getString(cursor.getColumnIndex("_id")))});
					  }

				 } while (cursor.moveToNext());
		} 
		cursor.close();
		database.close();

	}
	
	/**
	 * Attaches the row tap handler that opens the rating dialog for one history row.
	 */
	private void setonclick(ListView lv){
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				// ID_CELL holds history._id, filled by updateSMSList through its field mapping.
				final String idString = (String) ((TextView) v.findViewById(R.id.ID_CELL)).getText();

				database =  getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
				// The LEFT JOIN keeps the history row even when no patient has that sid.
				c = database.rawQuery("Select history.sid, firstname, lastname, content, date from history "+
									  "LEFT JOIN patients ON history.sid = patients.sid "+
										"where history._id ="+idString+";",null);
				c.moveToFirst();
				Context mContext = getSherlockActivity();
				final Dialog dialog = new Dialog(mContext);

				dialog.setContentView(R.layout.mail_dialog);
				dialog.setTitle("SMS von "+c.getString(c.getColumnIndex("firstname"))+" "+ c.getString(c.getColumnIndex("lastname"))+" (SID:"+c.getString(c.getColumnIndex("sid"))+") vom "+c.getString(c.getColumnIndex("date")));

				dialog.setCanceledOnTouchOutside(true);

				TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
				text.setText(c.getString(c.getColumnIndex("content")));
				dialog.show();

				LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.layout_root);

				// Declared final so the save handler can walk the same active questions in the
				// same position order to find each spinner.
				final Cursor questionCursor = database.rawQuery("SELECT * FROM questions WHERE state = 'active' ORDER BY position", null);
				questionCursor.moveToFirst();

				final LinearLayout line = new LinearLayout(dialog.getContext());
				line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				line.setOrientation(LinearLayout.VERTICAL);
				// The question block is inserted as child index 3 of layout_root, which places it
				// at that point in the dialog layout.
				layout.addView(line,3);

				for (int i=0;i<questionCursor.getCount();i++){
					// add dynamically views to the dialog
					final LinearLayout row = new LinearLayout(dialog.getContext());
					row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					row.setOrientation(LinearLayout.HORIZONTAL);

					TextView question = new TextView(dialog.getContext());
					question.setText(questionCursor.getString(questionCursor.getColumnIndex("question")));
					question.setId(questionCursor.getInt(questionCursor.getColumnIndex("_id")));
					final Spinner answer_spinner = new Spinner(dialog.getContext());
					Cursor answerCursor = database.rawQuery("SELECT * FROM answers WHERE question_id = '"+ questionCursor.getString(questionCursor.getColumnIndex("_id")) +"';", null);

					String[] from = {"answer"};
					int[] to = {android.R.id.text1};
					// The adapter needs an "_id" column in answerCursor. getSelectedItem later
					// returns this cursor moved to the chosen row.
					SimpleCursorAdapter adapter = new SimpleCursorAdapter(getSherlockActivity(),android.R.layout.simple_spinner_item,answerCursor,from,to,0);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					answer_spinner.setAdapter(adapter);

					// spinner id is the question id followed by "00"
					answer_spinner.setId(Integer.parseInt(questionCursor.getString(questionCursor.getColumnIndex("_id"))+"00"));

					line.addView(row); // add row to the question list
					row.addView(question); // add question to row
					row.addView(answer_spinner);// add answer to row

					// Advances to the next question. The loop is bounded by getCount, so it stops
					// after the last row.
					questionCursor.moveToNext();

				}
				database.close();


				// save the answers after button was pressed
				Button save = (Button) dialog.findViewById(R.id.save);
				save.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {

						// saving answer:
						questionCursor.moveToFirst();

						String ev = "";

						for (int y = 0;y<questionCursor.getCount();y++){
							// get selection of spinner
							String qid = questionCursor.getString(questionCursor.getColumnIndex("_id"));
							// Rebuilds the spinner id the same way it was set, for example
							// question "7" becomes "700", then 700.
							Spinner sp = (Spinner)dialog.findViewById(Integer.parseInt(qid+"00"));
							Cursor selectedCursor = (Cursor) sp.getSelectedItem();

							// Builds the evaluation as "questionId:answerId;" for every active
							// question in position order. For example, question 3 answered with
							// answer 12 and question 5 with answer 20 gives "3:12;5:20;". A
							// question with no answers has no selected item and is left out.
							if (selectedCursor != null)
								ev += qid+":"+selectedCursor.getString(selectedCursor.getColumnIndex("_id"))+";";
							questionCursor.moveToNext();
						}
						// A question that has no answers adds nothing, so ev can be empty and is
						// still written.
						Toast.makeText(getSherlockActivity(), ev, Toast.LENGTH_SHORT).show();
						ContentValues evaluation = new ContentValues();
						evaluation.put("evaluation", ev);

						database =  getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
						// The update matches the same history._id that was read from the tapped
						// row.
						database.update("history", evaluation, "_id =" + idString, null);
						database.close();
						dialog.dismiss();
						// The saved row now has a non-null evaluation, so the rebuilt list no
						// longer shows it.
						updateSMSList(rm);
					}
				});

				Button cancel = (Button) dialog.findViewById(R.id.cancel);
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override public void onClick(View v) {
						// cancel dialog without writing
						dialog.dismiss();
					}
				});

			}
		});

	}

	/**
	 * Rebuilds the list from history rows that are received SMS and not yet evaluated, or shows a
	 * placeholder entry when there are none.
	 */
	private  void updateSMSList(View v){


		database =  getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		ListView lv = (ListView) v.findViewById(R.id.rm_listview);

		int[] to = new int[] { R.id.ID_CELL, R.id.SID_CELL,R.id.LASTNAME_CELL,R.id.FIRSTNAME_CELL, R.id.DATE_CELL };
		// fields and to are paired by index: _id goes to ID_CELL, sid to SID_CELL, and so on.
		String[] fields = { "_id", "sid","lastname","firstname", "date" };
		// The dates are stored as "yyyy-MM-dd HH:mm:ss" text, so sorting the text by date gives
		// oldest first.
		c = database.rawQuery("Select history._id, patients.sid,firstname,lastname, historytype, type, date from history " +
							  "LEFT JOIN patients ON history.sid = patients.sid WHERE historytype='sms received' AND evaluation is null order by date;", null);

		if (c.getCount()>0) {
			CursorAdapter data = new SimpleCursorAdapter(getSherlockActivity(),R.layout.receive_mail_row, c, fields, to,0);
			lv.setAdapter(data);

			((ListView)v.findViewById(R.id.rm_listview)).setOverScrollMode(ListView.OVER_SCROLL_IF_CONTENT_SCROLLS);
			// Row click handling is attached only when real rows exist. The placeholder entry in
			// the else branch has its click handler removed.
			setonclick(lv);
		}else{
			// Placeholder text shown as a single list row when no unevaluated SMS exists.
			String[] mails = {"Keine SMS im Posteingang"};
			listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_overview, mails);
			lv.setAdapter(listAdapter);
			lv.setOnItemClickListener(null);
			((ListView)v.findViewById(R.id.rm_listview)).setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}

		database.close();

	}

}

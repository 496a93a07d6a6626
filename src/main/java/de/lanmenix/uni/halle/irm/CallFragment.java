package de.lanmenix.uni.halle.irm;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

public class CallFragment extends SherlockFragment {
	Cursor cursor;
	/**
	 * Evaluated when the fragment is constructed, before it is attached, so getSherlockActivity()
	 * returns null here; the methods below call getSherlockActivity() directly.
	 */
	final Context context = this.getSherlockActivity();
	SQLiteDatabase database;
	/**
	 * The one call-state listener, that of the view created last; pages of a pager left behind
	 * keep their fragments, so each new view replaces it, and onDestroyView removes it.
	 */
	static PhoneCallListener phoneListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        TelephonyManager telephonyManager = (TelephonyManager) getSherlockActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneListener != null) {
        	telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneListener = new PhoneCallListener();
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
			
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.send, container, false);

		updateCallList(rootView);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((TelephonyManager) getSherlockActivity().getSystemService(Context.TELEPHONY_SERVICE))
				.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	private void call(String phonenumber) {

		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
		    callIntent.setData(Uri.parse("tel:" + phonenumber));
		    startActivity(callIntent);
		} 
		catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void updateCallList(View v) {

		final ListView lv = (ListView) v.findViewById(R.id.s_listview);

		int[] to = new int[] { R.id.ID_CELL, R.id.ADDRESS_CELL,
				R.id.LASTNAME_CELL, R.id.FIRSTNAME_CELL, R.id.DATE_CELL };
		String[] fields = new String[] { "sid", "phone", "lastname",
				"firstname", "date" };

		// The list's previous cursor is replaced below, so it is released here.
		if (cursor != null)
			cursor.close();
		database = this.getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE,
				null);
		// Lists every call plan (contacttype 3) whose date is today or earlier, oldest first; the
		// cursor stays open because the adapter and the item click handler read from it.
		cursor = database
				.rawQuery(
						"Select p._id, p.sid,p.phone, p.email, p.firstname, p.lastname, p.rank, pl.date, pl._id AS planid from patients p, plans pl where pl.contacttype=3 and p._id=pl.patient_id and julianday('now') >= julianday(pl.date) order by date;",
						null);

		// On zero due rows the else branch shows a single placeholder text instead of an empty
		// list.
		if (cursor.getCount() > 0) {
			// Specify the columns we want to display in the result
			// Specify the corresponding layout elements where we want the
			// columns to go
			SimpleCursorAdapter data = new SimpleCursorAdapter(
					this.getSherlockActivity(), R.layout.mail_row, cursor,
					fields, to, 0);
			lv.setAdapter(data);

			// Once we have the listView in our main layout file we can add an
			// OnItemClickListener to it.
			// This OnItemClickListener has an onItemClick method where we can
			// perform a new action in response to the user tapping on an item
			// the list.
			lv.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					database = CallFragment.this.getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
					
					// The shared cursor is moved to the tapped row; sid and planid are kept
					// for the save handler, since binding list rows moves the cursor.
					cursor.moveToPosition(position);	
					final String sid = cursor.getString(cursor.getColumnIndex("sid"));
					final String planid = cursor.getString(cursor.getColumnIndex("planid"));
							
					// custom dialog
					Context mContext = CallFragment.this.getSherlockActivity();
					final Dialog dialog = new Dialog(mContext);
					dialog.setContentView(R.layout.call_dialog);
					dialog.setTitle("Anruf");
					
					final String phonenumber = cursor.getString(cursor
							.getColumnIndex("phone"));
					
					((TextView) dialog.findViewById(R.id.dialog_text)).setText(phonenumber);
					
					Cursor settingsCursor = database.rawQuery(
							"SELECT * FROM settings WHERE setting='mailtext'", null);
					// Assumes a 'mailtext' row exists; with no row, getString(1) on the empty
					// cursor throws. Column 1 is parameter, since settings is (setting,
					// parameter).
					settingsCursor.moveToFirst();
					
					((TextView) dialog.findViewById(R.id.standard_text)).setText(settingsCursor.getString(1));

					dialog.setCanceledOnTouchOutside(true);
					
					dialog.show();
		
					LinearLayout layout = (LinearLayout) dialog
							.findViewById(R.id.layout_root);

					final Cursor questionCursor = database
							.rawQuery(
									"SELECT * FROM questions WHERE state = 'active' ORDER BY position",
									null);
	
					questionCursor.moveToFirst();
					
					LinearLayout line = new LinearLayout(dialog.getContext());
					line.setLayoutParams(new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					line.setOrientation(LinearLayout.VERTICAL);
					
					// Inserted at child index 3 of layout_root, so call_dialog must already hold
					// at least three children there.
					layout.addView(line, 3);
					
					// One row per active question, in position order: the question text plus a
					// spinner of that question's answers.
					for (int i = 0; i < questionCursor.getCount(); i++) {
						LinearLayout l = new LinearLayout(dialog.getContext());
						l.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT, 50));
						l.setOrientation(LinearLayout.HORIZONTAL);
						
						TextView question = new TextView(dialog.getContext());
						question.setText(questionCursor.getString(questionCursor
								.getColumnIndex("question")));
						question.setId(questionCursor.getInt(questionCursor
								.getColumnIndex("_id")));
						
						final Spinner answer_spinner = new Spinner(
								dialog.getContext());
						answer_spinner.setScrollContainer(true);
						answer_spinner.setScrollbarFadingEnabled(true);

						Cursor answerCursor = database
								.rawQuery(
										"SELECT * FROM answers WHERE question_id = '"
												+ questionCursor.getString(questionCursor
														.getColumnIndex("_id"))
												+ "';", null);

						// create the adapter
						// first param - context
						// second param - layout for the row
						// third param - the cursor
						// 4th param - the columns to display
						// 5th param - the IDs of the views to display the
						// columns
						String[] from = new String[] { "answer" };
						int[] to = new int[] { android.R.id.text1, };
						SimpleCursorAdapter adapter = new SimpleCursorAdapter(
								CallFragment.this.getSherlockActivity(),
								android.R.layout.simple_spinner_item,
								answerCursor, from, to, 0);

						// set the dropdown layout
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						// attach the adapter to the spinner
						answer_spinner.setAdapter(adapter);

						// spinner id is the question id followed by "00"
						answer_spinner
								.setId(Integer
										.parseInt(questionCursor
												.getString(questionCursor
														.getColumnIndex("_id"))
												+ "00"));

						line.addView(l);
						l.addView(question);
						l.addView(answer_spinner);

						questionCursor.moveToNext();
					}
					
					// The spinners and the save handler keep reading from cursors of this database
					// after it has been closed here.
					database.close();
					
					Button save = (Button) dialog
							.findViewById(R.id.save);
					save.setOnClickListener(new OnClickListener() {

						public void onClick(View vi) {
							questionCursor.moveToFirst();

							String ev = "";

							// Builds "qid:answerId;" per question, for example "3:7;5:12;". If a
							// question has no answers, its spinner has no selected item, and the
							// question is left out.
							for (int i = 0; i < questionCursor.getCount(); i++) {
								String qid = questionCursor
										.getString(questionCursor
												.getColumnIndex("_id"));

								Spinner spinner = (Spinner) dialog
										.findViewById(Integer.parseInt(qid + "00"));

								Cursor selected = (Cursor) spinner
										.getSelectedItem();

								if (selected != null)
									ev += qid
										+ ":"
										+ selected.getString(selected
												.getColumnIndex("_id")) + ";";

								questionCursor.moveToNext();
							}
							Toast.makeText(CallFragment.this.getSherlockActivity(), ev, Toast.LENGTH_SHORT).show();
							
							SharedPreferences settings = CallFragment.this.getSherlockActivity()
									.getSharedPreferences("preferences",
											Context.MODE_PRIVATE);
							
							ContentValues evaluation = new ContentValues();
							evaluation.put("evaluation", ev);
							evaluation.put("sid", sid);
							evaluation.put("historytype", "called");
							evaluation.put("type", "call");
							evaluation.put("comment", settings.getString("user", ""));
							
							// Reopened because the handle was closed above; the history row is
							// inserted before the plan is deleted, and the list is then rebuilt so
							// the handled plan no longer appears.
							database = CallFragment.this.getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE,null);
							database.insert("history", null, evaluation);
							// The plan is removed only after Save; Cancel and Call leave it due.
							database.delete("plans", "_id='"+planid+"';", null);
							database.close();
							dialog.dismiss();
							
							updateCallList(v);
						}
					});
					
					Button cancel = (Button) dialog
							.findViewById(R.id.cancel);
					cancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
				});
					
					Button call = (Button) dialog
							.findViewById(R.id.call);
					call.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// ACTION_CALL dials straight away and needs the CALL_PHONE permission;
							// if no activity handles it, the error is only logged.
							CallFragment.this.call(phonenumber);
						}		
					});		
				}				
			});

			((Button) v.findViewById(R.id.send_button))
					.setVisibility(View.INVISIBLE);
		}
		else {
			String[] mails = {"Heute sind keine Anrufe zu tätigen"};
			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.list_item_overview, mails);
			lv.setAdapter(listAdapter);
			lv.setOnItemClickListener(null);
			
			ListView listview = (ListView) v.findViewById(R.id.s_listview);
			listview.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			((Button) v.findViewById(R.id.send_button)).setVisibility(View.INVISIBLE);
		}
		// getCount() has read the rows, and a tap opens a handle of its own.
		database.close();
	}
	
	/**
	 * Once a call goes off-hook, the running MainActivity is brought back to the front during or
	 * after the call.
	 */
	private class PhoneCallListener extends PhoneStateListener {
	    public void onCallStateChanged(int state, String incomingNumber) {
	        if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
	            Context ctx = CallFragment.this.getSherlockActivity()
	                    .getApplicationContext();
	            Intent intent = new Intent(ctx, MainActivity.class);
	            intent.setFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
	            CallFragment.this.startActivity(intent);
	        }
	    }
	}
}

/*
 * Lists received emails that are still unrated and lets the user rate each one with one answer per
 * active question. The rows are history entries of type 'email received' whose evaluation is null,
 * joined to patients by sid. The receive button fetches mail through MailSystem and refreshes the
 * list. Tapping a row opens a dialog with the mail text and one spinner per active question.
 * Saving writes question:answer id pairs into history.evaluation, which removes the row on the
 * next refresh. The fields c, database and rm are shared by all handlers and reassigned on each
 * use.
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

public class ReceiveMailFragment extends SherlockFragment {

	/**
	 * Adapter for the single placeholder line shown when no mail is waiting.
	 */
	private ArrayAdapter<String> listAdapter;
	Cursor c;
	SQLiteDatabase database;
	/**
	 * Root view, kept so the save handler can refresh the list after a dialog closes.
	 */
	View rm;

	// Create new Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rm = (LinearLayout) inflater.inflate(R.layout.receive, container,
				false);

		Button b;

		b = (Button) rm.findViewById(R.id.receive_button);

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// On false a long toast (1 is the value of Toast.LENGTH_LONG) reports the failure;
				// otherwise the list is rebuilt.
				boolean success = new MailSystem(getSherlockActivity())
						.getMails(getSherlockActivity());

				if (!success) {
						Toast.makeText(getSherlockActivity(),
								"Mails konnten nicht abgerufen werden", 1).show(); 
				} 
				else {
					updateEmailList(rm);
				}

			}
		});

		updateEmailList(rm);

		return rm;
	}

	private void updateEmailList(View v) {

		database = getSherlockActivity().openOrCreateDatabase(
				"born", Context.MODE_PRIVATE, null);

		ListView lv = (ListView) v.findViewById(R.id.rm_listview);

		// Views and columns pair by index: _id with ID_CELL, sid with SID_CELL, lastname,
		// firstname, then date; the other selected columns are not shown.
		int[] to = new int[] { R.id.ID_CELL, R.id.SID_CELL, R.id.LASTNAME_CELL,
				R.id.FIRSTNAME_CELL, R.id.DATE_CELL };
		String[] fields = new String[] { "_id", "sid",
				"lastname", "firstname",
				"date" };

		// The LEFT JOIN keeps mails whose sid has no patient row; their names come back null.
		c = database
				.rawQuery("Select history._id, patients.sid,firstname,lastname, historytype, type, date"
						+ " from history LEFT JOIN patients ON history.sid = patients.sid WHERE historytype='email received'"
								+ " AND evaluation is null"
								+ " order by date"
						+ ";", null);
		String[] mails = new String[] { "Keine EMails im Posteingang" };

		// With no mail the list shows a single placeholder text, and its item click handler is
		// removed.
		if (lv.getAdapter() instanceof CursorAdapter) ((CursorAdapter) lv.getAdapter()).getCursor().close();
		// The new cursor stays open while its adapter shows it, and is closed by the line above on
		// the next refresh.
		if (c.getCount() > 0) {
			CursorAdapter data = new SimpleCursorAdapter(getSherlockActivity(),
					R.layout.receive_mail_row, c, fields, to, 0);
			lv.setAdapter(data);
			((ListView) v.findViewById(R.id.rm_listview)).setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			setonclick(lv);
		} else {
			listAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item_overview, mails);
			lv.setAdapter(listAdapter);
			lv.setOnItemClickListener(null);
			((ListView) v.findViewById(R.id.rm_listview)).setOverScrollMode(View.OVER_SCROLL_NEVER);

		}
		database.close();

	}

	private void setonclick(ListView lv) {

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					final int position, long id) {

				// The ID_CELL text holds history._id, used to load the full mail.
				final String idString = (String) ((TextView) v
						.findViewById(R.id.ID_CELL)).getText();

				database = getSherlockActivity().openOrCreateDatabase(
						"born", Context.MODE_PRIVATE, null);
				// Reuses the field c; the list adapter keeps its own reference to the list cursor.
				c = database
						.rawQuery(
								"Select history.sid, firstname, lastname, content, date"
										+ " from history LEFT JOIN patients ON history.sid = patients.sid where "
										+ "history._id ="
										+ idString + ";", null);
				c.moveToFirst();
				// custom dialog
				final Context mContext = getSherlockActivity();

				final Dialog dialog = new Dialog(mContext);
				dialog.setContentView(R.layout.mail_dialog);
				dialog.setTitle("EMail von "
						+ c.getString(c.getColumnIndex("firstname"))
						+ " "
						+ c.getString(c.getColumnIndex("lastname"))
						+ " (SID:"
						+ c.getString(c.getColumnIndex("sid"))
						+ ") vom "
						+ c.getString(c.getColumnIndex("date")));
				dialog.setCanceledOnTouchOutside(true);

				TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
				text.setText(c.getString(c.getColumnIndex("content")));
				c.close();

				dialog.show();

				final LinearLayout layout = (LinearLayout) (dialog.findViewById(R.id.layout_root));
				
				
				// Active questions in the order of their position column; c2 is read again by the
				// save handler.
				final Cursor c2 = database.rawQuery("SELECT * FROM questions"
						+ " WHERE state = 'active'"
						+ " ORDER BY position", null);
				
				c2.moveToFirst();

				
				
				LinearLayout line = new LinearLayout(dialog.getContext());
				line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				line.setOrientation(LinearLayout.VERTICAL);

				
				// Inserted as child 3 of layout_root, so that layout must already have at least
				// three children.
				layout.addView(line, 3);
				
				
				LinearLayout l;
				for (int i = 0; i < c2.getCount(); i++) {
				
					l = new LinearLayout(dialog.getContext());
					l.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					l.setOrientation(LinearLayout.HORIZONTAL);

					TextView question = new TextView(dialog.getContext());
					question.setText(c2.getString(c2.getColumnIndex("question")));
					// A question's TextView gets its _id as view id, and its spinner gets that id
					// followed by "00", so question 7 gives views 7 and 700.
					question.setId(c2.getInt(c2.getColumnIndex("_id")));

					Spinner answer_spinner = new Spinner(dialog.getContext());
					// Each spinner keeps its own open answers cursor as its adapter's data.
					final Cursor c3 = database.rawQuery(
							"SELECT * FROM answers WHERE question_id = '"
									+ c2.getString(c2.getColumnIndex("_id")) + "';", null);

					String[] from = new String[] { "answer" };
					int[] to = new int[] { android.R.id.text1 };

					SimpleCursorAdapter adapter = new SimpleCursorAdapter(getSherlockActivity(),
							android.R.layout.simple_spinner_item, c3, from, to, 0);

					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
					answer_spinner.setAdapter(adapter);
					// spinner id is the question id followed by "00", so the save button can find it again
					answer_spinner.setId( Integer.parseInt(c2.getString(c2.getColumnIndex("_id")) +"00"  ) );

					line.addView(l);
					l.addView(question);
					l.addView(answer_spinner);

					c2.moveToNext();
				}

				database.close();

				final Button save = (Button) dialog.findViewById(R.id.save);
				save.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Walks c2 again in the same order as the build loop. For questions 3 and
						// 5 with answers 11 and 14 selected, ev becomes "3:11;5:14;".
						c2.moveToFirst();
						
						String ev ="";
						
						
						for (int i = 0; i < c2.getCount(); i++) {
					
							String qid = c2.getString(c2.getColumnIndex("_id") );
							Spinner sp = (Spinner)dialog.findViewById( Integer.parseInt( qid +"00"  ) );
							// The selected item is the answer cursor row; a question with no
							// answers gives null and is left out.
							Cursor cc= (Cursor)sp.getSelectedItem();
						
							if (cc != null)
								ev=ev+qid+":"+cc.getString(cc.getColumnIndex("_id"))+";";
							
					
							c2.moveToNext();
						}
						
						Toast.makeText(getSherlockActivity(), ev, Toast.LENGTH_SHORT).show();
                        
						ContentValues history_eval = new ContentValues();
						history_eval.put( "evaluation", ev );
						 
						database = getSherlockActivity().openOrCreateDatabase(
								"born", Context.MODE_PRIVATE, null);
				
						// A non-null evaluation removes this mail from the list's query.
						database.update( "history", history_eval, "_id ="+idString , null );
						
				
						database.close();

						dialog.dismiss();
						// Refreshing after dismiss drops the rated mail from the list.
						updateEmailList(rm);
					}
				});

				final Button cancel = (Button) dialog.findViewById(R.id.cancel);
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancelling leaves evaluation null, so the mail stays listed.
						dialog.dismiss();
					}
				});

			}//end onItemClick

		}); //end set onclickListener

	}
}

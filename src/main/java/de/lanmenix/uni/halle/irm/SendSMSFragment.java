/*
 * Lists patients whose SMS contact plans (contacttype 2) are due today or earlier and sends them
 * text messages through SmsManager, either all at once or one at a time through an editable
 * dialog. onCreateView opens the "born" database into a field that every later query uses, loads
 * the dialog's default text from settings, and calls updateSMSList to fill the list and wire the
 * send button and the row clicks. send_sms loops over all due rows on the calling thread and sends
 * a fixed built-in message. The row dialog sends the edited text instead. Each successful send
 * raises the patient's rank by one, writes a history row and deletes the plan row, so the list
 * shrinks.
 */
package de.lanmenix.uni.halle.irm;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

public class SendSMSFragment extends SherlockFragment {
	
	Cursor c;
	/**
	 * Opened in onCreateView and shared by every query and update here, so onCreateView must run
	 * before any other method uses it.
	 */
	SQLiteDatabase database;
	private ArrayAdapter<String> listAdapter;
	private String smscontent;
	Bundle bundle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		database = getSherlockActivity().openOrCreateDatabase(
				"born", Context.MODE_PRIVATE, null);
		
		LinearLayout rm = (LinearLayout) inflater.inflate(R.layout.send, container,
				false);
		bundle = savedInstanceState;
		
		Cursor c = database.rawQuery("SELECT * FROM settings WHERE setting='smstext'",
				null);
		c.moveToFirst();
		
		// The text sits in column 1 of the smstext settings row; it only prefills the row dialog.
		smscontent = c.getString(1);
		
		updateSMSList(rm);
		
		return rm;
	}
	
	/**
	 * Checks only the mobile network, since SMS does not go over wifi; getNetworkInfo returns null
	 * on devices with no mobile radio, which then cannot send.
	 */
	public boolean isMobileConnected(){
		// get Connectivity Manager object to check connection
        ConnectivityManager connMgr = 
                (ConnectivityManager) getSherlockActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // isAvailable reports that a mobile connection is possible, not that one is active; a
        // device with no mobile network type gives null and so false.
        return mobile != null && mobile.isAvailable();
	}
	
	/**
	 * Sends to every due row in turn on the calling thread, refreshing the list after each row.
	 */
	public void send_sms(final View view) {
		
		if (!isMobileConnected()) {
			Toast.makeText(getSherlockActivity(),
					"Keine Verbindung. SMS-Versand nicht m\u00c3\u00b6glich.",
					Toast.LENGTH_SHORT).show();
		} else {
			Cursor c = database
					.rawQuery(
							"select p.sid, p._id, p.firstname, p.lastname, p.mobile_phone as mobile_phone, p.rank, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=2 and p._id=pl.patient_id and  julianday('now') >= julianday(pl.date) order by date;",
							null);
			// moveToNext starts before the first row, so every due row is visited once.
			while (c.moveToNext()) {
				boolean success = false;
				try {
					SmsManager sman = SmsManager.getDefault();
					// The bulk message is this fixed text; smscontent is not used on this path.
					String msg = "Liebe(r) Teilnehmer(in) der boRN-Studie! Nach der erlebnisreichen Reha hat der Alltag Sie nun wieder. Wie ist es Ihnen in dieser Zeit bisher ergangen?\n\n"
							+ "Bitte beantworten Sie dazu die folgenden 2 Fragen mit den entsprechenden K\u00c3\u00bcrzeln, die am besten auf Sie zutreffen (z.B. 'A2 B4' oder 'A3 B0').\n\n"
							+ "Wie ging es Ihnen in den letzten 7 Tagen gesundheitlich? A1: sehr gut, A2: gut, A3: mittelm\u00c3\u00a4\u00c3\u0178ig, A4: schlecht, A5: sehr schlecht\n\n"
							+ "An wie vielen Tagen waren Sie in der letzten Woche sportlich aktiv (mind. 30 min)? Antwort: B0 f\u00c3\u00bcr 0 Tage, B1 f\u00c3\u00bcr 1 Tag bis B7 f\u00c3\u00bcr 7 Tage in der letzten Woche\n\n"
							+ "Bei Beratungsbedarf rufen Sie bitte Ihre Ansprechpartnerin in der Klinik an. Wir w\u00c3\u00bcnschen weiterhin viel Erfolg bei Ihren Bewegungsaktivit\u00c3\u00a4ten! Ihr Reha-Team";

					// divideMessage splits the text into parts that each fit one SMS, and
					// sendMultipartTextMessage sends them as one message. With null sent and
					// delivery intents no report comes back, so success only means the call
					// returned without throwing.
					ArrayList<String> parts = sman.divideMessage(msg);

					sman.sendMultipartTextMessage(c.getString(c.getColumnIndex("mobile_phone")), null, parts, null,
							null);
					success = true;
				} catch (Exception e) {
					Toast.makeText(getSherlockActivity(),
							"SMS-Versand fehlgeschlagen", Toast.LENGTH_SHORT)
							.show();
					e.printStackTrace();
				}

				// Same bookkeeping as for mail: rank plus one, a history row, then the plan row
				// removed by planid.
				if (success == true) {
					Cursor newC = database.rawQuery(
							"select * from patients where _id="
									+ c.getString(c.getColumnIndex("_id")) + ";",
							null);
					newC.moveToFirst();
					ContentValues updateValues = new ContentValues();
					updateValues.put("rank",
							Integer.parseInt(newC.getString(newC
									.getColumnIndex("rank"))) + 1);
					database.update("patients", updateValues, "_id="
							+ c.getString(c.getColumnIndex("_id")), null);

					SharedPreferences settings = getSherlockActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
					
					// Eintrag in die History Tabelle
					ContentValues sent_sms = new ContentValues();
					sent_sms.put("sid", c.getString(c.getColumnIndex("sid")));
					sent_sms.put("historytype", "sms sent");
					sent_sms.put("type", "sms");
					// Bulk sends store an empty content, while the dialog path stores the text it
					// sent.
					sent_sms.put("content", "");
					sent_sms.put("comment", settings.getString("user", ""));
					database.insert("history", null, sent_sms);

					// Emintrag ist nun in den History Tabelle und mus aus den
					// Plan gelöscht werden
					database.delete(
							"plans",
							"_id=" + c.getString(c.getColumnIndex("planid")),
							null);
				} else {
					// After a thrown exception this is the second toast, since the catch above has
					// shown one already.
					Toast.makeText(getSherlockActivity(),
							"SMS-Versand fehlgeschlagen. Bitte Verbindung pr\u00c3\u00bcfen.",
							Toast.LENGTH_SHORT).show();
				}
				// The local cursor c is separate from the field c that the refresh replaces, so
				// the loop keeps walking its own rows.
				updateSMSList(view);
			}
		}
	}
	
	/**
	 * Rebuilds the list of due SMS plans, showing the mobile number in ADDRESS_CELL and the sid in
	 * ID_CELL. With no rows, it shows a placeholder line, removes row clicks and hides the send
	 * button.
	 */
	void updateSMSList(final View v) {
		
		ListView lv = (ListView) v.findViewById(R.id.s_listview);
		// Ziele (GUI Elemente)
		int[] to = new int[] { R.id.ID_CELL, R.id.ADDRESS_CELL,
				R.id.LASTNAME_CELL, R.id.FIRSTNAME_CELL, R.id.DATE_CELL };
		// Spalten
		String[] fields = new String[] { "sid", "mobile_phone", "lastname", "firstname",
				"date" };

		// p._id is included because CursorAdapter needs an _id column.
		c = database
				.rawQuery(
						"select p._id, p.sid, p.firstname, p.lastname, p.rank, pl.date, p.mobile_phone from patients p, plans pl where pl.contacttype=2 and p._id=pl.patient_id and  julianday('now') >= julianday(pl.date) order by date;",
						null);
		if (c.getCount() > 0) {
			CursorAdapter data = new SimpleCursorAdapter(
					getSherlockActivity(), R.layout.mail_row, c, fields, to, 0);
			lv.setAdapter(data);
			
			((Button) v.findViewById(R.id.send_button)).setVisibility(View.VISIBLE);
			((Button) v.findViewById(R.id.send_button))
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View button) {
							send_sms(v);
						}
					});
			((ListView) v.findViewById(R.id.s_listview))
			.setOverScrollMode(ListView.OVER_SCROLL_IF_CONTENT_SCROLLS);
			// Passes the root view so the dialog can refresh the whole list after a send.
			setonclick(lv, v);
		} else {
			String[] mails = { "Heute sind keine SMS zu verschicken" };
			listAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item_overview, mails);
			lv.setAdapter(listAdapter);
			lv.setOnItemClickListener(null);
			((ListView) v.findViewById(R.id.s_listview))
					.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			((Button) v.findViewById(R.id.send_button)).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A row click opens the shared send dialog with the subject box hidden, since SMS has no
	 * subject, and the text prefilled from smscontent.
	 */
	private void setonclick(ListView lv, final View view) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {

				Context mContext = getSherlockActivity();
				final Dialog dialog = new Dialog(mContext);

				dialog.setContentView(R.layout.send_dialog);
				dialog.setTitle("Benutzerdefinierte SMS");
				dialog.setCanceledOnTouchOutside(true);

				((EditText) dialog.findViewById(R.id.send_dialog_subject))
						.setVisibility(View.GONE);
				
				((EditText) dialog.findViewById(R.id.send_dialog_text))
						.setText(smscontent);

				dialog.show();

				Button send_button = (Button) dialog
						.findViewById(R.id.send_dialog_send);
				send_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vi) {

						// Finds the due plan by the sid shown in the clicked row; moveToFirst
						// takes the earliest if there are several.
						Cursor nc = database
								.rawQuery(
										"select p._id, p.sid, p.firstname, p.lastname, p.rank, p.mobile_phone as mobile_phone, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=2 and p._id=pl.patient_id and sid = ?"
												+ " and julianday('now') >= julianday(pl.date) order by date;",
										new String[] { ((TextView) v
												.findViewById(R.id.ID_CELL))
												.getText().toString() });
						nc.moveToFirst();

						try {

							SmsManager sman = SmsManager.getDefault();
							// Sends the text as edited in the dialog.
							String msg = ((EditText) dialog.findViewById(R.id.send_dialog_text)).getText().toString();

							ArrayList<String> parts = sman.divideMessage(msg);

							// Sends to the looked-up row's mobile_phone; the updates below run
							// only if this returns without throwing.
							sman.sendMultipartTextMessage(
									nc.getString(nc.getColumnIndex("mobile_phone")), null, parts,
									null, null);

							Cursor newC = database.rawQuery(
									"select * from patients where _id="
											+ nc.getString(nc
													.getColumnIndex("_id"))
											+ ";", null);
							newC.moveToFirst();
							ContentValues updateValues = new ContentValues();
							updateValues
									.put("rank",
											Integer.parseInt(newC.getString(newC
													.getColumnIndex("rank"))) + 1);
							database.update(
									"patients",
									updateValues,
									"_id="
											+ nc.getString(nc
													.getColumnIndex("_id")), null);

							// Emintrag ist nun in den History Tabelle und
							// mus aus den Plan gelöscht werden
							database.delete("plans", "_id="
									+ nc.getString(nc
											.getColumnIndex("planid")), null);

							// Eintrag in die History Tabelle
							ContentValues sent_sms = new ContentValues();
							// The clicked row's patient, from nc.
							sent_sms.put("sid", nc.getString(nc
									.getColumnIndex("sid")));
							sent_sms.put("historytype", "sms sent");
							sent_sms.put("type", "sms");
							// Stores the edited text that was actually sent.
							sent_sms.put("content", msg);
							database.insert("history", null, sent_sms);

							updateSMSList(view);
						} catch (Exception e) {
							// A failure in the send or in any database step lands here; the list
							// is then not refreshed.
							Toast.makeText(
									getSherlockActivity(),
									"SMS-Versand fehlgeschlagen. Bitte Verbindung prüfen.",
									Toast.LENGTH_SHORT).show();
						}

						// Closes the dialog after both success and failure.
						dialog.dismiss();
					}
				});

				Button cancel_button = (Button) dialog
						.findViewById(R.id.send_dialog_cancel);
				// if decline button is clicked, close the custom dialog
				cancel_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Close dialog
						dialog.dismiss();
					}
				});
			}
		});
	}
}

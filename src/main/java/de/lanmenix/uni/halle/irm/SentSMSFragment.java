/*
 * Lists the SMS recorded as sent and sends due SMS follow-ups, either to every patient with a due
 * plan at once or to one patient through a row dialog. onCreateView opens the 'born' database into
 * a field that send_sms, updateSMSList and the dialog handler all use. It also loads the 'smstext'
 * setting as the dialog's starting text and builds the list. updateSMSList binds history rows of
 * type 'sms sent' and wires the send button and row dialog only when such rows exist. A send
 * raises the patient's rank, deletes the due plan and writes an 'sms sent' history row, which the
 * next list refresh shows.
 */
package de.lanmenix.uni.halle.irm;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

public class SentSMSFragment extends SherlockFragment {

	/**
	 * Placeholder adapter for the empty list.
	 */
	private ArrayAdapter<String> listAdapter;
	/**
	 * Holds the 'smstext' setting; it is used only as the row dialog's starting text, while
	 * send_sms sends its own fixed text.
	 */
	private String emailcontent;
	/**
	 * Opened once in onCreateView and used by every query and write in this class.
	 */
	SQLiteDatabase database;
	Bundle bundle;
	View sm;
	/**
	 * Cursor behind the list adapter, replaced by each updateSMSList call.
	 */
	Cursor c;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		database = getSherlockActivity().openOrCreateDatabase("born",
				Context.MODE_PRIVATE, null);
		View rm = inflater.inflate(R.layout.send, container,
				false);
		bundle = savedInstanceState;
		// The dialog's text starts as the 'smstext' setting; column 1 holds its value.
		Cursor settings = database.rawQuery("SELECT * FROM settings WHERE setting='smstext'", null);
		// A missing 'smstext' row leaves the cursor before its first row, and getString then
		// throws.
		settings.moveToFirst();
		emailcontent = settings.getString(1);
		// rm is not kept in a field; send_sms and the dialog receive it through updateSMSList.
		updateSMSList(rm);
		return rm;
	}

	public void send_sms(View view) {
		// Only the mobile network counts here, whereas the mail fragment also accepts Wi-Fi.
		if (isMobileConnected() == false) {
			//Prüfe ob Mobile-Verbindung besteht
			Toast.makeText(getSherlockActivity(),
					"Keine Verbindung. SMS-Versand nicht m\u00c3\u00b6glich.",
					Toast.LENGTH_SHORT).show();
		} else {
			// Picks contacttype 2 plans dated today or earlier by julianday, oldest first,
			// together with the patient's sid for the history row.
			Cursor c = database.rawQuery("select p._id, p.sid, p.firstname, p.lastname, p.mobile_phone as mobile_phone, p.rank, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=2 and p._id=pl.patient_id and  julianday('now') >= julianday(pl.date) order by date;", null);
			while (c.moveToNext()) {
				// success means only that sendMultipartTextMessage returned; no sent or delivery
				// intent is passed, so a later delivery failure is not seen here.
				boolean success = false;
				try {
					// Every due patient gets the same built-in text; neither the 'smstext' setting
					// nor the dialog text is used on this path.
					SmsManager sman = SmsManager.getDefault();
					// Generating SMS text to send
					String msg="Liebe(r) Teilnehmer(in) der boRN-Studie! Nach der erlebnisreichen Reha hat der Alltag Sie nun wieder. Wie ist es Ihnen in dieser Zeit bisher ergangen?\n\n" +
							"Bitte beantworten Sie dazu die folgenden 2 Fragen mit den entsprechenden K\u00c3\u00bcrzeln, die am besten auf Sie zutreffen (z.B. 'A2 B4' oder 'A3 B0').\n\n" +
							"Wie ging es Ihnen in den letzten 7 Tagen gesundheitlich? A1: sehr gut, A2: gut, A3: mittelm\u00c3\u00a4\u00c3\u0178ig, A4: schlecht, A5: sehr schlecht\n\n" +
							"An wie vielen Tagen waren Sie in der letzten Woche sportlich aktiv (mind. 30 min)? Antwort: B0 f\u00c3\u00bcr 0 Tage, B1 f\u00c3\u00bcr 1 Tag bis B7 f\u00c3\u00bcr 7 Tage in der letzten Woche" +
							"\n\nBei Beratungsbedarf rufen Sie bitte Ihre Ansprechpartnerin in der Klinik an. Wir w\u00c3\u00bcnschen weiterhin viel Erfolg bei Ihren Bewegungsaktivit\u00c3\u00a4ten! Ihr Reha-Team";
					// Splitting message into SMS-sized parts
					ArrayList<String> parts = sman.divideMessage(msg);

					// Sending message parts
					sman.sendMultipartTextMessage(
							c.getString(c.getColumnIndex("mobile_phone")), null,parts, null, null);
							success = true;

				} catch (Exception e) {
					success = false;
					// A thrown send shows this toast and then, through the else branch below, a
					// second one.
					Toast.makeText(getSherlockActivity(),
							"SMS-Versand fehlgeschlagen", Toast.LENGTH_SHORT)
							.show();
				}
				// Rank, plan and history change only after a send that did not throw.
				if (success) {
					// increase patient rank
					Cursor newC = database
							.rawQuery(
									"select * from patients where _id="
											+ c.getString(c
													.getColumnIndex("_id"))
											+ ";", null);
					// The rank is reread by _id and parsed from text, so rank "1" is stored as 2;
					// text that is not an integer makes parseInt throw, and since this code is
					// outside the try, the exception leaves send_sms.
					newC.moveToFirst();

					ContentValues updateValues = new ContentValues();
					updateValues
							.put("rank", Integer.parseInt(newC
									.getString(newC.getColumnIndex("rank"))) + 1);
					database.update( "patients", updateValues, "_id="
									+ c.getString(c.getColumnIndex("_id")), null);
					// delete plan
					database.delete("plans",
							"_id=" + c.getString(c.getColumnIndex("planid")),
							null);

					// put in history
					ContentValues sent_sms = new ContentValues();
					// sid links the row to the patient in updateSMSList's join; content is left
					// empty on this path, while the dialog path stores the sent text.
					sent_sms.put("sid", c.getString(c.getColumnIndex("sid")));
					sent_sms.put("historytype", "sms sent");
					sent_sms.put("type", "sms");
					sent_sms.put("content", "");
					database.insert("history", null, sent_sms);

				} else {
					//Fehlermeldung bei möglichem Versandfehler
					Toast.makeText(getSherlockActivity(),
							"SMS-Versand fehlgeschlagen. Bitte Verbindung pr\u00c3\u00bcfen.",
							Toast.LENGTH_SHORT).show();
				}
				// Runs after every patient, sent or not, so the list is rebuilt once per due plan.
				updateSMSList(view);
			}

		}

	}

	/**
	 * Reads history rows of type 'sms sent' joined to patients by sid, oldest first, into the
	 * list. With rows, the send button is shown and runs send_sms on the same root; with none, a
	 * placeholder appears, the button is hidden and row clicks are removed.
	 */
	protected void updateSMSList(View v) {
		ListView lv = (ListView) v.findViewById(R.id.s_listview);
		// Pairs by position: sid to ID_CELL, mobile_phone to ADDRESS_CELL, then lastname,
		// firstname and date to their cells.
		int[] to = new int[] { R.id.ID_CELL, R.id.ADDRESS_CELL,
				R.id.LASTNAME_CELL, R.id.FIRSTNAME_CELL, R.id.DATE_CELL };
		String[] fields = new String[] { "sid", "mobile_phone", "lastname",
				"firstname", "date" };
		// get list of sent SMS from DB
		c = database
				.rawQuery(
						"Select history._id,history.sid,content,date,lastname,firstname, mobile_phone FROM history LEFT JOIN patients ON history.sid = patients.sid WHERE historytype = \'sms sent\' order by date;",
						null);
		// history._id is selected so the CursorAdapter has its required _id column, though no cell
		// shows it.
		if (c.getCount() > 0) {
			CursorAdapter data = new SimpleCursorAdapter(getSherlockActivity(),
					R.layout.mail_row, c, fields, to, 0);
			lv.setAdapter(data);
			((Button) v.findViewById(R.id.send_button))
					.setVisibility(View.VISIBLE);
			((Button) v.findViewById(R.id.send_button))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// v is the root passed in, so send_sms refreshes that same view.
							send_sms(v);
						}
					});
			((ListView) v.findViewById(R.id.s_listview))
					.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			// SetOnClick Listener on List
			setonclick(lv, v);
		} else {
			// No messages for today
			String[] mails = new String[] { "Heute sind keine SMS zu verschicken" };
			listAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item_overview, mails);
			lv.setAdapter(listAdapter);
			// Clearing the listener keeps the placeholder row from opening the dialog.
			lv.setOnItemClickListener(null);
			((ListView) v.findViewById(R.id.s_listview))
					.setOverScrollMode(View.OVER_SCROLL_NEVER);
			((Button) v.findViewById(R.id.send_button))
					.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each tap opens a dialog prefilled with the smstext setting; its send button sends the edited
	 * text to the clicked row's patient when that patient has a due plan, and cancel only closes
	 * it.
	 */
	private void setonclick(ListView lv, final View view) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, final View v,
					int position, long id) {
				Context mContext = getSherlockActivity();
				final Dialog dialog = new Dialog(mContext);
				dialog.setContentView(R.layout.send_dialog);
				dialog.setTitle("Benutzerdefinierte SMS");
				dialog.setCanceledOnTouchOutside(true);

				((EditText) dialog.findViewById(R.id.send_dialog_text))
						.setText(emailcontent);

				dialog.show();

				Button send_button = (Button) dialog
						.findViewById(R.id.send_dialog_send);

				send_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View vi) {
						// The sid is read from the ID_CELL of the clicked row, which updateSMSList
						// fills with "sid".
						Cursor nc = database
								.rawQuery(
										"select p._id, p.sid, p.firstname, p.lastname, p.rank, p.mobile_phone as mobile_phone, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=2 and p._id=pl.patient_id and sid = ?"
												+ " and julianday('now') >= julianday(pl.date) order by date;",
										new String[] { String.valueOf(((TextView) v
												.findViewById(R.id.ID_CELL))
												.getText()) });
						// With no due contacttype 2 plan for this sid, the cursor is empty and the
						// first getString throws into the catch before anything is sent or
						// changed.
						nc.moveToFirst();
						try {
							SmsManager sman = SmsManager.getDefault();
							// The SMS text as edited in the dialog
							String msg = ((EditText) dialog.findViewById(R.id.send_dialog_text)).getText().toString();
									// Splitting message into SMS-sized parts
							ArrayList<String> parts = sman.divideMessage(msg);

							// Sending message parts
							sman.sendMultipartTextMessage(
									nc.getString(nc
											.getColumnIndex("mobile_phone")),
									null, parts, null, null);
							// increase patient rank
							Cursor newC = database.rawQuery(
									"select * from patients where _id="
											+ nc.getString(nc
													.getColumnIndex("_id"))
											+ ";", null);
							// The new rank is the stored one plus one, so 3 becomes 4; the update,
							// the plan delete and the history insert then run in that order.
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
													.getColumnIndex("_id")),
									null);
							// delete plan
							database.delete("plans", "_id="
									+ nc.getString(nc.getColumnIndex("planid")),
									null);

							// put in history
							ContentValues sent_sms = new ContentValues();
							// The clicked entry's patient, from nc.
							sent_sms.put(
									"sid",
									nc.getString(nc
											.getColumnIndex("sid")));
							sent_sms.put("historytype", "sms sent");
							sent_sms.put("type", "sms");
							// Unlike send_sms, the history row keeps the text that was actually
							// sent.
							sent_sms.put("content", msg);
							database.insert("history", null, sent_sms);

							// view is the fragment root handed to setonclick, so the whole list is
							// rebuilt, not the row.
							updateSMSList(view);

						} catch (Exception e) {
							Toast.makeText(
									getSherlockActivity(),
									"SMS-Versand fehlgeschlagen. Bitte Verbindung prüfen.",
									Toast.LENGTH_SHORT).show();
						}
						// Dismissed after success and after a caught failure alike.
						dialog.dismiss();

					}
				});

				Button cancel_button = (Button) dialog
						.findViewById(R.id.send_dialog_cancel);

				cancel_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Only the mobile network's availability is checked. Wi-Fi does not count, because SMS goes
	 * over the cellular network. A device with no mobile NetworkInfo cannot send.
	 */
	public boolean isMobileConnected() {
		// Prüfen ob Mobilfunkanbindung verfügbar ist
		ConnectivityManager connMgr = (ConnectivityManager) getSherlockActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// isAvailable rather than isConnected, so a mobile network that can be used but is not
		// connected right now still returns true.
		return mobile != null && mobile.isAvailable();
	}

}

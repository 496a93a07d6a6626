/*
 * Lists patients whose email contact plans (contacttype 1) are due today or earlier, read from the
 * local "born" SQLite database, and sends them the stored subject and text, either all at once or
 * one at a time through an editable dialog. onCreateView loads the subject and text from the
 * settings table into fields, and updateEmailList fills the list, wiring the send button to
 * send_emails and the rows to setonclick. The bulk path runs a worker thread that calls sendmail
 * for each row. A ProgressDialog tracks it, updated on the UI thread through progressBarHandler.
 * Each successful send raises the patient's rank by one, writes a history row and deletes the plan
 * row, so the due list shrinks.
 */
package de.lanmenix.uni.halle.irm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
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

public class SendMailFragment extends SherlockFragment {

	/**
	 * Holds the cursor from the latest updateEmailList call, which the list adapter reads from;
	 * the local cursors in onCreateView and send_emails are separate.
	 */
	Cursor c;
	private ArrayAdapter<String> listAdapter;
	private String emailsubject;
	private String emailcontent;
	ProgressDialog progressBar;
	/**
	 * Written by the worker thread with the value sendmail returns, and read later by runnables
	 * posted to the UI thread, which may see a newer value.
	 */
	private int progressBarStatus = 0;
	private Handler progressBarHandler = new Handler();
	/** Set when the progress dialog is cancelled; the sending loop stops before its next mail. */
	private volatile boolean cancelled;
	Bundle bundle;
	/**
	 * Number of successful sends since the fragment was created; sendmail increments it and
	 * returns it as the progress value.
	 */
	private int count = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase(
				"born", Context.MODE_PRIVATE, null);

		LinearLayout rm = (LinearLayout) inflater.inflate(R.layout.send,
				container, false);
		bundle = savedInstanceState;

		// The value sits in column 1 of the matching settings row, read after moveToFirst; the
		// same pattern loads the mail text below.
		Cursor c = database.rawQuery("SELECT * FROM settings WHERE setting='mailsubject'",
				null);
		c.moveToFirst();

		emailsubject = c.getString(1);
		
		c = database.rawQuery("SELECT * FROM settings WHERE setting='mailtext'",
				null);
		c.moveToFirst();
		
		emailcontent = c.getString(1);
		// Fills the list on the inflated layout before it is returned, so the view shows the due
		// mails right away.
		updateEmailList(rm);
		
		database.close();
		return rm;
	}

	/**
	 * Reports wifi first, then mobile, with a toast for each case; returns false only when neither
	 * is connected.
	 */
	public boolean isOnlineConnected() {
		// get Connectivity Manager object to check connection
		ConnectivityManager connMgr = (ConnectivityManager) getSherlockActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check for network connections
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// getNetworkInfo returns null when the device has no such network type, which counts as
		// not connected.
		if (wifi != null && wifi.isConnected()) {
			Toast.makeText(getSherlockActivity(), "Wifi connection.",
					Toast.LENGTH_LONG).show();
		} else if (mobile != null && mobile.isConnected()) {

			Toast.makeText(getSherlockActivity(), "GPRS connection.",
					Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(getSherlockActivity(), "No network connection.",
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Returns as soon as the worker thread has started; the sending, the progress updates and the
	 * dismiss all happen later on that thread.
	 */
	public void send_emails(final View view) {
		
		//set progress bar status 0;
		progressBarStatus = 0;
		cancelled = false;
		
		final MailSystem mail = new MailSystem(this.getSherlockActivity());
		if (!isOnlineConnected()) {
			Toast.makeText(getSherlockActivity(),
					"Keine Verbindung. Email-Versand nicht möglich.",
					Toast.LENGTH_SHORT).show();
		} else {
			SQLiteDatabase database = getSherlockActivity()
					.openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
			// The cursor is final so that the worker thread can reach it, and it stays open after
			// database.close() further down.
			final Cursor c = database
					.rawQuery(
							"select p._id, p.sid, p.firstname, p.lastname, p.rank, p.email as email, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=1 and p._id=pl.patient_id and  julianday('now') >= julianday(pl.date) order by date;",
							null);

			// Back can cancel the dialog, which sets cancelled through the listener below, but a
			// touch outside it cannot.
			progressBar = new ProgressDialog(view.getContext());
			progressBar.setCancelable(true);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// ends the sending loop; the worker alone moves the cursor
					cancelled = true;
				}
			});
			progressBar.setMessage("Emails werden verschickt ...");
			progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBar.setProgress(0);
			// The maximum is the number of due rows, so with 3 rows the bar runs from 0 to at most
			// 3.
			progressBar.setMax(c.getCount());
			progressBar.show();
			
			

			new Thread(new Runnable() {

				@Override
				public void run() {

					// moveToNext starts before the first row, so every row is visited; after a
					// cancel no further row is sent.
					while(!cancelled && c.moveToNext()){
						// sendmail returns the running success count, not the row index: with 3
						// rows where the second fails, progress goes 1, 1, 2.
						progressBarStatus = sendmail(mail, c);

						try {
							// Spaces the mails one second apart.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Widgets may only be touched on the UI thread, so the update is posted
						// through the Handler, which is bound to the thread that created the
						// fragment.
						progressBarHandler.post(new Runnable() {
							@Override
							public void run() {
								progressBar.setProgress(progressBarStatus);
							}
						});
					}
					// The dialog is dismissed once every due mail has been tried; a cancel has
					// dismissed it already.
					if (!cancelled) {
						try {
							// Leaves the final progress visible for two seconds before the dialog
							// closes.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						progressBar.dismiss();
					}

				}

			}).start();

			// Runs right after the thread starts, so the list reflects the plan rows as they are
			// before the worker has deleted any.
			updateEmailList(view);
			
			database.close();
		}

		
	}

	/**
	 * Sends one mail to the current row's email column. Only when sendEmail returns true does it
	 * open its own connection, raise the rank, add a history row and delete the plan found through
	 * the planid alias. An exception from the send or from any database step ends in a toast,
	 * while a false return changes nothing and shows nothing. The result is the cumulative count.
	 */
	private int sendmail(MailSystem mail, Cursor c) {
		try {
			boolean success = mail.sendEmail(emailsubject, emailcontent, c.getString(c.getColumnIndex("email")));
			if (success == true) {
				SQLiteDatabase database = getSherlockActivity()
						.openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
				Cursor newC = database.rawQuery(
						"select * from patients where _id="
								+ c.getString(c.getColumnIndex("_id")) + ";",
						null);
				newC.moveToFirst();
				ContentValues updateValues = new ContentValues();
				// rank is read as text and parsed, so "2" is stored as 3; text that does not parse
				// throws and lands in the catch.
				updateValues.put("rank",
						Integer.parseInt(newC.getString(newC
								.getColumnIndex("rank"))) + 1);
				database.update("patients", updateValues, "_id="
						+ c.getString(c.getColumnIndex("_id")), null);

				SharedPreferences settings = getSherlockActivity()
						.getSharedPreferences("preferences", Context.MODE_PRIVATE);

				// Eintrag in die History Tabelle
				ContentValues sent_emails = new ContentValues();
				sent_emails.put("sid", c.getString(c.getColumnIndex("sid")));
				sent_emails.put("historytype", "email sent");
				sent_emails.put("type", "email");
				sent_emails.put("content", emailcontent);
				sent_emails.put("comment", settings.getString("user", ""));
				// The comment column takes the "user" preference, or an empty string when none is
				// stored.
				database.insert("history", null, sent_emails);

				// Emintrag ist nun in den History Tabelle und mus aus den Plan
				// gelöscht werden
				database.delete(
						"plans",
						"_id=" + c.getString(c.getColumnIndex("planid")),
						null);
				System.out.println("Mail versandt");	
				
				// Incremented only after the rank update, history insert and plan delete have all
				// returned.
				count++;
				
				database.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// This runs on the sending thread, so the toast is shown on the UI thread.
			progressBarHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getSherlockActivity(),
							"EMail-Versand fehlgeschlagen. Bitte Verbindung prüfen.",
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		return count;
	}

	/**
	 * Rebuilds the list of due email plans. sid goes into ID_CELL, which setonclick later reads
	 * back to find the row. With no rows, a single placeholder line is shown instead, row clicks
	 * are removed and the send button is hidden.
	 */
	void updateEmailList(final View v) {
		ListView lv = (ListView) v.findViewById(R.id.s_listview);
		// Ziele (GUI Elemente)
		int[] to = new int[] { R.id.ID_CELL, R.id.ADDRESS_CELL,
				R.id.LASTNAME_CELL, R.id.FIRSTNAME_CELL, R.id.DATE_CELL };
		// Spalten
		String[] fields = new String[] { "sid", "email", "lastname",
				"firstname", "date" };

		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase(
				"born", Context.MODE_PRIVATE, null);
		// p._id is selected because CursorAdapter needs an _id column; planid is not needed for
		// display.
		c = database
				.rawQuery(
						"Select p._id, p.sid, p.email, p.firstname, p.lastname, p.rank, pl.date from patients p, plans pl where pl.contacttype=1 and p._id=pl.patient_id and julianday('now') >= julianday(pl.date) order by date;",
						null);
		if (c.getCount() > 0) {
			CursorAdapter data = new SimpleCursorAdapter(
					getSherlockActivity(), R.layout.mail_row, c, fields, to, 0);
			lv.setAdapter(data);
			((Button) v.findViewById(R.id.send_button)).setVisibility(View.VISIBLE);
			((Button) v.findViewById(R.id.send_button))
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View button) {
							// Passes the root view v, so send_emails and the later refresh can
							// find the list and the button in it.
							send_emails(v);
						}
					});
			((ListView) v.findViewById(R.id.s_listview))
			.setOverScrollMode(ListView.OVER_SCROLL_IF_CONTENT_SCROLLS);
			setonclick(lv, v);
		} else {
			String[] mails = { "Heute sind keine EMails zu verschicken" };
			listAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item_overview, mails);
			lv.setAdapter(listAdapter);
			// Keeps the placeholder line from opening the send dialog.
			lv.setOnItemClickListener(null);
			((ListView) v.findViewById(R.id.s_listview))
					.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
			((Button) v.findViewById(R.id.send_button)).setVisibility(View.INVISIBLE);

		}
		database.close();
	}

	/**
	 * Each row click opens a dialog with the subject and text prefilled. The send uses the stored
	 * emailsubject field together with whatever text is in the text box.
	 */
	private void setonclick(ListView lv, final View view) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {

				Context mContext = getSherlockActivity();
				final Dialog dialog = new Dialog(mContext);

				dialog.setContentView(R.layout.send_dialog);
				dialog.setTitle("Benutzerdefinierte EMail");
				dialog.setCanceledOnTouchOutside(true);

				((EditText) dialog.findViewById(R.id.send_dialog_subject))
						.setText(emailsubject);

				((EditText) dialog.findViewById(R.id.send_dialog_text))
						.setText(emailcontent);

				dialog.show();

				Button send_button = (Button) dialog
						.findViewById(R.id.send_dialog_send);
				send_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View vi) {

						if (!isOnlineConnected()) {
							Toast.makeText(
									getSherlockActivity(),
									"Keine Verbindung. Email-Versand nicht möglich.",
									Toast.LENGTH_SHORT).show();
						} else {
							SQLiteDatabase database = getSherlockActivity()
									.openOrCreateDatabase("born", Context.MODE_PRIVATE,
											null);
							// Finds the due plan by the sid shown in the clicked row; if that sid
							// has several due plans, moveToFirst takes the one with the earliest
							// date.
							Cursor nc = database
									.rawQuery(
											"select p._id, p.sid, p.firstname, p.lastname, p.rank, p.email as email, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=1 and p._id=pl.patient_id and sid = ?"
													+ " and julianday('now') >= julianday(pl.date) order by date;",
											new String[] { ((TextView) v
													.findViewById(R.id.ID_CELL))
													.getText().toString() });
							nc.moveToFirst();

							try {

								MailSystem mail = new MailSystem(
										getSherlockActivity());

								String mailcontent = ((EditText) dialog
										.findViewById(R.id.send_dialog_text))
										.getText().toString();

								// Runs on the UI thread, unlike the bulk path; the steps below run
								// whenever this call returns without throwing.
								mail.sendEmail(emailsubject, mailcontent,
										nc.getString(nc.getColumnIndex("email")));

								Cursor newC = database.rawQuery(
										"select * from patients where _id="
												+ nc.getString(nc
														.getColumnIndex("_id"))
												+ ";", null);
								newC.moveToFirst();
								ContentValues updateValues = new ContentValues();
								updateValues
										.put("rank",
												Integer.parseInt(newC
														.getString(newC
																.getColumnIndex("rank"))) + 1);
								database.update(
										"patients",
										updateValues,
										"_id="
												+ nc.getString(nc
														.getColumnIndex("_id")),
										null);

								// Emintrag ist nun in den History Tabelle und
								// mus aus den Plan gelöscht werden
								database.delete("plans", "_id="
										+ nc.getString(nc
												.getColumnIndex("planid")),
										null);

								// This history row carries no comment column, unlike the one
								// written by sendmail.
								ContentValues sent_emails = new ContentValues();
								// The clicked row's patient, from nc.
								sent_emails.put("sid", nc.getString(nc
										.getColumnIndex("sid")));
								sent_emails
										.put("historytype", "email sent");
								sent_emails.put("type", "email");
								// Stores the edited text that was sent.
								sent_emails.put("content", mailcontent);
								database.insert("history", null, sent_emails);

								// Refreshes the list so the removed plan drops out.
								updateEmailList(view);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(
										getSherlockActivity(),
										"EMail-Versand fehlgeschlagen. Bitte Verbindung prüfen.",
										Toast.LENGTH_SHORT).show();
							}

							// Reached after both success and failure; when offline, the dialog
							// stays open.
							dialog.dismiss();
							database.close();
						}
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

/*
 * Lists the e-mails recorded as sent and sends due e-mail follow-ups, either to every patient with
 * a due plan at once or to one patient through a row dialog. onCreateView loads the subject and
 * body from the settings table into fields, then updateEmailList fills the list from history rows
 * of type 'email sent'. When there are such rows, setonclick attaches the per-row dialog. After a
 * send, the patient's rank goes up by one and the plan that was due is deleted, so the same plan
 * is not picked again. onCreateView, updateEmailList and setonclick each reopen the 'born'
 * database into the shared field and close it, so code that needs a handle across those calls
 * opens its own.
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

public class SentMailFragment extends SherlockFragment{
	
	/**
	 * Placeholder adapter with the single entry shown when no sent e-mails are listed.
	 */
	private ArrayAdapter<String> listAdapter;
	/**
	 * Body from the 'mailtext' setting: every e-mail sent by send_emails uses it, and it is the
	 * starting text of the row dialog.
	 */
	private String emailcontent;
	/**
	 * Subject from the 'mailsubject' setting, used by both send_emails and the dialog send.
	 */
	private String emailsubject;
	/**
	 * Shared handle that onCreateView, updateEmailList and setonclick each reassign with a fresh
	 * open and then close.
	 */
	SQLiteDatabase database;
	Bundle bundle;
	private View rm;
	/**
	 * Cursor behind the sent-mail list adapter, replaced on each updateEmailList call.
	 */
	Cursor c;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the framework adds the returned view to container.
		rm = (LinearLayout) inflater.inflate(R.layout.send, container, false);
		bundle = savedInstanceState;
		// Subject and body come from the settings rows 'mailsubject' and 'mailtext', as in
		// SendMailFragment.
		database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		Cursor settings = database.rawQuery("SELECT * FROM settings WHERE setting='mailsubject'", null);
		settings.moveToFirst();
		// If a setting row is missing, moveToFirst returns false and getString throws, so the view
		// is never created. Index 1 is read by position and depends on the settings table's column
		// order; TextSettingsFragment edits these rows through the 'parameter' column.
		emailsubject = settings.getString(1);
		settings = database.rawQuery("SELECT * FROM settings WHERE setting='mailtext'", null);
		settings.moveToFirst();
		emailcontent = settings.getString(1);
		// Closed before updateEmailList, which opens its own handle into the same field.
		database.close();
		updateEmailList(rm);
		return rm;
	}
	
	/**
	 * Returns false only when neither Wi-Fi nor mobile is connected, and shows a toast naming the
	 * network found. A network type the device lacks has no NetworkInfo and counts as not
	 * connected.
	 */
	public boolean isOnlineConnected(){
		boolean connected=true;
		ConnectivityManager connMgr =  (ConnectivityManager) getSherlockActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi != null && wifi.isConnected()) {
        	// The duration 1 equals Toast.LENGTH_LONG.
        	Toast.makeText(getSherlockActivity(), "Wifi connection.", 1).show();
        } else {
        	// Mobile is checked only when Wi-Fi is not connected, so with both up the toast names
        	// Wi-Fi.
        	if (mobile != null && mobile.isConnected()) {
        		Toast.makeText(getSherlockActivity(), "GPRS connection.", 1).show();
        	} else {
        		Toast.makeText(getSherlockActivity(), "No network connection.", 1).show();
        		connected=false;
        	}
        }
        return connected;
	}
	
	public void send_emails(View view){
		// A handle of its own, since the nested updateEmailList call closes the shared field.
		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		MailSystem mail;
		mail = new MailSystem(getSherlockActivity());

		// When offline, two toasts appear, the one from isOnlineConnected and this one, and no
		// plan is touched.
		if (isOnlineConnected()==false) {
			//Prüfe ob Verbindung mit Internet besteht
			Toast.makeText(getSherlockActivity(), "Keine Verbindung. Email-Versand nicht möglich.", Toast.LENGTH_SHORT).show();
		} else {
			//Sende EMails
			//Hole Liste mit Patienten, deren EMail-Termin erreicht ist
			Cursor c = database.rawQuery("select p._id, p.firstname, p.lastname, p.rank, p.email as email, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=1 and p._id=pl.patient_id and  julianday('now') >= julianday(pl.date) order by date;", null);
			// The query picks plans with contacttype 1 whose date is today or earlier by
			// julianday, with 'now' in UTC: a plan dated yesterday is picked, one dated tomorrow
			// is left. Rows come oldest first, and each gets its own send attempt.
			while(c.moveToNext()){
				Toast.makeText(getSherlockActivity(), "EMAIL an "+c.getString(c.getColumnIndex("firstname"))+" "+c.getString(c.getColumnIndex("lastname")), Toast.LENGTH_SHORT).show();
				
				// send EMAIL with mailcontent and mailsubject

				try {
					// Rank, plan and unanswered_emails change only when sendEmail returns true; a
					// throw from sendEmail goes to the catch and leaves this plan in place, and
					// the loop goes on with the next patient.
					if (true == mail.sendEmail(emailsubject, emailcontent, c.getString(c.getColumnIndex("email")))){

					// increase patient rank
						Cursor newC = database.rawQuery("select * from patients where _id="+c.getString(c.getColumnIndex("_id"))+";", null);
						// The rank is reread from patients by _id. For rank "2" the update writes
						// 3; text that is not an integer makes parseInt throw into the catch after
						// the mail has already gone out.
						newC.moveToFirst();
						ContentValues updateValues = new ContentValues();
						updateValues.put("rank", Integer.parseInt(newC.getString(newC.getColumnIndex("rank")))+1);
						database.update("patients", updateValues, "_id="+c.getString(c.getColumnIndex("_id")) , null);
					// delete plan
						database.delete("plans", "_id="+c.getString(c.getColumnIndex("planid")),null);
					// put in unanswered__email
						ContentValues unanswered_emails = new ContentValues();
						// 'to' holds the patient _id, not the address, and 'rank' holds the same
						// raised value written to patients.
						unanswered_emails.put("to", c.getString(c.getColumnIndex("_id")));
						unanswered_emails.put("rank", Integer.parseInt(newC.getString(newC.getColumnIndex("rank")))+1);
						database.insert("unanswered_emails", null, unanswered_emails);
						
						// Rebuilds the list after each e-mail that went out, not once at the end
						// of the loop.
						updateEmailList(view);
					}
				} catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(getSherlockActivity(), "EMail-Versand fehlgeschlagen. Bitte Verbindung prüfen.", Toast.LENGTH_SHORT).show();
				}

				
			}
		}
		 // Reached on both the offline and the online path.
		 database.close();
	}
	
	/**
	 * Queries history rows of type 'email sent' joined to patients by sid in date order and binds
	 * them to s_listview; with no rows, a single placeholder entry is shown instead.
	 */
	public void updateEmailList(View v){
		database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		ListView lv = (ListView) v.findViewById(R.id.s_listview);
		// to and fields pair up by position: _id goes to ID_CELL, sid to SID_CELL and so on; the
		// dialog later reads the sid back out of SID_CELL.
		int[] to = new int[]{R.id.ID_CELL,R.id.SID_CELL,R.id.LASTNAME_CELL,R.id.FIRSTNAME_CELL,R.id.DATE_CELL};
	    String[] fields = new String[] { "_id","sid","lastname","firstname","date"};
	
		// history._id is selected because CursorAdapter needs a column named _id; the LEFT JOIN
		// keeps history rows whose sid matches no patient, with null names.
		c = database.rawQuery("Select history._id,history.sid,content,date,lastname,firstname FROM history LEFT JOIN patients ON history.sid = patients.sid WHERE historytype = \'email sent\' order by date;", null);
		if(c.getCount()>0){
			CursorAdapter data = new SimpleCursorAdapter(getSherlockActivity(), R.layout.sent_mail_row,c , fields, to, 0);
		    lv.setAdapter(data);
		    ((ListView) v.findViewById(R.id.s_listview)).setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		   
		    //SetOnClick Listener on List
		    setonclick(lv,v);

		} else {
			//No unanswered messages
			String[] mails = new String[] {"Keine unbeantworteten EMails vorhanden"};
			listAdapter = new ArrayAdapter<String>(getSherlockActivity(),
					R.layout.list_item_overview, mails);
			lv.setAdapter(listAdapter);
			// Removing the listener keeps a tap on the placeholder from opening the send dialog.
			lv.setOnItemClickListener(null);
			((ListView) v.findViewById(R.id.s_listview)).setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		database.close();
	}
	
	/**
	 * The row dialog sends the clicked row's patient the e-mail of their due plan, through a
	 * database handle of its own.
	 */
	private void setonclick(final ListView lv, final View view) {
		database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, final View v,
					int position, long id) {
				// v is the clicked row, read for its SID_CELL; view is the fragment root, which
				// updateEmailList gets after a send.
				Context mContext = getSherlockActivity();
				final Dialog dialog = new Dialog(mContext);
				dialog.setContentView(R.layout.send_dialog);
				dialog.setTitle("Benutzerdefinierte EMail");
				dialog.setCanceledOnTouchOutside(true);

				((EditText) dialog.findViewById(R.id.send_dialog_text)).setText(emailcontent);

				// The dialog starts with the mailtext body, which can be edited before sending;
				// the subject always stays emailsubject.
				dialog.show();

				Button send_button = (Button) dialog.findViewById(R.id.send_dialog_send);

				send_button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View vi) {
						//Prüfe ob Verbindung mit Internet besteht
						if (isOnlineConnected()==false) {
							Toast.makeText(getSherlockActivity(), "Keine Verbindung. Email-Versand nicht möglich.", Toast.LENGTH_SHORT).show();
						} else {
							//Sende EMails
							SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
							Cursor nc = database.rawQuery("select p._id, p.firstname, p.lastname, p.rank, p.email as email, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=1 and p._id=pl.patient_id and sid = ?"
									+ " and julianday('now') >= julianday(pl.date) order by date;", new String[] { ((TextView) v.findViewById(R.id.SID_CELL)).getText().toString() });
							// Only a due contacttype 1 plan of this sid is picked; if there is
							// none, moveToFirst returns false, the first getString throws, and the
							// catch shows the failure toast.
							nc.moveToFirst();
				
							// send EMAIL with mailcontent and mailsubject
							MailSystem mail;
							try {
								mail = new MailSystem(getSherlockActivity());
								String mailcontent = ((EditText) dialog.findViewById(R.id.send_dialog_text)).getText().toString();
								// The boolean from sendEmail is not checked here: rank and plan
								// change whenever sendEmail returns without throwing.
								mail.sendEmail(emailsubject, mailcontent, nc.getString(nc.getColumnIndex("email")));
							// increase patient rank
								Cursor newC = database.rawQuery("select * from patients where _id="+nc.getString(nc.getColumnIndex("_id"))+";", null);
								newC.moveToFirst();
		
								ContentValues updateValues = new ContentValues();
								// Same rank arithmetic as send_emails, so rank "4" becomes 5.
								updateValues.put("rank", Integer.parseInt(newC.getString(newC.getColumnIndex("rank")))+1);
								database.update("patients", updateValues, "_id="+nc.getString(nc.getColumnIndex("_id")) , null);
							// delete plan
								database.delete("plans", "_id="+nc.getString(nc.getColumnIndex("planid")),null);
								// Only the list is refreshed on this path; no unanswered_emails
								// row is written.
								updateEmailList(view);
							} catch(Exception e) {
								Toast.makeText(getSherlockActivity(), "EMail-Versand fehlgeschlagen. Bitte Verbindung prüfen.", Toast.LENGTH_SHORT).show();
							}
							// The dialog closes after success and after a caught failure alike;
							// only the offline branch leaves it open.
							dialog.dismiss();
						}
					}
				});
				
				Button cancel_button = (Button) dialog.findViewById(R.id.send_dialog_cancel);

				cancel_button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		database.close();
		
	}
	
}

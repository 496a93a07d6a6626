/*
 * Builds a dashboard of four short lists counting due planned contacts and logged messages from
 * the "born" SQLite database. onCreateView runs the four update methods in turn. Each opens its
 * own database handle, counts rows with a few queries, shows formatted strings in its ListView and
 * closes the handle, reusing the shared database, c and listAdapter fields one after another. A
 * row click stores the row's index through MainActivity.setPosition and selects the matching tab,
 * where that index picks the ViewPagerFragment page.
 */
package de.lanmenix.uni.halle.irm;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

public class OverviewFragment extends SherlockFragment {
	
	private SQLiteDatabase database;
	/**
	 * Reused for every query; each count closes it before the next rawQuery reassigns it.
	 */
	private Cursor c;
	private ArrayAdapter<String> listAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.overview, container, false);
		
		// All four lists are filled on the inflated view before it is returned, so the counts
		// reflect the database at the time the view is created.
		update_mail_list(v);
		update_sms_list(v);
		update_phone_list(v);
		update_letter_list(v);
				
		return v;
	}
	
	
	private void update_mail_list(View v){
		
		database = getSherlockActivity().openOrCreateDatabase("born", SQLiteDatabase.OPEN_READWRITE, null);
		Resources res = getResources();
		
		ListView lv =  (ListView) v.findViewById(R.id.overview_list_email);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Counts plans with contacttype 1, joined to their patient, dated now or earlier;
		// julianday('now') is UTC, and plans without a matching patient are not counted. Only
		// getCount is used, so the selected columns do not affect the result.
		c = database.rawQuery("Select p._id, p.sid, p.firstname, p.lastname, p.rank, pl.date from patients p, plans pl where pl.contacttype=1 and p._id=pl.patient_id and julianday('now') >= julianday(pl.date) order by date;", null);
	    int sm = c.getCount();
	    c.close();
		
	    // Received emails with no evaluation yet; once evaluation is set they drop out of this
	    // count.
	    c = database.rawQuery("SELECT * FROM history WHERE historytype = 'email received' AND evaluation IS NULL ", null);
	    int rm = c.getCount();
	    c.close();
		
	    c = database.rawQuery("SELECT * FROM history WHERE historytype = 'email sent';", null);
	    int rsm = c.getCount();
	    c.close();
		
		// Row order matters: index 0 is due, 1 sent, 2 received, and that index is what onclick
		// passes to setPosition. Each count is substituted into the format specifier of its
		// resource string.
		String[] mails = { 
		String.format(res.getString(R.string.overview_send_emails), sm),
		String.format(res.getString(R.string.overview_sent_emails), rsm),
		String.format(res.getString(R.string.overview_received_emails), rm)
		};
		
		listAdapter = new ArrayAdapter<String>( getActivity(), R.layout.list_item_overview, mails);			
		lv.setAdapter(listAdapter);
		// 3 is the emails tab index in MainActivity.
		onclick(lv, 3);
		database.close();
	}
	
	private void update_phone_list(View v){
		database = getSherlockActivity().openOrCreateDatabase("born", SQLiteDatabase.OPEN_READWRITE, null);
		ListView lv =  (ListView) v.findViewById(R.id.overview_list_phone);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		Resources res = getResources();
		
		// contacttype 3 is counted for calls, as 1, 2 and 4 are for email, SMS and letters. The
		// phone list has a single row, so its clicks always pass position 0.
		c = database.rawQuery("Select p._id, p.sid, p.firstname, p.lastname, p.rank, pl.date from patients p, plans pl where pl.contacttype=3 and p._id=pl.patient_id and julianday('now') >= julianday(pl.date) order by date;", null);
		int sm = c.getCount();
		c.close();

		String[] calls = { 
		String.format(res.getString(R.string.calls_to_make), sm)
		};
		
		listAdapter = new ArrayAdapter<String>( getActivity(), R.layout.list_item_overview, calls);			
		lv.setAdapter(listAdapter);
		onclick(lv, 5);
		database.close();
		
	}
	
	private void update_sms_list(View v){
		database = getSherlockActivity().openOrCreateDatabase("born", SQLiteDatabase.OPEN_READWRITE, null);
		Resources res = getResources();
		
		ListView lv =  (ListView) v.findViewById(R.id.overview_list_sms);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		c = database.rawQuery("Select p._id, p.sid, p.firstname, p.lastname, p.rank, pl.date from patients p, plans pl where pl.contacttype=2 and p._id=pl.patient_id and julianday('now') >= julianday(pl.date) order by date;", null);
		int sm = c.getCount();
		c.close();

		c = database.rawQuery("SELECT * FROM history WHERE historytype = 'sms received' AND evaluation IS NULL ", null);
	    int rm = c.getCount();
	    c.close();
		
	    c = database.rawQuery("SELECT * FROM history WHERE historytype = 'sms sent';", null);
	    int rsm = c.getCount();
	    c.close();
	    
		String[] sms = { 
		String.format(res.getString(R.string.overview_send_sms), sm),
		String.format(res.getString(R.string.overview_sent_sms), rsm),
		String.format(res.getString(R.string.overview_received_sms), rm)
				};		
		
		listAdapter = new ArrayAdapter<String>( getActivity(), R.layout.list_item_overview, sms);			
		lv.setAdapter(listAdapter);
		// 4 selects the SMS tab.
		onclick(lv, 4);
		database.close();
	}
	
	private void update_letter_list(View v){
		database = getSherlockActivity().openOrCreateDatabase("born", SQLiteDatabase.OPEN_READWRITE, null);
		Resources res = getResources();
		
		ListView lv =  (ListView) v.findViewById(R.id.overview_list_letter);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		c = database.rawQuery("Select p._id, p.sid, p.firstname, p.lastname, p.rank, pl.date from patients p, plans pl where pl.contacttype=4 and p._id=pl.patient_id and julianday('now') >= julianday(pl.date) order by date;", null);
		int sm = c.getCount();
		c.close();
		
	    // Letters have only a due and a sent count, so this list has two rows, indices 0 and 1.
	    c = database.rawQuery("SELECT * FROM history WHERE historytype = 'letter sent';", null);
	    int rsm = c.getCount();
	    c.close();
	    
		String[] letters = { 
		String.format(res.getString(R.string.overview_send_letters), sm),
		String.format(res.getString(R.string.overview_sent_letters), rsm)		
				};		
		
		listAdapter = new ArrayAdapter<String>( getActivity(), R.layout.list_item_overview,letters);			
		lv.setAdapter(listAdapter);
		onclick(lv, 6);
		database.close();
		lv.setAdapter(listAdapter);		
	}	

	
	
	/**
	 * Attaches a click listener that stores the tapped row's index and switches the action bar to
	 * tabPosition; MainActivity.onTabSelected then builds ViewPagerFragment(row index,
	 * tabPosition).
	 */
	private void onclick(ListView lv, final int tabPosition){
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
        	@Override 
        	public void onItemClick(AdapterView<?> parent,
        	View view, int position, long id) {
        		ActionBar actionbar = getSherlockActivity().getSupportActionBar();
        		// Must come before selectTab, because the tab callback reads the static position
        		// while building the fragment.
        		MainActivity.setPosition(position);
        		actionbar.selectTab(actionbar.getTabAt(tabPosition));
        	} });
	}
	
	
}

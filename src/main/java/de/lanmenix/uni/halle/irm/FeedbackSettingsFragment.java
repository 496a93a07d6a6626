/*
 * Shows every row of the feedbacks table in a list. Each time the view is built, it opens the
 * database named born, binds a cursor over all feedbacks to the list's id and text cells, and
 * closes the connection; item clicks are accepted but do nothing.
 */
package de.lanmenix.uni.halle.irm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockFragment;

public class FeedbackSettingsFragment extends SherlockFragment {
	private SQLiteDatabase database;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup
			container, Bundle savedInstanceState) {
		View rm = inflater.inflate(R.layout.feedbacksettings, container, false);
		updateFeedbackList(rm);
		return rm;
	}

	/**
	 * The cursor includes _id, which CursorAdapter requires, and both _id and feedback are shown
	 * in row cells.
	 */
	private void updateFeedbackList(View view){
		database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		ListView lv = (ListView) view.findViewById(R.id.feedback_list);
		String [] fields = {"_id", "feedback"};

		Cursor c;
		String q = "select * from feedbacks;";
		c = database.rawQuery(q, null);
		CursorAdapter data = new SimpleCursorAdapter(getSherlockActivity(), R.layout.feedback_list, c, fields, new int[] {R.id.list_feedback_id,R.id.list_feedback}, 0);
		lv.setAdapter(data); 	    
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
			}
		});
		database.close();
	}
}

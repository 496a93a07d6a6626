// Stand-in for the device's SMS store (content://sms), which Robolectric does not have. A run or
// test registers it for the authority "sms"; it holds the messages inserted into it, lists them
// for content://sms/inbox and deletes them by the columns that a selection such as
// "thread_id=? and _id=?" names.
package hosts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsInboxProvider extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "thread_id", "address", "body", "date" };
	private final List<Object[]> messages = new ArrayList<Object[]>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Adds a message: address and body, thread_id and date where given. */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		Long thread = values.getAsLong("thread_id");
		Long date = values.getAsLong("date");
		messages.add(new Object[] { id, thread == null ? id : thread, values.getAsString("address"),
				values.getAsString("body"), date == null ? System.currentTimeMillis() : date });
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] m : messages) {
			if (matches(m, selection, args)) {
				cursor.addRow(m);
			}
		}
		return cursor;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		int count = 0;
		for (Iterator<Object[]> it = messages.iterator(); it.hasNext();) {
			if (matches(it.next(), selection, args)) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	/** A selection is "column=?" terms joined by "and"; none selects all. */
	private static boolean matches(Object[] message, String selection, String[] args) {
		if (selection == null) {
			return true;
		}
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*\\?").matcher(selection);
		for (int i = 0; m.find(); i++) {
			int column = java.util.Arrays.asList(COLUMNS).indexOf(m.group(1));
			if (column < 0 || !String.valueOf(message[column]).equals(args[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

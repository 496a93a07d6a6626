/*
 * Checks the overview tab's counters, which are computed from plans and history rows inserted
 * straight into the database. It also checks that clicking a counter row opens the matching tab at
 * the matching pager page.
 */
package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

	@Test
	public void countsAndClickOpensTheTabAtThePage() {
		MainActivity activity = login();
		SQLiteDatabase db = db(activity);
		db.execSQL("INSERT INTO patients (_id, sid, lastname, rank) VALUES (1, 101, 'Mustermann', 0)");
		// Two plans share contact type 1, but one is dated far ahead; a due count of 1 means only
		// plans already due are counted.
		db.execSQL("INSERT INTO plans (patient_id, contacttype, date) VALUES (1, 1, '2020-01-01'), (1, 1, '2099-01-01'), (1, 2, '2020-01-01'), (1, 3, '2020-01-01'), (1, 4, '2020-01-01')");
		db.execSQL("INSERT INTO history (sid, historytype) VALUES (101, 'email sent'), (101, 'email received'), (101, 'sms sent'), (101, 'sms sent'), (101, 'letter sent')");
		tab(activity, 1);
		// Switching away and back makes the overview build again after the inserts.
		tab(activity, 0);
		View overview = screen(activity);
		assertEquals("Zu versendende E-Mails: 1", item(overview, R.id.overview_list_email, 0, 0));
		assertEquals("Gesendete E-Mails: 1", item(overview, R.id.overview_list_email, 1, 0));
		assertEquals("Empfangene E-Mails: 1", item(overview, R.id.overview_list_email, 2, 0));
		assertEquals("Gesendete SMS: 2", item(overview, R.id.overview_list_sms, 1, 0));
		assertEquals("Zu tätigende Anrufe: 1", item(overview, R.id.overview_list_phone, 0, 0));
		assertEquals("Gesendete Briefe: 1", item(overview, R.id.overview_list_letter, 1, 0));

		clickItem(overview, R.id.overview_list_sms, 1);
		// Row 1 of the SMS list leads to tab 4 at page 1, which is the sent-SMS page, as the row's
		// label says.
		assertEquals(4, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(1, ((ViewPager) screen(activity).findViewById(R.id.viewpager_container)).getCurrentItem());
	}
}

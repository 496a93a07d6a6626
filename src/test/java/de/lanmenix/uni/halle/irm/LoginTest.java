/*
 * Tests start-up and navigation. The splash screen must hand over to the main activity. A login
 * answered correctly keeps the activity alive and stores the user, while bad input finishes it.
 * The pager tabs are checked for the fragment on their first page, and again after a rotation.
 */
package de.lanmenix.uni.halle.irm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void splashStartsMainActivityAndLoginStoresTheUser() throws Exception {
		Intent started = AppDriver.splash();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

		MainActivity activity = AppDriver.login("neo", "schwester");
		assertFalse(activity.isFinishing());
		assertEquals("schwester", activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("user", null));
		assertEquals(7, activity.getSupportActionBar().getTabCount());
		assertNotNull((ListView) activity.findViewById(R.id.overview_list_email));
	}

	@Test
	public void emptyOrWrongPasswordFinishes() {
		// An empty password and a wrong one each end the activity.
		assertTrue(AppDriver.login("", null).isFinishing());
		assertTrue(AppDriver.login("falsch", null).isFinishing());
	}

	@Test
	public void eachPagerTabShowsItsOwnPages() {
		MainActivity activity = AppDriver.login();
		// Tabs 3, 4, 6 and 5 open the mail, SMS, letter and call pagers; tab 3 comes again to
		// check a revisited pager.
		int[] tabs = { 3, 4, 6, 5, 3 };
		Class<?>[] pages = { SendMailFragment.class, SendSMSFragment.class, SendLetterFragment.class, CallFragment.class, SendMailFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			AppDriver.tab(activity, tabs[i]);
			ViewPagerFragment pager = (ViewPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
			assertEquals(pages[i], pager.mMyFragmentPagerAdapter.CurrentObject.getClass());
			// The first page's view must sit in the current pager's container, not in one left
			// over from an earlier tab.
			assertEquals(pager.getView().findViewById(R.id.viewpager_container), pager.mMyFragmentPagerAdapter.getItem(0).getView().getParent());
		}
	}

	@Test
	public void pagerTabSurvivesARotation() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppDriver.answer("neo");
		AppDriver.answer("schwester");
		AppDriver.tab(controller.get(), 3);
		// recreate() runs a configuration change while tab 3 is selected; the activity must come
		// back without finishing.
		controller.recreate();
		AppDriver.idle();
		assertFalse(controller.get().isFinishing());
	}
}

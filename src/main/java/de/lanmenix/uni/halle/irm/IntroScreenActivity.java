package de.lanmenix.uni.halle.irm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class IntroScreenActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A window feature has to be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		// Splash lasts about one second: ten sleeps of 100 ms.
		Thread welcomeThread = new Thread() {
			int wait = 0;

			@Override
			public void run() {
				try {
					super.run();
					/**
					 * use while to get the splash time. Use sleep() to increase
					 * the wait variable for every 100L.
					 */

					while (wait < 1000) {
						sleep(100);
						wait += 100;
					}

				} catch (Exception e) {
					System.out.println("EXc=" + e);
				} finally {
					/**
					 * Called after splash times up. Moves the user to the main
					 * interface.
					 */
					Intent i = new Intent(IntroScreenActivity.this, MainActivity.class);
					// Runs in finally, so MainActivity opens even if the wait is interrupted.
					// Finishing the splash keeps Back from returning to it.
					startActivity(i);
					IntroScreenActivity.this.finish();
				}
			}
		};
		welcomeThread.start();

	}

}

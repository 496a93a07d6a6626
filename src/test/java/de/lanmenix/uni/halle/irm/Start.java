package de.lanmenix.uni.halle.irm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start on its host here, Robolectric: the launcher activity's splash starts
 * MainActivity, whose login dialog is what the user sees first. Not one of the tests; README
 * names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppDriver.splash()).setup().get();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(login).getTitle());
		System.out.println("Feld:   " + AppDriver.field(login).getHint());

		View screen = activity.getWindow().getDecorView();
		View dialog = login.getWindow().getDecorView();
		// Real pixels come only from the NATIVE graphics mode set on the class; without it the
		// picture stays blank.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// Centres the dialog: a 480-wide screen and a 400-wide dialog shift it 40 pixels right.
		canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
		dialog.draw(canvas);
		// Resolved against the working directory; if there is no target folder there, the stream
		// throws FileNotFoundException.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Bild:   " + png.getAbsolutePath());
	}
}

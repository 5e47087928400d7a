package com.fennotro.voicehealing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, with Robolectric as its host (README: the start command; not
 * part of the test run). It runs the main looper for a few seconds, prints the page that shows
 * and its texts, and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		phone.run(6000);

		View root = activity.getWindow().getDecorView();
		for (int id : new int[] {R.id.settinglayout, R.id.wakelayout, R.id.sleeplayout, R.id.atmospherelayout, R.id.soundlayout}) {
			View page = activity.findViewById(id);
			if (page.isShown()) {
				System.out.println("Page: " + activity.getResources().getResourceEntryName(id));
				printTexts(page);
			}
		}
		System.out.println("Music service playing: " + Phone.player(phone.music.get()).isPlaying());
		System.out.println("Atmosphere service playing: " + Phone.player(phone.atmosphere.get()).isPlaying());

		// The window's drawing time is that of its last frame; views under an animation are drawn
		// at the looper's time now.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}

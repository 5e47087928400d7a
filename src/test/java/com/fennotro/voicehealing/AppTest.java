/*
 * Shared setup for the app's Robolectric tests. Before each test, freshProcess sets the static
 * fields of GlobalVars, MainActivity and the two services back to their starting values, turns the
 * auto sleep timer preference off and deletes any expansion file, so no test sees state left by
 * another. After each test, stopTimers ends the sleep and wake timer threads and clears PaidStore.
 * Subclasses call launch to start MainActivity and then find views through view.
 */
package com.fennotro.voicehealing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.fennotro.voicehealing.util.PaidStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: each starts as a new process would, with the app's static state at its
 * defaults, and launches MainActivity as the phone does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * A new Phone is made for each test in freshProcess; launch calls run(0) on it once the
	 * activity is set up.
	 */
	protected Phone phone;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void freshProcess() {
		GlobalVars.volumeLevel = 100;
		GlobalVars.volumeLevelAtm = 50;
		GlobalVars.isPurchased = false;
		GlobalVars.expansionFile = null;
		GlobalVars.fadingIn = GlobalVars.fadingOut = false;
		ReflectionHelpers.setStaticField(MainActivity.class, "sTime", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "layoutCountDownTimerVisibility", View.VISIBLE);
		ReflectionHelpers.setStaticField(MainActivity.class, "layoutCountDownTxtVisibility", View.GONE);
		ReflectionHelpers.setStaticField(MusicService.class, "isPaused", false);
		ReflectionHelpers.setStaticField(AtmosphereSoundService.class, "isPaused", false);
		// Most tests leave the auto sleep timer off, so that no hour-long timer runs behind them.
		RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE)
				.edit().putBoolean("autosleeptimer", false).commit();
		phone = new Phone();
		// Each test starts without the expansion file, as a fresh install does; ExpansionTest
		// writes the file again where it needs it.
		APKExpansionSupport.getMainExpansionFile(RuntimeEnvironment.getApplication(), GlobalVars.versionCode).delete();
	}

	@After
	public void stopTimers() {
		// Timer threads held in MainActivity's static fields would outlive the test, so each one
		// found is told to stop and its field is set to null before the next test.
		for (String name : new String[] {"timerThread", "timerThreadWake"}) {
			Object thread = ReflectionHelpers.getStaticField(MainActivity.class, name);
			if (thread != null) ReflectionHelpers.callInstanceMethod(thread, "stopThread");
			ReflectionHelpers.setStaticField(MainActivity.class, name, null);
		}
		PaidStore.clear();
	}

	protected MainActivity launch() {
		// setup() takes the activity through create, start and resume before any test touches its
		// views.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		phone.run(0);
		return activity;
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}
}

/*
 * Drives MainActivity through its tabs, sliding panel, play toggle, volume sliders, loop switches,
 * sleep and wake timers and screen layouts, and checks what the music and atmosphere services do
 * in answer. Most steps advance the Robolectric clock through phone.run, but the sleep and wake
 * timers run on their own threads against the real clock, so those tests sleep or join the thread
 * before checking. Time zone and locale are changed for the clock tests and put back after each
 * test.
 */
package com.fennotro.voicehealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivityTest extends AppTest {
	/**
	 * Captured when the test object is made, before any test changes them, so restoreTimeZone can
	 * put them back.
	 */
	private final TimeZone defaultZone = TimeZone.getDefault();
	private final Locale defaultLocale = Locale.getDefault();
	/**
	 * Index i in each of these four arrays belongs to the same tab: its button, its plain and
	 * selected drawables, and its page.
	 */
	private static final int[] TABS = {R.id.imageButton, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4, R.id.imageButton5};
	private static final int[] PLAIN = {R.drawable.music, R.drawable.effects, R.drawable.settings, R.drawable.sleep, R.drawable.wake};
	private static final int[] SELECTED = {R.drawable.musicselected, R.drawable.effectsselected, R.drawable.settingsselected, R.drawable.sleepselected, R.drawable.wakeselected};
	private static final int[] PAGES = {R.id.atmospherelayout, R.id.soundlayout, R.id.settinglayout, R.id.sleeplayout, R.id.wakelayout};

	private MediaPlayer music() {
		return Phone.player(phone.music.get());
	}

	private MediaPlayer atmosphere() {
		return Phone.player(phone.atmosphere.get());
	}

	private View panel() {
		return ((ViewGroup) view(R.id.slide_layout)).getChildAt(0);
	}

	private void assertPage(int tab) {
		for (int i = 0; i < TABS.length; i++) {
			// Only the chosen tab's page is visible and only its button shows the selected
			// drawable; every other tab's page is gone and its button plain.
			assertEquals(i == tab ? View.VISIBLE : View.GONE, view(PAGES[i]).getVisibility());
			assertEquals(i == tab ? SELECTED[i] : PLAIN[i], resId(view(TABS[i]).getBackground()));
		}
	}

	/** Moves the default time zone so that the local hour now is the given one. */
	private static void setLocalHour(int hour) {
		// The offset is the wanted hour less the UTC hour, brought into -12..11, and the added 36
		// keeps the operand positive. For hour 19 at 03 UTC, (19 - 3 + 36) % 24 - 12 = -8, and
		// 03:00 UTC is 19:00 at GMT-08:00; for hour 0 at 12 UTC it is -12. Whole-hour offsets
		// leave the minute unchanged.
		int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
		// %+03d gives a signed two-digit hour, such as GMT-08:00 or GMT+04:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	private static String clock(String format) {
		// Only the minute is taken from the clock; the caller writes the hour and AM or PM into
		// the format.
		return String.format(format, Calendar.getInstance().get(Calendar.MINUTE));
	}

	@After
	public void restoreTimeZone() {
		// The default zone and locale are shared by the whole JVM, so leaving them changed would
		// affect later tests.
		TimeZone.setDefault(defaultZone);
		Locale.setDefault(defaultLocale);
	}

	/** Waits on the real clock, as the app's timer threads do, with the looper kept running. */
	private void waitFor(long millis) throws InterruptedException {
		Thread.sleep(millis);
		phone.run(100);
	}

	@Test
	public void startShowsSettingsRunsSlideshowAndPlaysBothServices() {
		launch();
		// The app opens on the settings tab, index 2.
		assertPage(2);
		assertEquals(View.VISIBLE, panel().getVisibility());
		assertEquals("Ad", ((TextView) view(R.id.adView)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.button).getVisibility());
		assertEquals(View.GONE, view(R.id.screen_wait).getVisibility());
		assertTrue(music().isPlaying());
		assertEquals(R.raw.voiceofnature, shadowOf(music()).getSourceResId());
		assertTrue(atmosphere().isPlaying());
		assertEquals(R.raw.snowstorm, shadowOf(atmosphere()).getSourceResId());

		ImageView slideshow = view(R.id.imgBGmine);
		List<Integer> shown = new ArrayList<Integer>();
		// Steps one simulated second at a time for up to 80 seconds, noting each background image
		// not seen before, until two have been seen; they must be the first two of IMAGE_IDS, in
		// that order.
		for (int second = 0; second < 80 && shown.size() < 2; second++) {
			if (!shown.contains(resId(slideshow.getDrawable()))) shown.add(resId(slideshow.getDrawable()));
			phone.run(1000);
		}
		assertEquals(Arrays.asList(GlobalVars.IMAGE_IDS[0], GlobalVars.IMAGE_IDS[1]), shown);
	}

	@Test
	public void tabsShowTheirPageAndHighlightTheirButton() {
		launch();
		// Tabs are clicked in order and each result is checked, so every move from one tab to the
		// next must hide the previous page.
		for (int tab = 0; tab < TABS.length; tab++) {
			view(TABS[tab]).performClick();
			assertPage(tab);
		}
	}

	@Test
	public void wakeTabShowsTheClockWithTwelveHourHour() {
		launch();
		setLocalHour(19);
		view(R.id.imageButton5).performClick();
		// 19:mm shows as 7:mm PM, and midnight as 12:mm AM rather than 0.
		assertEquals(clock("7:%02d PM"), ((TextView) view(R.id.txtTime)).getText().toString());
		setLocalHour(0);
		view(R.id.imageButton5).performClick();
		assertEquals(clock("12:%02d AM"), ((TextView) view(R.id.txtTime)).getText().toString());
	}

	@Test
	public void panelSlidesDownByItselfAndBackUpOnTap() {
		launch();
		// Left untouched for the whole delay, the panel slides down.
		phone.run(BottomSlideLayout.AUTO_SLIDE_DOWN_DELAY + 200);
		assertEquals(View.GONE, panel().getVisibility());

		// A tap on the background brings the panel back up and starts a new wait.
		view(R.id.imgBGmine).performClick();
		assertEquals(View.VISIBLE, panel().getVisibility());
		phone.run(BottomSlideLayout.AUTO_SLIDE_DOWN_DELAY - 2000);
		// A touch inside the panel starts the wait again.
		View slideLayout = view(R.id.slide_layout);
		// Ten pixels below the panel's top, so the y value is at or past getTop and the touch
		// counts as inside the panel.
		float y = panel().getTop() + 10;
		slideLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		slideLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
		// This brings the time since the slide up to 16 seconds, past the first 10-second wait,
		// yet the panel stays because the touch restarted the wait.
		phone.run(BottomSlideLayout.AUTO_SLIDE_DOWN_DELAY - 2000);
		assertEquals(View.VISIBLE, panel().getVisibility());
		// 2.5 more seconds make 10.5 seconds since the touch, ending the new wait.
		phone.run(2500);
		assertEquals(View.GONE, panel().getVisibility());
	}

	@Test
	public void playPauseToggleFollowsTheMusicService() {
		launch();
		ToggleButton toggle = view(R.id.toggleButton);
		toggle.performClick();
		phone.deliver();
		// One toggle pauses both services, not just the music one.
		assertTrue(MusicService.isPaused());
		assertTrue(AtmosphereSoundService.isPaused());
		assertFalse(music().isPlaying());
		assertFalse(atmosphere().isPlaying());

		toggle.performClick();
		phone.deliver();
		assertFalse(MusicService.isPaused());
		assertTrue(music().isPlaying());
		assertTrue(atmosphere().isPlaying());
	}

	@Test
	public void slidersSetEachServiceVolumeAndStoreIt() {
		launch();
		((SeekBar) view(R.id.seekBar2)).setProgress(40);
		((SeekBar) view(R.id.seekBar)).setProgress(30);
		phone.deliver();
		// seekBar2 sets the music level and seekBar the atmosphere level; the players get them as
		// fractions, 40 as 0.4 and 30 as 0.3.
		assertEquals(40, GlobalVars.volumeLevel);
		assertEquals(30, GlobalVars.volumeLevelAtm);
		assertEquals(0.4f, shadowOf(music()).getLeftVolume(), 0.001f);
		assertEquals(0.3f, shadowOf(atmosphere()).getLeftVolume(), 0.001f);
	}

	@Test
	public void loopingSwitchesRepeatTheTrackOrLetItEnd() {
		launch();
		((Switch) view(R.id.switchMusic)).setChecked(true);
		((Switch) view(R.id.switchSound)).setChecked(true);
		phone.deliver();
		assertTrue(music().isLooping());
		assertTrue(atmosphere().isLooping());

		((Switch) view(R.id.switchMusic)).setChecked(false);
		phone.deliver();
		assertFalse(music().isLooping());
		MediaPlayer first = music();
		MediaPlayer looping = atmosphere();
		// Running past the track's length lets the music, no longer looping, come to its end.
		phone.run(Phone.TRACK_MILLIS + 1000);
		// The ended track is replaced by a new player on the free track; the looping one goes on.
		assertNotSame(first, music());
		assertTrue(music().isPlaying());
		assertEquals(R.raw.voiceofnature, shadowOf(music()).getSourceResId());
		// The old music player has been released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(looping == atmosphere() && looping.isPlaying());
	}

	@Test
	public void sleepTimerCountsDownFadesOutAndPauses() throws Exception {
		launch();
		// Under 30, a thirtieth of the volume is less than one step.
		((SeekBar) view(R.id.seekBar2)).setProgress(20);
		((SeekBar) view(R.id.seekBar)).setProgress(20);
		((NumberPicker) view(R.id.numberPicker)).setValue(0);
		Switch sleep = view(R.id.switchSleep);
		sleep.setChecked(true);
		assertEquals(View.VISIBLE, view(R.id.layoutCountDownTxt).getVisibility());
		assertEquals(View.GONE, view(R.id.layoutCountDownTimer).getVisibility());
		// The countdown runs on this thread; joining waits until it has counted down to zero.
		Thread timer = ReflectionHelpers.getStaticField(MainActivity.class, "timerThread");
		timer.join(5000);
		phone.run(1000);
		// Once the thread has ended the display reads zero and the fade has already lowered the
		// music slider below 20.
		assertEquals("0:00:00", ((TextView) view(R.id.txtCountDown)).getText().toString());
		assertTrue(((SeekBar) view(R.id.seekBar2)).getProgress() < 20);
		// 40 more seconds bring both sliders to 0; then both services are paused, the play toggle
		// is off and the pickers show again in place of the countdown.
		phone.run(40000);
		assertEquals(0, ((SeekBar) view(R.id.seekBar2)).getProgress());
		assertEquals(0, ((SeekBar) view(R.id.seekBar)).getProgress());
		assertTrue(MusicService.isPaused() && AtmosphereSoundService.isPaused());
		assertFalse(music().isPlaying() || atmosphere().isPlaying());
		assertFalse(((ToggleButton) view(R.id.toggleButton)).isChecked());
		assertEquals(View.VISIBLE, view(R.id.layoutCountDownTimer).getVisibility());
		assertEquals(View.GONE, view(R.id.layoutCountDownTxt).getVisibility());
	}

	@Test
	public void sleepTimerSwitchedOffIsCancelled() throws Exception {
		launch();
		((NumberPicker) view(R.id.numberPicker2)).setValue(1);
		Switch sleep = view(R.id.switchSleep);
		sleep.setChecked(true);
		Thread timer = ReflectionHelpers.getStaticField(MainActivity.class, "timerThread");
		// About a second into the countdown, its text still begins with 1:0.
		waitFor(1200);
		assertTrue(((TextView) view(R.id.txtCountDown)).getText().toString().startsWith("1:0"));
		// Turning the switch off makes the thread end within three seconds and puts the pickers
		// back in place of the countdown.
		sleep.setChecked(false);
		timer.join(3000);
		assertFalse(timer.isAlive());
		assertEquals(View.VISIBLE, view(R.id.layoutCountDownTimer).getVisibility());
		assertEquals(View.GONE, view(R.id.layoutCountDownTxt).getVisibility());
		phone.run(2000);
		// A cancelled timer pauses nothing.
		assertFalse(MusicService.isPaused());
	}

	@Test
	public void autoSleepTimerIsSavedAndStartsOnNextLaunch() throws Exception {
		launch();
		Switch auto = view(R.id.switchAutoSleep);
		assertFalse(auto.isChecked());
		auto.setChecked(true);
		// The switch is stored at once under autosleeptimer in the preference file, which AppTest
		// sets to false before each test.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("autosleeptimer", false));
		controller.pause().stop().destroy();

		launch();
		assertTrue(((Switch) view(R.id.switchAutoSleep)).isChecked());
		// On the next launch the switch shows the stored value, but the countdown appears only
		// after about a second.
		assertEquals(View.GONE, view(R.id.layoutCountDownTxt).getVisibility());
		phone.run(1100);
		assertEquals(View.VISIBLE, view(R.id.layoutCountDownTxt).getVisibility());
		Thread first = ReflectionHelpers.getStaticField(MainActivity.class, "timerThread");
		assertTrue(first.isAlive());

		// A launch while it runs replaces it; a timer that ends with the sleep switch off puts the pickers back.
		controller.pause().stop().destroy();
		launch();
		((NumberPicker) view(R.id.numberPicker)).setValue(0);
		((NumberPicker) view(R.id.numberPicker2)).setValue(0);
		phone.run(1100);
		first.join(3000);
		assertFalse(first.isAlive());
		((Thread) ReflectionHelpers.getStaticField(MainActivity.class, "timerThread")).join(3000);
		phone.run(100);
		// Ending pauses both services even though the sleep switch was never turned on, and the
		// static field that held the thread is cleared.
		assertTrue(MusicService.isPaused() && AtmosphereSoundService.isPaused());
		assertEquals(View.VISIBLE, view(R.id.layoutCountDownTimer).getVisibility());
		assertEquals(View.GONE, view(R.id.layoutCountDownTxt).getVisibility());
		assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "timerThread"));
	}

	private TextView chooseWakeTime(int hour, int minute) {
		((Switch) view(R.id.switchWake)).setChecked(true);
		// Turning the switch on opens a time picker; its positive button sets the alarm to the
		// given time.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		return view(R.id.textWake);
	}

	@Test
	public void wakeAlarmShowsItsTimeCountsDownAndSwitchesOff() throws Exception {
		// A locale whose markers for AM and PM are other words.
		Locale.setDefault(Locale.KOREA);
		setLocalHour(19);
		launch();
		view(R.id.imageButton5).performClick();
		// Between two and three minutes from now.
		Calendar alarm = Calendar.getInstance();
		// The alarm keeps whole minutes only, so from mm:ss it lies 3 minutes less ss seconds
		// ahead; after the 1.5-second wait the countdown reads 0:01:xx or 0:02:xx.
		alarm.add(Calendar.MINUTE, 3);
		TextView wake = chooseWakeTime(alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE));
		// The expected text says PM though the locale is Korean, and writes hour 0 as 12; from
		// 19:mm, three minutes on is still PM.
		assertEquals(String.format("%d:%02d PM", alarm.get(Calendar.HOUR) == 0 ? 12 : alarm.get(Calendar.HOUR), alarm.get(Calendar.MINUTE)), wake.getText().toString());
		assertEquals(View.VISIBLE, wake.getVisibility());
		waitFor(1500);
		assertTrue(((TextView) view(R.id.txtTime)).getText().toString().matches("0:0[12]:\\d\\d"));

		((Switch) view(R.id.switchWake)).setChecked(false);
		waitFor(1200);
		phone.run(1100);
		// With the alarm switched off the tab shows the clock again and hides the alarm time.
		assertEquals(clock("7:%02d PM"), ((TextView) view(R.id.txtTime)).getText().toString());
		assertEquals(View.GONE, wake.getVisibility());
	}

	@Test
	public void wakeAlarmAtItsTimePlaysBothServicesWithSlidersFadingIn() throws Exception {
		launch();
		// Paused first, so both players playing afterwards shows that the alarm started them.
		view(R.id.toggleButton).performClick();
		phone.deliver();
		Calendar alarm = Calendar.getInstance();
		alarm.add(Calendar.MINUTE, 1);
		TextView wake = chooseWakeTime(alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE));
		// The alarm waits on the real clock, up to a minute.
		((Thread) ReflectionHelpers.getStaticField(MainActivity.class, "timerThreadWake")).join(70000);
		phone.run(1000);
		assertEquals(View.GONE, wake.getVisibility());
		assertTrue(music().isPlaying() && atmosphere().isPlaying());
		// Right after the alarm the music slider starts near 0, and 35 seconds of fading bring
		// both sliders to 100.
		assertTrue(((SeekBar) view(R.id.seekBar2)).getProgress() < 10);
		phone.run(35000);
		assertEquals(100, ((SeekBar) view(R.id.seekBar2)).getProgress());
		assertEquals(100, ((SeekBar) view(R.id.seekBar)).getProgress());
	}

	@Test
	public void wakeTimeThatHasPassedTodayIsTomorrow() throws Exception {
		setLocalHour(23);
		launch();
		chooseWakeTime(6, 30);
		// From 23:mm today, 6:30 tomorrow is 6 to 7 and a half hours away.
		waitFor(1500);
		assertTrue(((TextView) view(R.id.txtTime)).getText().toString().matches("[67]:\\d\\d:\\d\\d"));
	}

	@Test
	public void phoneInLandscapeGetsFullScreenPanelOtherwise400dp() {
		launch();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		LinearLayout slider = view(R.id.sliderLayout);
		activity.onConfigurationChanged(config);
		float density = activity.getResources().getDisplayMetrics().density;
		// The portrait panel height is 400dp rounded to pixels: at density 1.5 that is (int) (600
		// + 0.5) = 600, at 2.625 it is (int) 1050.5 = 1050.
		assertEquals((int) (400 * density + 0.5f), slider.getLayoutParams().height);

		// +land switches the qualifiers to landscape, and the panel then fills the display's
		// height and width.
		RuntimeEnvironment.setQualifiers("+land");
		config = new Configuration(activity.getResources().getConfiguration());
		activity.onConfigurationChanged(config);
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, slider.getLayoutParams().height);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, slider.getLayoutParams().width);
	}

	@Test
	public void landscapeStartGivesFullScreenPanelAndPageTapSlidesItDown() {
		RuntimeEnvironment.setQualifiers("+land");
		launch();
		LinearLayout slider = view(R.id.sliderLayout);
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, slider.getLayoutParams().height);
		// In landscape a tap on the page behind the panel slides it down.
		view(R.id.settinglayout).performClick();
		assertEquals(View.GONE, panel().getVisibility());
	}

	@Test
	public void leavingTheAppStopsBothServices() {
		launch();
		MediaPlayer music = music();
		MediaPlayer atmosphere = atmosphere();
		controller.pause().stop().destroy();
		phone.deliver();
		// After destroy and deliver, phone holds neither service, and both players have been
		// released into the END state.
		assertTrue(phone.music == null && phone.atmosphere == null);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(atmosphere).getState());
	}
}

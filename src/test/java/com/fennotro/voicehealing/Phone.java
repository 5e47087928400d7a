package com.fennotro.voicehealing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Does the phone's part for the app under Robolectric, and no more: it hands each intent that the
 * app sends with startService/stopService to the real services (one instance each, created on the
 * first intent, then onStartCommand), gives ShadowMediaPlayer media info so that audio opens, and
 * gives the app shared storage for its obb folder.
 */
public class Phone {
	/** Length of every track, in milliseconds of the looper's clock. */
	public static final int TRACK_MILLIS = 60000;

	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	public ServiceController<MusicService> music;
	public ServiceController<AtmosphereSoundService> atmosphere;
	private int startId;

	public Phone() {
		// Frames follow the looper's clock, as a phone's follow real time; otherwise the endless
		// slideshow would run its frames without end whenever the looper idles.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// Shared storage, which holds the app's obb folder.
		ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("sdcard"), Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
			}
		});
	}

	/** Delivers every intent that the app has sent so far. */
	public void deliver() {
		Intent intent;
		while ((intent = application.getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(MusicService.class.getName())) {
				if (music == null) music = Robolectric.buildService(MusicService.class).create();
				music.withIntent(intent).startCommand(0, ++startId);
			} else {
				if (atmosphere == null) atmosphere = Robolectric.buildService(AtmosphereSoundService.class).create();
				atmosphere.withIntent(intent).startCommand(0, ++startId);
			}
		}
		while ((intent = application.getNextStoppedService()) != null) {
			if (intent.getComponent().getClassName().equals(MusicService.class.getName())) {
				if (music != null) music.destroy();
				music = null;
			} else {
				if (atmosphere != null) atmosphere.destroy();
				atmosphere = null;
			}
		}
	}

	/** Runs the main looper for the given time, delivering the app's intents as they come. */
	public void run(long millis) {
		deliver();
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			deliver();
		}
	}

	/** The player that a service holds now. */
	public static MediaPlayer player(Object service) {
		try {
			Field field = service.getClass().getDeclaredField("player");
			field.setAccessible(true);
			return (MediaPlayer) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

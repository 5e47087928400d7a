/*
 * Drives each service straight through its controller, with no Phone, sending command intents and
 * moving the main looper's clock by hand so each fade step falls at a known time. Fades are read
 * from the shared GlobalVars.volumeLevel and from the service's player, so the fade helpers set
 * volumeLevel first. Command 2 with the fadeout flag and command 1 with the fadein flag start the
 * fades.
 */
package com.fennotro.voicehealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The services' one-second fade steps, from their first step to their end, and their stop and restart. */
public class ServiceFadeTest extends AppTest {

	/**
	 * With 0 this runs only the tasks due now, such as the first fade step, without moving the
	 * clock.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Each command goes out with start id 1; the command travels as an int extra and the flag as a
	 * boolean extra.
	 */
	private static void send(ServiceController<? extends Service> service, int command, String flag) {
		service.withIntent(new Intent().putExtra("command", command).putExtra(flag, true)).startCommand(0, 1);
	}

	private void fadeOutPausesAtZeroAfter25Steps(ServiceController<? extends Service> service, BooleanSupplier paused) {
		GlobalVars.volumeLevel = 100;
		send(service, 2, "fadeout");
		idleFor(0);
		// 100/30 a step, truncated: 96, 92, ... 4 after 24 steps, one a second.
		assertEquals(96, GlobalVars.volumeLevel);
		// 96 at the start, then 23 more one-second steps of 4 give 96 - 23 * 4 = 4.
		idleFor(23000);
		assertEquals(4, GlobalVars.volumeLevel);
		// At 4 the service still plays; only the 25th step, which reaches 0, pauses it.
		assertFalse(paused.getAsBoolean());
		assertTrue(Phone.player(service.get()).isPlaying());
		idleFor(1000);
		assertEquals(0, GlobalVars.volumeLevel);
		assertTrue(paused.getAsBoolean());
		assertFalse(Phone.player(service.get()).isPlaying());
	}

	private void fadeInReachesFullAfter34StepsAndStops(ServiceController<? extends Service> service) {
		GlobalVars.volumeLevel = 40;
		send(service, 1, "fadein");
		idleFor(0);
		// From 0: 3, 6, ... 99 after 33 steps, then 100 (clamped from 102).
		assertEquals(3, GlobalVars.volumeLevel);
		// 3 at the start plus 32 steps of 3 gives 99.
		idleFor(32000);
		assertEquals(99, GlobalVars.volumeLevel);
		idleFor(1000);
		assertEquals(100, GlobalVars.volumeLevel);
		assertEquals(1.0f, shadowOf(Phone.player(service.get())).getLeftVolume(), 0.001f);
		// After reaching full the fade has ended, so a level set by hand stays unchanged for the
		// next three seconds.
		GlobalVars.volumeLevel = 50;
		idleFor(3000);
		assertEquals(50, GlobalVars.volumeLevel);
	}

	@Test
	public void fadeOutStepsDownAndPausesAtZero() {
		fadeOutPausesAtZeroAfter25Steps(Robolectric.buildService(MusicService.class).create(), MusicService::isPaused);
		fadeOutPausesAtZeroAfter25Steps(Robolectric.buildService(AtmosphereSoundService.class).create(), AtmosphereSoundService::isPaused);
	}

	@Test
	public void fadeInStepsUpToFullAndStops() {
		fadeInReachesFullAfter34StepsAndStops(Robolectric.buildService(MusicService.class).create());
		fadeInReachesFullAfter34StepsAndStops(Robolectric.buildService(AtmosphereSoundService.class).create());
	}

	private void laterFadeReplacesTheRunningOne(ServiceController<? extends Service> service, BooleanSupplier paused) {
		GlobalVars.volumeLevel = 100;
		send(service, 2, "fadeout");
		// After five seconds of fading out, a fade in begins. The 40 seconds cover its 34 steps,
		// so full volume with no pause shows that the fade out stopped.
		idleFor(5000);
		send(service, 1, "fadein");
		idleFor(40000);
		assertEquals(100, GlobalVars.volumeLevel);
		assertFalse(paused.getAsBoolean());
		assertTrue(Phone.player(service.get()).isPlaying());
		send(service, 1, "fadein");
		idleFor(5000);
		// In reverse, 40 seconds cover the fade out's 25 steps, so it ends at 0 and pauses.
		send(service, 2, "fadeout");
		idleFor(40000);
		assertEquals(0, GlobalVars.volumeLevel);
		assertTrue(paused.getAsBoolean());
	}

	@Test
	public void laterFadeReplacesTheRunningOne() {
		laterFadeReplacesTheRunningOne(Robolectric.buildService(MusicService.class).create(), MusicService::isPaused);
		laterFadeReplacesTheRunningOne(Robolectric.buildService(AtmosphereSoundService.class).create(), AtmosphereSoundService::isPaused);
	}

	@Test
	public void stoppedMidFadeAndRestartedWithoutIntent() {
		for (ServiceController<? extends Service> service : Arrays.asList(Robolectric.buildService(MusicService.class).create(), Robolectric.buildService(AtmosphereSoundService.class).create())) {
			// The system restarts a killed sticky service with no intent; it plays on.
			service.get().onStartCommand(null, 0, 1);
			assertTrue(Phone.player(service.get()).isPlaying());
			send(service, 2, "fadeout");
			idleFor(0);
			// Destroying the service once the first fade-out step has run leaves later steps
			// possibly still posted. Idling afterwards runs them, and the test passes only if none
			// throws.
			service.destroy();
			idleFor(3000);
		}
	}
}

package com.fennotro.voicehealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fennotro.voicehealing.util.PaidStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class PurchaseTest extends AppTest {

	/**
	 * Returns the most recently shown alert dialog, so each call must come after the click that
	 * opens the dialog being checked.
	 */
	private AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void fullVersionButtonAndLockedRowStartThePurchaseThatStaysUnpaid() {
		launch();
		view(R.id.button).performClick();
		assertEquals(View.VISIBLE, view(R.id.screen_wait).getVisibility());
		phone.run(1000);
		assertEquals(View.GONE, view(R.id.screen_wait).getVisibility());

		ListView tracks = view(R.id.listView);
		tracks.performItemClick(null, 2, 2);
		AlertDialog prompt = latestDialog();
		assertEquals("Do you want to purchase pro version pack?", shadowOf(prompt).getMessage().toString());
		// Declining starts no purchase flow, so this prompt adds nothing to the purchase count
		// checked below.
		prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		phone.run(1000);
		assertFalse(prompt.isShowing());
		assertEquals(View.GONE, view(R.id.screen_wait).getVisibility());

		((ListView) view(R.id.listView2)).performItemClick(null, 1, 1);
		latestDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		phone.run(1000);
		// Both the button and the row asked the store for the full version.
		assertEquals(2, ShadowLog.getLogsForTag("IabHelper").stream().filter(log -> log.msg.startsWith("Purchase of " + MainActivity.SKU_PREMIUM)).count());
		assertEquals(View.GONE, view(R.id.screen_wait).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.button).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
		assertFalse(GlobalVars.isPurchased);
	}

	@Test
	public void ownedFullVersionRemovesAdAndButtonAndOffersTheDownload() {
		// This must come before launch: the inventory query answers with the store that this
		// fills, and that answer is what marks the premium SKU owned.
		PaidStore.own(MainActivity.SKU_PREMIUM);
		launch();
		phone.run(1000);
		assertEquals(View.GONE, view(R.id.adView).getVisibility());
		assertEquals(View.GONE, view(R.id.button).getVisibility());
		assertTrue(GlobalVars.isPurchased);

		AlertDialog download = latestDialog();
		assertEquals("Download remaining audio now!", shadowOf(download).getMessage().toString());
		download.getButton(Dialog.BUTTON_NEUTRAL).performClick();
		phone.run(1000);
		assertTrue(MusicService.isPaused() && AtmosphereSoundService.isPaused());
		// getNextStartedActivity takes the intent off the queue, so the later check sees only the
		// intent from the second download prompt.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SampleDownloaderActivity.class.getName(), started.getComponent().getClassName());

		// Without the expansion file a paid row offers the download too.
		((ListView) view(R.id.listView)).performItemClick(null, 3, 3);
		assertEquals("Download remaining audio now!", shadowOf(latestDialog()).getMessage().toString());
		latestDialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();
		phone.run(1000);
		assertEquals(SampleDownloaderActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}

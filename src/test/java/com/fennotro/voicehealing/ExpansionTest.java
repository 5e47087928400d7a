/*
 * Checks the expansion file path end to end with a real zip written into the obb folder. makeObb
 * writes each music track and the first atmosphere sound as stored entries whose bytes are their
 * padded names, plus one compressed entry. The Before hook makes a player's data source read those
 * bytes from the descriptor and offset it was given, so assertPlaying can tell exactly which entry
 * a player opened. The tests cover ZipResourceFile's offsets directly, playback of paid tracks
 * through the services, and players whose entries fail to open.
 */
package com.fennotro.voicehealing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.fennotro.voicehealing.util.PaidStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExpansionTest extends AppTest {
	/**
	 * Every made entry is exactly this long; the stored entries' declared size and the data source
	 * transform both depend on it.
	 */
	private static final int AUDIO_BYTES = 40;

	/** The bytes of the made audio entry of that name: its name, padded. */
	static byte[] audio(String name) {
		// Left-justified to 40 characters with spaces: for "4. Voyage.mp3" that is "audio:4.
		// Voyage.mp3", 19 characters, plus 21 spaces. A name longer than 34 characters would give
		// more than 40 bytes.
		return String.format("%-" + AUDIO_BYTES + "s", "audio:" + name).getBytes();
	}

	/** Makes the main expansion file: every track stored, and one compressed entry. */
	static byte[] makeObb(File file) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		String[] names = new String[GlobalVars.soundfilesname.length + 1];
		System.arraycopy(GlobalVars.soundfilesname, 0, names, 0, GlobalVars.soundfilesname.length);
		names[names.length - 1] = GlobalVars.soundfilesnameAtm[0];
		for (String name : names) {
			ZipEntry entry = new ZipEntry("audiofiles/" + name);
			// ZipOutputStream requires the size and CRC of a stored entry to be set before
			// putNextEntry, so both are computed from the entry's bytes first.
			entry.setMethod(ZipEntry.STORED);
			CRC32 crc = new CRC32();
			crc.update(audio(name));
			entry.setCrc(crc.getValue());
			entry.setSize(AUDIO_BYTES);
			zip.putNextEntry(entry);
			zip.write(audio(name));
		}
		// No method is set, so this entry is deflated and ZipResourceFile keeps no offset for it.
		zip.putNextEntry(new ZipEntry("audiofiles/compressed.mp3"));
		zip.write(audio("compressed.mp3"));
		zip.close();
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	private static File obbFile() {
		Context context = RuntimeEnvironment.getApplication();
		// Written out in full; the first test's lookup only finds the file after makeObb if
		// getMainExpansionFile builds this same name.
		return new File(context.getObbDir(), "main.3.com.fennotro.voicehealing.obb");
	}

	@Before
	public void playersShowWhatTheyRead() {
		// A player's data source reads as the entry bytes at the offset that it was handed.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// Reads AUDIO_BYTES at the handed offset, so a descriptor with a wrong start offset
			// produces other bytes and the comparison in assertPlaying fails.
			ByteBuffer bytes = ByteBuffer.allocate(AUDIO_BYTES);
			try {
				new FileInputStream(fd).getChannel().read(bytes, offset);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			return new String(bytes.array());
		});
	}

	private static void assertPlaying(String name, MediaPlayer player) {
		// The data source string is what the transform read, so it equals audio(name) only when
		// the player was handed that entry at its correct offset.
		assertEquals(new String(audio(name)), ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
		assertEquals(true, player.isPlaying());
	}

	@Test
	public void entriesAreHandedOutInPlaceAtTheirOffsetAndLength() throws IOException {
		// AppTest deleted the file before this test, so before makeObb the lookup returns null.
		assertNull(APKExpansionSupport.getAPKExpansionZipFile(RuntimeEnvironment.getApplication(), GlobalVars.versionCode, 0));
		makeObb(obbFile());
		ZipResourceFile zip = APKExpansionSupport.getAPKExpansionZipFile(RuntimeEnvironment.getApplication(), GlobalVars.versionCode, 0);

		AssetFileDescriptor voyage = zip.getAssetFileDescriptor("audiofiles/4. Voyage.mp3");
		assertEquals(AUDIO_BYTES, voyage.getLength());
		byte[] read = new byte[AUDIO_BYTES];
		RandomAccessFile file = new RandomAccessFile(obbFile(), "r");
		// Reading the plain file at the descriptor's start offset must give the entry's own bytes,
		// which checks the local header arithmetic in readStoredOffsets.
		file.seek(voyage.getStartOffset());
		file.readFully(read);
		file.close();
		assertArrayEquals(audio("4. Voyage.mp3"), read);

		InputStream compressed = zip.getInputStream("audiofiles/compressed.mp3");
		assertArrayEquals(audio("compressed.mp3"), compressed.readAllBytes());
		// The compressed entry can still be read as a stream but, having no stored offset, gets no
		// descriptor.
		assertNull(zip.getAssetFileDescriptor("audiofiles/compressed.mp3"));
		assertNull(zip.getAssetFileDescriptor("audiofiles/missing.mp3"));
		assertNull(zip.getInputStream("audiofiles/missing.mp3"));
	}

	@Test
	public void paidTracksPlayFromTheExpansionFileAndFollowOneAnother() throws IOException {
		// Owned, and known to be since an earlier start: the services start before the store answers.
		PaidStore.own(MainActivity.SKU_PREMIUM);
		GlobalVars.isPurchased = true;
		makeObb(obbFile());
		launch();
		assertPlaying("1. Beauty.mp3", Phone.player(phone.music.get()));
		assertPlaying("snowstorm.mp3", Phone.player(phone.atmosphere.get()));

		((SeekBar) view(R.id.seekBar2)).setProgress(60);
		((ListView) view(R.id.listView)).performItemClick(null, 3, 3);
		// After deliver, row 3 plays the fourth track, with the slider's 60 applied as a volume of
		// 0.6.
		phone.deliver();
		MediaPlayer voyage = Phone.player(phone.music.get());
		assertPlaying("4. Voyage.mp3", voyage);
		assertEquals(0.6f, shadowOf(voyage).getLeftVolume(), 0.001f);

		// Running past the track's length makes the music service go on to the next track.
		phone.run(Phone.TRACK_MILLIS + 500);
		assertPlaying("5. Calm.mp3", Phone.player(phone.music.get()));

		((Switch) view(R.id.switchMusic)).setChecked(true);
		phone.deliver();
		// With the music switch on, the end of the track starts the same track again.
		shadowOf(Phone.player(phone.music.get())).invokeCompletionListener();
		assertPlaying("5. Calm.mp3", Phone.player(phone.music.get()));

		((Switch) view(R.id.switchMusic)).setChecked(false);
		((ListView) view(R.id.listView)).performItemClick(null, 9, 9);
		phone.deliver();
		assertPlaying("10. Melody.mp3", Phone.player(phone.music.get()));
		// The track of the last row is followed by the first one.
		shadowOf(Phone.player(phone.music.get())).invokeCompletionListener();
		assertPlaying("1. Beauty.mp3", Phone.player(phone.music.get()));

		((ListView) view(R.id.listView2)).performItemClick(null, 0, 0);
		phone.deliver();
		// The atmosphere service likewise starts snowstorm.mp3 again when it ends.
		shadowOf(Phone.player(phone.atmosphere.get())).invokeCompletionListener();
		assertPlaying("snowstorm.mp3", Phone.player(phone.atmosphere.get()));
	}

	@Test
	public void entriesThatFailToOpenLeaveWorkingPlayers() throws IOException {
		PaidStore.own(MainActivity.SKU_PREMIUM);
		GlobalVars.isPurchased = true;
		makeObb(obbFile());
		// Each of these entries' data sources throws an IOException when set; the key is the same
		// string the transform produces for that entry.
		for (String name : new String[] {GlobalVars.soundfilesname[0], GlobalVars.soundfilesname[1], GlobalVars.soundfilesnameAtm[0]})
			ShadowMediaPlayer.addException(DataSource.toDataSource(new String(audio(name))), new IOException("unreadable"));
		// The first tracks can't be opened at the start or by the selection of row 0: the free ones play.
		launch();
		assertEquals(R.raw.voiceofnature, shadowOf(Phone.player(phone.music.get())).getSourceResId());
		assertEquals(R.raw.snowstorm, shadowOf(Phone.player(phone.atmosphere.get())).getSourceResId());
		assertTrue(Phone.player(phone.music.get()).isPlaying() && Phone.player(phone.atmosphere.get()).isPlaying());
		// Nor can the tracks that follow them, so the ended players stay and take the next commands.
		phone.run(Phone.TRACK_MILLIS + 500);
		// Pause and play commands must still reach the players left after the failed openings, so
		// both play again after the two clicks.
		view(R.id.toggleButton).performClick();
		phone.deliver();
		view(R.id.toggleButton).performClick();
		phone.deliver();
		assertTrue(Phone.player(phone.music.get()).isPlaying() && Phone.player(phone.atmosphere.get()).isPlaying());
		// Tearing the activity down while those players are in use must go through as well.
		controller.pause().stop().destroy();
		phone.deliver();
	}
}

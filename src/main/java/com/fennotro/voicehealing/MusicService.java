/*
 * Plays background audio in a started service, using tracks from the purchased expansion file when
 * GlobalVars provides one and the bundled raw resource otherwise. onCreate builds and starts the
 * first player. Each later startService intent carries a code under the "command" extra, which
 * onStart dispatches to play, pause, change track, toggle looping or set volume. Fades run on
 * MyHandler, which steps the shared GlobalVars.volumeLevel once a second and pushes it to the
 * player. MyOnCompletionListener replaces the player when a track ends, and every rebuild
 * reattaches the listener and the looping flag.
 */
package com.fennotro.voicehealing;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class MusicService extends Service {

	/**
	 * Command codes read from the "command" extra by onStart; a missing extra is treated as
	 * CMD_PLAY.
	 */
	public static final int CMD_PLAY = 1;
	public static final int CMD_PAUSE = 2;
	public static final int CMD_CHANGESONG = 3;
	public static final int CMD_SETLOOPING = 4;
	public static final int CMD_SETVOLUME = 5;
	
	/**
	 * Intent extra keys; "volume" carries an int on the 0 to 100 scale that is divided by 100
	 * before reaching MediaPlayer.
	 */
	public static final String sCOMMAND = "command";
	public static final String sSONGID = "songid";
	public static final String sLOOPING = "looping";
	public static final String sVOLUME = "volume";
	public static final String sFADEIN = "fadein";
	public static final String sFADEOUT = "fadeout";
	
	/**
	 * Message codes for MyHandler, sent as msg.what.
	 */
	public static final int FADEIN = 1;
	public static final int FADEOUT = 2;
	
	private MediaPlayer player;
	/**
	 * Static so isPaused() can report state without a service instance; set true only once the
	 * player has actually been paused.
	 */
	private static boolean isPaused=false;
	private MyHandler fadeHandler;
	
	/**
	 * Fade length in one-second steps; fadeinDelta is 100/30, about 3.33 points per step, while
	 * fadeoutDelta is computed in fadeOut from the current level.
	 */
	public static final int SECS = 30;
	public static float fadeinDelta = (1.0f*100)/SECS;
	public static float fadeoutDelta;
	
	/**
	 * Changed only by CMD_SETLOOPING; decides whether the completion listener repeats the current
	 * track or advances.
	 */
	private boolean isLooping=false;
	/**
	 * Index into GlobalVars.soundfilesname of the track the player holds.
	 */
	private int trackIndex = 0;
	private MyOnCompletionListener completionListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		trackIndex = 0;

		completionListener = new MyOnCompletionListener();
		// Expansion playback needs both a purchase and an opened expansion file; otherwise, or
		// when its entry can't be opened, the bundled track plays.
		if (GlobalVars.isPurchased && (GlobalVars.expansionFile!=null))
		{
			try {
				GlobalVars.expansionFile.getInputStream("audiofiles/" +GlobalVars.soundfilesname[trackIndex]);
				AssetFileDescriptor asd = GlobalVars.expansionFile.getAssetFileDescriptor("audiofiles/" + GlobalVars.soundfilesname[trackIndex]);
				if(asd!=null)
				{
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// The offset and length select the entry's bytes inside the expansion file, so
					// setDataSource plays them as if they were a separate file.
					player.setDataSource(asd.getFileDescriptor(), asd.getStartOffset(), asd.getLength());
					asd.close();
					player.setLooping(GlobalVars.looping);
					player.setOnCompletionListener(completionListener);
					// prepare() blocks until the source is ready, and start() is only valid after
					// it.
					player.prepare();
					player.start();
				}
			} catch (IOException e) {
				if (player!=null) player.release();
				player = null;
				e.printStackTrace();
			}
		}
		if (player==null)
		{
			// MediaPlayer.create returns an already prepared player, so start() can follow
			// directly.
			player = MediaPlayer.create(this, R.raw.voiceofnature);
			player.setLooping(GlobalVars.looping);
			player.setOnCompletionListener(completionListener);
			player.start();
		}
		// Created on the thread running onCreate, so fade messages run on that thread's looper.
		fadeHandler = new MyHandler();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		fadeHandler.removeCallbacksAndMessages(null);
		
		// The field is cleared after release so the released object is not reused.
		player.stop();
		player.release();
		player = null;
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		// A sticky service that the system restarts gets no intent; the player that onCreate
		// started plays on.
		if (intent==null) return;
		int command = intent.getIntExtra(sCOMMAND, CMD_PLAY);
		switch (command) {
			case CMD_PLAY:
				Log.d("VOICE HEALING", "PLAY command received");
				boolean fadein = intent.getBooleanExtra(sFADEIN, false);
				// Playback starts first and the volume ramps up from 0, so the sound begins
				// silent.
				if (fadein) {
					player.start();
					isPaused = false;
					fadeIn();
				}
				else
				{
					player.start();
					isPaused = false;
				}				
				break;
			case CMD_PAUSE:
				Log.d("VOICE HEALING", "PAUSE command received");
				boolean fadeout = intent.getBooleanExtra(sFADEOUT, false);
				// With a fade, the pause is deferred: MyHandler pauses the player and sets
				// isPaused once the volume reaches 0.
				if (fadeout) {
					fadeOut();
				}
				else
				{
					player.pause();
					isPaused = true;
				}
				break;
			case CMD_CHANGESONG:
				Log.d("VOICE HEALING", "CHANGESONG command received");
				// Track changes are ignored when only the bundled track is available.
				if (!GlobalVars.isPurchased || (GlobalVars.expansionFile==null)) return;
				// The loop leaves trackIndex equal to id when id is a valid index; for example, id
				// 2 with five names stops at 2.
				int id = intent.getIntExtra(sSONGID, trackIndex);
				trackIndex = 0;
				for (int i=0;i<GlobalVars.soundfilesname.length;i++) {
					if (i==id) {
						break;
					} else {
						trackIndex++;
					}
				}
				
				// The old player is released only once the new one is prepared, so a track that
				// can't be opened leaves it playing.
				MediaPlayer oldPlayer = player;
				try {
					GlobalVars.expansionFile.getInputStream("audiofiles/" +GlobalVars.soundfilesname[trackIndex]);
					AssetFileDescriptor asd = GlobalVars.expansionFile.getAssetFileDescriptor("audiofiles/" + GlobalVars.soundfilesname[trackIndex]);
					if(asd!=null)
					{
						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(asd.getFileDescriptor(), asd.getStartOffset(), asd.getLength());
						asd.close();
						// Reapplies the shared level so the new track keeps the current loudness.
						player.setVolume(GlobalVars.volumeLevel/100.0f, GlobalVars.volumeLevel/100.0f);
						player.setLooping(isLooping);
						player.setOnCompletionListener(completionListener);
						player.prepare();
						oldPlayer.stop();
						oldPlayer.release();
						player.start();
					}
					isPaused = false;
				} catch (IOException e) {
					if (player!=oldPlayer) player.release();
					player = oldPlayer;
					e.printStackTrace();
				}
				break;
			case CMD_SETLOOPING:
				// A missing extra keeps the current setting.
				isLooping = intent.getBooleanExtra(sLOOPING, isLooping);
				player.setLooping(isLooping);
				Log.d("VOICE HEALING", "SETLOOPING command received. Looping: "+isLooping);
				break;
			case CMD_SETVOLUME:
				// The value maps to MediaPlayer's 0.0 to 1.0 gain, so 40 becomes 0.4 on both
				// channels; GlobalVars.volumeLevel is left unchanged.
				int volume = intent.getIntExtra(sVOLUME, 100);
				player.setVolume(volume/100.0f, volume/100.0f);
				Log.d("VOICE HEALING", "SETVOLUME volume: "+volume);
				break;
			default:
				break;
		}
	}
	
	public void fadeOut() {
		// The step size scales with the starting level, so the fade takes about SECS steps. From
		// 100 the delta is 3.33, and the int truncation gives 96, 92 and so on, reaching 0 after
		// 25 steps. A fade still running stops.
		fadeHandler.removeCallbacksAndMessages(null);
		fadeoutDelta = (1.0f*GlobalVars.volumeLevel)/SECS;
		fadeHandler.sendEmptyMessage(FADEOUT);
	}

	public void fadeIn() {
		// A fade-in always runs from 0 up to 100, whatever the previous level; a fade still
		// running stops.
		fadeHandler.removeCallbacksAndMessages(null);
		GlobalVars.volumeLevel = 0;
		fadeHandler.sendEmptyMessage(FADEIN);
	}    

	// Steps the volume once per second until the fade is complete
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FADEIN:
					// The cast truncates, so from 0 the level runs 3, 6, 9 up to 99, then 102,
					// which is clamped to 100; that takes 34 one-second steps.
					GlobalVars.volumeLevel = (int) (GlobalVars.volumeLevel + fadeinDelta); 
					if (GlobalVars.volumeLevel > 100) GlobalVars.volumeLevel = 100;
					player.setVolume((float)GlobalVars.volumeLevel/100, (float)GlobalVars.volumeLevel/100);
					// Reposts itself one second later until full volume, which ends the chain.
					if (GlobalVars.volumeLevel < 100)
					{
						sendEmptyMessageDelayed(FADEIN, 1000);
					}
					Log.d("VOICE HEALING", "FADEIN");
					break;
				case FADEOUT:
					GlobalVars.volumeLevel = (int) (GlobalVars.volumeLevel - fadeoutDelta);
					if (GlobalVars.volumeLevel < 0) GlobalVars.volumeLevel = 0;
					player.setVolume((float)GlobalVars.volumeLevel/100, (float)GlobalVars.volumeLevel/100);
					// At 0 the chain ends and the player is paused rather than left playing
					// silently.
					if (GlobalVars.volumeLevel == 0)
					{
						player.pause();
						isPaused = true;
					}
					else 
					{
						sendEmptyMessageDelayed(FADEOUT, 1000);
					}
					Log.d("VOICE HEALING", "FADEOUT");
					break;
			}
		}
	}
	
	public static boolean isPaused() {
		return isPaused;
	}
	
    public class MyOnCompletionListener implements OnCompletionListener
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// With looping on, the same trackIndex is rebuilt and restarted; otherwise the index
			// advances first.
			if (isLooping)
			{
				Log.d("VOICE HEALING", "track "+trackIndex+" playing");
				
				// Each time, the finished player is discarded and a fresh one is built that
				// carries over the current volume and looping flag.
				if (!GlobalVars.isPurchased || (GlobalVars.expansionFile==null))
				{
					player.stop();
					player.release();
					player = MediaPlayer.create(MusicService.this, R.raw.voiceofnature);
					player.setVolume((float)GlobalVars.volumeLevel/100, (float)GlobalVars.volumeLevel/100);
					player.setLooping(isLooping);
					// Passing this makes the new player report back to the same listener.
					player.setOnCompletionListener(this);
					player.start();
				}
				else
				{
					// The finished player stays when the track can't be opened.
					MediaPlayer oldPlayer = player;
					try {
						GlobalVars.expansionFile.getInputStream("audiofiles/" +GlobalVars.soundfilesname[trackIndex]);
						AssetFileDescriptor asd = GlobalVars.expansionFile.getAssetFileDescriptor("audiofiles/" + GlobalVars.soundfilesname[trackIndex]);
						if(asd!=null)
						{
							player = new MediaPlayer();
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							player.setDataSource(asd.getFileDescriptor(), asd.getStartOffset(), asd.getLength());
							asd.close();
							player.setVolume((float)GlobalVars.volumeLevel/100, (float)GlobalVars.volumeLevel/100);
							player.setLooping(isLooping);
							player.setOnCompletionListener(this);
							player.prepare();
							oldPlayer.stop();
							oldPlayer.release();
							player.start();
						}
					} catch (IOException e) {
						if (player!=oldPlayer) player.release();
						player = oldPlayer;
						e.printStackTrace();
					}
				}
				isPaused = false;
			}
			else
			{
				// Wraps past the last name: with 3 names, index 2 becomes 3, which equals the
				// length and resets to 0.
				trackIndex++;
				if (trackIndex == GlobalVars.soundfilesname.length) trackIndex = 0;
				Log.d("VOICE HEALING", "Next track "+trackIndex+" playing");
				
				if (!GlobalVars.isPurchased || (GlobalVars.expansionFile==null))
				{
					player.stop();
					player.release();
					player = MediaPlayer.create(MusicService.this, R.raw.voiceofnature);
					player.setVolume((float)GlobalVars.volumeLevel/100, (float)GlobalVars.volumeLevel/100);
					player.setLooping(isLooping);
					player.setOnCompletionListener(this);
					player.start();
				}
				else
				{
					// The finished player stays when the track can't be opened.
					MediaPlayer oldPlayer = player;
					try {
						GlobalVars.expansionFile.getInputStream("audiofiles/" +GlobalVars.soundfilesname[trackIndex]);
						AssetFileDescriptor asd = GlobalVars.expansionFile.getAssetFileDescriptor("audiofiles/" + GlobalVars.soundfilesname[trackIndex]);
						if(asd!=null)
						{
							player = new MediaPlayer();
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							player.setDataSource(asd.getFileDescriptor(), asd.getStartOffset(), asd.getLength());
							asd.close();
							player.setVolume((float)GlobalVars.volumeLevel/100, (float)GlobalVars.volumeLevel/100);
							player.setLooping(isLooping);
							player.setOnCompletionListener(this);
							player.prepare();
							oldPlayer.stop();
							oldPlayer.release();
							player.start();
						}
					} catch (IOException e) {
						if (player!=oldPlayer) player.release();
						player = oldPlayer;
						e.printStackTrace();
					}
				}
				isPaused = false;
			}
		}
	}
}

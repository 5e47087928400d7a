/*
 * Plays a looping background sound in a started Service, either from an entry in the expansion
 * archive or, when that is unavailable, from the bundled raw resource. Callers send Intents whose
 * "command" extra picks play, pause, track change, looping or volume, and onStart acts on the
 * single MediaPlayer. Fades run on MyHandler, which reposts itself once a second and changes the
 * shared GlobalVars.volumeLevel. MyOnCompletionListener rebuilds the player whenever a track ends,
 * so trackIndex, isLooping and the player field are shared by onStart, the handler and the
 * listener.
 */
package com.fennotro.voicehealing;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class AtmosphereSoundService extends Service{
	
	// action to perform
	final static public String sCOMMAND = "command";
	/**
	 * Command codes read from the sCOMMAND extra; an Intent without that extra is handled as
	 * CMD_PLAY.
	 */
	final static public int CMD_PLAY = 1, CMD_PAUSE = 2, CMD_CHANGESONG = 3, CMD_SETLOOPING = 4, CMD_SETVOLUME = 5;
	// song id to play if command is CMD_CHANGESONG
	final static public String sSONGID = "songid";
	// fading in flag for CMD_PLAY and fading out flag for CMD_PAUSE
	final static public String sFADEIN = "fadein", sFADEOUT = "fadeout";
	// flag to set whether the current song will loop. Used only when command is CMD_SETLOOPING
	final static public String sLOOPING = "looping";
	final static public String sVOLUME = "volume";
	
	/**
	 * Created at the end of onCreate, so the fade commands handled in onStart can rely on it being
	 * present.
	 */
	private MyHandler fadeHandler;
	
	private MediaPlayer player;
	
	private boolean isLooping = false;
	
	/**
	 * About 3.33 per one-second step, on a 0 to 100 scale.
	 */
	public static float fadeinDelta = 1*100/30f;
	/**
	 * Set by fadeOut from the level at the moment fading starts, so the number of steps does not
	 * depend on the starting volume.
	 */
	public static float fadeoutDelta;
	public static final int SECS = 30;
	public static final int FADEIN = 1;
	public static final int FADEOUT = 2;
	
	/**
	 * Index into GlobalVars.soundfilesnameAtm, chosen by CMD_CHANGESONG and advanced by the
	 * completion listener.
	 */
	private int trackIndex = 0;
	private MyOnCompletionListener completionListener;
	
	/**
	 * Static so that isPaused() can be read without a reference to the running service.
	 */
	private static boolean isPaused = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is controlled only through the Intents
		// delivered to onStart.
		return null;
	}

	@Override
	public void onCreate() {
		trackIndex = 0;
		completionListener = new MyOnCompletionListener();
		
		
		// The archive entry is used only when the purchase flag is set and the archive handle
		// exists; otherwise, or when the entry can't be opened, the bundled raw resource is
		// played.
		if(GlobalVars.isPurchased && GlobalVars.expansionFile != null) {
			try {
				GlobalVars.expansionFile.getInputStream("audiofiles/"+GlobalVars.soundfilesnameAtm[trackIndex]);
				AssetFileDescriptor asd = GlobalVars.expansionFile.getAssetFileDescriptor("audiofiles/"+GlobalVars.soundfilesnameAtm[trackIndex]);
				if (asd!=null) {
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// The offset and length restrict playback to this entry's bytes inside the
					// archive's file.
					player.setDataSource(asd.getFileDescriptor(), asd.getStartOffset(), asd.getLength());
					asd.close();
					player.setLooping(GlobalVars.looping);	
					// The first player starts at half volume whatever GlobalVars.volumeLevel
					// holds.
					player.setVolume(0.5f, 0.5f);
					player.setOnCompletionListener(completionListener);
					player.prepare();
					player.start();
				}
			} catch (IOException e) {
				if(player != null)
					player.release();
				player = null;
				e.printStackTrace();
			}
		}
		if(player == null) {
			player = MediaPlayer.create(this, R.raw.snowstorm);
			player.setLooping(GlobalVars.looping);		
			player.setVolume(0.5f, 0.5f);
			player.setOnCompletionListener(completionListener);
			player.start();
		}
		fadeHandler = new MyHandler();	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		fadeHandler.removeCallbacksAndMessages(null);
		player.stop();
		player.release();
		player = null;
	}

	
	@Override
	public void onStart(Intent intent, int startid) {
		// A sticky service that the system restarts gets no intent; the player that onCreate
		// started plays on.
		if(intent == null)
			return;
		int command = intent.getIntExtra(sCOMMAND, CMD_PLAY);
		switch(command) {
		case CMD_PLAY:
			Log.d(GlobalVars.APPTAG, "PLAY command received");
			boolean fadein = intent.getBooleanExtra(sFADEIN, false);
			if(fadein) {
				player.start();
				isPaused = false;
				// Playback restarts at the current volume, then the first queued fade step drops
				// the level to about 3 and raises it from there.
				fadeIn();				
			}
			else {
				player.start();
				isPaused = false;
			}
			break;
		case CMD_PAUSE:
			Log.d(GlobalVars.APPTAG, "PAUSE command received");
			boolean fadeout = intent.getBooleanExtra(sFADEOUT, false);
			if(fadeout) {
				// The player keeps running here; the handler pauses it and sets isPaused once the
				// level reaches 0.
				fadeOut();				
			}
			else {
				player.pause();
				isPaused = true;
			}
			break;
		case CMD_CHANGESONG:
			Log.d(GlobalVars.APPTAG, "CHANGESONG command received");
			if(GlobalVars.isPurchased && GlobalVars.expansionFile != null) {
				int id = intent.getIntExtra(sSONGID, trackIndex);
				// The loop leaves trackIndex equal to id when id is between 0 and length - 1.
				for(trackIndex = 0; trackIndex < GlobalVars.soundfilesnameAtm.length; trackIndex++) {
					if(trackIndex == id)
						break;
				}
				// The old player is released once the new one is prepared, so an entry that can't be
				// opened leaves it in place; the new one takes GlobalVars.volumeLevel and the
				// current isLooping.
				MediaPlayer oldPlayer = player;
				try {
					GlobalVars.expansionFile.getInputStream("audiofiles/"+GlobalVars.soundfilesnameAtm[trackIndex]);
					AssetFileDescriptor asd = GlobalVars.expansionFile.getAssetFileDescriptor("audiofiles/"+GlobalVars.soundfilesnameAtm[trackIndex]);
					if (asd!=null) {
						player = new MediaPlayer();
						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(asd.getFileDescriptor(), asd.getStartOffset(), asd.getLength());
						asd.close();
						player.setVolume(GlobalVars.volumeLevel/100f, GlobalVars.volumeLevel/100f);	
						player.setLooping(isLooping);
						player.setOnCompletionListener(completionListener);
						player.prepare();
						oldPlayer.stop();
						oldPlayer.release();
						player.start();
					}
					isPaused = false;
				} catch (IOException e) {
					if(player != oldPlayer)
						player.release();
					player = oldPlayer;
					e.printStackTrace();
				}
			}
			break;
		case CMD_SETLOOPING:
			isLooping = intent.getBooleanExtra(sLOOPING, isLooping);
			// Players built later by CMD_CHANGESONG or the completion listener also take this
			// isLooping value.
			player.setLooping(isLooping);
			Log.d(GlobalVars.APPTAG, "SETLOOPING command received. Looping: " + isLooping);
			break;
		case CMD_SETVOLUME:
			// The value is a percentage with a default of 100; it is not stored in
			// GlobalVars.volumeLevel, so a later fade or track change uses the stored level
			// instead.
			int volume = intent.getIntExtra(sVOLUME, 100);
			player.setVolume(volume/100f, volume/100f);
			Log.d(GlobalVars.APPTAG, "SETVOLUME volume: " + volume);
			break;
		}
	}
	
	
	public void fadeOut(){
		// Start lowering the volume, reaching 0 after SECS one-second steps; a fade still
		// running stops
		fadeHandler.removeCallbacksAndMessages(null);
		fadeoutDelta = (1f*GlobalVars.volumeLevel)/SECS;	
		fadeHandler.sendEmptyMessage(FADEOUT);		
	}
	
	public void fadeIn(){
		// Start increasing the volume from 0; a fade still running stops
		fadeHandler.removeCallbacksAndMessages(null);
		GlobalVars.volumeLevel = 0;
		fadeHandler.sendEmptyMessage(FADEIN);
	}
	
	private class MyHandler extends Handler {		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case FADEIN:
				// volumeLevel is an int, so the compound assignment truncates: 0 + 3.33 becomes 3,
				// then 6, 9 and so on up to 99. The next step gives 102, which is clamped to 100,
				// so a full fade-in takes 34 steps.
				GlobalVars.volumeLevel += fadeinDelta;
				if(GlobalVars.volumeLevel > 100)
					GlobalVars.volumeLevel = 100;
				player.setVolume(GlobalVars.volumeLevel/100f, GlobalVars.volumeLevel/100f);
				// Reposting every second continues until the clamped level reaches 100.
				if(GlobalVars.volumeLevel < 100)
					sendEmptyMessageDelayed(FADEIN, 1*1000);
				Log.d("VOICE HEALING", "FADEIN");
				break;
			case FADEOUT:
				GlobalVars.volumeLevel -= fadeoutDelta;
				if(GlobalVars.volumeLevel < 0)
					GlobalVars.volumeLevel = 0;
				player.setVolume(GlobalVars.volumeLevel/100f, GlobalVars.volumeLevel/100f);
				// Once the level is clamped to 0, reposting stops and the player is paused.
				if(GlobalVars.volumeLevel == 0) {
					player.pause();
					isPaused = true;
				}
				else
					sendEmptyMessageDelayed(FADEOUT, 1*1000);
				Log.d("VOICE HEALING", "FADEOUT");
				break;
			}
		}
	}
	
	/**
	 * Runs when a track ends and replaces the finished player, either with the same track or with
	 * the next one.
	 */
	public class MyOnCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// When looping, the same trackIndex is rebuilt with a new player at the shared volume.
			if(isLooping) {
				Log.d(GlobalVars.APPTAG, "track " + trackIndex + " playing");
				if(GlobalVars.isPurchased && GlobalVars.expansionFile != null) {
					// The ended player stays when the entry can't be opened.
					MediaPlayer oldPlayer = player;
					try {
						GlobalVars.expansionFile.getInputStream("audiofiles/"+GlobalVars.soundfilesnameAtm[trackIndex]);
						AssetFileDescriptor asd = GlobalVars.expansionFile.getAssetFileDescriptor("audiofiles/"+GlobalVars.soundfilesnameAtm[trackIndex]);
						if (asd!=null) {
							player = new MediaPlayer();
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							player.setDataSource(asd.getFileDescriptor(), asd.getStartOffset(), asd.getLength());
							asd.close();
							player.setVolume(GlobalVars.volumeLevel/100f, GlobalVars.volumeLevel/100f);	
							player.setLooping(isLooping);
							player.setOnCompletionListener(this);
							player.prepare();
							oldPlayer.stop();
							oldPlayer.release();
							player.start();
						}
					} catch (IOException e) {
						if(player != oldPlayer)
							player.release();
						player = oldPlayer;
						e.printStackTrace();
					}
				}
				else {
					player.stop();
					player.release();
					player = MediaPlayer.create(AtmosphereSoundService.this, R.raw.snowstorm);
					player.setVolume(GlobalVars.volumeLevel/100f, GlobalVars.volumeLevel/100f);
					player.setLooping(isLooping);
					player.setOnCompletionListener(this);
					player.start();
				}
				isPaused = false;
			}
			else {
				// Advances and wraps to the start; with the single entry in soundfilesnameAtm, 0 +
				// 1 equals the length, so the index returns to 0.
				trackIndex++;
				if(trackIndex == GlobalVars.soundfilesnameAtm.length)
					trackIndex = 0;
				Log.d(GlobalVars.APPTAG, "Next track " + trackIndex + " playing");
				if(GlobalVars.isPurchased && GlobalVars.expansionFile != null) {
					// The ended player stays when the entry can't be opened.
					MediaPlayer oldPlayer = player;
					try {
						GlobalVars.expansionFile.getInputStream("audiofiles/"+GlobalVars.soundfilesnameAtm[trackIndex]);
						AssetFileDescriptor asd = GlobalVars.expansionFile.getAssetFileDescriptor("audiofiles/"+GlobalVars.soundfilesnameAtm[trackIndex]);
						if (asd!=null) {
							player = new MediaPlayer();
							player.setAudioStreamType(AudioManager.STREAM_MUSIC);
							player.setDataSource(asd.getFileDescriptor(), asd.getStartOffset(), asd.getLength());
							asd.close();
							player.setVolume(GlobalVars.volumeLevel/100f, GlobalVars.volumeLevel/100f);	
							player.setLooping(isLooping);
							player.setOnCompletionListener(this);
							player.prepare();
							oldPlayer.stop();
							oldPlayer.release();
							player.start();
						}
					} catch (IOException e) {
						if(player != oldPlayer)
							player.release();
						player = oldPlayer;
						e.printStackTrace();
					}
				}
				else {
					player.stop();
					player.release();
					player = MediaPlayer.create(AtmosphereSoundService.this, R.raw.snowstorm);
					player.setVolume(GlobalVars.volumeLevel/100f, GlobalVars.volumeLevel/100f);
					player.setLooping(isLooping);
					player.setOnCompletionListener(this);
					player.start();
				}
				isPaused = false;
			}	
		}
	}
	
	public static boolean isPaused() {
		return isPaused;
	}



}

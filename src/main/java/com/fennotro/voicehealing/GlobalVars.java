/*
 * Holds the shared mutable state of the app as static fields: drawable ids, track file names
 * paired with display names, volume percentages, playback flags and the expansion archive handle.
 * AtmosphereSoundService reads isPurchased and expansionFile to choose its audio source, and it
 * both reads and writes volumeLevel while fading.
 */
package com.fennotro.voicehealing;

public class GlobalVars {
	public static final String APPTAG = "VOICE HEALING";
	public static int[] IMAGE_IDS = new int[]{R.drawable.hdone, R.drawable.hdtwo, R.drawable.hdthree, 
		R.drawable.hdfour, R.drawable.hdfive, R.drawable.hdsix, R.drawable.hdseven, R.drawable.hdeight, 
		R.drawable.hdnine, R.drawable.hdten, R.drawable.hdeleven, R.drawable.hdtwelve,R.drawable.hdthrteen,
		R.drawable.hdfourteen,R.drawable.hdfifteen,R.drawable.hdsixteen,R.drawable.hdeightteen,R.drawable.hdninteen,
		R.drawable.hdtwenty,R.drawable.hdtwentyone,R.drawable.hdtwentytwo,R.drawable.hdtwentythree,R.drawable.hdtwentyfour,
		R.drawable.hdtwentyfive,R.drawable.hdtwentysix,R.drawable.hdtwentyseven,R.drawable.hdtwentyeight,R.drawable.hdtwentynine,
		R.drawable.thirty,R.drawable.thirtyone,R.drawable.thirtytwo,R.drawable.thirtythree,R.drawable.thirtyfour  };
	/**
	 * Index i here matches index i in soundfilesnamelist, which holds the same titles without
	 * ".mp3".
	 */
	public static String[] soundfilesname = {"1. Beauty.mp3","2. Serene.mp3","3. Voice of Nature.mp3","4. Voyage.mp3",
		"5. Calm.mp3","6. Healing.mp3","7. Sweet Rain.mp3","8. Crying Out.mp3","9. Vision.mp3","10. Melody.mp3"};
	public static String[] soundfilesnamelist = {"1. Beauty","2. Serene","3. Voice of Nature","4. Voyage",
		"5. Calm","6. Healing","7. Sweet Rain","8. Crying Out","9. Vision","10. Melody"};
	/**
	 * Paths inside the archive are built by prefixing these names with "audiofiles/".
	 */
	public static String[] soundfilesnameAtm = {"snowstorm.mp3"};
	public static String[] soundfilesnameAtmlist = {"snowstorm"};
	/**
	 * A percentage from 0 to 100, divided by 100 before it is passed to MediaPlayer.setVolume.
	 */
	public static int volumeLevel = 100;
	public static int volumeLevelAtm = 50;
	public static boolean looping = false;
	public static boolean fadingIn = false, fadingOut = false;
	public static boolean isPurchased = false;
	/**
	 * When this is null, the service falls back to the bundled raw resource.
	 */
	public static ZipResourceFile expansionFile = null;
	public static int versionCode = 3;
}

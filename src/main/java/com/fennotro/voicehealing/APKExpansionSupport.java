/*
 * Finds the app's expansion files in its obb folder. The main expansion file of a version is
 * main.<version>.<package name>.obb, a zip whose entries the services play through ZipResourceFile.
 */
package com.fennotro.voicehealing;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	public static File getMainExpansionFile(Context ctx, int mainVersion) {
		return new File(ctx.getObbDir(), "main." + mainVersion + "." + ctx.getPackageName() + ".obb");
	}

	/**
	 * Opens the main expansion file, or returns null when it has not been downloaded. There is no
	 * patch file, so patchVersion is not looked up.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		File main = getMainExpansionFile(ctx, mainVersion);
		if (!main.isFile()) return null;
		return new ZipResourceFile(main.getPath());
	}
}

/*
 * Reads entries of a zip file (the expansion file) in place. getAssetFileDescriptor hands out the
 * zip file itself with the offset and length of a stored entry's bytes, so that MediaPlayer plays
 * the entry without unpacking it; only stored (uncompressed) entries can be played that way.
 */
package com.fennotro.voicehealing;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private static final int EOCD_SIGNATURE = 0x06054b50;
	private static final int CENTRAL_SIGNATURE = 0x02014b50;
	private static final int EOCD_SIZE = 22;
	private static final int LOCAL_HEADER_SIZE = 30;

	private final File file;
	private final ZipFile zipFile;
	/**
	 * Offset in the file of each stored entry's bytes, by entry name.
	 */
	private final HashMap<String, Long> storedOffsets = new HashMap<String, Long>();

	public ZipResourceFile(String zipFileName) throws IOException {
		file = new File(zipFileName);
		zipFile = new ZipFile(file);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			readStoredOffsets(raf);
		} finally {
			raf.close();
		}
	}

	private void readStoredOffsets(RandomAccessFile raf) throws IOException {
		// The end of central directory record lies in the last 22 bytes plus a comment of at most
		// 64 KiB.
		long eocd = -1;
		for (long pos = raf.length() - EOCD_SIZE; pos >= Math.max(0, raf.length() - EOCD_SIZE - 0xFFFF); pos--) {
			raf.seek(pos);
			if (readInt(raf) == EOCD_SIGNATURE) {
				eocd = pos;
				break;
			}
		}
		if (eocd < 0) throw new IOException("Not a zip file: " + file);
		raf.seek(eocd + 10);
		int count = readShort(raf);
		readInt(raf);
		long central = readInt(raf) & 0xFFFFFFFFL;
		for (int i = 0; i < count; i++) {
			raf.seek(central);
			if (readInt(raf) != CENTRAL_SIGNATURE) throw new IOException("Bad central directory: " + file);
			raf.seek(central + 10);
			int method = readShort(raf);
			raf.seek(central + 28);
			int nameLength = readShort(raf);
			int extraLength = readShort(raf);
			int commentLength = readShort(raf);
			raf.seek(central + 42);
			long localHeader = readInt(raf) & 0xFFFFFFFFL;
			byte[] name = new byte[nameLength];
			raf.readFully(name);
			central += 46 + nameLength + extraLength + commentLength;
			if (method != ZipEntry.STORED) continue;
			raf.seek(localHeader + 26);
			int localNameLength = readShort(raf);
			int localExtraLength = readShort(raf);
			storedOffsets.put(new String(name, "UTF-8"), localHeader + LOCAL_HEADER_SIZE + localNameLength + localExtraLength);
		}
	}

	private static int readShort(RandomAccessFile raf) throws IOException {
		return raf.read() | (raf.read() << 8);
	}

	private static int readInt(RandomAccessFile raf) throws IOException {
		return readShort(raf) | (readShort(raf) << 16);
	}

	/**
	 * The entry's bytes, or null when the zip has no such entry.
	 */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = zipFile.getEntry(assetPath);
		return entry == null ? null : zipFile.getInputStream(entry);
	}

	/**
	 * A descriptor over the stored entry's bytes inside the zip file, or null when the entry is
	 * missing or compressed.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		Long offset = storedOffsets.get(assetPath);
		if (offset == null) return null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, offset, zipFile.getEntry(assetPath).getSize());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

/*
 * Downloads the main expansion file (the paid tracks) into the app's obb folder, where
 * APKExpansionSupport looks for it, showing the progress. The file is fetched from the base URL of
 * the expansion_base_url setting on a background thread. Once it is complete GlobalVars opens it
 * and the activity finishes; a failed download is shown and leaves no partial file behind.
 */
package com.fennotro.voicehealing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SampleDownloaderActivity extends Activity {
	private TextView statusText;
	private ProgressBar progressBar;
	private File obbFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloader);
		statusText = (TextView) findViewById(R.id.statusText);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		obbFile = APKExpansionSupport.getMainExpansionFile(this, GlobalVars.versionCode);
		if (obbFile.isFile()) {
			openExpansionFile();
			return;
		}
		final String url = getString(R.string.expansion_base_url) + obbFile.getName();
		statusText.setText("Downloading remaining audio");
		new Thread(new Runnable() {
			public void run() {
				download(url);
			}
		}).start();
	}

	private void download(String url) {
		File partFile = new File(obbFile.getPath() + ".part");
		try {
			obbFile.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[64 * 1024];
				long done = 0;
				int n, percent = 0;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0 && done * 100 / total > percent) {
						percent = (int) (done * 100 / total);
						showProgress(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (total > 0 && partFile.length() != total) throw new IOException("incomplete download");
			if (!partFile.renameTo(obbFile)) throw new IOException("cannot write " + obbFile);
			runOnUiThread(new Runnable() {
				public void run() {
					openExpansionFile();
				}
			});
		} catch (IOException e) {
			partFile.delete();
			showFailure(e);
		}
	}

	private void showProgress(final int percent) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setProgress(percent);
				statusText.setText("Downloading remaining audio: " + percent + "%");
			}
		});
	}

	private void showFailure(final IOException e) {
		runOnUiThread(new Runnable() {
			public void run() {
				statusText.setText("Download failed: " + e.getMessage());
			}
		});
	}

	/**
	 * Opens the downloaded file for the services and goes back to the main screen.
	 */
	private void openExpansionFile() {
		try {
			GlobalVars.expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, GlobalVars.versionCode, 0);
			finish();
		} catch (IOException e) {
			showFailure(e);
		}
	}
}

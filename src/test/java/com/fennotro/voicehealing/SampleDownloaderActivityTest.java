/*
 * Runs the downloader activity against a local HTTP server that plays the expansion file host. One
 * test serves a built obb and checks that it lands in the obb folder byte for byte and opens as
 * the app's expansion file. The other serves an empty folder, so the status shows the 404 and no
 * file remains. stopServer frees the port after each test.
 */
package com.fennotro.voicehealing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class SampleDownloaderActivityTest extends AppTest {
	private HttpServer server;

	/** Serves the files of a folder, as the store's file host does, on the setting's port. */
	private void serve(File folder) throws Exception {
		// The port comes from the app's own base URL so that its requests reach this server;
		// URI.getPort gives -1 when the URL names no port.
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.expansion_base_url)).getPort();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				// A missing path, or one naming a folder, is answered with 404; a length of -1
				// sends no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// The server is null when a test fails before serve; stop(0) frees the port at once for
		// the next test's bind.
		if (server != null) server.stop(0);
	}

	/** Starts the downloader as the app does and runs it until it finishes or gives up. */
	private SampleDownloaderActivity download() throws InterruptedException {
		SampleDownloaderActivity downloader = Robolectric.buildActivity(SampleDownloaderActivity.class).setup().get();
		TextView status = downloader.findViewById(R.id.statusText);
		// Up to 100 rounds, about ten seconds. The sleep gives the download thread real time, and
		// phone.run moves the looper clock so posted status updates run. The loop ends early when
		// the activity finishes or shows a failure.
		for (int i = 0; i < 100 && !downloader.isFinishing() && !status.getText().toString().startsWith("Download failed"); i++) {
			Thread.sleep(100);
			phone.run(100);
		}
		return downloader;
	}

	@Test
	public void downloadsTheExpansionFileIntoTheObbFolderAndOpensIt() throws Exception {
		File served = Files.createTempDirectory("host").toFile();
		File obb = APKExpansionSupport.getMainExpansionFile(RuntimeEnvironment.getApplication(), GlobalVars.versionCode);
		byte[] bytes = ExpansionTest.makeObb(new File(served, obb.getName()));
		serve(served);

		assertTrue(download().isFinishing());
		assertArrayEquals(bytes, Files.readAllBytes(obb.toPath()));
		assertArrayEquals(ExpansionTest.audio("4. Voyage.mp3"), GlobalVars.expansionFile.getInputStream("audiofiles/4. Voyage.mp3").readAllBytes());
	}

	@Test
	public void failedDownloadIsShownAndLeavesNoFile() throws Exception {
		serve(Files.createTempDirectory("host").toFile());
		SampleDownloaderActivity downloader = download();
		assertEquals("Download failed: HTTP 404", ((TextView) downloader.findViewById(R.id.statusText)).getText().toString());
		assertFalse(downloader.isFinishing());
		File obb = APKExpansionSupport.getMainExpansionFile(RuntimeEnvironment.getApplication(), GlobalVars.versionCode);
		// The obb folder must exist, or listFiles returns null; its being empty shows the failed
		// download left no partial file.
		assertEquals(0, obb.getParentFile().listFiles().length);
	}
}

/*
 * Tests the download tasks against local HTTP servers that listen on a port picked at start. setUp
 * gives each test a fresh AppHost, an activity for FileDownloadTask and the hrumhrom folder on
 * external storage, where partial and finished files are expected. The task helper builds a task
 * from a url, a file and stored progress, and download runs FileDownloadJob.solve and then polls
 * until the task completes or fails. FileServer records every Range header, so a test can tell a
 * resumed download from a restarted one. Its status and ranged flags let a test switch it to 404
 * or to ignoring ranges between downloads.
 */
package com.obnenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FileDownloadTask and FileDownloadJob: the task list, resuming, restarting, refusing and aborting. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Fresh for each test; its waitFor paces every poll loop below.
	 */
	private AppHost host;
	private File dir;

	/**
	 * Each byte is i*7 cut to a byte, e.g. index 40 gives 280, stored as 24, so the pattern
	 * repeats every 256 bytes and differs from a zero-filled file, which lets the restart test
	 * tell old bytes from fresh ones.
	 */
	static byte[] content(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 7);
		return bytes;
	}

	/** Serves one file at /file on this machine, honouring Range, and notes each request's Range. */
	static class FileServer implements AutoCloseable {
		/**
		 * Filled on the server's thread and read by the test, hence synchronized; a request
		 * without Range is recorded as the string "null" by String.valueOf.
		 */
		final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
		final HttpServer server;
		final String url;
		/**
		 * Volatile because a test changes it between downloads while the handler thread reads it.
		 */
		volatile int status = 200;
		/**
		 * When false the server ignores Range and answers 200 with the whole file.
		 */
		volatile boolean ranged = true;

		FileServer(byte[] content) throws IOException {
			// Port 0 lets the system pick a free port; backlog 0 means the default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/file", exchange -> {
				String range = exchange.getRequestHeaders().getFirst("Range");
				ranges.add(String.valueOf(range));
				byte[] body = content;
				int code = status;
				if (code == 200 && range != null && ranged) {
					// Takes the start offset from a header like "bytes=1000-5000", so the body
					// becomes bytes 1000 to 4999, 4000 bytes in all, sent as 206; the end in the
					// header is not used.
					body = Arrays.copyOfRange(content, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")), content.length);
					code = 206;
				}
				// A length of -1 tells HttpServer there is no body, which the 404 case needs since
				// nothing is written.
				exchange.sendResponseHeaders(code, code == 404 ? -1 : body.length);
				if (code != 404) exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			// Built from the port actually bound, since it is only known after the server is
			// created.
			url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}

	@Before
	public void setUp() {
		host = new AppHost();
		FileDownloadTask.useActivity(Robolectric.buildActivity(Activity.class).create().get());
		FileDownloadTask.loadAll();
		// Partial files are written here and downloads are expected here, so the file names in
		// tasks are relative to this folder.
		dir = new File(Environment.getExternalStorageDirectory(), "hrumhrom");
		dir.mkdirs();
	}

	/**
	 * The JSON carries url, file and progress with current and total bytes; the tests pass -1 as
	 * total when no size is set, and they expect a task built this way to be listed and saved like
	 * one from create.
	 */
	private FileDownloadTask task(String url, String file, long current, long total) throws Exception {
		return new FileDownloadTask(new JSONObject().put("url", url).put("file", file)
				.put("progress", new JSONObject().put("current", current).put("total", total)), false);
	}

	/**
	 * The loop waits at most 500 polls of 10 ms, about 5 s, for completion or an error, then 20 ms
	 * more before the test checks results.
	 */
	private void download(FileDownloadTask task) throws Exception {
		FileDownloadJob.solve();
		for (int i = 0; i < 500 && !task.isComplete() && !task.isError(); i++) host.waitFor(10);
		host.waitFor(20);
	}

	@Test
	public void tasksAreSavedLoadedAgainAndJudgedComplete() throws Exception {
		// One task comes through create, which returns its ID and keeps extra fields such as meta,
		// and one through the constructor; after a new AppHost, loadAll must return both in that
		// order.
		String id = FileDownloadTask.create(new JSONObject().put("url", "http://h/a").put("file", "a.bin").put("meta", new JSONObject().put("n", 1)));
		task("http://h/b", "b.bin", 1000, 5000);
		new AppHost();
		List<FileDownloadTask> loaded = FileDownloadTask.loadAll();
		assertEquals(2, loaded.size());
		assertEquals(id, loaded.get(0).getID());
		assertEquals("http://h/a", loaded.get(0).getUrl());
		assertEquals("a.bin", loaded.get(0).getFile());
		assertEquals(1000, loaded.get(1).getProgressCurrent());
		assertEquals(5000, loaded.get(1).getProgressTotal());
		assertTrue(FileDownloadTask.toJsonAll(true).contains("\"meta\":{\"n\":1}"));
		assertFalse(loaded.get(1).isComplete());
		// A task counts as complete when current reaches total: 5000 of 5000 counts, but 0 of 0
		// does not.
		loaded.get(1).setProgress(5000, FileDownloadTask.EMPTY_PROGRESS);
		assertTrue(loaded.get(1).isComplete());
		loaded.get(1).setProgress(0, 0);
		assertFalse(loaded.get(1).isComplete());
		assertFalse(loaded.get(0).isComplete());
		String first = loaded.get(0).toJson(false);
		SharedPreferences stored = host.app.getSharedPreferences(FileDownloadTask.PREFS_NAME, 0);
		// Stored text that is not JSON makes loadAll return an empty list.
		stored.edit().putString("tasks", "not json").commit();
		new AppHost();
		assertTrue(FileDownloadTask.loadAll().isEmpty());
		// A null entry in the stored array is skipped, leaving only the valid task.
		stored.edit().putString("tasks", "[null," + first + "]").commit();
		new AppHost();
		assertEquals(id, FileDownloadTask.loadAll().get(0).getID());
		assertEquals(1, FileDownloadTask.loadAll().size());
	}

	@Test
	public void aPartialFileResumesWithARange() throws Exception {
		byte[] content = content(5000);
		try (FileServer server = new FileServer(content)) {
			Files.write(new File(dir, "part.bin").toPath(), Arrays.copyOf(content, 1000));
			FileDownloadTask task = task(server.url, "part.bin", 1000, 5000);
			download(task);
			// The first request carries no Range, and the second asks for bytes from 1000, the
			// length already on disk, so the file ends whole.
			assertEquals(Arrays.asList("null", "bytes=1000-5000"), server.ranges);
			assertArrayEquals(content, Files.readAllBytes(new File(dir, "part.bin").toPath()));
			assertEquals(5000, task.getProgressCurrent());
			// With ranges ignored the server sends all 5000 bytes under 200, and the file must
			// still equal the content, so the 1000 bytes already there are not kept in front of
			// it.
			server.ranged = false;
			Files.write(new File(dir, "whole.bin").toPath(), Arrays.copyOf(content, 1000));
			download(task(server.url, "whole.bin", 1000, 5000));
			assertArrayEquals(content, Files.readAllBytes(new File(dir, "whole.bin").toPath()));
		}
	}

	@Test
	public void anAbortStopsTheReadingAndAStalledServerFailsTheTask() throws Exception {
		// more releases a second 1000 bytes to the aborted download after the abort call; end
		// releases every stalled handler in the finally block.
		CountDownLatch more = new CountDownLatch(1);
		CountDownLatch end = new CountDownLatch(1);
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool, so a handler blocked on a latch does not hold up the next request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// Each download asks for the length first, then for the body: 1000 of 3000 bytes, then stalls.
			exchange.sendResponseHeaders(200, 3000);
			OutputStream body = exchange.getResponseBody();
			try {
				if (requests.incrementAndGet() % 2 == 1) {
					body.write(new byte[3000]);
				} else {
					body.write(new byte[1000]);
					body.flush();
					if (exchange.getRequestURI().getPath().equals("/abort")) {
						more.await();
						body.write(new byte[1000]);
						body.flush();
					}
					end.await();
				}
			} catch (Exception e) {
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			FileDownloadTask aborted = task(base + "/abort", "abort.bin", 0, -1);
			FileDownloadJob.solve();
			// Waits up to 5 s until the first 1000 bytes are on disk, so the abort lands mid-read.
			for (int i = 0; i < 500 && new File(dir, "abort.bin").length() < 1000; i++) host.waitFor(10);
			// The running job is read from a static field of FileDownloadJob, hence the null
			// instance.
			AsyncTask<?, ?, ?> job = (AsyncTask<?, ?, ?>) AppHost.get(FileDownloadJob.class, null, "_currentDownloadJob");
			FileDownloadTask.abort(aborted.getID());
			// After the abort the reader gets more bytes to return from, and the job must then
			// reach FINISHED within about 2 s.
			more.countDown();
			for (int i = 0; i < 200 && job.getStatus() != AsyncTask.Status.FINISHED; i++) host.waitFor(10);
			assertEquals(AsyncTask.Status.FINISHED, job.getStatus());
			FileDownloadTask stalled = task(base + "/stall", "stall.bin", 0, -1);
			download(stalled);
			// Allows up to 15 s more for the stalled download to be marked as an error; the
			// listing must then name DownloadAndWriteError.
			for (int i = 0; i < 1500 && !stalled.isError(); i++) host.waitFor(10);
			assertTrue(FileDownloadTask.toJsonAll(true).contains("DownloadAndWriteError"));
		} finally {
			// Releases handlers that are still waiting, so that server.stop can finish.
			end.countDown();
			server.stop(0);
		}
	}

	@Test
	public void aChangedRemoteSizeRestartsFromZero() throws Exception {
		byte[] content = content(5000);
		try (FileServer server = new FileServer(content)) {
			// Zero bytes are on disk and the stored total is 4000, while the remote size is 5000.
			Files.write(new File(dir, "old.bin").toPath(), new byte[1000]);
			FileDownloadTask task = task(server.url, "old.bin", 1000, 4000);
			download(task);
			// Neither request has a Range: the change of size makes the task start over, and the
			// zero prefix is replaced by the real content.
			assertEquals(Arrays.asList("null", "null"), server.ranges);
			assertArrayEquals(content, Files.readAllBytes(new File(dir, "old.bin").toPath()));
			assertTrue(task.isComplete());
		}
	}

	@Test
	public void errorsAreListedAndResumedAndAPathOutsideIsRefused() throws Exception {
		try (FileServer server = new FileServer(content(100))) {
			server.status = 404;
			FileDownloadTask task = task(server.url, "a.bin", 0, -1);
			download(task);
			// The 404 must show in the listing as an error object with a name and a message.
			assertTrue(FileDownloadTask.toJsonAll(true).contains("\"error\":{\"name\":\"ResponseCodeError\",\"message\":\"Response code is 404.\"}"));
			server.status = 200;
			// resume returns true and clears the error, so the same task can fetch the 100 bytes
			// once the server answers 200.
			assertTrue(FileDownloadTask.resume(task.getID()));
			assertFalse(task.isError());
			download(task);
			assertEquals(100, new File(dir, "a.bin").length());
			// A file name that leaves the folder fails with FilePathError, and nothing is written
			// one level up.
			FileDownloadTask outside = task(server.url, "../escape.bin", 0, -1);
			download(outside);
			assertTrue(FileDownloadTask.toJsonAll(true).contains("FilePathError"));
			assertFalse(new File(Environment.getExternalStorageDirectory(), "escape.bin").exists());
		}
	}
}

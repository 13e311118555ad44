/*
 * Tests the two flows that leave the main thread: Alipay payment results and crash reports posted
 * to a local server. Both run on background threads and reach Lua or the listener through
 * main-looper posts. await keeps idling the main looper until its condition holds, and fails after
 * ten seconds.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.AppActivityTest.idle;
import static org.cocos2dx.lua.AppActivityTest.lua;
import static org.junit.Assert.*;

import android.content.pm.PackageManager;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.solrano.game.cocos2dx.MessageExceptionHandler;
import com.solrano.game.cocos2dx.alipay.AliPayActivity;
import com.sun.net.httpserver.HttpServer;

import errorserver.ErrorReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PaymentAndCrashReportTest {
	/** Runs the main looper until the background work has done what is waited for. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms; each idle() runs whatever the background threads have posted since
		// the last one.
		for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.nanoTime() < end);
			idle();
		}
	}

	@Test
	public void alipayResultReachesLua() throws InterruptedException {
		Robolectric.buildActivity(AppActivity.class).setup();
		// Each pair is the resultStatus the PayTask class returns and what Lua should get: 6001
		// gives -2, 9000 passes through, and 8000 gives -1.
		String[][] cases = { { "6001", "-2" }, { "9000", "9000" }, { "8000", "-1" } };
		try {
			for (int i = 0; i < cases.length; i++) {
				PayTask.setResultStatus(cases[i][0]);
				AliPayActivity.pay("order", i + 1);
				final int calls = i + 1;
				// Using handle i+1 and waiting for each result before the next payment keeps the
				// calls apart and in order.
				await(() -> lua().size() == calls);
			}
		} finally {
			// The status is static, so it is reset to 6001 even when an assertion fails.
			PayTask.setResultStatus("6001");
		}
		assertEquals(Arrays.asList("1 -2", "2 9000", "3 -1"), lua());
	}

	@Test
	public void savedCrashIsPostedAtNextStartAndDeletedOnceAccepted() throws Exception {
		AppActivity first = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Calls the installed default handler directly, which writes the report as a real crash
		// would.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		File dir = MessageExceptionHandler.getReportDir(first);
		File report = dir.listFiles()[0];
		assertTrue(new String(Files.readAllBytes(report.toPath())).contains("IllegalStateException: boom"));
		// "0_empty.txt" sorts before the crash_ file; the server answers 0 for an empty body, so
		// this file must survive, and only accepted reports are deleted.
		File empty = new File(dir, "0_empty.txt");
		assertTrue(empty.createNewFile());
		String url = first.getPackageManager().getApplicationInfo(first.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("error_report_url");
		// The server listens on the port of the manifest's URL, so the posts from the second start
		// reach it.
		HttpServer server = ErrorReportServer.start(Uri.parse(url).getPort());
		try {
			// A second start runs ErrormsgTask over the saved reports.
			Robolectric.buildActivity(AppActivity.class).setup();
			await(() -> !report.exists());
		} finally {
			server.stop(0);
		}
		assertTrue(empty.exists());
	}
}

package cn.ralrotra.client1290552;

import static org.junit.Assert.fail;

import android.os.Looper;

import cn.ralrotra.client1290552.api.URLParam;
import cn.ralrotra.client1290552.apppad.action.StaticVariable;
import cn.ralrotra.client1290552.stub.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

/**
 * Runs each test class against the stub content server on 127.0.0.1, as the app's ApiURL names it.
 */
public abstract class AppTestCase {
	protected static ContentServer server;

	@BeforeClass
	public static void startServer() {
		server = ContentServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void clearAppState() {
		URLParam.LoginStr = "";
		StaticVariable.isLogin = false;
		StaticVariable.isResume = false;
	}

	/** Lets the app's threads and posted work run until the condition holds (30 s at most). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Robolectric.flushBackgroundThreadScheduler();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

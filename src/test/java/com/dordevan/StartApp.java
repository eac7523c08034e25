/*
 * Starts StubServer on a fixed port and points both the app's server URL and the JVM's HTTP proxy
 * at it, so the app's HTTP traffic goes there. It then runs the launcher activity, builds
 * whichever activity the launcher started, lets queued main-thread work run for about a second,
 * and saves a PNG of that screen to target/screen.png.
 */
package com.dordevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app here: the stand-in server on 127.0.0.1:8642, then the launcher activity under
 * Robolectric through the real HPApplication, then a PNG of the screen it lands on.
 * Run it with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		StubServer server = StubServer.start(8642);
		System.setProperty("app.server.url", "http://127.0.0.1:" + server.port() + "/");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));

		Activity launcher = Robolectric.buildActivity(Hipster.class).setup().get();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
		// Fifty rounds of idling the main looper with 20 ms sleeps give background requests about
		// a second to post their results.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		View root = screen.getWindow().getDecorView();
		// The decor view is drawn into an ARGB bitmap of its own size; the NATIVE graphics mode
		// set on the class is what lets the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Landed on " + screen.getClass().getName() + ", screen: " + png);
		server.stop();
	}
}

package com.dalvoria.livroc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test: mvn test does not run it): the app in its host, Robolectric, against
 * the backend stand-in. It starts the stand-in, gives the device a GPS fix, launches the
 * launcher activity, prints the texts on its screen and writes a picture of it to
 * target/livroc.png. Run it with README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivrocStart extends AppTest {

	@Test
	public void start() throws Exception {
		fix(45.4642, 9.19);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalvoria.livroc");
		Activity home = Robolectric.buildActivity(LivrocAct.class, launch).setup().get();
		View screen = home.getWindow().getDecorView();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("Livroc is running on the backend stand-in at " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
		print(screen);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/livroc.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/livroc.png");
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}

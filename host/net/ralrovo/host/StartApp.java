/*
 * The start command (see README): starts the server stand-in on this machine's port 8060, where
 * Keys points by default, and the app's launcher, MainTabActivity, under Robolectric; prints the
 * texts the first screen shows and saves a screenshot to target/main_screen.png.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package net.ralrovo.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import net.ralrovo.MainTabActivity;
import net.ralrovo.iap_pay.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

/**
 * Native graphics mode lets the decor view draw real pixels into the bitmap that is saved as the
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.install();
		// The server starts before the activity is built, because onCreate sends the config
		// request to port 8060 straight away.
		StandInServer server = new StandInServer(8060);
		try {
			MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
			// Waits until Keys.mMT_ProductList has entries and the AppConfig preference is
			// non-empty. The wait is capped at 100 rounds, about 5 s of real sleep, and the
			// screenshot is taken anyway if either never fills.
			for (int i = 0; i < 100 && (Keys.mMT_ProductList.isEmpty() || Keys.Get_Preference(activity, "AppConfig").isEmpty()); i++) {
				// idleFor runs main-looper work that falls due in the next 100 ms, such as
				// messages that worker threads post to handlers. The sleep gives those threads
				// real time for their network calls.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			for (int i = 0; i < 20; i++) { // images
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			View decor = activity.getWindow().getDecorView();
			System.out.println("== 首页显示的文字 ==");
			printTexts(decor);
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== 截图：target/main_screen.png ==");
		} finally {
			// This is in finally, so port 8060 is freed even when setup or the screenshot throws.
			server.stop();
		}
	}

	/**
	 * Walks the tree depth first and prints each visible, non-empty TextView text. A view that is
	 * GONE or INVISIBLE is skipped along with its whole subtree, so hidden tabs print nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

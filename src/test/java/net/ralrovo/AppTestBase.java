package net.ralrovo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.ralrovo.host.AppHost;
import net.ralrovo.iap_pay.Keys;
import net.ralrovo.shoppingcart.ShopCartActivity;
import net.ralrovo.shoppingcart.ShoppingCanst;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.billing.Billing;
import standin.server.StandInServer;

/** Starts the server stand-in for each test, points Keys at it and clears the app's static state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String CLOSED = "http://localhost:1/";
	protected StandInServer server;

	@Before
	public void setUpApp() throws Exception {
		AppHost.install();
		server = new StandInServer(0);
		Keys.Master_Server = server.url();
		Keys.Slave_Server = server.url().replace("localhost", "127.0.0.1");
		Keys.Channel = "market";
		Keys.BillType = "";
		Keys.BindPhone = "";
		Keys.PayOrderID = "";
		Keys.mMT_ProductList.clear();
		Keys.mMTDetailist.clear();
		ShoppingCanst.ShopCart_List.clear();
		ShoppingCanst.addressList.clear();
		for (Billing billing : new Billing[] { Billing.ALIPAY, Billing.WEIXIN, Billing.GMCC, Billing.TELECOM }) {
			billing.answerPaid(false);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until done holds, as the worker threads post their replies. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	protected static MainTabActivity startApp() throws InterruptedException {
		MainTabActivity app = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		waitFor(() -> Keys.mMT_ProductList.size() == 4);
		return app;
	}

	/** Starts the app on a SIM of this operator code ("" for none). */
	protected static MainTabActivity startApp(String simOperator) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
		return startApp();
	}

	/** Taps an entry of the main screen's "me" tab, as a user does. */
	protected static void tapMe(MainTabActivity app, int entry) {
		app.findViewById(R.id.tab_me).performClick();
		app.findViewById(entry).performClick();
	}

	/** Opens the cart from the "me" tab and waits for its addresses. */
	protected static ShopCartActivity openCart(MainTabActivity app) throws InterruptedException {
		tapMe(app, R.id.me_cart);
		ShopCartActivity cart = next(app, ShopCartActivity.class);
		waitFor(() -> ((TextView) cart.findViewById(R.id.addressUpdate)).getText().length() > 0
				|| ((TextView) cart.findViewById(R.id.addrName)).getText().length() > 0);
		return cart;
	}

	/** Starts the Activity that from asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A form POST straight to the server stand-in, for data the test needs there first. */
	protected String post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits for a "读取数据超时" alert newer than before. */
	protected static AlertDialog timeoutAlert(AlertDialog before) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& "读取数据超时".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}

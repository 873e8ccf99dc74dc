/*
 * Tests the data-plan tab and its GridAdapter, the promoter binding dialog, the agent WebActivity
 * with its JavaScript bridge and link handling, and the camera demo list. Plan cells show a
 * Guangdong price only when the operator code and phone location allow it, and recycled cells must
 * show their own plan. The bridge is held only as an Object, so call finds and invokes its methods
 * by reflection.
 */
package net.ralrovo.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;
import com.valvitra.v380.PlayActivity;
import com.valvitra.v380.V380DemoActivity;

import java.lang.reflect.Method;

import net.ralrovo.AppTestBase;
import net.ralrovo.MainTabActivity;
import net.ralrovo.address.Dlg_Address;
import net.ralrovo.iap_pay.Keys;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.billing.Billing;

/** Data plans, promoter binding, agent web page, camera demo. */
public class MarketTest extends AppTestBase {

	private static View cell(GridView grid, int position) {
		// Builds a fresh cell from the adapter, outside the grid's own layout.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void planTabShowsTheOperatorsPlansAndBuysAPrice() throws Exception {
		MainTabActivity app = startApp("46000");
		waitFor(() -> !Keys.Get_Preference(app, "AppConfig").isEmpty());
		app.findViewById(R.id.tab_plans).performClick();
		GridView grid = (GridView) app.findViewById(R.id.grid_plans);
		// This SIM sees 3 plans. Cell 2 is a 1G plan at 48.0 with no Guangdong price.
		assertEquals(3, grid.getAdapter().getCount());
		View cell = cell(grid, 2);
		assertEquals("1G (1024M)", text(cell, R.id.tv_goods));
		assertEquals("移动", text(cell, R.id.tv_operater));
		assertEquals("￥48.0", text(cell, R.id.cn_price));
		assertEquals(View.GONE, cell.findViewById(R.id.LL_GD_Price).getVisibility()); // GD_Open 0

		View first = cell(grid, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.LL_GD_Price).getVisibility());
		// The Guangdong price area of cell 0 is a buy button: it sends 100M流量 at 9.0 to Alipay.
		first.findViewById(R.id.LL_GD_Price).performClick();
		waitFor(() -> "支付宝：支付未完成".equals(toast()));
		assertTrue(Billing.ALIPAY.lastOrder().contains("&subject=\"100M流量\"&total_fee=\"9.0\""));
	}

	@Test
	public void guangdongPriceFollowsOperatorAndLocation() throws Exception {
		MainTabActivity app = startApp("46001");
		waitFor(() -> !Keys.Get_Preference(app, "AppConfig").isEmpty());
		Handler handler = new Handler(Looper.getMainLooper());
		GridView grid = new GridView(app);
		// This adapter is built and dropped. The next one must still count 7, so building twice
		// does not duplicate plans.
		new GridAdapter(app, handler, 0, "");
		assertEquals(7, new GridAdapter(app, handler, 0, "").getCount()); // every plan, once
		// Operator 10010 hides the Guangdong price. Operator 10000 hides it for a Beijing number
		// and shows it for a Guangdong number.
		grid.setAdapter(new GridAdapter(app, handler, 10010, ""));
		assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.LL_GD_Price).getVisibility()); // 联通
		grid.setAdapter(new GridAdapter(app, handler, 10000, Keys.MobLocation(app, "13301001234")));
		assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.LL_GD_Price).getVisibility()); // 北京
		grid.setAdapter(new GridAdapter(app, handler, 10000, Keys.MobLocation(app, "15302001234")));
		assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.LL_GD_Price).getVisibility()); // 广东
	}

	@Test
	public void recycledPlanCellsShowTheirOwnPlan() throws Exception {
		MainTabActivity app = startApp("46000");
		waitFor(() -> !Keys.Get_Preference(app, "AppConfig").isEmpty());
		GridView grid = new GridView(app);
		GridAdapter adapter = new GridAdapter(app, new Handler(Looper.getMainLooper()), 10086, "");
		// A cell that had the price hidden is recycled into position 0, which must make the price
		// visible again.
		View cell = adapter.getView(0, adapter.getView(2, null, grid), grid); // 2 hides its Guangdong price
		assertEquals(View.VISIBLE, cell.findViewById(R.id.LL_GD_Price).getVisibility());
		// While busy, a cell recycled back to position 2 still gets its plan name and price.
		adapter.setFlagBusy(true);
		cell = adapter.getView(2, cell, grid);
		assertEquals("1G (1024M)", text(cell, R.id.tv_goods));
		assertEquals("￥48.0", text(cell, R.id.cn_price));
	}

	@Test
	public void bindProxyChecksThePhoneAndShowsTheBinding() throws Exception {
		MainTabActivity app = startApp();
		tapMe(app, R.id.me_bind_proxy);
		Dialog bind = dialog();
		EditText phone = (EditText) bind.findViewById(R.id.edit_phone);
		// Inserting 2 after 1 is refused with a toast, and the text stays 1.
		phone.setText("1");
		phone.setSelection(1);
		phone.getText().insert(1, "2");
		assertEquals("请填写正确的手机号码", toast());
		assertEquals("1", phone.getText().toString());
		phone.setText("13800138000");
		phone.setSelection(11);
		// An 11-digit number takes no 12th digit, and the cursor stays at 11.
		phone.getText().append("1");
		assertEquals("13800138000", phone.getText().toString());
		assertEquals(11, phone.getSelectionStart());

		phone.setText("13800138000");
		bind.findViewById(R.id.btnSubmitBindBindPhone).performClick();
		// After submit, the phone is stored in Keys.BindPhone. An alert ends with the number and a
		// 10.0 coupon balance, and confirming it closes the bind dialog.
		waitFor(() -> "13800138000".equals(Keys.BindPhone));
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.endsWith("绑定号码：13800138000\n优惠券余额：10.0"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !bind.isShowing());

		// On the xiaomi channel the proxy name field is hidden. With the master closed, submit
		// ends in the timeout alert.
		Keys.Channel = "xiaomi";
		Keys.Master_Server = CLOSED;
		Dlg_BindProxy xiaomi = new Dlg_BindProxy(app, "test");
		xiaomi.show();
		assertEquals(View.GONE, xiaomi.findViewById(R.id.edit_proxy_name).getVisibility());
		((EditText) xiaomi.findViewById(R.id.edit_phone)).setText("13900001111");
		xiaomi.findViewById(R.id.btnSubmitBindBindPhone).performClick();
		timeoutAlert(null);
	}

	@Test
	public void agentPageBridgeAndButtons() throws Exception {
		MainTabActivity app = startApp();
		tapMe(app, R.id.me_agent);
		WebActivity web = next(app, WebActivity.class);
		WebView view = (WebView) web.findViewById(R.id.webView);
		ShadowWebView shadow = shadowOf(view);
		// The page's JavaScript reaches this object under the name android.
		Object bridge = shadow.getJavascriptInterface("android");

		call(bridge, "makeText", "欢迎");
		assertEquals("欢迎", toast());
		// No WeChat package is installed, so the bridge reports false.
		assertEquals(false, call(bridge, "isWXAppInstalledAndSupported"));
		call(bridge, "Set_Address");
		assertTrue(dialog() instanceof Dlg_Address);
		call(bridge, "ProxyReg");
		assertTrue(dialog() instanceof Dlg_BindProxy);
		// BuyProduct opens a payment dialog showing the attach message. The price text 30.00
		// reaches Alipay as 30.0.
		call(bridge, "BuyProduct", "AG1", "代理套餐", "30.00", "含 500M 流量");
		assertEquals("含 500M 流量", text(web.dialog.getWindow().getDecorView(), R.id.tv_AttachMsg));
		web.dialog.findViewById(R.id.RL_AliPay).performClick();
		waitFor(() -> "支付宝：支付未完成".equals(toast()));
		assertTrue(Billing.ALIPAY.lastOrder().startsWith("out_trade_no=\"AG1\"&subject=\"代理套餐\"&total_fee=\"30.0\""));

		// initUrl is Master_Server followed by the agent page path.
		assertEquals(Keys.Master_Server + "/data_store/agent_management.php", web.initUrl);
		// Links on the master server load in the WebView. Other hosts are handed to an outside
		// activity with the link as data, and the method returns true.
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, Keys.Master_Server + "news.php");
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/"));
		assertEquals("http://example.com/", shadowOf(web).getNextStartedActivity().getDataString());
		assertEquals(Keys.Master_Server + "news.php", shadow.getLastLoadedUrl());
		// A load error replaces the page with the bundled error page.
		shadow.getWebViewClient().onReceivedError(view, -2, "down", "x");
		assertEquals("file:///android_asset/www/error.html", shadow.getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(web);
		assertTrue(web.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());
		// Going back with no history shows 已到最前一页.
		web.findViewById(R.id.imageButton_goback).performClick();
		assertEquals("已到最前一页", toast());
		web.findViewById(R.id.imageButton_close).performClick();
		assertTrue(web.isFinishing());
	}

	/**
	 * Invokes the first declared method with this name, passing the strings as its arguments.
	 * Their count must match that method's parameters.
	 */
	private static Object call(Object bridge, String name, String... args) throws Exception {
		for (Method method : bridge.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				// The cast to Object[] makes the strings the separate arguments instead of one
				// array argument.
				return method.invoke(bridge, (Object[]) args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void cameraDemoListOpensTheDevice() throws Exception {
		MainTabActivity app = startApp();
		waitFor(() -> !Keys.Get_Preference(app, "AppConfig").isEmpty());
		app.findViewById(R.id.tv_v380_demo).performClick();
		V380DemoActivity demo = next(app, V380DemoActivity.class);
		ListView list = (ListView) demo.findViewById(R.id.v380_listview);
		// The demo list has 2 devices. Row 1's demo area opens PlayActivity, which shows the same
		// name and memo.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("门口摄像头", text(row, R.id.dev_name));
		row.findViewById(R.id.RL_Demo).performClick();
		PlayActivity play = next(demo, PlayActivity.class);
		assertEquals("门口摄像头", text(play.getWindow().getDecorView(), R.id.play_dev_name));
		assertEquals("演示设备 夜视", text(play.getWindow().getDecorView(), R.id.play_dev_memo));
	}
}

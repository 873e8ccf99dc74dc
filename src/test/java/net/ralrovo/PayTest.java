/*
 * Drives payment flows through the UI against the test server and the Billing channels. lastOrder
 * holds the request a channel last received, and answerPaid sets its reply. The flows covered are
 * cart checkout with and without an address, the recharge dialog for each operator, the payment
 * chooser and RSA signing. Each check compares the order text a channel received and the toast
 * shown after its answer.
 */
package net.ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.mm_theft.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;

import net.ralrovo.address.Dlg_Address;
import net.ralrovo.alipay.SignUtils;
import net.ralrovo.iap_pay.Keys;
import net.ralrovo.market.PAY_Dialog_GMCC;
import net.ralrovo.market.PAY_Dialog_Integrate;
import net.ralrovo.market.PAY_Dialog_Tel;
import net.ralrovo.shoppingcart.ShopCartActivity;
import net.ralrovo.shoppingcart.ShoppingCanst;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.billing.Billing;

/** Order and pay, recharge dialogs, signing. */
public class PayTest extends AppTestBase {

	/**
	 * The tap opens a dialog, and dialog() returns the latest one shown, so this must directly
	 * follow the tap.
	 */
	private static Dialog recharge(MainTabActivity app) {
		tapMe(app, R.id.me_recharge);
		return dialog();
	}

	/** Taps a product row of a recharge dialog's list. */
	private static void tapRow(Dialog dialog, int position) throws Exception {
		ListView list = (ListView) dialog.findViewById(R.id.list_view);
		// Rows exist only after the product list has loaded, so the test waits until the ListView
		// has laid out the requested row.
		waitFor(() -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static int toastsSaying(String text) {
		int count = 0;
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Counts every toast shown so far, not only the latest, by reading each shadow's text
			// field.
			count += text.equals(ReflectionHelpers.getField(shadowOf(toast), "text")) ? 1 : 0;
		}
		return count;
	}

	/** Lets any late replies arrive. */
	private static void settle() throws InterruptedException {
		// Runs 20 rounds of 25 ms with no exit condition, so a duplicate reply posted late shows
		// up before the count is checked.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
	}

	@Test
	public void cartSubmitsTheOrderThenPaysOnce() throws Exception {
		MainTabActivity app = startApp();
		ShoppingCanst.AddToShopCart(app, Keys.mMT_ProductList.get(1));
		ShopCartActivity cart = openCart(app);
		cart.findViewById(R.id.btn_alipay).performClick();
		// With no address, checkout stops at a toast and opens the address dialog instead of
		// ordering.
		assertEquals("请先设置收货地址", toast());
		assertTrue(dialog() instanceof Dlg_Address);

		// Stores an address for this device on the server directly. The next cart screen loads it.
		post("data_store/post_user_addr.php", "DeviceID=" + URLEncoder.encode(Keys.DeviceID, "UTF-8")
				+ "&Province=广东省&City=广州市&District=天河区&Town=石牌街道&Addr=天河路 1 号&Contact_Name=王五&Contact_Phone=13800138000");
		ShopCartActivity cart2 = openCart(app);
		waitFor(() -> "王五".equals(((TextView) cart2.findViewById(R.id.addrName)).getText().toString()));
		cart2.findViewById(R.id.btn_alipay).performClick();
		waitFor(() -> "支付宝：支付未完成".equals(toast()));
		// The server numbers orders in sequence: this first order is MT000001 and the WeChat order
		// below is MT000002. total_fee 98.0 is one unit of product 1 at 98.0.
		assertEquals("MT000001", Keys.PayOrderID);
		assertTrue(Billing.ALIPAY.lastOrder().startsWith("out_trade_no=\"MT000001\"&subject=\"茗茶商城：购物\"&total_fee=\"98.0\""));
		settle();
		// Exactly one toast shows that the payment reply was handled once.
		assertEquals(1, toastsSaying("支付宝：支付未完成"));

		cart2.findViewById(R.id.btn_weixin_pay).performClick();
		waitFor(() -> "微信支付：支付未完成".equals(toast()));
		assertTrue(Billing.WEIXIN.lastOrder().startsWith("OrderID=MT000002&"));

		// 60 units is more than the server will sell, so checkout is refused with an alert that
		// names the product.
		ShoppingCanst.ShopCart_List.get(0).setQuantity(60);
		cart2.findViewById(R.id.btn_alipay).performClick();
		waitFor(() -> "安溪铁观音 250g 库存不足".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void gmccDialogOrdersByIapCodeAndItsAlipayOpensTheChooser() throws Exception {
		// This SIM code opens PAY_Dialog_GMCC. A row tap closes the dialog and pays with that
		// row's IAP code.
		MainTabActivity app = startApp("46000");
		Dialog gmcc = recharge(app);
		assertTrue(gmcc instanceof PAY_Dialog_GMCC);
		tapRow(gmcc, 0);
		assertFalse(gmcc.isShowing());
		waitFor(() -> "移动话费：支付未完成".equals(toast()));
		assertTrue(Billing.GMCC.lastOrder().startsWith("IAP_Code=30000900000101&"));

		// The GMCC dialog's Alipay button opens the integrated dialog, and its row tap opens a
		// chooser. For this SIM the telecom option is hidden and GMCC is offered with row 1's
		// code.
		recharge(app).findViewById(R.id.btn_alipay).performClick();
		Dialog integrate = dialog();
		assertTrue(integrate instanceof PAY_Dialog_Integrate);
		tapRow(integrate, 1);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, chooser.findViewById(R.id.RL_Tel_PAY).getVisibility());
		chooser.findViewById(R.id.RL_GMCC_PAY).performClick();
		waitFor(() -> Billing.GMCC.lastOrder().startsWith("IAP_Code=30000900000102&"));

		// With BillType only_iap the recharge dialog hides its Alipay button.
		Keys.BillType = "only_iap";
		assertEquals(View.GONE, recharge(app).findViewById(R.id.btn_alipay).getVisibility());
	}

	@Test
	public void telDialogButtonsPayTheirAmount() throws Exception {
		// This SIM code gets PAY_Dialog_Tel. The 5-yuan button sends Amount=5 with its own IAP
		// code.
		MainTabActivity app = startApp("46003");
		Dialog tel = recharge(app);
		assertTrue(tel instanceof PAY_Dialog_Tel);
		tel.findViewById(R.id.btn_charge_5yuan).performClick();
		waitFor(() -> "电信话费：支付未完成".equals(toast()));
		assertTrue(Billing.TELECOM.lastOrder().startsWith("Amount=5&IAP_Code=90001642&"));
	}

	@Test
	public void integrateChooserOffersWeiXinOnlyWhenInstalled() throws Exception {
		// With no SIM the chooser hides the GMCC option.
		MainTabActivity app = startApp("");
		tapRow(recharge(app), 1);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, chooser.findViewById(R.id.RL_GMCC_PAY).getVisibility());
		chooser.findViewById(R.id.RL_WeiXinPay).performClick();
		// WeChat is offered only when com.tencent.mm is installed; otherwise a toast points to
		// Alipay.
		assertEquals("请先开通微信，或者用支付宝", toast());

		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(weixin);
		chooser.findViewById(R.id.RL_WeiXinPay).performClick();
		waitFor(() -> "微信支付：支付未完成".equals(toast()));
		// Recharge rows have no order id, so OrderID is empty. Row 1 is 100 coins at 10.0.
		assertTrue(Billing.WEIXIN.lastOrder().startsWith("OrderID=&Product=100个金币&Price=10.0&"));

		// When Alipay answers paid, the success toast appears. Row 0 is 50 coins at 5.0, and a
		// fixed text is sent as out_trade_no.
		Billing.ALIPAY.answerPaid(true);
		tapRow(recharge(app), 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.RL_AliPay).performClick();
		waitFor(() -> "支付宝：支付成功".equals(toast()));
		assertTrue(Billing.ALIPAY.lastOrder().startsWith("out_trade_no=\"购买流量无订单号\"&subject=\"50个金币\"&total_fee=\"5.0\""));
	}

	@Test
	public void serverSignatureFromTheSlaveVerifiesAndLocalSignUsesPkcs8Keys() throws Exception {
		// With the master closed, the order signature comes from the slave. It must verify against
		// the server's public key over the text before &sign.
		Keys.Master_Server = CLOSED;
		MainTabActivity app = startApp();
		app.AliBuy("T1", "测试", 1.5);
		waitFor(() -> "支付宝：支付未完成".equals(toast()));
		String order = Billing.ALIPAY.lastOrder();
		// orderInfo is everything before &sign=". The regex extracts the quoted sign value, which
		// is URL-encoded and is decoded before Base64.
		String orderInfo = order.substring(0, order.indexOf("&sign=\""));
		String sign = URLDecoder.decode(order.replaceAll(".*&sign=\"([^\"]*)\".*", "$1"), "UTF-8");
		assertTrue(verify(server.publicKey(), orderInfo, sign));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair key = generator.generateKeyPair();
		// SignUtils.sign takes a Base64 PKCS#8 private key, which is the form getEncoded returns
		// for this RSA key.
		String signed = SignUtils.sign("partner=\"p\"&total_fee=\"1.5\"", Base64.getEncoder().encodeToString(key.getPrivate().getEncoded()));
		assertTrue(verify(key.getPublic(), "partner=\"p\"&total_fee=\"1.5\"", signed));
		// When the key string does not parse, sign returns null rather than throwing.
		assertNull(SignUtils.sign("x", "bm90IGEga2V5"));
	}

	private static boolean verify(PublicKey key, String content, String sign) throws Exception {
		// SHA1withRSA over UTF-8 bytes; both signers must use this scheme for verify to pass.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(key);
		signature.update(content.getBytes(StandardCharsets.UTF_8));
		return signature.verify(Base64.getDecoder().decode(sign));
	}
}

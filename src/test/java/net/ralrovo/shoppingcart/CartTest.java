/*
 * Drives the shopping cart end to end through the running app: products are added through
 * ShoppingCanst, the cart screen's checkboxes and buttons are clicked, and the shown total is
 * polled with waitFor until it reaches each expected sum. A second test fills the address dialog,
 * checks its validation, saves two addresses and feeds the list screen's pick back into the cart
 * by hand. A third test calls DBManager directly, opening the database again before each
 * operation.
 */
package net.ralrovo.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import java.util.List;
import java.util.Map;

import net.ralrovo.AppTestBase;
import net.ralrovo.MainTabActivity;
import net.ralrovo.address.DBManager;
import net.ralrovo.address.MyListItem;
import net.ralrovo.iap_pay.Keys;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Cart, addresses, local cart store. */
public class CartTest extends AppTestBase {

	/**
	 * An empty string means the total's area is hidden, which the cart does when nothing is
	 * checked, so tests can compare against "" rather than a stale price.
	 */
	private static String total(ShopCartActivity cart) {
		return cart.findViewById(R.id.price_relative).getVisibility() == View.VISIBLE
				? ((TextView) cart.findViewById(R.id.shopTotalPrice)).getText().toString() : "";
	}

	private static View row(ShopCartActivity cart, int index) throws Exception {
		waitFor(() -> true);
		return ((ListView) cart.findViewById(R.id.main_listView)).getChildAt(index);
	}

	@Test
	public void cartRowsChooseCountDeleteAndCheckOut() throws Exception {
		MainTabActivity app = startApp();
		// The JSON lacks most product keys, so the cart must stay empty and show the error toast
		// instead of storing a partial item.
		ShoppingCanst.AddToShopCart(app, "{\"ProductID\":101,\"Product\":\"坏数据\"}"); // keys missing
		assertEquals(0, ShoppingCanst.ShopCart_List.size());
		assertEquals("商品信息有误，未加入购物车", toast());
		ShoppingCanst.AddToShopCart(app, Keys.mMT_ProductList.get(1)); // ￥98
		ShoppingCanst.AddToShopCart(app, Keys.mMT_ProductList.get(2)); // ￥168
		ShopCartActivity cart = openCart(app);
		CheckBox all = (CheckBox) cart.findViewById(R.id.all_check);
		// Both items start checked, so the total is 98 + 168 = 266 and the select-all box is
		// ticked.
		waitFor(() -> "￥266.0".equals(total(cart)) && all.isChecked());

		// Row 0 holds the ¥98 tea, so one more of it gives 266 + 98 = 364.
		row(cart, 0).findViewById(R.id.shop_plus).performClick();
		waitFor(() -> "￥364.0".equals(total(cart)));
		// Unchecking the ¥168 row leaves 364 − 168 = 196, and select-all clears because one row is
		// now unchecked.
		row(cart, 1).findViewById(R.id.shop_check).performClick();
		waitFor(() -> "￥196.0".equals(total(cart)) && !all.isChecked());
		all.performClick();
		waitFor(() -> "￥364.0".equals(total(cart)) && all.isChecked());
		// Select-all toggles: this click unchecks every row, so the total area hides and total()
		// gives "".
		all.performClick();
		waitFor(() -> "".equals(total(cart)) && !all.isChecked());
		all.performClick();
		waitFor(() -> "￥364.0".equals(total(cart)));

		cart.findViewById(R.id.checkOut).performClick();
		CheckOutActivity checkOut = next(cart, CheckOutActivity.class);
		assertEquals("合计：￥364.0", ((TextView) checkOut.findViewById(R.id.check_out_total)).getText().toString());

		// With row 0 unchecked, only the ¥168 row is still checked, so the delete button below
		// removes that row alone.
		row(cart, 0).findViewById(R.id.shop_check).performClick();
		waitFor(() -> "￥168.0".equals(total(cart)));
		cart.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShoppingCanst.ShopCart_List.size() == 1);
		// The unchecked ¥98 row survives the delete, which is why the remaining name is the tea
		// rather than the ¥168 product.
		assertEquals("安溪铁观音 250g", ShoppingCanst.ShopCart_List.get(0).getProductName());

		// Deleting the last remaining row closes the cart screen and toasts that the cart is
		// empty.
		row(cart, 0).findViewById(R.id.shop_delete).performClick();
		waitFor(() -> cart.isFinishing());
		assertEquals("购物车已清空，请继续购物", toast());
	}

	@Test
	public void addressDialogPostsThroughSlaveAndListPicksOne() throws Exception {
		// The test name expects the address post to go through the slave server once the master is
		// set to CLOSED.
		Keys.Master_Server = CLOSED;
		MainTabActivity app = startApp();
		ShopCartActivity cart = openCart(app);
		assertEquals("点这里，设置收货地址", ((TextView) cart.findViewById(R.id.addressUpdate)).getText().toString());
		cart.findViewById(R.id.addressRelative).performClick();
		Dialog address = dialog();
		Spinner street = (Spinner) address.findViewById(R.id.spinner4);
		waitFor(() -> street.getAdapter() != null && street.getAdapter().getCount() == 2);
		assertEquals("石牌街道", ((MyListItem) street.getSelectedItem()).getName());

		((Spinner) address.findViewById(R.id.spinner1)).setSelection(1); // 北京市: 朝阳区 has no streets
		// Choosing the second province selects 朝阳区, which has no streets, so the street spinner is
		// hidden instead of left holding the previous list.
		waitFor(() -> street.getVisibility() == View.GONE);
		assertEquals("朝阳区", ((MyListItem) ((Spinner) address.findViewById(R.id.spinner3)).getSelectedItem()).getName());

		EditText phone = (EditText) address.findViewById(R.id.edit_phone);
		phone.setText("13800138000");
		assertEquals("广东广州移动", ((TextView) address.findViewById(R.id.tv_mob_location)).getText().toString());
		phone.setSelection(11);
		// A 12th digit typed at the cursor is refused with a toast, and the field keeps the 11
		// digits it had.
		phone.getText().insert(11, "5"); // typed at the cursor
		assertEquals("手机号只有11位", toast());
		assertEquals("13800138000", phone.getText().toString());

		submitAddress(address, "", "张三", "13800138000");
		assertEquals("请输入详细的收件地址", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// 12345678901 is 11 digits but still fails the phone check, and the message starts with
		// the rejected number.
		submitAddress(address, "建国路 1 号", "张三", "12345678901");
		assertEquals("12345678901请输入正确的手机号码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirmAddress(address, "建国路 1 号", "张三", "13800138000");
		// The saved rough address joins province, city and district only, proving the hidden
		// street spinner left nothing behind.
		assertEquals("北京市北京市朝阳区", ShoppingCanst.addressList.get(0).getProbablyAddress()); // no street left over
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));

		// With one address saved, the same click now opens the address list screen instead of the
		// dialog.
		cart.findViewById(R.id.addressRelative).performClick();
		UpdateAddressActivity list = next(cart, UpdateAddressActivity.class);
		list.findViewById(R.id.btn_add_address).performClick();
		confirmAddress(dialog(), "科技园 8 号", "李四", "13907550000");
		ListView rows = (ListView) list.findViewById(R.id.address_list);
		waitFor(() -> rows.getChildCount() == 2);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertTrue(list.isFinishing());
		// The list's result is handed to the cart explicitly, since the test pulls it from the
		// list's shadow rather than leaving it to arrive on its own.
		shadowOf(cart).receiveResult(shadowOf(cart).getNextStartedActivityForResult().intent,
				shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitFor(() -> "李四".equals(((TextView) cart.findViewById(R.id.addrName)).getText().toString()));
	}

	private static void submitAddress(Dialog address, String detail, String name, String phone) {
		((EditText) address.findViewById(R.id.edit_address)).setText(detail);
		((EditText) address.findViewById(R.id.edit_name)).setText(name);
		((EditText) address.findViewById(R.id.edit_phone)).setText(phone);
		address.findViewById(R.id.btnSubmitAddress).performClick();
	}

	/**
	 * Saves one address and checks that addressList grows by exactly one; the dialog must already
	 * be open.
	 */
	private static void confirmAddress(Dialog address, String detail, String name, String phone) throws Exception {
		int before = ShoppingCanst.addressList.size();
		Spinner street = (Spinner) address.findViewById(R.id.spinner4);
		// Submitting before the region spinners are filled could save without a district, so this
		// waits for a street list or a hidden street spinner.
		waitFor(() -> street.getAdapter() != null || street.getVisibility() == View.GONE); // regions loaded
		submitAddress(address, detail, name, phone);
		// The negative button of the confirmation alert is the one that sends the address; the
		// positive button afterwards only closes the "saved" notice.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "收货地址已保存".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(before + 1, ShoppingCanst.addressList.size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !address.isShowing());
	}

	@Test
	public void localCartStoreAddsUpdatesViewsListsAndDeletes() {
		DBManager dbm = new DBManager(RuntimeEnvironment.getApplication());
		dbm.openDatabase();
		dbm.addOrder(new Object[] { "101", "tea.png", "安溪铁观音", "浓香", "98.0", 2, 1 });
		dbm.openDatabase();
		List<Map<String, String>> rows = dbm.listOrderMaps(null);
		assertEquals(1, rows.size());
		String id = rows.get(0).get("id");
		dbm.openDatabase();
		// updateOrder adds to the stored count rather than replacing it: 2 from addOrder plus 3
		// gives the "5" read below.
		dbm.updateOrder(id, "3");
		dbm.openDatabase();
		Map<String, String> row = dbm.viewOrder(new String[] { id });
		assertEquals("5", row.get("Buy_Num"));
		assertEquals("安溪铁观音", row.get("Product"));
		dbm.openDatabase();
		// A null argument deletes every stored order, so the list that follows must be empty.
		dbm.deleteOrder(null);
		dbm.openDatabase();
		assertTrue(dbm.listOrderMaps(null).isEmpty());
	}
}

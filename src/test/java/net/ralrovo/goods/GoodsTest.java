/*
 * Exercises the goods tab, the goods detail screen and the tea list against the test server. It
 * covers paging and reloading the shared Keys.mMT_ProductList, fallback to the slave, and retry
 * after a timeout alert. It also covers adding to the cart and buying now, and image loading for
 * banner, product and detail rows. Static helpers simulate a pull-down drag and fetch a
 * DynamicListView's header and footer views.
 */
package net.ralrovo.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import net.ralrovo.AppTestBase;
import net.ralrovo.MainTabActivity;
import net.ralrovo.iap_pay.Keys;
import net.ralrovo.shoppingcart.ShopCartActivity;
import net.ralrovo.shoppingcart.ShoppingCanst;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Goods tab, goods detail, tea goods list. */
public class GoodsTest extends AppTestBase {

	@Test
	public void goodsTabPagesToTheEndAndReloads() throws Exception {
		// Start-up loads 4 goods. Each tap on the load button adds a page: 4 → 8 → 9. The short
		// last page hides the button and toasts 全部加载完毕.
		MainTabActivity app = startApp();
		ListView list = (ListView) app.findViewById(R.id.goods_listView);
		Button more = (Button) app.findViewById(R.id.load);
		more.performClick();
		waitFor(() -> Keys.mMT_ProductList.size() == 8);
		more.performClick();
		waitFor(() -> more.getVisibility() == View.GONE);
		assertEquals("全部加载完毕", toast());
		assertEquals(9, Keys.mMT_ProductList.size());
		// The adapter count includes the footer, so the footer is subtracted to compare with the 9
		// products.
		assertEquals(9, list.getAdapter().getCount() - list.getFooterViewsCount());

		// Reload returns to the first page of 4 and shows the load button again.
		app.findViewById(R.id.tv_reload_goods).performClick();
		waitFor(() -> Keys.mMT_ProductList.size() == 4 && more.getVisibility() == View.VISIBLE);
		more.performClick();
		waitFor(() -> Keys.mMT_ProductList.size() == 8);

		list.performItemClick(null, 2, 2);
		GoodsDetailListActivity detail = next(app, GoodsDetailListActivity.class);
		assertEquals("西湖龙井 100g", ((TextView) detail.findViewById(R.id.product_name)).getText());
	}

	@Test
	public void goodsTabFallsBackToSlaveThenShowsTimeout() throws Exception {
		// The master fails from the start, and the slave is closed only after start-up. The reload
		// therefore fails on both, empties the list and raises the timeout alert.
		Keys.Master_Server = CLOSED;
		MainTabActivity app = startApp();
		Keys.Slave_Server = CLOSED.replace("localhost", "127.0.0.1");
		app.findViewById(R.id.tv_reload_goods).performClick();
		AlertDialog first = timeoutAlert(null);
		assertEquals(0, Keys.mMT_ProductList.size());

		// The first alert is passed in so that timeoutAlert waits for a newer one.
		Keys.Master_Server = server.url() + "gone/"; // answers 404
		app.findViewById(R.id.tv_reload_goods).performClick();
		AlertDialog timeout = timeoutAlert(first);
		Keys.Master_Server = server.url();
		// The master is restored before the retry, so the retry loads the first page of 4.
		timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 再试一次
		waitFor(() -> Keys.mMT_ProductList.size() == 4);
	}

	@Test
	public void detailAddsToCartAndBuysNow() throws Exception {
		MainTabActivity app = startApp();
		((ListView) app.findViewById(R.id.goods_listView)).performItemClick(null, 1, 1);
		GoodsDetailListActivity detail = next(app, GoodsDetailListActivity.class);
		// The detail screen loads 3 entries, and its adapter is set only after they arrive.
		waitFor(() -> Keys.mMTDetailist.size() == 3 && detail.adapter != null);
		assertEquals("安溪铁观音 250g 细节 1", Keys.mMTDetailist.get(0).replaceAll(".*\"Depiction\":\"([^\"]*)\".*", "$1"));
		ImageView image = (ImageView) detail.findViewById(R.id.imageView_product);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		// The cart button shows the number of cart lines: 1 after add, then 2 after buy now. Buy
		// now adds a second line, as get(1) shows.
		Button cart = (Button) detail.findViewById(R.id.btn_shop_cart);
		detail.findViewById(R.id.btn_add_to_cart).performClick();
		assertEquals("1", cart.getText().toString());
		assertEquals("添加： 安溪铁观音 250g。已选1种商品", toast());
		detail.findViewById(R.id.btn_buy_now).performClick();
		assertEquals("2", cart.getText().toString());
		assertEquals(98.0, ShoppingCanst.ShopCart_List.get(1).getShopPrice(), 0);
		// Buy now opens the cart right away, and tapping the cart button opens it again.
		next(detail, ShopCartActivity.class);
		cart.performClick();
		next(detail, ShopCartActivity.class);

		DynamicListView list = (DynamicListView) detail.findViewById(R.id.main_lv_list);
		DetailAdapter first = detail.adapter;
		// A 400-pixel drag triggers a refresh, and the header text returns to 下拉刷新 once it is
		// done.
		pull(list, 400);
		waitFor(() -> "下拉刷新".equals(header(list)));
		// The footer tap asks for another detail page. The count stays 3 and the footer reads 更多
		// again.
		footer(list).performClick();
		waitFor(() -> "更多".equals(footer(list).getText().toString()));
		assertEquals(3, Keys.mMTDetailist.size());
		assertEquals(first, detail.adapter); // a later page does not rebuild the list

		// Opening another product with the master closed times out. Retrying after the master is
		// restored builds the adapter.
		Keys.Master_Server = CLOSED;
		((ListView) app.findViewById(R.id.goods_listView)).performItemClick(null, 2, 2);
		GoodsDetailListActivity offline = next(app, GoodsDetailListActivity.class);
		AlertDialog timeout = timeoutAlert(null);
		Keys.Master_Server = server.url();
		timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 再试一次
		waitFor(() -> offline.adapter != null);
	}

	@Test
	public void teaListRefreshesAndLoadsMore() throws Exception {
		MainTabActivity app = startApp();
		tapMe(app, R.id.me_tea);
		GoodsListActivity tea = next(app, GoodsListActivity.class);
		// The tea screen sets its adapter only after its first page arrives.
		waitFor(() -> tea.adapter != null);
		assertEquals(7, Keys.mMT_ProductList.size()); // the goods tab's page and the first tea page share the list
		DynamicListView list = (DynamicListView) tea.findViewById(R.id.main_lv_list);
		// The header takes position 0, so position 6 has id 5, which the toast reports.
		list.performItemClick(null, 1 + 5, 5);
		assertEquals("选中记录：5", toast());

		pull(list, 400);
		waitFor(() -> "下拉刷新数据".equals(toast()));
		GoodsAdapter first = tea.adapter;
		// The footer tap must load the next tea page, growing the shared list to 9 and keeping the
		// same adapter.
		footer(list).performClick();
		waitFor(() -> Keys.mMT_ProductList.size() == 9 && "上拉加载更多".equals(toast())); // tea page 1, not page 0 again
		assertEquals(first, tea.adapter);

		Keys.Master_Server = CLOSED;
		// Toasts are reset so the null check below sees only what the failed page shows.
		ShadowToast.reset();
		footer(list).performClick();
		AlertDialog timeout = timeoutAlert(null);
		assertNull(toast()); // a failed page is not reported as loaded
		Keys.Master_Server = server.url();
		timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 再试一次
		waitFor(() -> "上拉加载更多".equals(toast()));

		// Load_Balance_Finish is fed a balance reply directly, and eMoney 12 ends up in
		// Keys.eMoney.
		tea.Load_Balance_Finish("{\"DeviceID\":\"d1\",\"eMoney\":12}");
		assertEquals(12f, Keys.eMoney, 0);
	}

	@Test
	public void bannerRowsLoadTheirImageAndDotDotPathsAreNotFetched() throws Exception {
		MainTabActivity app = startApp();
		ListView list = (ListView) app.findViewById(R.id.goods_listView);
		// Row 0 is a banner row: the banner image is shown, the product image is hidden, and the
		// banner picture loads.
		View banner = list.getChildAt(0);
		ImageView bannerImage = (ImageView) banner.findViewById(R.id.iv_image_banner);
		assertEquals(View.VISIBLE, bannerImage.getVisibility());
		assertEquals(View.GONE, banner.findViewById(R.id.iv_image).getVisibility());
		waitFor(() -> bannerImage.getDrawable() != null);

		// A Sub_Path containing .. is refused: the row's image gets an empty tag and no drawable.
		String bad = Keys.mMT_ProductList.get(1).replace("\"Sub_Path\":\"tea\"", "\"Sub_Path\":\"..\\/tea\"");
		Keys.mMT_ProductList.set(1, bad);
		View row = new GoodsAdapter(app, list).getView(1, null, list);
		assertEquals("", ((ImageView) row.findViewById(R.id.iv_image)).getTag());
		assertNull(((ImageView) row.findViewById(R.id.iv_image)).getDrawable());

		Keys.mMTDetailist.add("{\"Pic\":\"detail.png\",\"Sub_Path\":\"..\",\"Depiction\":\"x\"}");
		// A detail row with the same kind of path shows the error drawable instead.
		ImageView detailImage = (ImageView) new DetailAdapter(app, new DynamicListView(app)).getView(0, null, list).findViewById(R.id.iv_image);
		assertEquals(R.drawable.error, shadowOf(detailImage.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Sends down, move and up straight to onTouchEvent at one timestamp, as a downward drag of dy
	 * pixels.
	 */
	static void pull(DynamicListView list, float dy) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
	}

	static String header(DynamicListView list) {
		// Adapter position 0 is the header, read here through getView.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	static TextView footer(DynamicListView list) {
		// The last adapter position is the footer.
		return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}
}

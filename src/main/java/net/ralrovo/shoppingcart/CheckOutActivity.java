/*
 * Shows the cart rows chosen by the shopIndex extra along with a rounded total; the left title
 * button closes the screen.
 */
package net.ralrovo.shoppingcart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 结算：显示购物车中选中的商品（shopIndex 为逗号分隔的序号）及总价
 */
public class CheckOutActivity extends Activity {
	protected static final String TAG = "CheckOut";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_out);

		((TextView) findViewById(R.id.title_center)).setText("结算");
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		List<String> rows = new ArrayList<String>();
		double total = 0;
		// A shopIndex such as "0,2" selects entries 0 and 2 of ShoppingCanst.ShopCart_List. Each
		// part must be an integer inside the list's range, and a missing extra throws.
		for (String index : getIntent().getStringExtra("shopIndex").split(",")) {
			shopBean bean = ShoppingCanst.ShopCart_List.get(Integer.parseInt(index));
			rows.add(bean.getProductName() + "  ×" + bean.getQuantity() + "  ￥" + bean.getShopPrice());
			// The line total is price times quantity, and the sum is shown rounded to two
			// decimals. For example, 19.999 becomes 1999.9, rounds to 2000 and shows as 20.0.
			total += bean.getShopPrice() * bean.getQuantity();
		}
		((ListView) findViewById(R.id.check_out_list)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		((TextView) findViewById(R.id.check_out_total)).setText("合计：￥" + Math.round(total * 100) / 100d);
	}
}

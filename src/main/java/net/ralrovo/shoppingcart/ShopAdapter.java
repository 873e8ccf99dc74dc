/*
 * Backs a cart ListView with shopBean rows whose checkbox, minus, plus and delete controls edit
 * the caller's list in place. Row selection is kept in a static map keyed by position, and
 * notifyDataSetChanged copies that map onto the beans before redrawing. sendState then totals the
 * chosen beans and posts the total and an all-chosen flag to the handler. The constructor seeds
 * the map from the beans and posts a first total. A delete rebuilds the map and posts the total
 * without going through notifyDataSetChanged.
 */
package net.ralrovo.shoppingcart;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import java.util.HashMap;
import java.util.List;

/**
 * 购物车列表：每行可选中、加减数量、删除。
 * isSelected 按行号记选中状态，notifyDataSetChanged 时同步到 shopBean.isChoosed，
 * 并把选中商品的总价（UpdatePrice）和是否全选（SelectALL）发给购物车页面；
 * 删除一行后发 ReValuation。
 */
public class ShopAdapter extends BaseAdapter {
	protected static final String TAG = "ShopAdapter";
	/**
	 * Handler message codes. UpdatePrice and ReValuation carry the rounded total as a Float in
	 * obj, and SelectALL carries a Boolean.
	 */
	private static final int UpdatePrice = 10;
	private static final int SelectALL = 11;
	private static final int ReValuation = 12;

	/**
	 * Static, so every ShopAdapter and every caller of getIsSelected share one map. Each
	 * constructor clears and refills it, which replaces whatever an earlier adapter left there.
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	private Context mContext;
	private List<shopBean> list;
	private Handler mHandler;

	/**
	 * The order matters: loadSelected reads list, and sendState posts through mHandler. The
	 * handler therefore gets a total and a select-all flag as soon as the adapter is built.
	 */
	public ShopAdapter(Context context, List<shopBean> list, Handler handler, ListView listView) {
		this.mContext = context;
		this.list = list;
		this.mHandler = handler;
		loadSelected();
		sendState(UpdatePrice);
	}

	/**
	 * Returns the live map. Writes to it reach the beans only at the next notifyDataSetChanged.
	 */
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	// 按商品的选中状态重建 isSelected
	private void loadSelected() {
		// Clearing first drops keys past the end. With 3 rows and row 1 deleted, key 2 would
		// otherwise keep the old last row's state.
		isSelected.clear();
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, list.get(i).isChoosed());
		}
	}

	// 发送选中商品的总价，以及是否全部选中
	private void sendState(int what) {
		double total = 0;
		// Starts false for an empty list, so an empty cart never reports select-all. Any unchosen
		// bean also turns it false.
		boolean all = list.size() > 0;
		for (shopBean bean : list) {
			if (bean.isChoosed()) {
				// Adds price times quantity for each chosen bean. For example, 98.0 x 2 plus 12.5
				// x 1 gives 208.5.
				total += bean.getShopPrice() * bean.getQuantity();
			} else {
				all = false;
			}
		}
		// Rounds to cents: 208.456 becomes 20845.6, rounds to 20846, and divides back to 208.46.
		// It is then narrowed to float, so obj is a Float.
		float price = (float) (Math.round(total * 100) / 100.0);
		Log.i(TAG, "选中商品总价：" + price);
		// Each call posts two messages: the total under the given code first, then SelectALL.
		mHandler.sendMessage(mHandler.obtainMessage(what, price));
		mHandler.sendMessage(mHandler.obtainMessage(SelectALL, all));
	}

	@Override
	public void notifyDataSetChanged() {
		for (int i = 0; i < list.size(); i++) {
			// A missing key, such as a row added after the last loadSelected, counts as unchosen.
			Boolean selected = isSelected.get(i);
			list.get(i).setChoosed(selected != null && selected);
		}
		super.notifyDataSetChanged();
		// Runs after the beans were updated, so checkbox taps and quantity changes both refresh
		// the posted total.
		sendState(UpdatePrice);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given. Every text, the check state and every listener
		// below are set again, so the row keeps nothing from its previous position.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.shop_cart_item, parent, false);
		}
		final shopBean bean = list.get(position);
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.shop_check);
		((TextView) convertView.findViewById(R.id.shop_name)).setText(bean.getProductName());
		((TextView) convertView.findViewById(R.id.shop_price)).setText("￥" + bean.getShopPrice());
		((TextView) convertView.findViewById(R.id.shop_number)).setText(String.valueOf(bean.getQuantity()));
		check.setChecked(bean.isChoosed());

		// The listeners capture this call's position and bean, and they are replaced each time the
		// row is rebound.
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled itself when onClick runs, so isChecked is the
				// new state.
				isSelected.put(position, check.isChecked());
				notifyDataSetChanged();
			}
		});
		((Button) convertView.findViewById(R.id.shop_minus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Quantity does not go below 1 here. At 1 the tap does nothing and no message is
				// posted.
				if (bean.getQuantity() > 1) {
					bean.setQuantity(bean.getQuantity() - 1);
					notifyDataSetChanged();
				}
			}
		});
		((Button) convertView.findViewById(R.id.shop_plus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bean.setQuantity(bean.getQuantity() + 1);
				notifyDataSetChanged();
			}
		});
		((Button) convertView.findViewById(R.id.shop_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "删除商品：" + bean.getProductName());
				// Removing shifts later rows up by one, so the map is rebuilt from the beans
				// rather than edited key by key.
				list.remove(position);
				loadSelected();
				sendState(ReValuation);
			}
		});
		return convertView;
	}
}

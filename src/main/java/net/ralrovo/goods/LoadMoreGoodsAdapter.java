/*
 * Adds nothing to GoodsAdapter: it only forwards the context and list view to the superclass
 * constructor.
 */
package net.ralrovo.goods;

import android.content.Context;
import android.widget.ListView;

/**
 * 商品页（带“加载更多”按钮的普通 ListView）使用的商品适配器
 */
public class LoadMoreGoodsAdapter extends GoodsAdapter {
	public LoadMoreGoodsAdapter(Context context, ListView myListView) {
		super(context, myListView);
	}
}

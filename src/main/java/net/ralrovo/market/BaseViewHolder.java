/*
 * Caches child views by id in a SparseArray kept as the row's tag, so findViewById runs once per
 * id per row; the tag must hold nothing else.
 */
package net.ralrovo.market;

import android.util.SparseArray;
import android.view.View;

/**
 * 按 id 缓存行内控件，保存在行视图的 Tag 中
 */
public class BaseViewHolder {
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}

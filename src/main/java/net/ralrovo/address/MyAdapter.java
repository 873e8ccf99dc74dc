/*
 * Adapts a list of MyListItem for a spinner, showing each item's name in the platform's simple
 * spinner row. BaseAdapter's default drop-down view calls getView, so the open list looks the
 * same.
 */
package net.ralrovo.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 地区下拉框适配器，显示每项的名称
 */
public class MyAdapter extends BaseAdapter {
	private Context mContext;
	private List<MyListItem> myList;

	public MyAdapter(Context context, List<MyListItem> myList) {
		this.mContext = context;
		this.myList = myList;
	}

	@Override
	public int getCount() {
		return myList.size();
	}

	@Override
	public Object getItem(int position) {
		return myList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as is. The layout's root is a single TextView, which the
			// cast below relies on.
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_item, parent, false);
		}
		((TextView) convertView).setText(myList.get(position).getName());
		return convertView;
	}
}

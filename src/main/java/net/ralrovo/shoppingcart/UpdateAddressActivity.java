/*
 * Lists ShoppingCanst.addressList as two-line rows and returns the tapped row's position to the
 * caller as the extra addressIndex with RESULT_OK. The static _instance is set in onCreate and
 * cleared in onDestroy, so other code can reach the open screen and call NotifyDataSetChanged.
 */
package net.ralrovo.shoppingcart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import net.ralrovo.address.Dlg_Address;

/**
 * 收货地址列表：点一条地址把序号（addressIndex）返回购物车，或新增地址
 */
public class UpdateAddressActivity extends Activity {
	protected static final String TAG = "UpdateAddress";

	/**
	 * Holds the most recently created instance. It is null after onDestroy, so callers must check
	 * it before use.
	 */
	public static UpdateAddressActivity _instance = null;

	private ArrayAdapter<AddressBean> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_address);
		_instance = this;

		((TextView) findViewById(R.id.title_center)).setText("收货地址");
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.address_list);
		// The adapter works on addressList itself, so entries added to that list appear only after
		// adapter.notifyDataSetChanged.
		adapter = new ArrayAdapter<AddressBean>(this, android.R.layout.simple_list_item_2,
				android.R.id.text1, ShoppingCanst.addressList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or recycles the two-line row and fills text1 from
				// toString. Both lines are then overwritten: name and phone on top, and the two
				// address parts below.
				View view = super.getView(position, convertView, parent);
				AddressBean bean = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(bean.getName() + "  " + bean.getPhone());
				((TextView) view.findViewById(android.R.id.text2)).setText(bean.getProbablyAddress() + " " + bean.getDetailAddress());
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The position is an index into ShoppingCanst.addressList, so the caller reads it
				// against that same list.
				data.putExtra("addressIndex", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		findViewById(R.id.btn_add_address).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Dlg_Address(UpdateAddressActivity.this, "新增收货地址").show();
			}
		});
	}

	// 地址提交成功后刷新列表
	public void NotifyDataSetChanged() {
		// Only redraws from addressList as it stands now; nothing is reloaded.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy, so no one reaches this activity through _instance once
		// it is being destroyed.
		_instance = null;
		super.onDestroy();
	}
}

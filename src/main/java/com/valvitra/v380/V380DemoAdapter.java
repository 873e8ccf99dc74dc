/*
 * Binds each string in a list to a row showing a device name and memo. Each string is parsed as
 * JSON with "DevName" and "DevMemo" keys. Rows are recycled through a ViewHolder kept in the
 * view's tag. Tapping a row starts PlayActivity, passing the entry's raw JSON string under the
 * "DeviceInfo" extra.
 */
package com.valvitra.v380;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import java.util.List;

import org.json.JSONObject;

public class V380DemoAdapter extends BaseAdapter
{
	protected static final String TAG = "V380DemoAdapter";

	/**
	 * Kept by reference, so getCount and getItem read the caller's list directly.
	 */
	private List<String> datas;
	private Context mContext;
	private LayoutInflater flater;

	public V380DemoAdapter(List<String> datas, Context mContext)
	{
		this.datas = datas;
		this.mContext = mContext;
		flater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount()
	{
		return datas.size();
	}

	@Override
	public Object getItem(int position)
	{
		return datas.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the row id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		// A null convertView means nothing can be reused; the row is inflated and its child views
		// are looked up once and cached in the tag.
		if (convertView == null)
		{
			convertView = flater.inflate(R.layout.v380_demo_item, null);
			viewHolder = new ViewHolder();
			viewHolder.RL_Demo = (RelativeLayout) convertView.findViewById(R.id.RL_Demo);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.DevName = (TextView) convertView.findViewById(R.id.dev_name);
			viewHolder.DevInfo = (TextView) convertView.findViewById(R.id.dev_info);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final String DeviceID = datas.get(position);

		String V380_DevName = "";
		String V380_DevMemo = "";

		StringBuilder builder2 = new StringBuilder();
		builder2.append(DeviceID);
		// getString throws on a missing key, so an entry with DevName but no DevMemo shows the
		// name and an empty memo. Text that is not JSON shows both as empty.
		try
		{
			JSONObject jsonObject2 = new JSONObject(builder2.toString());
			V380_DevName = jsonObject2.getString("DevName");
			V380_DevMemo = jsonObject2.getString("DevMemo");
		}
		catch (Exception e)
		{
			Log.e(TAG, "Get V380_Camera_Name Error：" + e.toString());
			e.printStackTrace();
		}

		viewHolder.img.setBackgroundResource(R.drawable.ic_launcher);
		viewHolder.DevName.setText(V380_DevName);
		viewHolder.DevInfo.setText(V380_DevMemo);

		// The listener is replaced on every bind, so a recycled row opens the entry it now shows
		// rather than the one it showed before.
		viewHolder.RL_Demo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent_v380 = new Intent();
				intent_v380.setClass(mContext, PlayActivity.class);
				Bundle bundle_v380 = new Bundle();
				// The whole JSON string is passed on, not the parsed name and memo.
				bundle_v380.putString("DeviceInfo", DeviceID);

				intent_v380.putExtras(bundle_v380);
				mContext.startActivity(intent_v380);

			}
		});

		return convertView;
	}


	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder
	{
		private RelativeLayout RL_Demo;
		private ImageView img;
		private TextView DevName;
		private TextView DevInfo;
	}

}

/*
 * Shows a list of demo entries taken from the JSON stored in the "AppConfig" preference. initData
 * reads that JSON, takes its "V380_Demo" string and splits it into entries. It refills the shared
 * Keys.mV380DemoList with them and wraps that list in a V380DemoAdapter. onCreate then attaches
 * the adapter to the list view. Tapping the left title view closes the activity.
 */
package com.valvitra.v380;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import net.ralrovo.iap_pay.Keys;

import org.json.JSONObject;

public class V380DemoActivity extends Activity
{
	protected static final String TAG = "V380DemoActivity";
	private ListView listView;
	private TextView TV_title_left;

	private V380DemoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v380_demo_list);

		TV_title_left = (TextView) findViewById(R.id.title_left);
		TV_title_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.i(TAG, "退出");
				finish();

			}
		});

		listView = (ListView) findViewById(R.id.v380_listview);

		// initData creates the adapter, so it has to run before setAdapter; otherwise the list
		// view would get a null adapter.
		initData();

		listView.setAdapter(adapter);

	}

	public void initData()
	{
		String JsonResult = Keys.Get_Preference( V380DemoActivity.this,  "AppConfig");

		String V380_Demo = "";
		StringBuilder builder2 = new StringBuilder();
		builder2.append(JsonResult);
		// If the preference is missing, is not JSON or lacks "V380_Demo", V380_Demo stays "" and
		// the list ends up empty.
		try
		{
			JSONObject jsonObject2 = new JSONObject(builder2.toString());
			V380_Demo = jsonObject2.getString("V380_Demo");
		}
		catch (Exception e)
		{
			Log.e(TAG, "V380_Demo GetAppConf Error：" + e.toString());
			e.printStackTrace();
		}

		// Entries are separated by '#'
		String[] MyList = new String[] {""};
		MyList = V380_Demo.split("#");
		// The list is static and shared, so it is cleared first; recreating the activity would
		// otherwise append the same entries again.
		Keys.mV380DemoList.clear();
		for (int i = 0; i < MyList.length; i++)
		{
			// Skips empty pieces, so "a#b##c#" gives three entries and an empty string gives none.
			if (MyList[i] != null && !MyList[i].equals(""))
			{
				Keys.mV380DemoList.add(MyList[i]);
			}
		}

		adapter = new V380DemoAdapter(Keys.mV380DemoList, V380DemoActivity.this);
	}
}

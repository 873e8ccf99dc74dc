/*
 * Shows one device taken from the DeviceInfo intent extra, which is a JSON string. DevName goes
 * into the title bar and the name field, DevMemo into the memo field, and the left title button
 * closes the screen. Any failure while reading, such as missing extras, bad JSON or an absent key,
 * is only logged. A field that was not read stays empty, but a name read before the failing key is
 * still shown.
 */
package com.valvitra.v380;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import org.json.JSONObject;

/**
 * 演示设备播放页：显示 DeviceInfo 中设备的名称和说明。
 * 摄像头 SDK 和摄像头都不在这里，视频区域只是占位。
 */
public class PlayActivity extends Activity
{
	protected static final String TAG = "PlayActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play);

		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		String DevName = "";
		String DevMemo = "";
		try
		{
			JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("DeviceInfo"));
			DevName = jsonObject.getString("DevName");
			DevMemo = jsonObject.getString("DevMemo");
		}
		catch (Exception e)
		{
			Log.e(TAG, "解释设备信息出错：" + e.toString());
		}

		((TextView) findViewById(R.id.title_center)).setText(DevName);
		((TextView) findViewById(R.id.play_dev_name)).setText(DevName);
		((TextView) findViewById(R.id.play_dev_memo)).setText(DevMemo);
	}
}

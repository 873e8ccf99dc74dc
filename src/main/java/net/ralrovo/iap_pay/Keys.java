/*
 * Holds app-wide static state that activities and worker threads read and write directly: server
 * base URLs, device facts filled by Init_Device, config values and shared lists. Get_Preference
 * and Set_Preference store strings in one private preferences file. MobLocation looks up a phone
 * prefix in the local database through DBManager. Nothing here is synchronized, so values written
 * on one thread are read on another without locking.
 */
package net.ralrovo.iap_pay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.ralrovo.address.DBManager;

/**
 * 全局变量：设备信息、服务器地址、APP配置和各列表缓存
 */
public class Keys {
	protected static final String TAG = "Keys";

	// 服务器地址，以 "/" 结尾，指向本机的服务器；主、备地址写法不同，主服务器出错时只重试一次备份
	public static String Master_Server = "http://localhost:8060/";
	public static String Slave_Server = "http://127.0.0.1:8060/";

	public static String Channel = "market"; // 渠道号
	public static String BillType = ""; // "only_iap" 只用话费支付
	/**
	 * Init_Device sets this to one of the three strings or to empty; callers branch with equals on
	 * these exact strings.
	 */
	public static String Operater = ""; // 移动、联通、电信

	// 设备信息，启动时填写
	public static String PK_Name = "";
	public static String PK_Version = "";
	public static String PK_Code = "";
	public static String DeviceID = "";
	public static String MobileName = "";
	public static String WiFiMAC = "";
	public static String WIFI_SSID = "";
	public static int PixelsWidth = 0;
	public static int PixelsHeight = 0;

	public static String PayOrderID = "";

	// APP配置
	public static int LastVersionCode = 0;
	public static String LastVersion = "";
	public static String NewFeature = "";
	public static String Share_URL = "";
	public static String DTS_Product = "";
	public static float eMoney = 0;
	public static String BindPhone = "";
	public static String EnableProxyReg = "";
	public static String Notice = "";

	public static List<String> mMT_ProductList = new ArrayList<String>(); // 商品
	public static List<String> mMTDetailist = new ArrayList<String>(); // 商品详情
	public static List<String> mProductList = new ArrayList<String>(); // 流量总表
	public static List<String> TelList = new ArrayList<String>();
	public static List<String> UniList = new ArrayList<String>();
	public static List<String> GmccList = new ArrayList<String>();
	public static List<String> mV380DemoList = new ArrayList<String>();

	private static final String PREFS_NAME = "mt_market";

	// 启动时读取设备信息
	public static void Init_Device(Activity activity) {
		PK_Name = activity.getPackageName();
		PK_Version = getVersion(activity);
		// If the package lookup fails, PK_Code keeps its previous value, which is empty on the
		// first run.
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(PK_Name, 0);
			PK_Code = String.valueOf(info.versionCode);
		} catch (Exception e) {
			Log.e(TAG, "读取版本代码出错：" + e.toString());
		}
		String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing ANDROID_ID gives an empty DeviceID rather than null, so it goes into order
		// strings and form params as empty.
		DeviceID = android_id == null ? "" : android_id;
		MobileName = Build.MODEL;

		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
		if (wifiInfo != null) {
			// String.valueOf turns a null getter result into the text "null".
			WiFiMAC = String.valueOf(wifiInfo.getMacAddress());
			WIFI_SSID = String.valueOf(wifiInfo.getSSID());
		}

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		PixelsWidth = dm.widthPixels;
		PixelsHeight = dm.heightPixels;

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String sim = tm == null ? null : tm.getSimOperator();
		// Reset first, so a missing or unknown SIM operator code leaves it empty. Codes are
		// matched whole against three fixed groups.
		Operater = "";
		if (sim != null) {
			if (sim.equals("46000") || sim.equals("46002") || sim.equals("46004") || sim.equals("46007") || sim.equals("46008")) {
				Operater = "移动";
			} else if (sim.equals("46001") || sim.equals("46006") || sim.equals("46009")) {
				Operater = "联通";
			} else if (sim.equals("46003") || sim.equals("46005") || sim.equals("46011")) {
				Operater = "电信";
			}
		}
		Log.i(TAG, "设备信息：" + DeviceID + "," + MobileName + ",运营商：" + Operater);
	}

	public static String Get_Preference(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key returns an empty string rather than null.
		return sp.getString(key, "");
	}

	public static void Set_Preference(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before the caller continues; its
		// boolean result is ignored.
		sp.edit().putString(key, value).commit();
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(TAG, "读取版本出错：" + e.toString());
			return "";
		}
	}

	// 手机号码归属地，按号码前7位查本地数据库
	public static String MobLocation(Context context, String phone) {
		String location = "";
		// A null phone or one shorter than seven characters returns empty without opening the
		// database. For example, "1234567890" is looked up by "1234567".
		if (phone == null || phone.length() < 7) {
			return location;
		}
		DBManager dbm = new DBManager(context);
		dbm.openDatabase();
		SQLiteDatabase db = dbm.getDatabase();
		if (db == null) {
			return location;
		}
		try {
			// The prefix is bound as a query parameter, and only the first matching row is used.
			Cursor cursor = db.rawQuery("select location from mob_location where prefix = ?",
					new String[] { phone.substring(0, 7) });
			if (cursor.moveToFirst()) {
				location = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e(TAG, "查询归属地出错：" + e.toString());
		} finally {
			// The database is closed on both the success and the error path of the query.
			dbm.closeDatabase();
		}
		return location;
	}

	/**
	 * Returns true only when the package manager finds the named package; any exception, including
	 * not found, gives false.
	 */
	public static boolean isWXAppInstalledAndSupported(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

/*
 * Runs the three-tab main screen and routes every asynchronous result through one Handler on the
 * main thread. onCreate fills device data into Keys, wires the tabs and the 我的 buttons, then
 * starts Get_AppConf on a worker thread; once the config is saved, Load_Conf_Finish rebuilds the
 * plan grid. A plan tap in GridAdapter comes back as Msg_Buy_CN or Msg_Buy_GD and goes to AliBuy.
 * SignUtils signs it and it returns as Sign_Finish, then Pay runs it, and Pay's thread reports
 * Pay_Result as a toast. The other pay methods call Pay directly with their own order strings.
 */
package net.ralrovo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.mm_theft.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.ralrovo.alipay.SignUtils;
import net.ralrovo.goods.GoodsListActivity;
import net.ralrovo.goods.Goods_Fragment;
import net.ralrovo.iap_pay.Keys;
import net.ralrovo.market.Dlg_BindProxy;
import net.ralrovo.market.GridAdapter;
import net.ralrovo.market.PAY_Dialog_GMCC;
import net.ralrovo.market.PAY_Dialog_Integrate;
import net.ralrovo.market.PAY_Dialog_Tel;
import net.ralrovo.market.WebActivity;
import net.ralrovo.shoppingcart.ShopCartActivity;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

import standin.billing.Billing;

/**
 * 主界面：商品、流量、我的 三个标签页；启动时读取设备信息和APP配置，并提供各种支付方法
 */
public class MainTabActivity extends FragmentActivity {
	protected static final String TAG = "MainTabActivity";

	/**
	 * Static reference to the most recently created instance; it is set in onCreate and never
	 * cleared here.
	 */
	public static MainTabActivity _instance = null;

	private static final int Msg_Buy_CN = 3; // GridAdapter：全国价购买
	private static final int Msg_Buy_GD = 4; // GridAdapter：广东价购买
	private static final int Sign_Finish = 12; // SignUtils.PayInfo_Sign：服务器签名返回
	private static final int Load_Conf_Finish = 100;
	private static final int Pay_Result = 101;

	private View mGoodsView, mMeView;
	private GridView mGridView;
	private TextView[] mTabs;

	/**
	 * The Handler is created without a Looper argument while the activity is constructed on the
	 * main thread. Every message, including those sent from worker threads, is therefore handled
	 * on the main thread and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case Load_Conf_Finish:
				Log.i(TAG, "APP配置读取完成");
				Show_Plans();
				break;
			case Msg_Buy_CN:
			case Msg_Buy_GD:
				Log.i(TAG, "购买流量：" + data.getString("Product") + "M，" + data.getString("ProductCode") + "，区域：" + data.getInt("Area_range"));
				// A Product of "500" becomes the subject "500M流量", paid at RealPay with
				// Keys.PayOrderID as the order number. Both price areas lead to the same purchase;
				// only the log shows the area.
				AliBuy_NetEye(data.getString("Product") + "M流量", data.getDouble("RealPay"));
				break;
			case Sign_Finish:
				String Sign_Data = data.getString("Sign_Data");
				try {
					// The signature is URL-encoded before it goes into the order string; if
					// encoding throws, the raw signature is used instead.
					Sign_Data = URLEncoder.encode(Sign_Data, "UTF-8");
				} catch (Exception e) {
					Log.e(TAG, "签名编码出错：" + e.toString());
				}
				// The result has the form OrderInfo&sign="<encoded>"&sign_type="RSA", with quotes
				// that match the quoted fields AliBuy builds.
				Pay(Billing.ALIPAY, data.getString("OrderInfo") + "&sign=\"" + Sign_Data + "\"&sign_type=\"RSA\"");
				break;
			case Pay_Result:
				String sResult = data.getBoolean("Paid") ? "支付成功" : "支付未完成";
				Log.i(TAG, data.getString("Pay_Type") + "：" + sResult);
				Toast.makeText(MainTabActivity.this, data.getString("Pay_Type") + "：" + sResult, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		setContentView(R.layout.main_tab);

		// Must run before Get_AppConf, whose request reads the Keys device fields that this call
		// fills.
		Keys.Init_Device(this);

		mGoodsView = findViewById(R.id.goods_container);
		mGridView = (GridView) findViewById(R.id.grid_plans);
		mMeView = findViewById(R.id.layout_me);
		mTabs = new TextView[] { (TextView) findViewById(R.id.tab_goods),
				(TextView) findViewById(R.id.tab_plans), (TextView) findViewById(R.id.tab_me) };
		// index is copied to a final local so each anonymous listener keeps its own tab number: 0
		// goods, 1 plans, 2 me.
		for (int i = 0; i < mTabs.length; i++) {
			final int index = i;
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Select_Tab(index);
				}
			});
		}

		// Only on first creation. After recreation the fragment manager restores Goods_Fragment
		// itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.goods_container, new Goods_Fragment()).commit();
		}

		View.OnClickListener meListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.me_recharge:
					Recharge();
					break;
				case R.id.me_bind_proxy:
					new Dlg_BindProxy(MainTabActivity.this, TAG).show();
					break;
				case R.id.me_agent:
					Intent intent_web = new Intent(MainTabActivity.this, WebActivity.class);
					intent_web.putExtra("UrlType", "Agent");
					startActivity(intent_web);
					break;
				case R.id.me_cart:
					startActivity(new Intent(MainTabActivity.this, ShopCartActivity.class));
					break;
				case R.id.me_tea:
					startActivity(new Intent(MainTabActivity.this, GoodsListActivity.class));
					break;
				}
			}
		};
		for (int id : new int[] { R.id.me_recharge, R.id.me_bind_proxy, R.id.me_agent, R.id.me_cart, R.id.me_tea }) {
			findViewById(id).setOnClickListener(meListener);
		}

		Select_Tab(0);
		// Starts with the master server; Get_AppConf falls back to Keys.Slave_Server on its own.
		Get_AppConf(Keys.Master_Server);
	}

	private void Select_Tab(int index) {
		// Exactly one of the three containers is visible and one tab is selected; an index outside
		// 0 to 2 hides all three.
		mGoodsView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
		mGridView.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
		mMeView.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(i == index);
		}
		// The plan grid is rebuilt each time tab 1 opens, so it uses the current Keys.Operater and
		// Keys.BindPhone.
		if (index == 1) {
			Show_Plans();
		}
	}

	// 流量套餐：按运营商和绑定号码归属地，从APP配置建立列表
	private void Show_Plans() {
		// OpCode stays 0 when Keys.Operater is empty or is not one of the three operator strings
		// that Init_Device sets.
		int OpCode = 0;
		if (Keys.Operater.equals("移动")) {
			OpCode = 10086;
		} else if (Keys.Operater.equals("电信")) {
			OpCode = 10000;
		} else if (Keys.Operater.equals("联通")) {
			OpCode = 10010;
		}
		// The area passed to GridAdapter comes from the local database lookup for Keys.BindPhone.
		// It is empty when the phone is missing or shorter than seven characters.
		mGridView.setAdapter(new GridAdapter(this, handler, OpCode, Keys.MobLocation(this, Keys.BindPhone)));
	}

	// 充值：按运营商弹出对应的充值窗口
	private void Recharge() {
		// Any operator other than the two checked first, including an empty one, gets the general
		// PAY_Dialog_Integrate.
		if (Keys.Operater.equals("移动")) {
			new PAY_Dialog_GMCC(this, "移动话费充值").show();
		} else if (Keys.Operater.equals("电信")) {
			new PAY_Dialog_Tel(this, "电信话费充值", TAG).show();
		} else {
			new PAY_Dialog_Integrate(this, "充值").show();
		}
	}

	// 读取APP配置，保存到 AppConfig
	public void Get_AppConf(final String Srv_URL) {
		new Thread() {
			@Override
			public void run() {
				String url = Srv_URL + "data_store/get_app_conf.php";
				Log.i(TAG, "Get_AppConf:" + url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Option", "GetAppConf"));
				params.add(new BasicNameValuePair("Channel", Keys.Channel));
				params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));
				params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));
				params.add(new BasicNameValuePair("PK_Version", Keys.PK_Version));
				params.add(new BasicNameValuePair("PK_Code", Keys.PK_Code));
				params.add(new BasicNameValuePair("MobileName", Keys.MobileName));
				params.add(new BasicNameValuePair("Operater", Keys.Operater));
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpPost httpPost = new HttpPost(url);
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 6000);
					httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 6000);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// A non-200 reply saves nothing, sends no message and does not try the backup
					// server.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						InputStream in = httpResponse.getEntity().getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						String line = null;
						String JsonResult = "";
						// Lines are joined without their line breaks, so the stored config is a
						// single line of text.
						while ((line = reader.readLine()) != null) {
							JsonResult += line;
						}
						reader.close();
						Log.i(TAG, "APP配置：" + JsonResult);
						// Saved before Load_Conf_Finish is sent, so anything reading AppConfig
						// after that message sees the new value.
						Keys.Set_Preference(MainTabActivity.this, "AppConfig", JsonResult);
						handler.sendEmptyMessage(Load_Conf_Finish);
					}
				} catch (IOException e) {
					Log.e(TAG, "Get_AppConf IOException 出错：" + e.toString());
					// Only an IOException from the master attempt triggers a retry. The retried
					// call gets Keys.Slave_Server, which differs from Keys.Master_Server, so it
					// does not retry again.
					if (Srv_URL.equals(Keys.Master_Server)) {
						Log.e(TAG, "访问主服务器出错，改备份服务器再次访问");
						Get_AppConf(Keys.Slave_Server);
					}
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	// 在线程中调用支付服务，结果交给 handler 显示
	private void Pay(final Billing service, final String order) {
		// service.pay runs on a new thread so a blocking payment call keeps the main thread free.
		// The result returns as Pay_Result carrying Pay_Type and Paid.
		Log.i(TAG, service.name + "：" + order);
		new Thread() {
			@Override
			public void run() {
				boolean paid = service.pay(order);
				Message m = handler.obtainMessage(Pay_Result);
				Bundle bundle = new Bundle();
				bundle.putString("Pay_Type", service.name);
				bundle.putBoolean("Paid", paid);
				m.setData(bundle);
				handler.sendMessage(m);
			}
		}.start();
	}

	// 支付宝、银行卡充值
	public void Ali_Charge(Context context, String sTips) {
		new PAY_Dialog_Integrate(context, sTips).show();
	}

	// 移动话费支付
	public void IAP_Order(Context context, String IAP_Code) {
		Pay(Billing.GMCC, "IAP_Code=" + IAP_Code + "&DeviceID=" + Keys.DeviceID);
	}

	// 电信话费支付
	public void Tel_IAP_Pay(int Amount, String IAP_Code) {
		Pay(Billing.TELECOM, "Amount=" + Amount + "&IAP_Code=" + IAP_Code + "&DeviceID=" + Keys.DeviceID);
	}

	public void WeiXinBuy(String OrderID, double Price) {
		WeiXinBuy_Monitor_LiuLiang(OrderID, getString(R.string.app_name), Price);
	}

	public void WeiXinBuy_Monitor_LiuLiang(String OrderID, String Product, double Price) {
		Pay(Billing.WEIXIN, "OrderID=" + OrderID + "&Product=" + Product + "&Price=" + Price + "&DeviceID=" + Keys.DeviceID);
	}

	// 支付宝：订单先由服务器签名（返回 Sign_Finish），再带签名支付
	public void AliBuy(String OrderID, String Subject, double Price) {
		String OrderInfo = "out_trade_no=\"" + OrderID + "\"&subject=\"" + Subject + "\"&total_fee=\"" + Price
				+ "\"&device_id=\"" + Keys.DeviceID + "\"";
		Log.i(TAG, "支付宝订单：" + OrderInfo);
		// Signing is asynchronous: SignUtils receives the handler and answers with a Sign_Finish
		// message carrying OrderInfo and Sign_Data.
		SignUtils.PayInfo_Sign(handler, OrderInfo, Keys.Master_Server);
	}

	// 流量、监控服务：以 Keys.PayOrderID 为订单号用支付宝购买
	public void AliBuy_NetEye(String Product, double Price) {
		// Keys.PayOrderID is used as it stands; if nothing has set it, the order number is empty.
		AliBuy(Keys.PayOrderID, Product, Price);
	}
}

/*
 * Shows the shopping cart list held in ShoppingCanst.ShopCart_List and lets the user select,
 * delete or check out items. It fetches the buyer's delivery addresses and submits orders by HTTP
 * POST on background threads. Results come back as Message objects to the main-thread handler,
 * which fills the address fields, updates the total and starts the payment. The views,
 * SelectedAddIndex, flag and the shared static lists are the state that the click listener, the
 * worker threads and the handler pass between them. onCreate must run initViews before init,
 * because init's address request and adapter rely on the views already being found.
 */
package net.ralrovo.shoppingcart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.mm_theft.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.ralrovo.MainTabActivity;
import net.ralrovo.address.Dlg_Address;
import net.ralrovo.iap_pay.Keys;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the cart; _instance always points at the most recently created instance.
 */
public class ShopCartActivity extends Activity {

	private Context mContext;
	protected static final String TAG = "ShopCart";
	// 购物车列表
	private ListView listView;
	private List<shopBean> list;
	private ShopAdapter adapter;
	private CheckBox checkBox;
	// 添加地址
	private RelativeLayout addressRelative;
	private TextView addresseeName, addresseePhone, detailAddress,
			ProbablyAddress, AddressUpdate;
	// 确认购买
	private TextView popTotalPrice, checkOutAllPrice, popDelete, popRecycle,
			popCheckOut;
	private LinearLayout layout;
	private Button Btn_WeiXinPay,Btn_AliPay;

	private TextView title_left, title_center;

	/**
	 * Close_Page finishes whatever instance this holds, which is the latest one to run onCreate.
	 */
	public static ShopCartActivity _instance = null; // 标记当前窗体实例，根据返回结果关闭窗体用

	private EditText Edit_Leave_Msg;// 买家留言
	/**
	 * Handler message codes; the workers also post what = -1, which matches no case and falls to
	 * default.
	 */
	private static final int LoadAddrFinish = 0;
	private static final int UpdateAddr = 1;
	private static final int UpdatePrice = 10;
	private static final int SelectALL = 11;
	private static final int ReValuation = 12;
	private static final int SubmitOrderFinish = 13;

	/**
	 * Index into ShoppingCanst.addressList of the shown address, or -1 when there is none;
	 * SubmitOrder reads the province, city, district and town from this entry.
	 */
	private int SelectedAddIndex = 0;
	private static int REQUESTCODE = 1;
	/**
	 * Value that selectedAll writes into every row; the SelectALL message sets it to the inverse
	 * of the checkbox state, so the next click toggles.
	 */
	private boolean flag = false;// 标记全选与取消全选

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because the window feature can only be requested before
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_cart);
		_instance = this;
		mContext = this;
		initViews();
		init();

	}

	// 初始化界面元素
	private void initViews() {
		Btn_WeiXinPay = (Button)this.findViewById(R.id.btn_weixin_pay);
		Btn_AliPay = (Button)this.findViewById(R.id.btn_alipay);
		// 姓名，电话，地址
		addresseeName = (TextView) this.findViewById(R.id.addrName);
		addresseePhone = (TextView) this.findViewById(R.id.addrPhone);
		AddressUpdate = (TextView) this.findViewById(R.id.addressUpdate);
		ProbablyAddress = (TextView) this.findViewById(R.id.ProbablyAddress);
		detailAddress = (TextView) this.findViewById(R.id.detailAddress);
		checkOutAllPrice = (TextView) this.findViewById(R.id.checkOutAllPrice);

		addressRelative = (RelativeLayout) this
				.findViewById(R.id.addressRelative);
		// 用户留言
		Edit_Leave_Msg = (EditText) this.findViewById(R.id.edit_leave_msg);
		// 标题
		title_left = (TextView) this.findViewById(R.id.title_left);
		title_center = (TextView) this.findViewById(R.id.title_center);
		checkBox = (CheckBox) this.findViewById(R.id.all_check);
		listView = (ListView) this.findViewById(R.id.main_listView);
		popTotalPrice = (TextView) this.findViewById(R.id.shopTotalPrice);
		popDelete = (TextView) this.findViewById(R.id.delete);
		popRecycle = (TextView) this.findViewById(R.id.collection);
		popCheckOut = (TextView) this.findViewById(R.id.checkOut);
		layout = (LinearLayout) this.findViewById(R.id.price_relative);

		checkBox.setChecked(flag);
		// 列表的监听
		ClickListener cl = new ClickListener();
		checkBox.setOnClickListener(cl);
		popDelete.setOnClickListener(cl);
		popCheckOut.setOnClickListener(cl);
		popRecycle.setOnClickListener(cl);

		// TOP
		title_left.setText(R.string.myShop);
		title_center.setText(R.string.goods);
		// 监听
		title_left.setOnClickListener(cl);
		Btn_WeiXinPay.setOnClickListener(cl);
		Btn_AliPay.setOnClickListener(cl);
		addressRelative.setOnClickListener(cl);
	}

	/**
	 * Starts the address request first; the handler field is already built at construction, so the
	 * worker can post to it.
	 */
	private void init() {
		// 获取收货地址
		Get_Addr(Keys.Master_Server);

		getListData();
		// Shares the global list reference, so the adapter, this screen and ShoppingCanst see the
		// same removals.
		list = ShoppingCanst.ShopCart_List;
		// 设置列表适配器
		adapter = new ShopAdapter(this, list, handler, listView);
		listView.setAdapter(adapter);

	}

	private void getListData() {
	}

	// 关闭当前页面
	public void Close_Page() {
		Log.i(TAG, "关闭页面 close_page()");
		_instance.finish();
	}

	// 结算的点击事件
	private void goCheckOut() {
		// The comma-separated indices of the selected rows are handed to CheckOutActivity as the
		// "shopIndex" extra.
		String shopIndex = deleteOrCheckOutShop();
		Intent checkOutIntent = new Intent(mContext, CheckOutActivity.class);
		checkOutIntent.putExtra("shopIndex", shopIndex);
		startActivity(checkOutIntent);
	}

	// 全选
	private void selectedAll() {
		Log.i(TAG, "全选或全取消");
		// Writes flag for every row position, then redraws so the row checkboxes match.
		for (int i = 0; i < list.size(); i++) {
			ShopAdapter.getIsSelected().put(i, flag);
		}

		adapter.notifyDataSetChanged();
	}

	// 点击删除，获取需要删除的商品序列集合，询问后，删除
	private String deleteOrCheckOutShop() {
		StringBuffer sb = new StringBuffer();
		// 遍历，得到选中的商品index集合字符串
		for (int i = 0; i < list.size(); i++) {
			if (ShopAdapter.getIsSelected().get(i)) {
				sb.append(i);
				sb.append(",");
			}
		}
		sb.deleteCharAt(sb.length() - 1);// 去掉最后一个，

		return sb.toString();
	}

	private void showDialogDelete(String str) {
		final String[] delShopIndex = str.split(",");

		// The message shows how many indices were parsed from the string.
		new AlertDialog.Builder(mContext)
				.setMessage("您确定删除这" + delShopIndex.length + "商品吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// 从后往前删除，避免序号移位
						for (int i = delShopIndex.length - 1; i >= 0; i--) {
							int index = Integer.valueOf(delShopIndex[i]);
							list.remove(index);
							// In init list is the same object as ShopCart_List, so the second
							// removal only runs when the two references differ; otherwise the row
							// would be removed twice.
							if (ShoppingCanst.ShopCart_List != list) {
								ShoppingCanst.ShopCart_List.remove(index);// 修改购物车全局变量
							}
						}
						 // Clears every selection after the delete, then leaves flag true so the
						 // next select-all click selects everything.
						 flag =false;
						 selectedAll();
						 flag =true;
					}
				}).setNegativeButton("取消", null).create().show();
	}

	// 回调方法，从第二个页面回来的时候会执行这个方法
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 根据上面发送过去的请求吗来区别
		if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			handler.sendMessage(handler.obtainMessage(UpdateAddr,
					bundle.getInt("addressIndex")));
		}
	}

	// 显示收货地址，-1表示无地址
	private void showInfo(int index) {
		// -1 means no address. The prompt is shown in red and the four fields are blanked;
		// SubmitOrder later treats a blank name as missing.
		if (-1 == index) {
			AddressUpdate.setText("点这里，设置收货地址");
			AddressUpdate.setTextColor(Color.RED);

			addresseeName.setText("");
			addresseePhone.setText("");
			ProbablyAddress.setText("");
			detailAddress.setText("");
		} else {
			AddressBean bean = ShoppingCanst.addressList.get(index);
			AddressUpdate.setText("");
			addresseeName.setText(bean.getName());
			addresseePhone.setText(bean.getPhone());
			ProbablyAddress.setText(bean.getProbablyAddress());
			detailAddress.setText(bean.getDetailAddress());
		}
	}

	private void updateAddress() {
		Log.i(TAG, "设置收货地址");
		// With no saved address the new-address dialog opens in place. Otherwise the address list
		// screen opens for a result, which comes back through onActivityResult.
		if (ShoppingCanst.addressList.size() == 0) {// 没有收货地址，给出设置新地址Dialog
			Dlg_Address Addr_Dialog = new Dlg_Address(mContext, "设置收货地址");
			Addr_Dialog.show();
		} else {
			Intent intent = new Intent(mContext, UpdateAddressActivity.class);
			startActivityForResult(intent, REQUESTCODE);// 地址列表
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Set true by the address worker once a 200 response is read; the watcher thread checks it
	 * after 10 seconds.
	 */
	public boolean PostLock = false;
	// 取用户的收货地址
	public void Get_Addr(final String Srv_URL) {

		// Reset before each request, so the watcher only sees this attempt's result.
		PostLock = false;
		Message m10 = new Message();
		m10.what=-1;
		handler.sendMessage(m10);
		
		// 超时检测线程
		new Thread() {
			public void run() {
				try {

					Log.i("Get_Addr", "HttpPost：线程ID = "
							+ Thread.currentThread().getId());
					Thread.sleep(10000);

					if (!PostLock) {
						Message m = new Message();
						m.what = -1; // 超时
						handler.sendMessage(m);
					}

				} catch (Exception e) {
					Log.i("Thread.sleep", "false");
					e.printStackTrace();
				}
			}
		}.start();

		// Post联网操作
		new Thread() {
			public void run() {

				String Page_Url = "/data_store/get_mt_user_addr.php";
				Log.i(TAG, "取用户地址：Srv_URL：" + Srv_URL + Page_Url);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Option", "Option"));

				// Form fields identifying the app, package and device; the values come from Keys.
				params.add(new BasicNameValuePair("PK_Version", Keys
						.getVersion(mContext)));
				params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));// 包名
				params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));
				params.add(new BasicNameValuePair("MobileName",Keys.MobileName));

				HttpClient httpClient = new DefaultHttpClient();
				try {
					UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(
							params, "UTF-8");// 以UTF-8编码转换参数名,值对
					HttpPost httpPost = new HttpPost(Srv_URL + Page_Url);
					httpPost.setEntity(uefe);// 设置POST请求的实体
					// 设置连接超时和 Socket 超时
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 6000);

					HttpResponse response = httpClient.execute(httpPost);

					// Only status 200 produces a LoadAddrFinish message; any other status posts
					// nothing.
					if (response.getStatusLine().getStatusCode() == 200) {

						HttpEntity het = response.getEntity();
						InputStream is = het.getContent();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is));
						String readLine = null;
						String PostResult = "";
						// Lines are joined without separators, so line breaks in the body are
						// dropped.
						while ((readLine = br.readLine()) != null) {
							PostResult += readLine;
						}
						is.close();
						br.close();
						// 响应到主进程
						PostLock = true;
						Message m = new Message();
						m.what = LoadAddrFinish;
						Bundle bundle = new Bundle();
						bundle.putString("AddrResult", PostResult);
						m.setData(bundle);
						handler.sendMessage(m);
					}
				} catch (IOException e) {

					Log.e("Get_Addr", "IOException 出错:" + e.getMessage());
					// An IOException on the master server retries once against the slave server.
					// The retry passes Slave_Server, so a second failure does not recurse again.
					if(Srv_URL.equals(Keys.Master_Server)){Log.e(TAG, "访问主服务器出错，改备份服务器再次访问"); 
					
					Get_Addr(Keys.Slave_Server);
					}
					e.printStackTrace();
				} finally {
					// Runs after success or failure, so each attempt releases its own client's
					// connections.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
		
	}

	
	public boolean SubmitOrderLock = false;
	// 提交订单
	public void SubmitOrder(final String Srv_URL, final String Pay_Type) {
		// First check: no saved address opens the new-address dialog. Second check: a blank
		// displayed name (for example after showInfo(-1)) opens the address editor. Only then does
		// the order go out.
		if (ShoppingCanst.addressList.size()==0) {//第1个，提示，转入地址新增
			Toast.makeText(getApplicationContext(), "请先设置收货地址", Toast.LENGTH_LONG).show();
			Dlg_Address Addr_Dialog = new Dlg_Address(mContext, "设置收货地址");
			Addr_Dialog.show();
		}
		else if (addresseeName.getText().toString()==null || addresseeName.getText().toString().isEmpty() ) {//第2个，提示，转入地址编辑
			Toast.makeText(getApplicationContext(), "请先设置收货地址", Toast.LENGTH_LONG).show();
			updateAddress();
		}
		else{
			// Same watcher pattern as Get_Addr, keyed on SubmitOrderLock.
			SubmitOrderLock = false;
			Message m10 = new Message();
			m10.what=-1;
			handler.sendMessage(m10);
			// 超时检测线程
			new Thread() {
				public void run() {
					try {

						Log.i("SubmitOrder", "HttpPost：线程ID = "
								+ Thread.currentThread().getId());
						Thread.sleep(10000);

						if (!SubmitOrderLock) {
							Message m = new Message();
							m.what = -1; // 超时
							handler.sendMessage(m);
						}

					} catch (Exception e) {
						Log.i("Thread.sleep", "false");
						e.printStackTrace();
					}
				}
			}.start();

			// Post联网操作
			new Thread() {
				public void run() {

					String Page_Url = "/data_store/submit_order.php";
					Log.i(TAG, "函数调用Srv_URL：" + Srv_URL + Page_Url);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("Option", "Save"));

					params.add(new BasicNameValuePair("PK_Version", Keys
							.getVersion(mContext)));
					params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));
					params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));
					
					// Name, phone and address are read from the displayed TextViews, so they
					// reflect whatever showInfo last wrote.
					params.add(new BasicNameValuePair("User_Name", addresseeName.getText().toString()));
					params.add(new BasicNameValuePair("User_Phone", addresseePhone.getText().toString()));
					params.add(new BasicNameValuePair("ProbablyAddr", ProbablyAddress.getText().toString()));
					params.add(new BasicNameValuePair("DetailAddr", detailAddress.getText().toString()));
					params.add(new BasicNameValuePair("Leave_Msg", Edit_Leave_Msg.getText().toString()));
					
					AddressBean add_bean =ShoppingCanst.addressList.get(SelectedAddIndex);
					params.add(new BasicNameValuePair("Province", add_bean.getProvince()));
					params.add(new BasicNameValuePair("City", add_bean.getCity()));
					params.add(new BasicNameValuePair("District", add_bean.getDistrict()));
					params.add(new BasicNameValuePair("Town", add_bean.getTown()));

					// The total shown as "￥" plus a float, for example "￥12.5", is sent as "12.5".
					params.add(new BasicNameValuePair("TotalPrice", popTotalPrice.getText().toString().replace("￥", "")));//商品总金额
					//商品信息：编号，商品名称，单价，数量，单位
					StringBuffer Order = new StringBuffer(); 
					// Each chosen item becomes one JSON object prefixed by '#'. Two items give
					// "#{...}#{...}", and substring(1) below strips only the leading '#'.
					for (int i = 0; i < ShoppingCanst.ShopCart_List.size(); i++) {
						if(ShoppingCanst.ShopCart_List.get(i).isChoosed()){
						shopBean bean = ShoppingCanst.ShopCart_List.get(i);
						String ProductID = String.valueOf(bean.getProductId());
						String ProductName = bean.getProductName();
						String Price = String.valueOf(bean.getShopPrice());
						String Quantity = String.valueOf(bean.getQuantity());
						String Spec = bean.getSpec();
						
						Log.i(TAG, "选中商品：ID："+ProductID+",名称："+ProductName+",单价："+Price+"，数量："+Quantity+",单位："+Spec);
						JSONObject myExtData = new JSONObject();
	 					try {
	 						myExtData.put("ProductID", ProductID);
	 						myExtData.put("Product", ProductName);
	 						myExtData.put("Price", Price);
	 						myExtData.put("Quantity", Quantity);
	 						myExtData.put("Spec", Spec);
	 					} catch (JSONException e) {
	 						e.printStackTrace();
	 					}
						Order.append("#"+myExtData.toString());
					}}
					params.add(new BasicNameValuePair("OrderMsg", Order.toString().substring(1) ));
					
					HttpClient httpClient = new DefaultHttpClient();
					try {
						UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params, "UTF-8");
						HttpPost httpPost = new HttpPost(Srv_URL + Page_Url);
						httpPost.setEntity(uefe);
						
						// 设置连接超时和 Socket 超时
						httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
						httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,6000);
						HttpResponse response = httpClient.execute(httpPost);

						// As in Get_Addr, only status 200 posts SubmitOrderFinish, and the pay
						// type travels with the result.
						if (response.getStatusLine().getStatusCode() == 200) {

							HttpEntity het = response.getEntity();
							InputStream is = het.getContent();
							BufferedReader br = new BufferedReader(
									new InputStreamReader(is));
							String readLine = null;
							String SubmitOrderResult = "";
							while ((readLine = br.readLine()) != null) {
								SubmitOrderResult += readLine;
							}
							is.close();
							br.close();
							Log.i("SubmitOrder", "SubmitOrderResult:"+SubmitOrderResult);

							// 响应到主进程
							SubmitOrderLock = true;
							Message m = new Message();
							m.what=SubmitOrderFinish;
							Bundle bundle = new Bundle();
							bundle.putString("SubmitOrderResult", SubmitOrderResult);
							bundle.putString("Pay_Type", Pay_Type);
							m.setData(bundle);
							handler.sendMessage(m);
						}
					} catch (IOException e) {

						Log.e("SubmitOrder", "IOException 出错:" + e.getMessage());
						// An I/O failure against the master repeats the whole SubmitOrder,
						// including its address checks and a new watcher, against the slave
						// server.
						if(Srv_URL.equals(Keys.Master_Server)){Log.e(TAG, "访问主服务器出错，改备份服务器再次访问"); 
						SubmitOrder(Keys.Slave_Server,Pay_Type);}
						e.printStackTrace();
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}.start();
		}
		
	}
	
	/**
	 * Runs on the main thread, so every view update requested by the worker threads happens here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LoadAddrFinish: {
				// 读取到收货地址

				Bundle data = msg.getData();
				String AddrResult = data.getString("AddrResult");
				// ShoppingCanst.Add_Address parses the response into addressList. The first entry
				// is then shown, or -1 when the list ended up empty.
				ShoppingCanst.Add_Address(AddrResult);
				if(ShoppingCanst.addressList.size()>0){
				SelectedAddIndex = 0;
				showInfo(SelectedAddIndex);//显示第1条地址，
				}else{
					SelectedAddIndex = -1;//无地址
					showInfo(SelectedAddIndex);
				}
			}
				break;
			case UpdatePrice: {
				Log.i(TAG, "更改选中商品的总价格");
				// msg.obj must be a Float; a non-positive total hides the price bar instead of
				// showing "￥0.0".
				float new_price = (Float) msg.obj;
				if(new_price>0){
				popTotalPrice.setText("￥" + new_price);
				layout.setVisibility(View.VISIBLE);
				}else{
					layout.setVisibility(View.GONE);
				}
			}
				break;
			case UpdateAddr: {
				// msg.obj is the Integer posted by onActivityResult.
				SelectedAddIndex = (Integer) msg.obj;
				showInfo(SelectedAddIndex);
				
			}
				break;
			case ReValuation: {
				Log.i(TAG, "删除商品，更新列表，重新计价");
				// Redraws the list after the adapter removed items, then applies the same price
				// rule as UpdatePrice.
				adapter.notifyDataSetChanged();
				float price = (Float) msg.obj;
				if(price>0){
				popTotalPrice.setText("￥" + price);
				layout.setVisibility(View.VISIBLE);
				}else{
					layout.setVisibility(View.GONE);
				}
				// An emptied cart shows a centered toast and closes this screen.
				if (ShoppingCanst.ShopCart_List.size() == 0) {
					Toast toast = Toast.makeText(mContext.getApplicationContext(),
							"购物车已清空，请继续购物", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);// 自定义Toast位置
					// The image is only inserted when the toast's view is a LinearLayout, since
					// addView at position 0 needs that container.
					if (toast.getView() instanceof LinearLayout) { // 默认布局为LinearLayout时才加图片
						LinearLayout toastView = (LinearLayout) toast.getView();
						ImageView imageCodeProject = new ImageView(mContext.getApplicationContext());
						imageCodeProject.setImageResource(R.drawable.shopping); // 设置要显示的图片
						toastView.addView(imageCodeProject, 0);
					}
					toast.show();
					finish();// 无商品信息，结束当前activity
				}
			}
				break;
			case SelectALL: {
				// obj is the all-selected state reported with this message. The checkbox mirrors
				// it and flag takes the opposite, so a click on all_check flips every row.
				flag = !(Boolean) msg.obj;
				checkBox.setChecked((Boolean) msg.obj);
			}
				break;
			case SubmitOrderFinish: {
				//ShoppingCart，提交订单
				try {
					String PayType = msg.getData().getString("Pay_Type");
					String SubmitOrderResult = msg.getData().getString("SubmitOrderResult");
					// The response must be JSON with ReturnCode, ReturnMsg and OrderID. A missing
					// key or unparsable body throws, and the catch below shows a retry toast.
					JSONObject JsonObject = new JSONObject(SubmitOrderResult);
					int ReturnCode = JsonObject.getInt("ReturnCode");// 返回码
					String ReturnMsg = JsonObject.getString("ReturnMsg");// 返回信息
					String OrderID = JsonObject.getString("OrderID");// 订单号
					//设置订单号
					Keys.PayOrderID = OrderID;
					// Code 0 starts the payment through MainTabActivity._instance. The amount is
					// parsed back from the "￥" total, for example "￥12.5" gives 12.5. Any other
					// code shows ReturnMsg in a dialog.
					if (ReturnCode == 0) {//操作成功，弹出提示，进入付款
						Toast.makeText(mContext , "订单号："+OrderID, Toast.LENGTH_SHORT).show();
						if (PayType.equals("AliPay")) {
							MainTabActivity._instance.AliBuy(OrderID, getString(R.string.app_name)+"：购物", Double.parseDouble(popTotalPrice.getText().toString().replace("￥", "")));//支付宝							
						} else if (PayType.equals("WeiXinPay")) {
							MainTabActivity._instance.WeiXinBuy(OrderID, Double.parseDouble(popTotalPrice.getText().toString().replace("￥", "")));//微信
						}
					}else if(ReturnCode != 0){// 可以自定义其他状态
						AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
						builder2.setIcon(R.drawable.icon32);
						builder2.setTitle("提示");
						builder2.setMessage(ReturnMsg);
						builder2.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										//什么也不做，关闭这个提示窗口
									}
								});
						builder2.show();
					}
				} catch (Exception e) {
					Log.e(TAG, "解释地址信息出错："+e.toString());
					e.printStackTrace();
					Toast.makeText(mContext, "提交订单出错，请重试", Toast.LENGTH_SHORT).show();
				}
					Log.i(TAG, "提交订单信息到服务器完成");
			}
				break;
			default:
				break;
			}
		}

	};

	// ************************事件类************************************
	private final class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Routes each registered view to its action; the pay buttons always start with the
			// master server and pass the pay type that SubmitOrderFinish later checks.
			switch (v.getId()) {
			case R.id.addressRelative://设置地址，地址列表
				updateAddress();
				break;
			// 确认支付的点击
			case R.id.btn_weixin_pay://微信支付
				SubmitOrder(Keys.Master_Server,"WeiXinPay");
				break;
			case R.id.btn_alipay://支付宝支付
				SubmitOrder(Keys.Master_Server,"AliPay");
				break;

			case R.id.title_left:
				finish();
				break;
			case R.id.all_check:
				selectedAll();
				break;
			case R.id.delete:
				// Delete reuses the same index string as checkout, then asks for confirmation
				// before removing anything.
				String shopIndex = deleteOrCheckOutShop();
				showDialogDelete(shopIndex);
				break;
			case R.id.checkOut:
				goCheckOut();
				break;

			default:
				break;
			}
		}

	}

}

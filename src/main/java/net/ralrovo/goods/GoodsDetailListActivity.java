package net.ralrovo.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.ralrovo.iap_pay.Keys;
import net.ralrovo.shoppingcart.ShopCartActivity;
import net.ralrovo.shoppingcart.ShoppingCanst;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Shows one product taken from Keys.mMT_ProductList at the index passed in the launching intent,
 * then fetches that product's detail records from the server into Keys.mMTDetailist.
 */
public class GoodsDetailListActivity extends Activity implements DynamicListView.DynamicListViewListener {

	protected static final String TAG = "GoodsDetail";
	public static GoodsDetailListActivity _instance = null;
	private static AlertDialog m_AlertDlg;
	private final static int Init_Down		= 1;
	private final static int Reflash_Begin	= 10;
	private final static int Reflash_Down	= 11;
	private final static int LoadData_Down	= 12;

	private TextView title_center, title_left;
	private ImageButton BtnClose, BtnGoBack,BtnReload;
	private TextView mTextView_Product,mTextView_Brand,mTextView_Spec,mTextView_OrgPrice,mTextView_DisPrice,mTextView_TestPrice,mTextView_TestSpec;
	private String UrlType = "",Img_Sub_Path = "/mt_market/";
	private int ProductPosition = 0,myOffset = 0;
	public String PK_Name;
	private Context mContext;
	private Button Btn_ShopCart,Btn_Collection,Btn_Add_to_cart,Btn_Buy_now;
	DetailAdapter adapter;
	ImageDownloader mDownloader;
	public ProgressDialog myDialog = null;
	String SellerID = "",ProductID = "",Product = "",Sub_Path = "",Pic_File = "",Depiction = "";
	String Type = "",Level = "",Spec = "",TestSpec = "",Brand = "";
	int Banner = 0;
    double TestPrice = 0,OrgPrice = 0,DisPrice = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.goods_list_detail);
		_instance = this;
		mContext = this;
		PK_Name = getPackageName();

		// The intent must carry "position", a valid index into Keys.mMT_ProductList; every lookup
		// on this screen reuses it.
		Bundle bunde = getIntent().getExtras();
		UrlType = bunde.getString("UrlType");
		ProductPosition = bunde.getInt("position");
		title_center = (TextView) findViewById(R.id.title_center);
		title_left = (TextView) findViewById(R.id.title_left);
		title_left.setText(R.string.detail);

		title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		mTextView_Product = (TextView) findViewById(R.id.product_name);
		mTextView_Brand = (TextView) findViewById(R.id.tv_WeiXinPay);
		mTextView_DisPrice = (TextView) findViewById(R.id.tv_DisPrice);
		mTextView_OrgPrice = (TextView) findViewById(R.id.tv_OrgPrice);
		mTextView_Spec = (TextView) findViewById(R.id.tv_Spec);
		mTextView_TestPrice = (TextView) findViewById(R.id.tv_TestPrice);
		mTextView_TestSpec = (TextView) findViewById(R.id.tv_TestSpec);
		
		// The list entry's string form is parsed as JSON. If parsing fails or a key is missing,
		// the fields read before the failure keep their values and the rest stay "" or 0, so the
		// screen still renders.
		StringBuilder builder = new StringBuilder();
		builder.append(Keys.mMT_ProductList.get(ProductPosition));
		try {
			JSONObject jsonObject = new JSONObject(builder.toString());
			ProductID = jsonObject.getString("ProductID");
			Product = jsonObject.getString("Product");
			Sub_Path = jsonObject.getString("Sub_Path");
			Pic_File = jsonObject.getString("Pic");
			
			Type = jsonObject.getString("Type");
			Level = jsonObject.getString("Level");
			Spec = jsonObject.getString("Spec");
			TestSpec = jsonObject.getString("TestSpec");
			Brand = jsonObject.getString("Brand");
			TestPrice = jsonObject.getDouble("TestPrice");
			OrgPrice = jsonObject.getDouble("OrgPrice");
			DisPrice = jsonObject.getDouble("DisPrice");

		} catch (Exception e) {
			Log.w(TAG,"解释 Agent Json数据出错");
			e.printStackTrace();
		}


		Log.i(TAG,"Product = " + Product + ",UrlType = " + UrlType + ",ProductPosition = " + ProductPosition);
		Log.i(TAG,"规格 = " + Spec + ",TestPrice = " + TestPrice + ",TestSpec = " + TestSpec);
		
		if (mDownloader == null) mDownloader = new ImageDownloader();
		
		final ImageView mImageView_square = (ImageView) findViewById(R.id.imageView_product);
		final ImageView mImageView_banner = (ImageView) findViewById(R.id.imageView_product_banner);
		String full_url = Keys.Master_Server + Img_Sub_Path + "/" + Sub_Path + "/" + Pic_File;
		Log.i(TAG, "Banner = " + Banner + "," + full_url);
	
		if (Banner == 0) {//图片高度等于宽度
			mImageView_square.setVisibility(View.VISIBLE);
			mImageView_banner.setVisibility(View.GONE);

			mImageView_square.setTag(full_url);
			mDownloader.imageDownload(full_url,mImageView_square,Img_Sub_Path + Sub_Path,GoodsListActivity._instance,new OnImageDownload() {
				@Override
				public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
					mImageView_square.setImageBitmap(bitmap);
				}
			});
		} else if (Banner == 1) 
		{
			mImageView_square.setVisibility(View.GONE);
			mImageView_banner.setVisibility(View.VISIBLE);
			mImageView_banner.setTag(full_url);
			mDownloader.imageDownload(full_url,mImageView_banner,Img_Sub_Path + Sub_Path,GoodsListActivity._instance,new OnImageDownload() {
				@Override public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
					mImageView_banner.setImageBitmap(bitmap);
				}
			});
		}

		mTextView_Product.setText(Product);
		// Names of 10 chars or fewer keep the layout's size, 11 to 19 chars use 12, and 20 or more
		// use 10; a 15-char name gets 12.
		int Product_name_len = Product.length();
		Log.i(TAG, "名称长度：" + Product_name_len + "," + Product);
		if (Product_name_len > 10 && Product_name_len < 20) {
			mTextView_Product.setTextSize(12);
		} else if (Product_name_len >= 20) {
			mTextView_Product.setTextSize(10);
		}
		mTextView_Brand.setText("品牌：" + Brand);
		mTextView_OrgPrice.setText("￥" + OrgPrice);
        // setFlags replaces every paint flag, so anti-aliasing is set again alongside the
        // strike-through for the original price.
        mTextView_OrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        mTextView_DisPrice.setText("￥" + DisPrice);
        mTextView_DisPrice.setTextColor(Color.RED);
        mTextView_Spec.setText(Spec);
        mTextView_TestPrice.setText("￥" + TestPrice);
        mTextView_TestSpec.setText(TestSpec);

        Btn_ShopCart = (Button) findViewById(R.id.btn_shop_cart);
        Btn_Collection = (Button) findViewById(R.id.btn_collection);
        Btn_Add_to_cart = (Button) findViewById(R.id.btn_add_to_cart);
        Btn_Buy_now = (Button) findViewById(R.id.btn_buy_now);
        
        // The counter is the number of cart entries, not the sum of quantities.
        Btn_ShopCart.setText(String.valueOf(ShoppingCanst.ShopCart_List.size()));
        Btn_ShopCart.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	Log.i(TAG,"点击购物车");
            	
        		Intent Intent_Shoppingcart = new Intent();
        		Intent_Shoppingcart.setClass(mContext, ShopCartActivity.class);
        		Bundle Bundle_Shoppingcart = new Bundle();
        		Intent_Shoppingcart.putExtras(Bundle_Shoppingcart);
        		startActivity(Intent_Shoppingcart);
            }
        });
        Btn_Collection.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
        Btn_Add_to_cart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

            	ShoppingCanst.AddToShopCart(mContext,Keys.mMT_ProductList.get(ProductPosition));
            	// The count is read again after adding, so the counter follows whatever
            	// AddToShopCart did to the list.
            	int buys =  ShoppingCanst.ShopCart_List.size();
            	Btn_ShopCart.setText(String.valueOf(buys));
            }
        });
        Btn_Buy_now.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

            	Log.i(TAG,"立刻购买，先添加到购物车，再转入购物车界面");
            	// The item is added and the counter updated before the cart opens, so the count is
            	// already right when the user comes back here.
            	ShoppingCanst.AddToShopCart(mContext,Keys.mMT_ProductList.get(ProductPosition));
            	int buys =  ShoppingCanst.ShopCart_List.size();
            	Btn_ShopCart.setText(String.valueOf(buys));
            	
        		Intent Intent_Shoppingcart = new Intent();
        		Intent_Shoppingcart.setClass(mContext, ShopCartActivity.class);
        		startActivity(Intent_Shoppingcart);
            }
        });
   		// Offset 0 makes the worker send Init_Down on success, which builds the list and closes
   		// any progress dialog.
   		Post_Info(this,"Login",0);
	}


	/**
	 * This can run more than once, from Init_Down and from the timeout dialog's cancel button;
	 * each run attaches a new adapter to the list.
	 */
	private void setupViews() {
		mListview = (DynamicListView) findViewById(R.id.main_lv_list);
		adapter = new DetailAdapter(this,mListview);
		mListview.setAdapter(adapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
		});

		mListview.setDoMoreWhenBottom(false);
		mListview.setOnRefreshListener(this);
		mListview.setOnMoreListener(this);

	}

	@Override
	public boolean onRefreshOrMore(DynamicListView dynamicListView, boolean isRefresh) {
		if (isRefresh) 
		{//刷新
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = Reflash_Begin;
					handler.sendMessage(message);
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				public void run() {
					// Pre-increment: page 0 came with the first load, so the first "more" request
					// sends Offset 1. The reply's LoadData_Down refreshes the list and ends the loading row.
					Post_Info(mContext,"Login",++myOffset);
				}
			}).start();
		}
		return false;
	}


	/**
	 * This is created with the activity on the main thread, so messages sent from worker threads
	 * are handled on the UI thread. All view changes from background work go through here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case Reflash_Begin:
				adapter.notifyDataSetChanged();
				mListview.doneRefresh();
				break;
			case LoadData_Down: 
			case Reflash_Down: 
				adapter.notifyDataSetChanged();
				mListview.doneMore();
				break;
			case Init_Down: 
				setupViews();
				if (myDialog != null) {myDialog.dismiss();}
				break;
			case 0://连接服务器，请稍后……
		        // Only one progress dialog is tracked; showing another replaces the reference, and
		        // only the newest one gets dismissed.
		        myDialog = ProgressDialog.show(GoodsDetailListActivity.this, null,"连接服务器，请稍后……", true);
				break;
			case -1://服务器超时，再试一次
				final int Offset = msg.arg1; // 出错的请求页
		        Log.e(TAG, "读取数据超时");
		        if (myDialog != null) {
		            myDialog.dismiss();
		        }

				AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetailListActivity.this);
				builder.setIcon(R.drawable.icon32);//图标
				builder.setTitle("提示");
				builder.setMessage("读取数据超时");
				builder.setPositiveButton("再试一次",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						handler.sendEmptyMessage(0);
						Post_Info(mContext,"Login",Offset);
					}
					});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						setupViews();
					}
				});
				builder.show();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	private DynamicListView mListview;
	/**
	 * This returns at once; the request runs on its own thread. A non-200 reply or an I/O error
	 * on "Login" shows the timeout alert.
	 */
	public void Post_Info(final Context mContext,final String Option,final int Offset)
	{
		new Thread()
		{
			public void run()
			{
				String url = Keys.Master_Server + "/data_store/get_mt_product_detailed.php";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Option", Option));
				params.add(new BasicNameValuePair("Channel", Keys.Channel));
				params.add(new BasicNameValuePair("Offset", String.valueOf(Offset)));
				params.add(new BasicNameValuePair("PK_Name", PK_Name));
				params.add(new BasicNameValuePair("ProductID", ProductID));

				HttpClient httpClient = new DefaultHttpClient();
				try 
				{
					UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params,"UTF-8");
					HttpPost httpPost = new HttpPost(url);
					httpPost.setEntity(uefe);
					// Both limits are 3000 ms: one to connect and one between reads.
					httpClient.getParams().setParameter("http.connection.timeout",3000);// 連線逾時
					httpClient.getParams().setParameter("http.socket.timeout",3000);    // 取資料逾時
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == 200) 
					{
						HttpEntity het = response.getEntity();
						InputStream is = het.getContent();
						BufferedReader br = new BufferedReader(new InputStreamReader(is));
						String readLine = null, return_str = "";

						// readLine drops line breaks and the lines are joined with no separator,
						// so records must be delimited by '#' and not by newlines.
						while ((readLine = br.readLine()) != null) 
						{
							return_str += readLine;
						}
						is.close();
						br.close();

						// Each successful reply replaces the whole detail list instead of
						// appending to it, on the main thread, as the list shows it.
						// Empty pieces are skipped: "a#b##c#" yields the three records a, b and c.
						final String[] MyList = return_str.split("#");
						handler.post(new Runnable()
						{
							public void run()
							{
								Keys.mMTDetailist.clear();
								for (int i = 0; i < MyList.length; i++) 
								{
									if (!MyList[i].equals("")) 
									{
										Keys.mMTDetailist.add(MyList[i]);
									}
								}
								if (adapter != null) 
								{
									adapter.notifyDataSetChanged();
								}
							}
						});
						// Only the first page triggers view setup; other offsets send
						// LoadData_Down, which refreshes the list and ends the loading row.
						if (Offset == 0) 
						{
							Message m = new Message();
							m.what = Init_Down;
							handler.sendMessage(m);
						} else 
						{
							handler.sendEmptyMessage(LoadData_Down);
						}
					} else 
					{
						handler.obtainMessage(-1, Offset, 0).sendToTarget(); // 超时提示
					}

				} catch (IOException e) 
				{
					Log.e("IOException 出错", "" + e.getMessage());
					if (Option.equals("Login")) 
					{
						handler.obtainMessage(-1, Offset, 0).sendToTarget(); // 超时提示
					} else if (Option.equals("Reload")) 
					{
					}

					e.printStackTrace();
				} finally 
				{
					httpClient.getConnectionManager().shutdown();
				}

			}
		}.start();
		return;

	}

	public void ShowLog(String Tag,String Msg)
	{
	}




}

/*
 * Shows a list of product entries that are fetched page by page from a server over HTTP POST.
 * onCreate starts the fetch for offset 0. Post_Info runs each request on its own thread, appends
 * the reply's entries to the shared Keys.mMT_ProductList on the main thread, and then messages the
 * handler. At offset 0 the handler builds the list views; at any later offset it redraws the list.
 * Pulling up fetches the next offset, while pulling down only redraws the list. Failures reach the
 * handler as message -1, which carries the failed offset and offers a retry.
 */
package net.ralrovo.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.valvitra.mm_theft.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.ralrovo.iap_pay.Keys;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GoodsListActivity extends Activity implements DynamicListView.DynamicListViewListener {
    protected static final String TAG = "AgentList";

    
    /**
     * Set in onCreate, so it refers to the most recently created instance.
     */
    public static GoodsListActivity _instance = null; 
    /**
     * Sent with every request; it is set in onCreate before the first Post_Info call.
     */
    public String PK_Name;
    /**
     * Stays null until setupViews runs on Init_Down, so the first reply's entries are added before
     * any adapter exists.
     */
    GoodsAdapter adapter;
	private DynamicListView mListview;	
	ArrayList<String> data;

	private Context mContext;
	/**
	 * Page counter for load-more requests; 0 matches the first load from onCreate.
	 */
	private int myOffset=0;
	
	
	/**
	 * Created only by message 0. The first load never sends message 0, so the null checks before
	 * dismiss are needed.
	 */
	public ProgressDialog myDialog=null;
	private static AlertDialog m_AlertDlg;
	
	
	/**
	 * Besides these codes, the handler uses 0 to show the progress dialog and -1 for a failed
	 * request.
	 */
	private static final int Init_Down = 1;//初始化读取数据完成
	private static final int Reflash_Begin = 10;//下拉刷新
	private static final int Reflash_Down = 11;//底部加载
	private static final int LoadData_Down = 12;//加载新数据完成 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setupViews, whose findViewById looks up the list in this layout.
        setContentView(R.layout.goods_list);
        
		_instance=this;
		mContext = this;
		PK_Name=getPackageName();
			
		data = new ArrayList<String>();
		for (int i = 1; i < 10; i++) {
			data.add("原始数据" + i); 
		}
		
		Post_Info(this,"Login",0);
         
    }	
    
 
    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there and is the place where background results touch the UI.
     */
    Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// No request is sent for a pull-down; only the existing entries are redrawn and the
			// header is closed.
			case Reflash_Begin:
				adapter.notifyDataSetChanged();
				mListview.doneRefresh();
				Log.e(TAG, "Reflash_Begin");
				Toast.makeText(mContext, "下拉刷新数据", Toast.LENGTH_LONG).show();
				break;
			case LoadData_Down: // 服务器返回了更多数据
			case Reflash_Down:
				Toast.makeText(mContext, "上拉加载更多", Toast.LENGTH_LONG).show();
				adapter.notifyDataSetChanged();						
				mListview.doneMore();
				Log.e(TAG, "Reflash_Down");
				break;
			case Init_Down:				
				Log.e(TAG, "收到消息：Init_Down初始化数据完成");
				// Runs on each Init_Down, so a retried first load builds a fresh adapter and set
				// of listeners.
				setupViews();
				if (myDialog!=null) myDialog.dismiss();		
				break;				
				
			case -1:
				// arg1 is set only by obtainMessage(-1, Offset, 0); a plain sendEmptyMessage(-1)
				// leaves it 0, so a retry then asks for page 0.
				final int Offset = msg.arg1; // 出错的请求页
				ShowLog("读取数据超时","读取数据超时");
				if (myDialog!=null) myDialog.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(GoodsListActivity.this);
				builder.setIcon(R.drawable.icon32);
				builder.setTitle("提示");
				builder.setMessage("读取数据超时");
				builder.setPositiveButton("再试一次",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							// Message 0 shows the progress dialog; the failed request is sent again.
							handler.sendEmptyMessage(0);
							Post_Info(mContext,"Login",Offset);
						}
					});
				
				// Cancel builds the list from whatever entries were already appended.
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								setupViews();
							}
						});
				builder.show();		
				break;
			case 0:
				myDialog = ProgressDialog.show(
						GoodsListActivity.this,
						null,
						"连接服务器，请稍后……", 
						true
					);	
				break;	
				
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

    
	/**
	 * Binds a new adapter to the list view and registers this activity as both the refresh and the
	 * more listener.
	 */
	private void setupViews() {
		mListview = (DynamicListView) findViewById(R.id.main_lv_list);
		adapter = new GoodsAdapter(this, mListview);
		mListview.setAdapter(adapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The clicked position indexes straight into the shared list, for example position
				// 2 logs its third entry.
				Log.i(TAG, Keys.mMT_ProductList.get(position));
				Toast.makeText(mContext, "选中记录：" + position, Toast.LENGTH_SHORT).show();
		}});
		mListview.setDoMoreWhenBottom(false);// 是否滚动到底自动加载可以自己定义
		mListview.setOnRefreshListener(this);
		mListview.setOnMoreListener(this);
	}

	/**
	 * 
	 * 
	 * 设置下拉刷新数据或者加载更多数据,这里应该请求服务器
	 * 
	 */
	@Override
	public boolean onRefreshOrMore(DynamicListView dynamicListView, boolean isRefresh) {
		if (isRefresh) { // 下拉刷新
			new Thread(new Runnable() {
				public void run() {
					Log.i(TAG, "顶端向下拉，刷新数据");
					Message message = new Message();
					message.what = Reflash_Begin;
					handler.sendMessage(message);
				}
			}).start();
		} else { // 加载更多
			// 请求服务器加载更多的数据,加载后发消息告诉adapter刷新UI
			new Thread(new Runnable() {
				public void run() {
					Log.i(TAG, "底部向上拉，加载更多");
					// Pre-increment: page 0 came with the first load, so the first call here sends 1.
					// The reply's LoadData_Down refreshes the list and ends the loading row.
					Post_Info(mContext,"Login",++myOffset);
				}
			}).start();
		}
		return false;
	}

	/**
	 * Parses JsonResult and stores eMoney in Keys. Init_Down is sent afterwards on both paths, so
	 * a parse error posts -1 and then Init_Down.
	 */
	public void Load_Balance_Finish(String JsonResult)
	{
		
		StringBuilder sb=new StringBuilder();
		sb.append(JsonResult);
		try {
	        JSONObject mJson_ReturnList = new JSONObject(sb.toString());
				  

			// The value is discarded, but getString throws when DeviceID is absent, which sends
			// control to the catch.
			mJson_ReturnList.getString("DeviceID");
			Keys.eMoney   = mJson_ReturnList.getInt("eMoney");

				
				} catch (Exception e) {
					Log.e(TAG,"Load_Balance_Finish Error" + e.toString());	
					handler.sendEmptyMessage(-1);
					e.printStackTrace();
				}	
		handler.sendEmptyMessage(Init_Down);
		return  ;
	}	

	
	/**
	 * Each call starts a new thread. Results and failures reach the UI only through handler
	 * messages and posts.
	 */
	public void Post_Info(Context mContext,final String Option,final int Offset) {
		new Thread() {
			public void run() {		
				// 1. 定义请求参数
				String url_Theft = Keys.Master_Server + "data_store/get_tea_product.php";
				
				Log.i(TAG,"Post_Info:"+url_Theft);
				List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
				
				valuePairs.add(new BasicNameValuePair("Option",   Option));
				valuePairs.add(new BasicNameValuePair("Channel", Keys.Channel));
				valuePairs.add(new BasicNameValuePair("Offset", String.valueOf(Offset)));
				valuePairs.add(new BasicNameValuePair("PK_Name",   PK_Name));
				
				for (int i=0;i<valuePairs.size();i++) Log.i("Post_Info： ", valuePairs.get(i)+"");
				
				HttpResponse HttpResponseData = null;
				HttpClient httpClient = null;
				String return_str = "";
				try {
					
					// 2. 创建请求对象，与指定网络地址关联
					HttpEntity requestEntity = new UrlEncodedFormEntity(valuePairs, "UTF-8");
					HttpPost httppost = new HttpPost(url_Theft);
					httppost.setEntity(requestEntity);
					
					// 3. 创建HttpClient对象，说明请求类型
					httpClient = new DefaultHttpClient();
					
					//连接超时	
				    httpClient.getParams().setParameter("http.connection.timeout",3000);
					//设置Socket连接超时时间 
				    httpClient.getParams().setParameter("http.socket.timeout",3000);

					// 5. 得到响应信息 
				    HttpResponseData = httpClient.execute(httppost);
					// 6. 判断响应状态是否为200，为200时才读取响应信息 
					if (HttpResponseData.getStatusLine().getStatusCode() == 200) {
						
						HttpEntity het = HttpResponseData.getEntity();
						
						//得到响应消息7.
						InputStream is = het.getContent();
						
						// No charset is given, so the platform default decodes the reply.
						BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
						String line = "";
						
						//读取响应的消息
						while ((line = br.readLine()) != null) {
							// Lines are joined with no separator, so "a#b" followed by "c" becomes
							// "a#bc".
							return_str += line;
						}
						//8.关闭流，释放资源
						is.close();
						br.close();
										
						// Entries are split on "#" and empty pieces skipped, so "a#b##c#" gives a,
						// b, c. They are appended to the shared Keys.mMT_ProductList, which is
						// never cleared here, so every fetch adds to what is already there. The
						// list changes on the main thread, as the list view shows it.
						final String[] MyList=return_str.split("#");
						handler.post(new Runnable() {
							public void run() {
								for (int i=0;i<MyList.length;i++) {
									if (!MyList[i].equals("")) Keys.mMT_ProductList.add(MyList[i]);
								}
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						});
						
						Log.i(TAG,"服务器返回数据，Offset："+Offset+",缓存列表数："+Keys.mMT_ProductList.size());		
							

						// Only offset 0 builds the list views. Any other offset sends
						// LoadData_Down, which refreshes the list and ends the loading row.
						if (Offset == 0) {
							Message m=new Message();		
							m.what = Init_Down;
							handler.sendMessage(m);					
						}else{
							handler.sendEmptyMessage(LoadData_Down);
						}

					} else {
						// obtainMessage puts Offset in arg1, so the retry button asks for this
						// same page again.
						handler.obtainMessage(-1, Offset, 0).sendToTarget(); // 超时提示
					}
			
				} catch (IOException e) {
					Log.e("IOException 出错", "" + e.getMessage());
					handler.obtainMessage(-1, Offset, 0).sendToTarget(); // 超时提示
					e.printStackTrace();
				} finally {
					// Runs on success, on a non-200 status and on an IOException, so the client's
					// connections are released each time.
					if (httpClient != null) httpClient.getConnectionManager().shutdown();
			}}
		}.start();
	}
	
	public void ShowLog(String Tag,String Msg) {
	}	
    
}

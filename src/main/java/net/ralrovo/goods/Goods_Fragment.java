/*
 * Shows a product list backed by the shared Keys.mMT_ProductList and fills it page by page from a
 * server. Post_Info sends a form POST on a worker thread, splits the reply on "#", and hands the
 * non-empty records to the main thread through goodsHandler. It then sends Init_Down for page 0 or
 * Load_More_Finish for later pages, and both rebuild the adapter. goodsHandler is the only route
 * back to the UI: it runs the progress dialog, the timeout alert with retry, and the end-of-data
 * toast. mLoadDataFinish and myPage are shared state; once the end is reached, further requests
 * are skipped until the reload link resets both.
 */
package net.ralrovo.goods;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.mm_theft.R;
import com.valvitra.v380.V380DemoActivity;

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
import org.apache.http.params.HttpConnectionParams;

public class Goods_Fragment extends Fragment {
	protected static final String TAG = "Goods_Fragment";
	private View rootView;
	private ListView mListview;
	private Button loadMore;
	private LoadMoreGoodsAdapter adapter;
	
	private TextView TV_V380_Demo;
	
	private TextView Reload_First_Data;

	
	/**
	 * Set on the worker thread when a reply splits into at most one piece and checked at the top
	 * of Post_Info; only the reload click clears it.
	 */
	private boolean mLoadDataFinish = false;

	
	/**
	 * The first load asks for page 0 directly, so the first "load more" press requests page 1 and
	 * the post-increment moves this to 2.
	 */
	private int myPage = 1;

	/**
	 * Opened by message 0 and dismissed at the start of every message the handler receives.
	 */
	public ProgressDialog myDialog = null;// 显示加载
	
	private static final int Init_Down = 1;//加载商品到列表
	private static final int Load_Data_Master = 2;
	private static final int Load_Data_Slave = 3;
	private static final int Load_More_Finish = 4;
	private static final int Load_Data_Over = 5;
	
	
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment, so messages and
	 * runnables sent from the worker thread run on that thread.
	 */
	private Handler goodsHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissing before the switch means any result message, even one with no case, closes
			// the spinner that message 0 opened.
			if (myDialog != null){
				myDialog.dismiss();
			}
			
			switch (msg.what) {
			case 0://打开读取数据小圈
				myDialog = ProgressDialog.show(getActivity(), null, "连接服务器，请稍后……", true);
				break;

			case -1://读取数据超时
				// arg1 holds the page that failed, as sent by obtainMessage(-1, iPage, 0).
				final int Page = msg.arg1; // 出错的请求页
				if (myDialog != null) {
					myDialog.dismiss();
				}
				
				AlertDialog.Builder builder0 = new AlertDialog.Builder(getActivity());
				builder0.setIcon(R.drawable.icon32);
				builder0.setTitle("提示");
				builder0.setMessage("读取数据超时");
				builder0.setPositiveButton("再试一次", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Sends the failed page again; Post_Info shows the progress dialog.
						Post_Info(getActivity(), "Login", Keys.Master_Server, Page);
					}
				});
				builder0.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder0.show();
				break;
				
			case Init_Down://首次加载完成，显示列表
				// Builds a new adapter over mListview and sets it, replacing any earlier adapter.
				adapter = new LoadMoreGoodsAdapter(getActivity(),mListview);
				mListview.setAdapter(adapter);
				break;
				
		    //处理加载更多按钮动作
			case Load_More_Finish:
				// Setting a new adapter resets the scroll position, so the posted runnable scrolls
				// back to the end after layout.
				adapter = new LoadMoreGoodsAdapter(getActivity(),mListview);
				mListview.setAdapter(adapter);

				goodsHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "刷新到底部 ");
						// getCount includes the footer view, so the last index is the "load more"
						// footer.
						mListview.setSelection(mListview.getCount() - 1);
					}
				});
				break;
			case Load_Data_Over:	
				// 提示已全部加载，并隐藏"加载更多"按钮
				Log.e(TAG, "收到消息：Load_Data_Over 已经读取了所有服务器数据");
	
				Toast toast = Toast.makeText(
						getActivity(), 
						"全部加载完毕", 
						Toast.LENGTH_SHORT);
				toast.show();
				
				// Hiding the footer button stops further presses; the reload link makes it visible
				// again.
				loadMore.setVisibility(View.GONE); 
				
				break;
				
			}
			super.handleMessage(msg);
		}
	};

	private static AlertDialog m_AlertDlg;

	/**
	 * Set true in onScroll when the last row is visible, and cleared when scrolling comes to rest
	 * in that state.
	 */
	boolean isLastRow = false;



	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contextView;
		//如果布局视图为null，则为找到布局文件，设置资源
		if (rootView == null) {
			//找到布局文件
			contextView = inflater.inflate(R.layout.show_goods_list, container,
					false);
			//找到显示列表
			mListview = (ListView) contextView.findViewById(R.id.goods_listView);
			mListview.setVisibility(View.VISIBLE);//表示可见
			Log.i(TAG, "onCreateView ");
			
			//第一次判断是否有数据，没数据就加载数据
			if(Keys.mMT_ProductList.size() == 0 ){	
				// Page 0 marks the first load, so Post_Info answers with Init_Down rather than
				// Load_More_Finish.
				Post_Info(getActivity(), "Login", Keys.Master_Server, 0);
			}else{//有数据了要显示数据
				Log.e(TAG, "已有数据" + Keys.mMT_ProductList.size() + "条，不需要重新加载");
				//显示方式
				adapter = new LoadMoreGoodsAdapter(getActivity(),mListview);
				mListview.setAdapter(adapter);
				//向下翻页
				goodsHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "刷新到底部 ");
						// The post defers this until the list has laid out, so the count includes
						// the footer.
						mListview.setSelection(mListview.getCount() - 1);
					}
				});
			}
			
			
			
			//打开V380
			TV_V380_Demo = (TextView) contextView.findViewById(R.id.tv_v380_demo);
			TV_V380_Demo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent_v380 = new Intent();
					intent_v380.setClass(getActivity(), V380DemoActivity.class);
					Bundle bundle_v380 = new Bundle();
					// The started activity receives an empty extras bundle.
					intent_v380.putExtras(bundle_v380);
					startActivity(intent_v380);
				}
			});
			
			
			//重新加载第一页
			Reload_First_Data = (TextView) contextView.findViewById(R.id.tv_reload_goods);
			Reload_First_Data.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "ListView出错，不显示了，重新加载所有数据");
					//清空数据
					Keys.mMT_ProductList.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Without this reset, Post_Info would return at once, because the end flag
					// stays set after the last page.
					mLoadDataFinish = false;
					// Page 0 is requested below, so the next "load more" continues from page 1.
					myPage = 1;
					loadMore.setVisibility(View.VISIBLE);
					//重新加载数据
					Post_Info(getActivity(), "Login", Keys.Master_Server, 0);
				}
			});
			
			
			//加载更多
			View bottomView = inflater.inflate(R.layout.load_more_bottom, null);
			// 添加底部视图
			loadMore = (Button) bottomView.findViewById(R.id.load);
			loadMore.setOnClickListener(new ButtonClickListener());
			loadMore.setVisibility(View.VISIBLE);//表示可见 
			mListview.addFooterView(bottomView);
			
			// 设置监听器
			mListview.setOnItemClickListener(new OnItemListener());
			mListview.setOnScrollListener(new OnScrollListener());
			
		} else {
			// 将之前的父ViewGroup移除ViewGroup.removeView，否则会异常
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			contextView = rootView;
		}
		
		return contextView;
	}
	
	/*
	 * 加载更多
	 */
	public void loadMoreData() {
		//执行获取数据命令
		Post_Info(getActivity(), "Login", Keys.Master_Server, myPage++);
		
	}
	
	
	/*
	 * 接收服务器返回数据
	 */
	public void Post_Info(final Context mContext, 
					  final String Option, 
					  final String Srv_URL, 
					  final int iPage) {

			// Once the server has signalled the end, every later call returns here without a
			// request, until "reload" starts again from page 0.
			if (mLoadDataFinish){ 
				// Nothing is sent and no message reaches the handler, so the progress dialog is
				// not opened.
				Log.i(TAG, "已经载入所有数据，不发起服务器调用，退出");
			}else{
			
				// The network call must stay off the main thread; every result returns through
				// goodsHandler.
				new Thread() {
					@Override
					public void run() {
						Log.i(TAG, "发送消息：" + iPage);

						// Message 0 makes the handler open the progress dialog on the main thread.
						goodsHandler.sendEmptyMessage(0);
						
						// The server address is joined without a separator, so Srv_URL must end
						// with "/".
						String url = Srv_URL + "data_store/get_mt_product.php";
						
						Log.e(TAG, "Post_Info:" + url);
						// 参数
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("Option", Option));// 方法选项
						params.add(new BasicNameValuePair("Channel", Keys.Channel));// 渠道号
						params.add(new BasicNameValuePair("Page", String.valueOf(iPage)));// 页码
						params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));// 终端ID号
						params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));// 包名
						params.add(new BasicNameValuePair("PK_Version", Keys.PK_Version));// 版本号
						params.add(new BasicNameValuePair("PK_Code", Keys.PK_Code));// 版本代码
						// A new client is created for each request, and the finally block shuts it
						// down.
						HttpClient httpClient = new DefaultHttpClient();
						try {
							UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params, "UTF-8");
							HttpPost httpPost = new HttpPost(url);
							httpPost.setEntity(uefe);

							// Both timeouts are 6000 ms; a connect or read timeout raises an
							// IOException and lands in the catch below.
							httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 6000);// 设置超时为6s
							httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 6000);
							HttpResponse httpResponse = httpClient.execute(httpPost);
							// Other status codes show the timeout alert and add nothing to the list.
							if (httpResponse.getStatusLine().getStatusCode() == 200) {
								HttpEntity httpEntity = httpResponse.getEntity();
								InputStream in = httpEntity.getContent();
								BufferedReader reader = new BufferedReader(new InputStreamReader(in));
								String line = null;
								String return_str = "";
								// readLine drops line breaks, so a multi-line reply is joined with
								// no separator.
								while ((line = reader.readLine()) != null) {
									return_str += line;
								}
								in.close();
								reader.close();

								String[] MyList = {};
								String NewStr = return_str;
								// For example, "a#b#" splits into two records because trailing
								// empty strings are dropped; an empty reply gives one empty
								// string.
								MyList = NewStr.split("#");

								Log.i(TAG, "返回记录条数：=" + MyList.length);

								//数据加载完毕，MyList.length返回为1， 
								if (MyList.length <= 1){
									//服务器已经到底了
									mLoadDataFinish = true; 
									Log.i(TAG, "发送消息：" + iPage);
									
									Message msg_over = new Message();
									msg_over.what = Load_Data_Over;
									goodsHandler.sendMessage(msg_over);
								
								}
								
								//将读取的数据放到Keys.mMT_ProductList中：在主线程中改动并通知列表，
								//列表绘制时不能被后台线程改动
								final String[] records = MyList;
								// Adding on the main thread keeps the list from changing under the
								// adapter while the list is drawn.
								goodsHandler.post(new Runnable() {
									@Override
									public void run() {
										for (int i = 0; i < records.length; i++) {
											if(!records[i].equals("")){
												Keys.mMT_ProductList.add(records[i]);
											}
										}
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								});

								
								Log.i(TAG, "服务器返回数据，Offset：" + iPage + ",缓存列表数："+ Keys.mMT_ProductList.size());

								// Both messages are queued after the add runnable on the same
								// looper, so the rows exist before the handler rebuilds the
								// adapter.
								if(iPage==0){//首次加载
									Log.i(TAG, "发送消息：" + iPage);

									Message msg_over = new Message();
									msg_over.what = Init_Down;
									goodsHandler.sendMessage(msg_over);
								}else{
									//加载更多按钮处理
									Log.i(TAG, "发送消息：" + iPage);

									goodsHandler.sendEmptyMessage(Load_More_Finish);
								}

							} else {
								// A status other than 200 adds nothing and shows the retry alert
								// for this page.
								goodsHandler.obtainMessage(-1, iPage, 0).sendToTarget(); // 超时提示
							}
						} catch (IOException e1) {
							Log.e(TAG, "IOException 出错" + e1.getMessage());
							////// 重连机制：主服已经连接失败
							if (Srv_URL.equals(Keys.Master_Server)) {
								Log.e(TAG, "访问主服务器出错，改备份服务器再次访问");
								// Retries the same page once on the slave server in a new thread;
								// if that also fails, the alert's retry goes back to the master
								// server.
								Post_Info(getActivity(), "Login", Keys.Slave_Server,iPage);
							} else {
								goodsHandler.obtainMessage(-1, iPage, 0).sendToTarget(); // 备份服务器也出错：超时提示
							}
							e1.printStackTrace();
						} finally {
							// Runs for every outcome, including after the slave retry thread has
							// started.
							httpClient.getConnectionManager().shutdown();
						}
					}
				}.start();
			}
		}

	
	// 设置点击事件
	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The 200 ms delay lets the "loading" text appear before the request starts.
			loadMore.setText("数据加载中");
			goodsHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadMoreData();
					// loadMoreData only starts the worker thread, so the new rows arrive later
					// through the add runnable and Load_More_Finish.
					adapter.notifyDataSetChanged();
					loadMore.setText("加载更多");
				}
			}, 200);
		}
	}

	class OnItemListener implements AdapterView.OnItemClickListener {
		// 设置ListView的点击事件
		// view：被点击的Item项
		// position：点击项的位置，从0开始
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), GoodsDetailListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("UrlType", "Product");
			// Passes the clicked row's position as an extra along with UrlType "Product".
			bundle.putInt("position", position);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	class OnScrollListener implements AbsListView.OnScrollListener {
		// 判断listview已经停止滚动并且已滑到最后一行
		// view：当前正在监听的ListView
		// scrollState：ListView的滑动状态，停止、惯性运动和触摸滑动等都对应一个状态码
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Clears the flag once scrolling stops while the last row is showing.
			if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				isLastRow = false;
			}
		}

		// 每滑动一项都会调用一次
		// firstVisibleItem：当前屏幕看见的第一项的索引
		// visibleItemCount：当前屏幕看见项得总数
		// totalItemCount：ListView的所有项的总数
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 判断是否已滑到最后一行
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& totalItemCount > 0) {
				// For example, first 5, visible 6 and total 11 reach index 10, the final row; the
				// totalItemCount > 0 test rules out an empty list, where 0 + 0 == 0.
				isLastRow = true;
			}
		}
	}
}

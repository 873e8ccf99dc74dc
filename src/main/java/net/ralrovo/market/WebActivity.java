/*
 * Hosts a WebView page that the app's own server serves, and gives that page native dialogs and
 * payment entry points. onCreate reads the target URL from the intent extras, wires the back,
 * reload and close buttons, configures the WebView, and then loads the page with a POST that
 * carries device and package details. The WebViewClient keeps server pages inside this view and
 * hands any other URL to the system. The WebChromeClient turns JavaScript alerts, confirms,
 * geolocation and storage requests into native behaviour. AndroidBridge is exposed to the page as
 * "android", so page scripts can start WeChat or Alipay purchases through
 * MainTabActivity._instance.
 */
package net.ralrovo.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.mm_theft.R;

import net.ralrovo.MainTabActivity;
import net.ralrovo.address.Dlg_Address;
import net.ralrovo.iap_pay.Keys;

import org.apache.http.util.EncodingUtils;

public class WebActivity  extends Activity 
{
	private static final String TAG = "WebActivity";
	
	private WebView mWebView;
	private ProgressBar mProgress;
	private TextView UrlTitleView;
	private ImageButton BtnGoBack,BtnReload,BtnClose;
	private Context mContext;
	private String Mobile_type,PK_Name;
	private String imei,imsi;	
	private String UrlType = "";
	/**
	 * Used as the default page when the intent carries no "URL" extra, and reloaded by the reload
	 * button.
	 */
	public String initUrl =  Keys.Master_Server + "/data_store/agent_management.php";
    private int ProductPosition = 0;
    
    /**
     * Set in onCreate so that other code can reach the most recently created instance without
     * holding a reference to it.
     */
    public static WebActivity _instance = null;
	public View    		view;
	public AlertDialog  dialog ;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {

        super.onCreate(savedInstanceState);
        _instance = this;
		mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);
        // The activity must be started with extras, because getExtras returns null without them
        // and the next line would then throw. A missing "position" key leaves ProductPosition at
        // 0.
        Bundle bunde = this.getIntent().getExtras() ;
        UrlType = bunde.getString("UrlType"); 
        String Url = bunde.getString("URL"); 
        if (Url != null)
        	initUrl = Url; 
        ProductPosition =bunde.getInt("position");	
		Log.i(TAG, "UrlType = " + UrlType + ",ProductPosition = " + ProductPosition);
       
    	mProgress = (ProgressBar) findViewById(R.id.LoadProgressBar);
    	mProgress.setVisibility(View.GONE);
 
		UrlTitleView = (TextView) findViewById(R.id.Url_Title);
		
		BtnGoBack = (ImageButton) findViewById(R.id.imageButton_goback);
		BtnGoBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps back through the WebView's own history. On the first page it only shows a
				// toast and leaves the activity open.
				if(mWebView.canGoBack()){
					mWebView.goBack();
					}else{//webView.goBack()不能再返回则不执行该方法
							Toast.makeText(WebActivity.this, "已到最前一页", Toast.LENGTH_SHORT).show();
						}
			}
		});
		
		BtnReload = (ImageButton) findViewById(R.id.imgBtn_reload);
		BtnReload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reload posts the same form data again to initUrl, rather than calling
				// WebView.reload.
				LoadPage(initUrl,"");
				}
		});
		
		BtnClose= (ImageButton) findViewById(R.id.imageButton_close);
		BtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebActivity.this.finish();				
				}
		});
        
        // Settings and clients must be installed before the first LoadPage, so that the very first
        // request already uses the cache, the JavaScript bridge and the URL filter.
        initSettings();
        LoadPage(initUrl,"");
 
    }

	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings() 
	{		

 		
		mWebView = (WebView) findViewById(R.id.webView);

		WebSettings webSettings = mWebView.getSettings();
		
        // 设置支持Javascript
		webSettings.setJavaScriptEnabled(true);
		
	    // Page scripts reach AndroidBridge's @JavascriptInterface methods as window.android, for
	    // example android.BuyProduct(...).
	    mWebView.addJavascriptInterface(new AndroidBridge(), "android");
		//设置缓存
		webSettings.setAppCacheEnabled(true);
		String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCachePath);
		// With LOAD_CACHE_ELSE_NETWORK, any cached copy is used even when it has expired, and the
		// network is used only for resources that have not been cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// 1024*1024*5 = 5,242,880 bytes.
		webSettings.setAppCacheMaxSize(1024*1024*5);// 设置缓冲大小，我设的是5M
		
		//在打开其他资源的时候，启用file域存取，Android是默认启用的，所以如果不需要访问其他资源可以设置setAllowFileAccess参数为false禁止file域存取。
		webSettings.setAllowFileAccess(true);

		/////设置离线状态
		webSettings.setAppCacheEnabled(true);
		/////
		// 设置是否支持本地缓存StoragesetDatabaseEnabled。
		webSettings.setDatabaseEnabled(true);
		String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		webSettings.setGeolocationEnabled(true);
		// The geolocation permission store shares its directory with the Web SQL databases.
		webSettings.setGeolocationDatabasePath(databasePath);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
	  /////////////////////
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(mWebViewClient);

	}
	
        // Web视图
    private WebViewClient mWebViewClient = new WebViewClient() {
                
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
                // Only URLs that start with Keys.Master_Server stay in this view. Any other link
                // is opened with ACTION_VIEW, and returning true stops the WebView from also
                // loading it.
                if (!url.startsWith(Keys.Master_Server)) { // 站外链接交给系统浏览器，不在带支付接口的页面里打开
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
 
            @Override
            public void onPageFinished(WebView view, String url) 
            {
 	           super.onPageFinished(view, url);
	           // The page's own title replaces the header text once loading ends, which makes the
	           // header follow in-page navigation.
	           UrlTitleView.setText(view.getTitle());
	           mProgress.setVisibility(View.GONE);
            }
    
    	   @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
    	   {
    		  	super.onPageStarted(view, url, favicon);
		        Log.i(TAG,"读取中......");
			   	mProgress.setVisibility(View.VISIBLE);
			}
		 
		  @Override
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		  {
		  		mProgress.setVisibility(View.GONE);
		  		ShowLog("浏览器错误","代码是：" + errorCode + ",description =" + description + ",failingUrl =" + failingUrl);
  				// Replaces the failed page with a bundled asset page. The progress bar is hidden
  				// first because onPageFinished for the failed URL may not reach it.
  				mWebView.loadUrl("file:///android_asset/www/error.html"); 
			}

		  @Override
		  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		  {
		 		ShowLog("SslError","代码是：" + error);
		        // Cancelling the handler abandons any page whose certificate fails, so it never
		        // shows a page over a bad TLS connection.
		        handler.cancel();
		 	}
	       };
	       private WebChromeClient mChromeClient = new WebChromeClient() 
	       {
	           private View myView = null;
	           private WebChromeClient.CustomViewCallback myCallback = null;
	           public void onProgressChanged(WebView view, int progress) 
	           {
	               // Only fires on completion; intermediate progress values do not move the
	               // progress bar, whose visibility is driven by onPageStarted and onPageFinished.
	               if (progress == 100) 
	               {
	                   setTitle(R.string.app_name);
	               }
	           }
	    	   public void onGeolocationPermissionsShowPrompt(String origin,
	                 android.webkit.GeolocationPermissions.Callback callback) 
	    	   {
	           // Grants every origin's location request for this call only. The final false means
	           // the grant is not remembered, so the next request asks again.
	           callback.invoke(origin, true, false);

	          super.onGeolocationPermissionsShowPrompt(origin, callback);

	    		}

	         public void onExceededDatabaseQuota(String url,
	                  String databaseIdentifier, long currentQuota,
	                 long estimatedSize, long totalUsedQuota,
	                 WebStorage.QuotaUpdater quotaUpdater) 
	         {
	                      // Doubles the estimate each time, so a database estimated at 1,000,000
	                      // bytes gets a quota of 2,000,000.
	                      quotaUpdater.updateQuota(estimatedSize * 2);
	         }

	         public void onReachedMaxAppCacheSize(long spaceNeeded,
	                 long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
	         {
	
	             // Grants twice the space WebKit asked for, for example 10 MB when 5 MB is needed.
	             quotaUpdater.updateQuota(spaceNeeded * 2);
	         }

	         public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
	         {
	             // If a custom view is already showing, the new request tells the page to leave
	             // fullscreen and does not show the new view.
	             if (myCallback != null) {
	                 myCallback.onCustomViewHidden();
	                 myCallback = null;
	                 return;
	             }

	             // Swaps the WebView out of its parent for the page's fullscreen view.
	             // onHideCustomView reverses the swap using myView's parent.
	             ViewGroup parent = (ViewGroup) mWebView.getParent();
	             parent.removeView(mWebView);
	             parent.addView(view);
	             myView = view;
	             myCallback = callback;
	             mChromeClient = this;
	         }

	         public void onHideCustomView() 
	         {
	             if (myView != null) 
	             {
	                 if (myCallback != null) 
	                 {
	                     myCallback.onCustomViewHidden();
	                     myCallback = null;
	                  }

	                 // The WebView is put back into whichever parent holds the custom view, and
	                 // myView is cleared so that a second hide does nothing.
	                 ViewGroup parent = (ViewGroup) myView.getParent();
	                 parent.removeView(myView);
	                 parent.addView(mWebView);
	                 myView = null;
	             }
	         }

	         
	         public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
	         {
	        	 JS_MsgDialog("", "", message);
	        	 // Confirming at once lets the script continue while the native dialog is still on
	        	 // screen.
	        	 result.confirm();
		            return true;
	         }

	         public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
	         {
	        	 	AlertDialog.Builder b2 = new AlertDialog.Builder(WebActivity.this);
					b2.setTitle(R.string.app_name);
					b2.setIcon(R.drawable.market_42);
					b2.setMessage(message);
					b2.setPositiveButton("确定", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							result.confirm();
						}
					});
					b2.setNegativeButton("取消", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							result.cancel();
						}
					});
					// Not cancelable, so the page's confirm() resolves only through a button: 确定
					// gives true and 取消 gives false.
					b2.setCancelable(false);
					b2.create();
					b2.show();
	        	 
		            return true;
		        }
	         
	          @Override
	          public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

		          return super.onJsPrompt(view, url, message, defaultValue, result);

	          }

	         
	       };
	       private class AndroidBridge
	       {
	           @JavascriptInterface
	           public void makeText(String Tips)
	           {
	              	ShowLog("JS调用:","makeText()传入：" + Tips);
	              	Toast.makeText(WebActivity.this.getBaseContext(), Tips, Toast.LENGTH_SHORT).show();
	           }
	           @JavascriptInterface
	           public boolean isWXAppInstalledAndSupported()
	           {
	        	   return Keys.isWXAppInstalledAndSupported(mContext);
	           }
	           
	           @JavascriptInterface
	           public void WeiXinPay_BuyProduct(String OrderID,String BuyTitle,String ProductPrice)
	           {
	              	Log.i("WebActivity","产品名：" + OrderID + ",价钱：" + ProductPrice);
	              	Toast.makeText( WebActivity.this.getBaseContext(), "产品："+ OrderID + ",价钱:" + ProductPrice, Toast.LENGTH_SHORT).show();
	              	// Strips a leading yuan sign before parsing, so "￥12.50" becomes 12.5.
	              	// Purchase handling itself lives in MainTabActivity, which must already have
	              	// been created.
	              	MainTabActivity._instance.WeiXinBuy(OrderID,Double.parseDouble(ProductPrice.replace("￥","")));
	            	   
	           }
	           @JavascriptInterface
	           public void AliPay_BuyProduct(String OrderID,String BuyTitle,String ProductPrice)
	           {
	              	Log.i("WebActivity","产品名：" + OrderID + ",价钱：" + ProductPrice);
	              	Toast.makeText( WebActivity.this.getBaseContext(), "产品："+ OrderID + ",价钱:" + ProductPrice, Toast.LENGTH_SHORT).show();
	              	// The price is parsed as it arrives, so the page must pass a plain decimal
	              	// such as "12.50"; "￥12.50" makes Double.parseDouble throw
	              	// NumberFormatException.
	              	MainTabActivity._instance.AliBuy(OrderID,BuyTitle, Double.parseDouble(ProductPrice));
	            	   
	           }
	           @JavascriptInterface
	           public void BuyProduct(final String OrderID,final String BuyTitle,final String ProductPrice,String AttachMsg)
	           {
	              	Log.i("WebActivity","产品名：" + OrderID + ",价钱：" + ProductPrice + " 附加消息：" + AttachMsg );
	    			// Lets the user choose a payment channel for one order. The inflated view and
	    			// dialog are kept in the public fields view and dialog, which the row
	    			// listeners dismiss.
	    			view = LayoutInflater.from(mContext).inflate(R.layout.select_pay_type, null);
	    			dialog = new AlertDialog.Builder(mContext).create();
	    			TextView Tv_Title = (TextView) view.findViewById(R.id.tv_title);
	    			Tv_Title.setText(BuyTitle);
	    			TextView Tv_AttachMsg = (TextView) view.findViewById(R.id.tv_AttachMsg);
					Tv_AttachMsg.setText(AttachMsg);
					Tv_AttachMsg.setVisibility(View.VISIBLE);
	    			RelativeLayout WeiXinPay_RL = (RelativeLayout) view.findViewById(R.id.RL_WeiXinPay);
	    			WeiXinPay_RL.setOnClickListener(new View.OnClickListener()
	    			{
	    				@Override
	    				public void onClick(View v) 
	    				{
	    					// Without WeChat, the dialog stays open so the user can still pick
	    					// Alipay.
	    					if( Keys.isWXAppInstalledAndSupported(mContext) == false)
	    					{
	    						Log.i("WebActivity","没有安装微信，不显示微信支付");
	    						Toast.makeText(mContext, "请先开通微信，或者用支付宝", Toast.LENGTH_SHORT).show();
	    					}
	    					else
	    					{
				              	// Parsed with the ￥ sign removed, like WeiXinPay_BuyProduct, while
				              	// the Alipay row below parses the raw price.
				              	MainTabActivity._instance.WeiXinBuy(OrderID,Double.parseDouble(ProductPrice.replace("￥","")));
	    						dialog.dismiss();
	    					}
	    				}
	    			});
	    			RelativeLayout AliPay_RL = (RelativeLayout) view.findViewById(R.id.RL_AliPay);
	    			AliPay_RL.setOnClickListener(new View.OnClickListener() 
	    			{
	    				@Override
	    				public void onClick(View v) 
	    				{
			              	MainTabActivity._instance.AliBuy(OrderID,BuyTitle, Double.parseDouble(ProductPrice));
	    					dialog.dismiss();
	    				}
	    			});
	    			dialog.show();
	    			// The custom layout is set after show(), because showing an AlertDialog
	    			// installs its own layout in the window, and that layout would replace a view
	    			// set earlier.
	    			dialog.getWindow().setContentView(view);
		          
	           }	           
	           @JavascriptInterface
	           public void Set_Address()
	           {
	            	  Log.i("WebActivity","设置收货地址");
	  				// Opens the native address dialog over this activity; nothing is returned to
	  				// the page.
	  				Dlg_Address Addr_Dialog = new Dlg_Address(mContext,"设置收货地址");
	  				Addr_Dialog.show();    	   
	            	   
	           }
	           @JavascriptInterface
	           public void ProxyReg()
	           {
	            	  Log.i("WebActivity","代理商注册");
	            	  // Opens the agent-binding dialog, passing the same title string that
	            	  // Set_Address uses.
	            	  Dlg_BindProxy ProxyReg= new Dlg_BindProxy(mContext,"设置收货地址");
	            	  ProxyReg.show();
	           }
	           
	           
	       }

	    	
	    	public void ShowLog(String Tag,String Msg)
	        {
	        }
	    
		/**
		 * Backs the page's alert(). Only the message is shown, because onJsAlert passes empty
		 * strings for the icon name and title, and the OK button only closes the dialog.
		 */
		public void JS_MsgDialog(String sIconName,String sTitle,String Net_Status)
		{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(getBaseContext().getResources().getDrawable(    R.drawable.android_mini));
				builder.setTitle(sTitle);
				builder.setMessage(Net_Status);
				builder.setPositiveButton("确定", new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{}
				});
				builder.show();
		}	
		
		
		/**
		 * Every navigation started from native code goes through here as a POST rather than a GET,
		 * so the server receives the device fields on each load.
		 */
		public void LoadPage(String MyURL,String PostExt)
		{
			
	    	Mobile_type =android.os.Build.MODEL.toString();
	    	PK_Name = getPackageName();
	    	// Keeps the text after the last dot, so "a.b.shop" becomes "shop". A name without a
	    	// dot is kept whole, because lastIndexOf returns -1.
	    	PK_Name = PK_Name.substring(PK_Name.lastIndexOf(".") + 1);

			// The values are appended as they are, giving for example
			// "op=go&DeviceID=…&BindPhone=…&Mob_type=…&PK_Name=shop".
			String postData = "op=go&DeviceID=" +  Keys.DeviceID +  "&BindPhone=" + Keys.BindPhone+ "&Mob_type=" + Mobile_type+ "&PK_Name=" + PK_Name;	
			if (PostExt != null)
			{
				// PostExt is concatenated with no separator, so extra fields must start with "&".
				// Both callers in this class pass an empty string.
				postData += PostExt;
			}
			
				ShowLog(TAG,MyURL);
				ShowLog("Post参数",postData);

				// The form is sent as UTF-8 bytes, which is what postUrl expects as the request
				// body.
				mWebView.postUrl(MyURL, EncodingUtils.getBytes(postData, "UTF-8"));
			
	 	
		}	
	   public boolean onCreateOptionsMenu(Menu menu) 
	   {
	     	 // Adds two items with ids 1 and 2 that share the tab_me title, then adds the items
	     	 // from R.menu.main. Returning true makes the menu show.
	     	 menu.add(0, 1, 0, R.string.tab_me)
	         .setIcon(android.R.drawable.ic_menu_share)
	         .setAlphabeticShortcut('a').setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	   	  	menu.add(0, 2, 0, R.string.tab_me)
	        .setIcon(R.drawable.zhuan)
	        .setAlphabeticShortcut('a').setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	   	   getMenuInflater().inflate(R.menu.main, menu);
	   	   return true;
	   }
	    
	   

}

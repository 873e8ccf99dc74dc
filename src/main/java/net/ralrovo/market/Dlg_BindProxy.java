/*
 * Shows a dialog where the user enters an eleven-digit mobile number and an optional name, checks
 * the number, and posts it with device details as a form to the master server's bind endpoint.
 * Submitting starts two threads: one performs the HTTP POST and, on status 200, hands the body to
 * the handler as message 1; the other sleeps ten seconds and posts message -1 unless the request
 * thread has set PostLock first. The handler shows a progress dialog for message 0. For message 1
 * it parses the JSON reply into the shared Keys balance and bound phone, then reports the result
 * in an alert whose OK closes this dialog.
 */
package net.ralrovo.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.mm_theft.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.ralrovo.iap_pay.Keys;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/* 推广绑定
 * 
 */
public class Dlg_BindProxy extends Dialog implements View.OnClickListener {
	/**
	 * Kept for building the alert and progress dialogs and toasts, and handed to Keys.getVersion
	 * on the request thread.
	 */
	private Context context; 
	protected static final String TAG = "Dlg_Address";
	private Button BtnCancle;
    private Button BtnSubmit;
    private EditText Edit_PhoneNum ;
    private EditText Edit_ProxyName ; // 推广关联名称
	/**
	 * Created on message 0 and dismissed on -1 or 1; null until the first submit.
	 */
	public  ProgressDialog myDialog = null ;
	/**
	 * Set false at the start of each submit and true by the request thread once a 200 body is
	 * read; the watchdog thread reads it after ten seconds, and volatile makes that write visible
	 * across the threads.
	 */
	public volatile boolean PostLock = false;
	
	 /**
	  * Created without a Looper argument, so it binds to the looper of the thread that builds the
	  * dialog; every case below touches dialogs, so that thread must be the UI thread.
	  */
	 Handler handler = new Handler() {  
	        // 覆写这个方法，处理消息。  
	        @Override  
	        public void handleMessage(Message msgMain) { 
	        	// Only message 1 carries a bundle; for the other codes it is empty and unused.
	        	Bundle  msgBundle = msgMain.getData(); 
	        	switch (msgMain.what) {
	 	          // Sent by the watchdog thread when ten seconds pass without PostLock being set;
	 	          // the progress dialog is closed first so the two dialogs do not stack.
	 	          case -1:      // 读取数据超时
	 	        	   Log.e(TAG, "读取数据超时");
	 	        	   if (myDialog!=null) {myDialog.dismiss();}	
	   		     	   AlertDialog.Builder builder2 = new AlertDialog.Builder(context);  
	   		   	       builder2.setIcon(R.drawable.icon32);  
	   		   	       builder2.setTitle("提示");  
	   		   	       builder2.setMessage("读取数据超时");  
	   		   	       builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
	   		   	           public void onClick(DialogInterface dialog, int whichButton) {   
	   		           } });  
	   			       builder2.show(); 
	 	        	    break;           
	 	          // Sent from Post_BindProxy before either thread starts, so the progress dialog
	 	          // is queued ahead of any reply message.
	 	          case 0:   // 联系服务器          
	   		       myDialog = ProgressDialog.show(context, "与服务器通信中","请稍后……", true); 
	    		   break;
	 	          // Sent by the request thread only on HTTP status 200, with the raw body under
	 	          // the key PostResult.
	 	          case 1:  // 接收处理回传数据 
	 	        	 if (myDialog!=null) {myDialog.dismiss();}	 	        		  
	 	        	       String ReturnMesg = ""; 
	 	        		   String PostResult =  msgBundle.getString("PostResult"); // 返回JSON数据 
	 	        	    	StringBuilder JsonBuilder = new StringBuilder(); 
	 	        	    	JsonBuilder.append(PostResult); 
	 	        	    	 // Keys are read in order, so a reply missing BindPhone still updates
	 	        	    	 // Keys.eMoney before the catch shows the generic error alert and
	 	        	    	 // breaks out before the success alert.
	 	        	    	 try { 
	 	        		            JSONObject jsonObject = new JSONObject(JsonBuilder.toString()); 
	 	        		            String ReturnCode = jsonObject.getString("ReturnCode"); 
	 	        		            ReturnMesg =jsonObject.getString("ReturnMesg"); 
		  	        		        // Overwrites the shared balance and bound number in Keys,
		  	        		        // which other code reads.
		  	        		        Keys.eMoney=(float) jsonObject.getDouble("eMoney");
		  	        		        Keys.BindPhone = jsonObject.getString("BindPhone"); 
	 	        		           Log.i(TAG, "GetAppConf返回  ReturnCode = " + ReturnCode + ",ReturnMesg = " + ReturnMesg);
	 	        		           Log.i(TAG, "eMoney = " + Keys.eMoney+"，BindPhone = "+ Keys.BindPhone);
	 	        		           }catch(Exception e) {   
	 	        		        	        Log.e(TAG, "GetAppConf Error："+e.toString());
	 	        		        	        e.printStackTrace();
	 	        		        	        MsgDialog("提示","返回数据出错", 0);
	 	        		        	        break;
	 	        		        }   
		  	        		  AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		                      builder.setIcon(R.drawable.icon32);  
		                      builder.setTitle("提示");  
		                      // Example: ReturnMesg "ok", BindPhone "13800000000" and eMoney 5
		                      // give "ok", then the bound number, then a balance line ending in
		                      // 5.0, since the float prints with a decimal part.
		                      builder.setMessage( ReturnMesg+"\n绑定号码："+Keys.BindPhone+"\n优惠券余额："+Keys.eMoney );  
		                      builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		                      public void onClick(DialogInterface dialog, int whichButton) {
		                    	  // OK on the result closes the bind dialog itself, not only the
		                    	  // alert.
		                    	  CloseDlg(); 
		                      }	                    	  
		                     });  
		                    builder.show();
	 	        	 
	 	        	 break;
	 	          
	 	          default:
	 	        	  break;                
	 	         }        	
	            super.handleMessage(msgMain);  
	        }  
	    };
	    
 
	/**
	 * DialogIn_Page is only logged.
	 */
	public Dlg_BindProxy(Context context,String DialogIn_Page) { 
		 	super(context,R.style.dialog);
		    this.context = context ; 
		    // The layout must be set before the findViewById calls below, which look up views
		    // inside it.
		    setContentView(R.layout.bind_proxy); // Dialog窗口XML布局文件
		    Log.i(TAG, "弹出窗口：" + DialogIn_Page);
		    Edit_PhoneNum =(EditText) findViewById(R.id.edit_phone);   
		    Edit_PhoneNum.addTextChangedListener(mTextWatcher);  //监听输入文字改变事件
		    TextView TextView_ProxyName =(TextView)findViewById(R.id.tv_set_proxy_tips) ;
		    Edit_ProxyName = (EditText) findViewById(R.id.edit_proxy_name);
		    // Keys.Channel must be non-null here. For this one channel value the name prompt and
		    // field are hidden and the field is prefilled, so Check_Addr posts that fixed name.
		    if (Keys.Channel.equals("xiaomi")) {
		    	TextView_ProxyName.setVisibility(View.GONE);
		    	Edit_ProxyName.setText("示例公司");
		    	Edit_ProxyName.setVisibility(View.GONE);
		    }
		    
		    BtnCancle    = (Button) findViewById(R.id.btn_cancle);
		    BtnSubmit    = (Button) findViewById(R.id.btnSubmitBindBindPhone);
		    BtnCancle.setOnClickListener(this);
            BtnSubmit.setOnClickListener(this);
		    
		    // Back is ignored; the dialog closes only through the cancel button or the OK of the
		    // success alert.
		    setCancelable(false);  //设置连按Back键时，对话框是否会消失
		      
		} 
		
	 /**
	  * Validates the phone field while the user types, measuring the text captured in
	  * onTextChanged.
	  */
	 TextWatcher mTextWatcher = new TextWatcher() {  
	        private CharSequence temp;
	        private int editStart ;
	        private int editEnd ;
	        @Override  
	        public void onTextChanged(CharSequence s, int start, int before, int count) {    //onTextChanged方法在文本改变时被调用   
	         	// Holds the field's current text so afterTextChanged can read its length.
	         	temp = s;  
	        } 
	        @Override  
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
	        } 
	        @Override  
	        public void afterTextChanged(Editable s) {    //afterTextChanged方法是在文本改变之后，也就是在onTextChangged方法后执行。这时去控制文本，可以减少出错。       
	        	 // Cursor positions are read before any edit, so the character removed below is
	        	 // the one just before the cursor.
	        	 editStart = Edit_PhoneNum.getSelectionStart();   
	             editEnd = Edit_PhoneNum.getSelectionEnd();
	             final int length = temp.length();  // 获取当前字符长度
	             // At two characters the prefix must be 13, 14, 15, 17 or 18; for example, typing
	             // "12" shows a toast and deletes the "2", leaving "1".
	             if(length==2){ 
	            	 String Str=s.toString(); 
	            	 if( !((Str.startsWith("13") ) || (Str.startsWith("14")) ||( Str.startsWith("15")) ||
	            			 (Str.startsWith("17")) ||(Str.startsWith("18")) 
	            			 )  
	            	  ){
	            		 Toast.makeText(context, "请填写正确的手机号码",Toast.LENGTH_SHORT).show();
	                     s.delete(editStart-1, editEnd); 
	            		 int tempSelection = editStart;  
	                     // Writing s back into the field fires this watcher again, so the checks
	                     // run once more on the shortened text.
	                     Edit_PhoneNum.setText(s);  
	                     Edit_PhoneNum.setSelection(tempSelection);  
	            	 }
	            	 } 
	            	 else if (length>11){
	                     s.delete(editStart-1, editEnd); 
	                     int tempSelection = editStart;  
	                     Edit_PhoneNum.setText(s);  
	                     Edit_PhoneNum.setSelection(tempSelection);
	            	 }else if (length==11){
	            		 Thread MyThread=new Thread() {// 异步调用
		                	   public void run() {	
								   Message m = new Message();
								   m.what = 2 ;
					    	       handler.sendMessage(m); 
		                	   } 
		                 };
		                 MyThread.start();
	            	 }  
	            
	        }  
	    }; 
	    
	
	
	    /**
	     * Cancel dismisses without a request; Submit runs Check_Addr, which may start the post.
	     */
	    @Override
	    public void onClick(View v) {  
	    	   switch (v.getId()) {
	    	     case R.id.btn_cancle: 
	    	    	 dismiss();
	    	    	 break;   
	    	     case R.id.btnSubmitBindBindPhone: // 提交绑定信息
	    	       		Log.i(TAG,"提交地址信息");
	    	    	    Check_Addr();
	    	    	 break;    	
	    		 default:
	    	    	 break;	 
	    	   }
	    } 
	    

    /**
     * Called from the OK button of the success alert and of MsgDialog when its flag is 1.
     */
    public void  CloseDlg(){  
	    	         this.dismiss();
	    	 }
    
    /**
     * Shows a one-button warning alert; the calls in this dialog pass 0, so the bind dialog stays
     * open for another try.
     */
    public void MsgDialog(String sTitle,String Net_Status,int OP_Flag){ 
    	     AlertDialog.Builder builder = new AlertDialog.Builder(context);  
   	        builder.setIcon(R.drawable.warning);  
   	        builder.setTitle(sTitle);  
   	        builder.setMessage(Net_Status);  
   	        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
   	            public void onClick(DialogInterface dialog, int whichButton) {
   	            	//OP_Flag:0 弹框不操作;1-关闭当前窗口
   	            	 if (OP_Flag==1) { 
   	            		 CloseDlg(); 

   	            	 }
   	            }	                    	  
   	        });  
   	        builder.show(); 
    }
   
    
   
    public void Check_Addr(){
    	   // A blank name is replaced in the field itself with the fixed default, so the trimmed
    	   // value read next is never empty.
    	   if(Edit_ProxyName.getText().toString().trim().equals("")){
    		   Edit_ProxyName.setText("示例公司"); 
    	   }
    	   String ProxyName=Edit_ProxyName.getText().toString().trim();
    	   String sPhone     = Edit_PhoneNum.getText().toString().trim();
    	   Pattern.compile("^[\u4e00-\u9fa5]*$");   
    	   // Same prefix list as the text watcher plus the exact length; for example, the
    	   // ten-digit "1380000000" fails, and the alert puts the entered text before the message.
    	   if ( sPhone.length()==11 &&   //手机号码必须为11位数
    			((sPhone.startsWith("13") ) || (sPhone.startsWith("14")) ||( sPhone.startsWith("15")) ||
   			    (sPhone.startsWith("17")) ||(sPhone.startsWith("18")))
   			    ){  
    		   Post_BindProxy(ProxyName,sPhone);
       	}else{
       		MsgDialog("提示",sPhone+"请输入正确的手机号码", 0); 
       	 }
        }
    
  /**
   * Resets PostLock, queues the progress message, then starts a watchdog thread and a request
   * thread; neither is joined, so this returns at once.
   */
  public void Post_BindProxy(final String sProxyName ,final String sPhone ) {
        	 
    	    PostLock = false;  // 信息未返回锁定 
    	    Message m = new Message();
            m.what = 0 ;				
     	    handler.sendMessage(m);// 过程提示  
            Thread UpdataThread = new Thread() { 
                 public void run() { 
                   try { 
               	    Log.i("Post BindProxy", "HttpPost：线程ID = " + currentThread().getId());   
                    // Ten seconds is the overall limit the user sees; the HTTP client has its own
                    // six-second connect and read timeouts.
                    Thread.sleep(10*1000);  // 读取超时响应 
           	        // A failed or non-200 request never sets PostLock, so in those cases too the
           	        // user gets the timeout alert after ten seconds.
           	        if(PostLock==false){
           	        	  Message m = new Message();
           	              m.what = -1 ;				
           	           	  handler.sendMessage(m);
           	          }
                    } catch (Exception e) {
                        Log.i("Thread.sleep", "false");
               	        e.printStackTrace();
                    }   
                }                         				              	       
                 }; 
             UpdataThread.start();
             
      
     	 Thread MyThread=new Thread() {// 客户端APP与服务器HttpPost请求 异步调用
    	   public void run() { 
			 // The path is concatenated directly, so Keys.Master_Server must end with a slash.
			 String BindProxy_Url =  Keys.Master_Server + "data_store/bind_proxy.php" ;
	         System.out.println("函数调用" + "Post_BindProxy："+ BindProxy_Url);
			 // Fields sent: the option key, the name and phone, then package version, name and
			 // code, device id, Wi-Fi SSID, model and screen size, all taken from Keys.
			 List<NameValuePair> params = new ArrayList<NameValuePair>();  
             params.add(new BasicNameValuePair("Option", "BindProxy"));	 // 关键字标识	  
         	 params.add(new BasicNameValuePair("ProxyName", sProxyName)); 
         	 params.add(new BasicNameValuePair("BindPhone", sPhone)); 
         	
         	 params.add(new BasicNameValuePair("PK_Version", Keys.getVersion(context)));
         	 params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));
         	 params.add(new BasicNameValuePair("PK_Code", Keys.PK_Code));
         	 params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));
         	 params.add(new BasicNameValuePair("WIFI",     Keys.WIFI_SSID));
         	 params.add(new BasicNameValuePair("MobileName", Keys.MobileName)); // 机型
    	     // 分辨率
          	 params.add(new BasicNameValuePair("PixelsX", String.valueOf(Keys.PixelsWidth) ));
          	 params.add(new BasicNameValuePair("PixelsY",String.valueOf(Keys.PixelsHeight) ));

 			 // Each pair is logged, including the phone number and device id.
 			 for (int i = 0; i < params.size(); i++) {
				     Log.i(TAG,"Post参数："+params.get(i));      
			 }                  
  			    // A new client is made per submit; its connection manager is shut down in finally
  			    // whatever the outcome.
  			    final HttpClient httpClient = new DefaultHttpClient(); 
  			    try {
					// UTF-8 encoding so a non-ASCII name is percent-encoded as UTF-8 bytes.
					UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params, "UTF-8"); 
			  		HttpPost httpPost = new HttpPost(BindProxy_Url);//post请求
			  		httpPost.setEntity(uefe); 
			  		//设置 请求超时 6秒钟 
			  		httpClient.getParams().setParameter(
			  		HttpConnectionParams.CONNECTION_TIMEOUT, 6000); 
			  		//设置 读 数据 超时  6秒钟 
			  		httpClient.getParams().setParameter(
			  		HttpConnectionParams.SO_TIMEOUT, 6000);
			  		// Blocks this worker thread until the response arrives or a timeout throws.
			  		HttpResponse httpResponse = httpClient.execute(httpPost);   
			  		
			  		// Any other status sends no message, so only the watchdog reports back to the
			  		// user.
			  		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			  			InputStream is = httpResponse.getEntity().getContent();
			  			String PostResult  =""; 
			  			// Uses the platform default charset; lines are joined without their line
			  			// breaks, which leaves a JSON body intact.
			  			BufferedReader br = new BufferedReader(new InputStreamReader(is)); 
						String inputLine = null;
						while ((inputLine = br.readLine()) != null) {
							PostResult += inputLine;
						}
						is.close();
						br.close();
						Log.i("PostAddress", "PostResult:"+PostResult);//返回JSON数据
			          // Set before message 1 is sent, so a watchdog waking later sees that the
			          // reply arrived.
			          PostLock = true;  // 信息获取成功锁定-读取数据不超时
				    	  Message m = new Message();// 新建消息，并指定该消息类型  
				    	  m.what = 1; 
				    	  Bundle bundle = new Bundle();  
				    	  bundle.putString("PostResult",PostResult);
		  	    	      m.setData(bundle);  

				    	  handler.sendMessage(m);  
			  		  }   
					
				} catch (IOException e) {
					// Covers connect and read timeouts as well; the error is only logged.
					Log.e("PostAddress", "IOException 出错:" + e.getMessage());
					e.printStackTrace();
				} finally {
					httpClient.getConnectionManager().shutdown();
				}

  	 }
 
 }; 
 MyThread.start(); // 启动异步调用 
	    
}


}

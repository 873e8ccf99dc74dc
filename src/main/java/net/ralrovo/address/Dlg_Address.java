/*
 * Collects a delivery address in a dialog and submits it to a server. The address is picked from
 * four chained spinners that read a local region table, and the user types the street detail,
 * contact name, phone and a note. Each selection stores its name in a field and uses its row id to
 * fill the next spinner. On submit the input is validated and shown for confirmation, then posted
 * on a background thread. A Handler on the dialog's thread receives start (0), timeout (-1) and
 * reply (1) messages, and a timer thread guarded by PostLock and PostCount decides whether a
 * timeout is shown.
 */
package net.ralrovo.address;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import net.ralrovo.shoppingcart.ShoppingCanst;
import net.ralrovo.shoppingcart.UpdateAddressActivity;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the cancel and submit buttons. The Handler, TextWatcher and
 * spinner listeners are inner members that read and write this dialog's fields.
 */
public class Dlg_Address extends Dialog implements View.OnClickListener{
	
	protected static final String TAG = "Dlg_Address";
	
	/**
	 * The progress spinner shown while a post is in flight. Message 0 creates it, and messages -1
	 * and 1 dismiss it.
	 */
	public ProgressDialog myDialog = null;

	/**
	 * Reassigned by every initSpinnerN call and closed again before that call returns, so it holds
	 * no open database between calls.
	 */
	public SQLiteDatabase db;
	public DBManager dbm;

	/**
	 * The four spinners form a chain. Each one's selection listener refills the next one, and
	 * spinner4 is hidden when the chosen district has no lower level.
	 */
	private Spinner spinner1 = null; // 省
	private Spinner spinner2 = null; // 市
	private Spinner spinner3 = null; // 县
	private Spinner spinner4 = null; // 街道 镇

	// 地址内容，传递出去
	private String province = null;
	/**
	 * The name fields stay null until their spinner first reports a selection. Check_Addr strips
	 * the resulting "null" text from its confirmation message.
	 */
	private String city = null;
	private String district = null;
	private String town = null;

	// 向服务器提交的地址URL
	private String Master_Url = Keys.Master_Server + "/data_store/post_user_addr.php";
	/**
	 * Check_Addr always posts to Master_Url first. Slave_Url is used only when that attempt throws
	 * an IOException.
	 */
	private String Slave_Url = Keys.Slave_Server + "/data_store/post_user_addr.php";
	
	
	// 提交地址信息后，返回信息的处理
	Handler handler = new Handler() {  
        // The Handler was created with no Looper argument, so it uses the looper of the thread
        // that built the dialog, and these dialog and view calls run there. The 'what' values 0,
        // -1 and 1 come only from Post_Addr and its two threads.
        @Override  
        public void handleMessage(Message msg) {  
        	// Only message 1 carries data, under the key "PostResult".
        	Bundle msgBundle = msg.getData();
            switch(msg.what) {  
	            case 0:  // 开始通信
	            	// The reference is kept so that messages -1 and 1 can dismiss it. Both check
	            	// for null because either may arrive first. A retry's post closes the earlier one.
	            	if( myDialog != null ){
	            		myDialog.dismiss();
	            	}
	            	myDialog = ProgressDialog.show(mContext, "与服务器通信中", "请稍后……", true);
	                break;
                // The watchdog thread in Post_Addr sends this only when no 200 reply was read and
                // no newer attempt has started.
                case -1: // 超时
                	Log.e(TAG, "读取数据超时");
                	
                	if( myDialog != null ){
                		myDialog.dismiss();
                    }  
                    
                	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);    
                	builder.setIcon(R.drawable.icon32);   
                	builder.setTitle("提示");    
                    builder.setMessage("读取数据超时");    
                    // Its OK button only closes the alert, so the address dialog stays open and
                    // the user can submit again.
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
                        @Override    
                        public void onClick(DialogInterface dialog, int whichButton) {
                         
                    }});
                    
                    builder.show();	
                	
                	break;
                // Sent only after an HTTP 200 reply, with the whole response body joined into one
                // string.
                case 1: // 提交完成后的返回信息处理
                	if( myDialog != null ){
                		myDialog.dismiss();
                    }  
                	
                    // If the reply is not valid JSON or lacks a key, the alert says the save failed,
                    // and its button still closes this dialog.
                    String ReturnMsg = "";
                	
                    try {
                    	String PostResult = msgBundle.getString("PostResult");
                    	
                    	JSONObject JsonObject = new JSONObject(PostResult);

                    	int ReturnCode = JsonObject.getInt("ReturnCode");
                    	ReturnMsg = JsonObject.getString("ReturnMsg");
                    	
                    	String AddressList = JsonObject.getString("AddressList");
                    	
                    	// 失败则不需处理，弹出提示窗口关闭窗口即可
                    	if(ReturnCode == 0 ){
                    		// A ReturnCode of 0 means the save succeeded. The server's AddressList
                    		// is stored locally, and the address list screen is refreshed if one
                    		// is open. For any other code, only ReturnMsg is shown.
                    		ShoppingCanst.Add_Address(AddressList); // 地址提交成功后，添加数据到本地
                    		if(UpdateAddressActivity._instance != null ){
                    			UpdateAddressActivity._instance.NotifyDataSetChanged();
                    		}
                    	}
                    } catch (Exception e) {
                  	    Log.e(TAG, "解释地址信息出错：" + e.toString());
	                    e.printStackTrace();
	                    ReturnMsg = "地址提交失败，请重试";
                    }  
                    
                    // 弹出提示窗口信息，详情看返回的内容格式
                	AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);    
                	builder2.setIcon(R.drawable.icon32);   
                	builder2.setTitle("提示");    
                    builder2.setMessage(ReturnMsg);    
 
                    // Whatever the outcome, confirming this alert closes the address dialog.
                    builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
                        @Override    
                        public void onClick(DialogInterface dialog, int whichButton) {
                        CloseDlg();
                    }});
                    
                    builder2.show();
                    
                    break;
            }  
            super.handleMessage(msg);  
        } 
    };  
    
    /**
     * Written by the request thread and read by the watchdog thread, so it is volatile. It is true
     * only once a 200 reply has been read for the current attempt.
     */
    public volatile boolean PostLock = false;
    /**
     * Post_Addr increments this before it starts its threads. The watchdog keeps its own number,
     * and a retry's increment makes any earlier watchdog stay silent.
     */
    private volatile int PostCount = 0; // 第几次提交，只有最后一次提交的定时线程提示超时
    
    
	// 监控手机号输入的正确性
   	TextWatcher mTextWatcher = new TextWatcher() {    
            // Keeps the text from the last onTextChanged, so afterTextChanged can check the length
            // after the edit has been applied.
            private CharSequence temp;// 当前文本    
            private int editStart;//光标开始位置    
            private int editEnd;//光标结束位置    
         
            @Override    
            public void onTextChanged(CharSequence s, int start, int before, int count) {    
            	
                temp = s;    
            } 
            
            @Override    
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {    
            	
            }    
         
            // Caps the phone number at 11 characters. When there are more, it removes the
            // character just before the cursor. For example, typing a 12th digit at the end leaves
            // the cursor at 12, and delete(11, 12) removes that digit.
            @Override    
            public void afterTextChanged(Editable s) {      
                editStart = Edit_PhoneNum.getSelectionStart();    // 获取光标的位置   
                editEnd = Edit_PhoneNum.getSelectionEnd();
                
                if (temp.length() > 11) {    
                    Toast.makeText(mContext, "手机号只有11位", Toast.LENGTH_SHORT).show();    
                    s.delete(editStart - 1, editEnd);    
                    int tempSelection = editStart; 
                    Edit_PhoneNum.setText(s); 
                    Edit_PhoneNum.setSelection(tempSelection);
                    }
                else if(temp.length() == 11){// 确认手机号完整后，确认手机号归属地
                	// At exactly 11 digits, the number's home region is looked up through
                	// Keys.MobLocation and shown under the field.
                	String mob_location = Keys.MobLocation(mContext, s.toString());
                	TextView_Location.setText(mob_location);
                	Log.i( TAG, "手机归属地：" + mob_location);
                }
            }    
        };  
	
	/**
	 * Used for every dialog, toast, database helper and adapter this class creates. It is set
	 * once, in the constructor.
	 */
	private Context mContext;  //申明上下文  

	private EditText Edit_Address;
	private EditText Edit_Name;
	private EditText Edit_PhoneNum;
	private EditText Edit_OtherMsg;
	
    private Button BtnCancle;
    private Button BtnSubmit;
    private TextView TextView_Location;
        
	/**
	 * The view lookups depend on setContentView having run first. msg is only logged.
	 */
	public Dlg_Address(Context context, String msg) {
		super(context, R.style.dialog);
	    this.mContext = context;
	    
	    setContentView(R.layout.address);
		
		Log.i(TAG, "弹出窗口：" + msg);
	
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		spinner3 = (Spinner) findViewById(R.id.spinner3);
		spinner4 = (Spinner) findViewById(R.id.spinner4);
		
		spinner1.setPrompt("省");
		spinner2.setPrompt("城市");
		spinner3.setPrompt("县、区");
		spinner4.setPrompt("街道、镇");
		
		// Only the province spinner is filled here. The lower three are filled through the
		// selection listeners, starting when spinner1 reports its first selected item after its
		// adapter is set.
		initSpinner1();
		
		Edit_Address = (EditText)findViewById(R.id.edit_address);
		Edit_Name = (EditText)findViewById(R.id.edit_name);
		Edit_PhoneNum = (EditText)findViewById(R.id.edit_phone);
		
		// The watcher reads Edit_PhoneNum and TextView_Location. Both are assigned before any text
		// can be typed, because the dialog is not shown yet.
		Edit_PhoneNum.addTextChangedListener(mTextWatcher);
		
		Edit_OtherMsg = (EditText)findViewById(R.id.editOtherMsg);
		TextView_Location = (TextView)findViewById(R.id.tv_mob_location);
		
		BtnCancle = ((Button) findViewById(R.id.btn_cancle));
		BtnSubmit = ((Button) findViewById(R.id.btnSubmitAddress));
		
		//设置按钮监听  
		BtnCancle.setOnClickListener(this);
		BtnSubmit.setOnClickListener(this);
        
		// Back and outside touches do not close the dialog. It closes only through the cancel
		// button or the OK button of the reply alert.
		setCancelable(false);  
	}
	
	/**
	 * Cancel dismisses at once. Submit only validates and asks for confirmation, and the post
	 * starts later from the confirm alert.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {   
			case R.id.btn_cancle: // 取消
				dismiss();
				break;
			case R.id.btnSubmitAddress: // 提交
				Log.i(TAG, "提交地址信息");
				Check_Addr();
				break;  
		}  		
	}

	/**
	 * Gives the alert button listeners a named way to dismiss this dialog.
	 */
	public void CloseDlg(){
		dismiss();
	}
	

	/**
	 * Records the chosen province name, then passes its row id as the parent id for the city
	 * query. Spinner2 is then refilled, which cascades down to spinner4.
	 */
	class SpinnerOnSelectedListener1 implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {
			
			province = ((MyListItem) adapterView.getItemAtPosition(position)).getName(); // 省份名
			String pcode = ((MyListItem) adapterView.getItemAtPosition(position)).getPcode();

			initSpinner2(pcode);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}

	}
	
	/**
	 * Same pattern one level down: stores the city and refills spinner3 with the districts whose
	 * upid equals the city's id.
	 */
	class SpinnerOnSelectedListener2 implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {
			
			city = ((MyListItem) adapterView.getItemAtPosition(position)).getName(); // 城市名
			String pcode = ((MyListItem) adapterView.getItemAtPosition(position)).getPcode();

			initSpinner3(pcode);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}
	
	/**
	 * Stores the district and refills spinner4. That may hide spinner4 and clear town when there
	 * are no streets or towns.
	 */
	class SpinnerOnSelectedListener3 implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {
			
			district = ((MyListItem) adapterView.getItemAtPosition(position)).getName(); // 县、区名
			String pcode = ((MyListItem) adapterView.getItemAtPosition(position)).getPcode();
			
			initSpinner4(pcode);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}

	}
	
	/**
	 * The last level, so it only records the name and does not load any further list.
	 */
	class SpinnerOnSelectedListener4 implements AdapterView.OnItemSelectedListener {
		
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long id) {
			
			town = ((MyListItem) adapterView.getItemAtPosition(position)).getName(); // 街道、镇名
			
			Log.i(TAG, "town = " + town);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}

	}
	
	// 省
	public void initSpinner1() {
		// Each spinner level opens and closes its own DBManager, so nothing stays open while the
		// user makes a choice.
		dbm = new DBManager(mContext); //创建构造器
		dbm.openDatabase();
		  
		db = dbm.getDatabase();
	
		List<MyListItem> list = new ArrayList<MyListItem>();
	  
		try {
       	    // Level 1 rows are provinces and need no parent filter. Each row's id becomes the
       	    // item's pcode, which the next level uses as its upid.
       	    String sql = "select id,name from tp_city where level = 1"; // 查询省
            String code = "";
       	    String name = "";
       	       
       	    Log.i(TAG, "sql = " + sql);
       	       
       	    Cursor cursor = db.rawQuery(sql,null);
       	    cursor.moveToFirst();
		  
		    while( ! cursor.isLast() ) {
		  	    code = cursor.getString(cursor.getColumnIndex("id"));
		  	    name = cursor.getString(cursor.getColumnIndex("name"));
		  	         		  	        	 
		  	    MyListItem myListItem = new MyListItem();
		  	 	    
		  	    myListItem.setName( name );
		  	    myListItem.setPcode( code );
		  	    list.add(myListItem);
		  	    cursor.moveToNext();
		    }
		    
		    // The loop stops before the final row, so the row under the cursor is read here once
		    // more and appended.
		    code = cursor.getString(cursor.getColumnIndex("id"));
	  	    name = cursor.getString(cursor.getColumnIndex("name"));
	  	         		  	        	 
	  	    MyListItem myListItem = new MyListItem();
	  	 	    
	  	    myListItem.setName( name );
	  	    myListItem.setPcode( code );
	  	    list.add(myListItem);
		    
	  	    cursor.close();
		} catch (Exception ex) {
		             
		}
	   // Runs after the try block whether the query succeeded or not. The spinner then gets an
	   // adapter even if the list is empty.
	   dbm.closeDatabase();
	   db.close();
	    
	   MyAdapter myAdapter = new MyAdapter(mContext, list);
	   spinner1.setAdapter(myAdapter);
	
	   // The listener is set after the adapter, so the first selection it receives comes from the
	   // new list.
	   spinner1.setOnItemSelectedListener(new SpinnerOnSelectedListener1());
	}
	
	// 市、省下辖区
	public void initSpinner2(String pcode) {
		// Uses the same open, query, close and bind steps as initSpinner1, filtered by the parent
		// id from the province selection.
		dbm = new DBManager(mContext); //创建构造器
		dbm.openDatabase();
		  
		db = dbm.getDatabase();
	
		List<MyListItem> list = new ArrayList<MyListItem>();
	  
		try {
       	    // The parameter is bound through a placeholder instead of being built into the SQL.
       	    // For example, the pcode of the selected province becomes the single argument for
       	    // upid.
       	    String sql = "select id,name from tp_city where level = 2 and upid = ?"; // 查询市
            String code = "";
       	    String name = "";
            
       	    Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(pcode) });
       	    cursor.moveToFirst();
		  
		    while( ! cursor.isLast()  ) {
		  	    code = cursor.getString(cursor.getColumnIndex("id"));
		  	    name = cursor.getString(cursor.getColumnIndex("name"));
		  	         		  	        	 
		  	    MyListItem myListItem = new MyListItem();
		  	 	    
		  	    myListItem.setName( name );
		  	    myListItem.setPcode( code );
		  	    list.add(myListItem);
		  	    cursor.moveToNext();
		    }
		    
		    code = cursor.getString(cursor.getColumnIndex("id"));
	  	    name = cursor.getString(cursor.getColumnIndex("name"));
	  	         		  	        	 
	  	    MyListItem myListItem = new MyListItem();
	  	 	    
	  	    myListItem.setName( name );
	  	    myListItem.setPcode( code );
	  	    list.add(myListItem);
		    	    
	  	    cursor.close();
		} catch (Exception ex) {
		             
		}
	   dbm.closeDatabase();
	   db.close();
	    
	   MyAdapter myAdapter = new MyAdapter(mContext, list);
	   spinner2.setAdapter(myAdapter);
	
	   spinner2.setOnItemSelectedListener(new SpinnerOnSelectedListener2());	
	}
	
	// 县、市下辖
	public void initSpinner3(String pcode) {
		// Loads districts (level 3) whose upid is the selected city's id.
		dbm = new DBManager(mContext); //创建构造器
		dbm.openDatabase();
		  
		db = dbm.getDatabase();
	
		List<MyListItem> list = new ArrayList<MyListItem>();
	  
		try {
       	    String sql = "select id,name from tp_city where level = 3 and upid = ?"; // 查询县、区
            String code = "";
       	    String name = "";
            
       	    Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(pcode) });
       	    cursor.moveToFirst();
		  
		    while( ! cursor.isLast()  ) {
		  	    code = cursor.getString(cursor.getColumnIndex("id"));
		  	    name = cursor.getString(cursor.getColumnIndex("name"));
		  	         		  	        	 
		  	    MyListItem myListItem = new MyListItem();
		  	 	    
		  	    myListItem.setName( name );
		  	    myListItem.setPcode( code );
		  	    list.add(myListItem);
		  	    cursor.moveToNext();
		    }
		    
		    code = cursor.getString(cursor.getColumnIndex("id"));
	  	    name = cursor.getString(cursor.getColumnIndex("name"));
	  	         		  	        	 
	  	    MyListItem myListItem = new MyListItem();
	  	 	    
	  	    myListItem.setName( name );
	  	    myListItem.setPcode( code );
	  	    list.add(myListItem);
		    
	  	    cursor.close();
		} catch (Exception ex) {
		             
		}
	   dbm.closeDatabase();
	   db.close();
	    
	   MyAdapter myAdapter = new MyAdapter(mContext, list);
	   spinner3.setAdapter(myAdapter);
	
	   spinner3.setOnItemSelectedListener(new SpinnerOnSelectedListener3());	
	}
	
	// 街道、镇
	public void initSpinner4(String pcode) {
		// Loads streets and towns (level 4) under the selected district. Unlike the other levels,
		// this one can hide its spinner.
		dbm = new DBManager(mContext); //创建构造器
		dbm.openDatabase();
		  
		db = dbm.getDatabase();
	
		List<MyListItem> list = new ArrayList<MyListItem>();
	  
		try {
       	    String sql = "select id,name from tp_city where level = 4 and upid = ?"; // 查询街道、镇
            String code = "";
       	    String name = "";
       	    
       	    Log.i(TAG, "sql = " + sql);
            
       	    Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(pcode) });
       	    cursor.moveToFirst();
       	    
       	    // When the district has no streets or towns, the spinner is hidden and the method
       	    // returns here, after closing the database. The adapter and listener below are not
       	    // replaced.
       	    if(cursor.getCount() == 0){
       	    	spinner4.setVisibility(View.GONE);
       	    	// With no lower level, the spinner4 listener never runs, so town is cleared here.
       	    	town = "";
       	    	cursor.close();
       	    	dbm.closeDatabase();
       	    	db.close();
       	    	return; // 无下级
       	    }
       	 
       	    // Makes spinner4 visible again in case an earlier district with no lower level had
       	    // hidden it.
       	    spinner4.setVisibility(View.VISIBLE);
       	    
		    while( ! cursor.isLast()  ) {
		  	    code = cursor.getString(cursor.getColumnIndex("id"));
		  	    name = cursor.getString(cursor.getColumnIndex("name"));
		  	         		  	        	 
		  	    MyListItem myListItem = new MyListItem();
		  	 	    
		  	    myListItem.setName( name );
		  	    myListItem.setPcode( code );
		  	    list.add(myListItem);
		  	    cursor.moveToNext();
		    }
		    
		    code = cursor.getString(cursor.getColumnIndex("id"));
	  	    name = cursor.getString(cursor.getColumnIndex("name"));
	  	         		  	        	 
	  	    MyListItem myListItem = new MyListItem();
	  	 	    
	  	    myListItem.setName( name );
	  	    myListItem.setPcode( code );
	  	    list.add(myListItem);
		    	    
	  	    cursor.close();
		} catch (Exception ex) {
		             
		}
	   dbm.closeDatabase();
	   db.close();
	    
	   MyAdapter myAdapter = new MyAdapter(mContext, list);
	   // A new adapter replaces the old list and its previous selection, so the listener then
	   // reports the first entry of the new district.
	   spinner4.setAdapter(myAdapter);
	
	   spinner4.setOnItemSelectedListener(new SpinnerOnSelectedListener4());	
	}
	
	// 消息窗口
	public void MsgDialog(String sTitle, String Net_Status, final int OP_Flag){  	
		// A one-button alert shown with the warning icon. Check_Addr passes OP_Flag 0 for every
		// validation message, so those alerts leave the dialog open.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);    
		builder.setIcon(R.drawable.warning);   
		builder.setTitle(sTitle);    
        builder.setMessage(Net_Status);    
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {   
            @Override    
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only flag 1 closes the address dialog after the alert. Every other value just
                // dismisses the alert.
                if( OP_Flag == 1){ // 如需后续操作的提示窗口标志记录在 OP_Flag 中，无后续操作用 0 填充
                    CloseDlg();
                }
        }});
        
        builder.show();			
    }
	
	// 检测地址信息
	public void Check_Addr(){
		
		// All four fields are trimmed, so input made only of spaces counts as empty.
		String sAddr = Edit_Address.getText().toString().trim();
		String sName = Edit_Name.getText().toString().trim();
		String sPhone = Edit_PhoneNum.getText().toString().trim();
		String sOtherMsg = Edit_OtherMsg.getText().toString().trim();
		String Regex = "^[\u4e00-\u9fa5]*$" ; // 中文字符
		Pattern pattern = Pattern.compile(Regex);
		
		// The checks run in order and only the first failure is reported. An address is needed
		// first, then a name, then a phone number.
		if( sAddr.equals("") ){
			MsgDialog("提示", "请输入详细的收件地址", 0);
		}else if( sName.equals("") ){
			MsgDialog("提示", "请输入收件人姓名", 0);
		}else if( sPhone.equals("") ){
			MsgDialog("提示", "请输入收件人联系手机号码", 0);
		}else if( sPhone.length() != 11 || ( ! sPhone.startsWith("13") && ! sPhone.startsWith("14") 
				&& ! sPhone.startsWith("15") && ! sPhone.startsWith("17") && ! sPhone.startsWith("18") ) ){
			// A number passes only if it has exactly 11 characters and starts with 13, 14, 15, 17
			// or 18. For example, "16012345678" has 11 digits but fails on its prefix, and
			// "1381234567" fails on length.
			MsgDialog("提示", sPhone + "请输入正确的手机号码", 0);
		}else{
			
			// 确认一次
			String sMsg = "地址：" + province + " " + city + " " + district + " " + town + " " + sAddr
					+ "\n\n联系：" + sName + " " + sPhone; 
			
			// The note line is added only when a note was entered.
			if( ! sOtherMsg.equals("") ){
				sMsg += "\n备注：" + sOtherMsg;
			}
			
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);    
        	builder.setIcon(R.drawable.tag_32);   
        	builder.setTitle("请确认");  
        	
            // Any region field still null was joined into the text as "null", and this replacement
            // removes it. For example, a null town leaves only an extra space.
            builder.setMessage(sMsg.replace("null", ""));
            
            // The positive button is labelled "refill" and does nothing, so the confirm alert
            // closes and the form stays as it was.
            builder.setPositiveButton("重新填写", new DialogInterface.OnClickListener() {   
                @Override    
                public void onClick(DialogInterface dialog, int whichButton) {
               
            }});
            
            
            // The confirm action sits on the negative button. Only this path starts a network
            // post.
            builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {       
           	    @Override       
           	    public void onClick(DialogInterface dialog, int which) {
           	    	// Passes the region fields as they are at confirmation time, together with the
           	    	// trimmed text values.
           	    	Post_Addr(Master_Url,province, city, district, town, sAddr, sName, sPhone, sOtherMsg);
           	    }   
           	});
            
            builder.show();	
		}	
	}
	
	/**
	 * Can be called from the UI thread, or from its own request thread when it retries on the
	 * backup server. In either case, every message it sends goes through the Handler on the
	 * dialog's thread.
	 */
	public void Post_Addr(String Srv_URL, String sProvince, String sCity, String sDistrict, String sTown, 
			String sAddr, String sName, String sPhone, String sOtherMsg ){		
		
		// PostLock is shared with the timeout thread started below. It is cleared here and set
		// only after a 200 response has been read, so the timeout alert appears only when no
		// successful reply arrived within 10 seconds of the latest attempt.
		PostLock = false;
		// Post_No is captured by the watchdog thread. Because of the increment, a later call to
		// Post_Addr makes any earlier watchdog stay silent.
		final int Post_No = ++PostCount;
		
		// Shows the progress dialog. On a retry this replaces the one from the failed attempt.
		Message m = new Message();
		m.what = 0;
		handler.sendMessage(m);
		
		// This thread only watches the clock. It posts -1 after 10 seconds unless PostLock was
		// set or a retry has started its own timer.
		new Thread(){			
			@Override  
            public void run() {
				try{
					Log.i("PostAddress", "HttpPost：线程ID = " + Thread.currentThread().getId());

					// The 10-second wait is longer than the 6-second connect and read limits set
					// below, so a request that times out normally has already failed or switched
					// servers by then.
					sleep(10000); // （10秒后）定时继续执行                  	
					
					// For example, if the master throws, the retry raises PostCount from 1 to 2,
					// so the first watchdog stays silent and only the second one can report a
					// timeout.
					if( ! PostLock && Post_No == PostCount ){
						Message m = new Message();
		            	m.what = -1;
		            	handler.sendMessage(m);
					}
					
				}catch(Exception e){
					Log.i("Thread.sleep", "false");
					e.printStackTrace();
				}
				
			}
		}.start();
   
		
		new Thread(){  
			@Override  
            public void run() {
                // The form fields combine the address, contact details and note with device
                // details read from Keys.
                List<NameValuePair> params = new ArrayList<NameValuePair>(); //创建POST请求列表并添加一些键值对
                params.add(new BasicNameValuePair("Op", "Save"));
                params.add(new BasicNameValuePair("Province", sProvince));
                params.add(new BasicNameValuePair("City", sCity));
                params.add(new BasicNameValuePair("District", sDistrict));
                params.add(new BasicNameValuePair("Town", town));
                params.add(new BasicNameValuePair("Addr", sAddr));
                params.add(new BasicNameValuePair("Contact_Name", sName));
                params.add(new BasicNameValuePair("Contact_Phone", sPhone));

                params.add(new BasicNameValuePair("OtherMsg", sOtherMsg));
                
                // Keys.getVersion is called on this background thread, so it runs each time a post
                // starts.
                String PK_Version = Keys.getVersion(mContext);
                params.add(new BasicNameValuePair("PK_Version", PK_Version));
                params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));
                params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));
                params.add(new BasicNameValuePair("WIFI", Keys.WIFI_SSID));
                params.add(new BasicNameValuePair("MobileName", Keys.MobileName)); // 手机型号    

                params.add(new BasicNameValuePair("PixelsX", String.valueOf(Keys.PixelsWidth)));
                params.add(new BasicNameValuePair("PixelsY", String.valueOf(Keys.PixelsHeight)));
        
                // A new client is created for each attempt, and the finally block shuts down its
                // connections.
                HttpClient httpClient = new DefaultHttpClient();
                try { // 实现将请求的参数封装到表单中，即请求体中
                    // The form is encoded as UTF-8, so Chinese names and addresses are sent
                    // without loss.
                    UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params, "UTF-8");//使用指定的字符编码返回一个Key Value对表单实体
                    HttpPost httpPost = new HttpPost(Srv_URL);//创建HttpPost对象
                    httpPost.setEntity(uefe);// 将刚才创建的uefe设置为httppost请求体中的实体。即将请求体封装到httppost请求体中              

            		// These limits cover connection setup and waiting for data, 6000 ms each, so a
            		// silent server fails with an IOException well before the watchdog fires.
            		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
            		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);
               
                    // The request is sent synchronously on this thread, and any network failure
                    // shows up as an IOException.
                    HttpResponse response = httpClient.execute(httpPost);//执行post请求,获得HttpResponse对象

                    // A status other than 200 sends no message. The progress dialog stays until
                    // the watchdog reports a timeout, because PostLock is still false.
                    if (response.getStatusLine().getStatusCode() == 200) {//如果状态码为200,就是正常返回
                        InputStream is = response.getEntity().getContent(); // 得到响应信息
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        
                        String str = "", PostResult = "";
                        // The lines are joined without separators, which still leaves a single
                        // JSON object parseable.
                        while ((str = br.readLine()) != null) {
                            PostResult += str;
                        }
                        is.close();
                        br.close();
                        
                        Log.i("PostAddress", "PostResult:" + PostResult);
                        
                        // PostLock is set before message 1 is sent, so this attempt's watchdog,
                        // waking later, finds it and stays silent.
                        PostLock = true;
                        Message m = new Message();
                        m.what = 1;
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("PostResult", PostResult);
                        m.setData(bundle);
                        
                        // The return skips nothing else; the finally block still shuts down the
                        // client.
                        handler.sendMessage(m);
                        return;
                    }
                } catch (IOException e) {
                    Log.e("PostAddress", "IOException 出错:" + e.getMessage());
                    
                    // Only a failure against the master triggers a retry. A failure on the slave
                    // is only logged, and its watchdog later reports the timeout.
                    if( Srv_URL.equals(Master_Url) ){
                    	Log.e(TAG, "访问主服务器出错，改备份服务器再次访问");
                    	
                    	// The retry runs on this request thread. It increments PostCount, sends a
                    	// new message 0 and starts its own pair of threads.
                    	Post_Addr(Slave_Url, province, city, district, town, sAddr, sName, sPhone, sOtherMsg );
                    }
                    
                    e.printStackTrace();
                } finally {
                    // The client is shut down on every exit path, whether the reply arrived, the
                    // status was not 200 or an IOException was thrown.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.start();

	}
}

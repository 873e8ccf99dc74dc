/*
 * Shows a non-cancelable dialog with a title message and an account line built from Keys.DeviceID.
 * It also has five fixed-amount charge buttons, an Ali_Charge button and a close button. Each
 * click first dismisses the dialog. A charge button then calls
 * MainTabActivity._instance.Tel_IAP_Pay with its amount, 1, 2, 5, 10 or 15, and a product code
 * string fixed for that button.
 */
package net.ralrovo.market;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import net.ralrovo.MainTabActivity;
import net.ralrovo.iap_pay.Keys;

public class PAY_Dialog_Tel extends Dialog implements
		android.view.View.OnClickListener {
	protected static final String TAG = "PAY_Dialog";

	private Context mContext;

	private TextView myTipsView;
	private TextView myUserAccountTipsView;
	private String sTips;
	/**
	 * Only written to the log in the constructor.
	 */
	private String FromActivity;

	private Button BtnPayByAlipay;
	private Button BtnClose;
	private Button BtnCharge1Yuan;
	private Button BtnCharge2Yuan;
	private Button BtnCharge5Yuan;
	private Button BtnCharge10Yuan;
	private Button BtnCharge15Yuan;

	public PAY_Dialog_Tel(Context context, String msg, String FromActivity) {
		super(context, R.style.dialog);
		mContext = context;
		this.FromActivity = FromActivity;
		this.sTips = msg;

		setContentView(R.layout.pay_tel);
		
		myTipsView = (TextView) findViewById(R.id.tv_pay_title);
		myTipsView.setText(msg);

		myUserAccountTipsView = (TextView) findViewById(R.id.tv_tel_user_account_num);
		// Prefixes the shared Keys.DeviceID with an account label, so the value must be set before
		// this dialog is built.
		myUserAccountTipsView.setText("云监控帐号：" + Keys.DeviceID);
		
		Log.i(TAG, "电信用户，弹出充值窗口："+msg+",FromActivity = "+FromActivity);
		BtnCharge1Yuan = (Button) findViewById(R.id.btn_charge_1yuan);
		BtnCharge2Yuan = (Button) findViewById(R.id.btn_charge_2yuan);
		BtnCharge5Yuan = (Button) findViewById(R.id.btn_charge_5yuan);
		BtnCharge10Yuan = (Button) findViewById(R.id.btn_charge_10yuan);
		BtnCharge15Yuan = (Button) findViewById(R.id.btn_charge_15yuan);
		
		BtnPayByAlipay = (Button) findViewById(R.id.btn_alipay);
		BtnClose = (Button) findViewById(R.id.btn_close);
		
		BtnCharge1Yuan.setOnClickListener(this);
		BtnCharge2Yuan.setOnClickListener(this);
		BtnCharge5Yuan.setOnClickListener(this);
		BtnCharge10Yuan.setOnClickListener(this);
		BtnCharge15Yuan.setOnClickListener(this);
		
		BtnPayByAlipay.setOnClickListener(this);
		BtnClose.setOnClickListener(this);
		// The back key does not close it, so only a button click dismisses it.
		setCancelable(false);
		
	}
	
	
	

	public void onClick(View v) {
		// Runs before dispatch, so every button, including close, shuts the dialog. Close then
		// falls through to the default branch.
		dismiss();
		// Each amount button is matched to its own amount and code pair. The code strings are
		// passed to Tel_IAP_Pay unchanged.
		switch (v.getId()) {
		case R.id.btn_alipay:
			Log.i(TAG, "使用支付宝、银行卡购买");
			MainTabActivity._instance.Ali_Charge(mContext,sTips);
			break;
		case R.id.btn_charge_2yuan:
			Log.i(TAG, "购买：2元");
			MainTabActivity._instance.Tel_IAP_Pay(2,"90001641");
			break;
		case R.id.btn_charge_10yuan:
			Log.i(TAG, "购买：10元");
			MainTabActivity._instance.Tel_IAP_Pay(10,"90001643");
			break;
		case R.id.btn_charge_5yuan:
			Log.i(TAG, "购买：5元");
			MainTabActivity._instance.Tel_IAP_Pay(5,"90001642");
			break;
		case R.id.btn_charge_15yuan:
			Log.i(TAG, "购买：15元");
			MainTabActivity._instance.Tel_IAP_Pay(15,"90001644");
			break;
		case R.id.btn_charge_1yuan:
			Log.i(TAG, "购买：1元");
			MainTabActivity._instance.Tel_IAP_Pay(1,"90001711");
			break;

		default:
			break;
		}
	}
}

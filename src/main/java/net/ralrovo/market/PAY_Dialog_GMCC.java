/*
 * Shows a non-cancelable purchase dialog with a title message, a list of products and two buttons.
 * On first use the products are read from an XML resource into the static sProducts array, and the
 * list adapter then reads that shared array for each row. Tapping a row calls
 * MainTabActivity._instance.IAP_Order with that product's iap_code and closes the dialog. The
 * other button hands the title message to Ali_Charge, and when Keys.BillType is "only_iap" that
 * button and each row's description are hidden.
 */
package net.ralrovo.market;

import android.app.Dialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import java.io.IOException;
import java.util.ArrayList;

import net.ralrovo.MainTabActivity;
import net.ralrovo.iap_pay.Keys;

import org.xmlpull.v1.XmlPullParserException;

public class PAY_Dialog_GMCC extends Dialog implements
		android.view.View.OnClickListener {
	protected static final String TAG = "PAY_Dialog_Ali";

	/**
	 * Used to load resources and inflate rows, and passed on to the MainTabActivity payment calls.
	 */
	private Context mContext;

	/**
	 * Shown as the dialog title and passed unchanged to Ali_Charge when the second button is
	 * tapped.
	 */
	private String sTips;
	private String FromActivity;

	private Button BtnPayByAlipay;
	private Button BtnClose;

	/**
	 * setContentView must run before any findViewById call. initProducts must run before
	 * initListView, because the adapter reads sProducts as soon as the list is bound.
	 */
	public PAY_Dialog_GMCC(Context context, String msg) {
		super(context, R.style.dialog);
		mContext = context;
		this.FromActivity = FromActivity;
		this.sTips = msg;

		setContentView(R.layout.pay_gmcc);
		Log.i(TAG, "弹出充值窗口："+msg);
		TextView text_msg = (TextView) findViewById(R.id.tv_pay_title);
		text_msg.setText(msg);

		initProducts();
		initListView();
		BtnPayByAlipay = (Button) findViewById(R.id.btn_alipay);
		BtnClose = (Button) findViewById(R.id.btn_close);
		BtnPayByAlipay.setOnClickListener(this);
		BtnClose.setOnClickListener(this);
		// The back key and outside touches do not close the dialog, so it closes only through a
		// button or a list row.
		setCancelable(false);
		
		if (Keys.BillType.equals("only_iap")) {
			BtnPayByAlipay.setVisibility(View.GONE);
		}
	}
	
	public void CloseDlg(){
		this.dismiss();
	}
	
	

	public void onClick(View v) {
		// Dismissal happens before the switch, so every click closes the dialog. btn_close has no
		// case of its own and only closes it through the default branch.
		dismiss();
		switch (v.getId()) {
		case R.id.btn_alipay:
			Log.i(TAG, "用支付宝、银行卡充值金币");
			MainTabActivity._instance.Ali_Charge(mContext,sTips);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 分别为 IAP_Code、商品名称、描述、单价
	 * 
	 */
	public static class Product {
		public String iap_code;
		public String product;
		public String describe;
		public String price;
		ImageView pic;
	}

	/**
	 * Static, so it is shared by every instance of this class and parsed only once per process.
	 * Later dialogs reuse the array without reading the XML again.
	 */
	public static Product[] sProducts;

	/**
	 * 从XML文档中读入商品信息资源
	 * 
	 */
	private void initProducts() {
		if (sProducts == null) {
			XmlResourceParser parser = mContext.getResources().getXml(
					R.xml.products_gmcc);
			ArrayList<Product> pd = new ArrayList<Product>();

			try {
				int eventType = parser.getEventType();
				while (eventType != XmlResourceParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlResourceParser.START_TAG:
						String nodename = parser.getName();

						if (nodename.equalsIgnoreCase("product")) {
							Product p = new Product();

							// Attributes are read by position, not by name, so each product
							// element must list them in this order: code, name, description,
							// price.
							p.iap_code = parser.getAttributeValue(0);
							p.product = parser.getAttributeValue(1);
							p.describe = parser.getAttributeValue(2);
							p.price = parser.getAttributeValue(3);
							pd.add(p);
						}
						break;
					}
					eventType = parser.next();
				}

				// Reached only when the whole document parses. If an exception is thrown, this
				// assignment is skipped and sProducts stays null, so the next construction tries
				// the parse again.
				sProducts = new Product[pd.size()];
				pd.toArray(sProducts);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on both success and failure, so the resource parser is always released.
				parser.close();
			}
		}
	}

	/**
	 * 封装一个ListView
	 * 
	 */
	private void initListView() {
		ListView lv = (ListView) findViewById(R.id.list_view);

		ListAdapter adapter = new ExternalPartnerAdapter();
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position indexes sProducts directly, which matches getItemId returning the
				// position. The price is logged with the ￥ sign removed.
				Log.i(TAG, "onItemClick:"+position+" 金币："+sProducts[position].product+" 单价："+sProducts[position].price.replace("￥", "")+" iap_code："+sProducts[position].iap_code);
				MainTabActivity._instance.IAP_Order(mContext,sProducts[position].iap_code);
				CloseDlg();
			}
		});
	}

	private class ExternalPartnerAdapter extends BaseAdapter {
		public int getCount() {
			return sProducts.length;
		}

		public Object getItem(int arg0) {
			return sProducts[arg0];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list supplies one and inflates a new one only
			// when none is given.
			if (convertView == null) {
				LayoutInflater inflate = LayoutInflater.from(mContext);
				convertView = inflate.inflate(R.layout.alipay_product_item,
						null);
			}

			Product product = (Product) this.getItem(position);
			ImageView pic = (ImageView) convertView
					.findViewById(R.id.img_pay_icon);
			// The icon depends only on the row position. Row 0 gets db_2g, rows 1 and 2 get db_5g,
			// and row 3 and every later row get db_12g.
			if (position == 0)
				pic.setImageResource(R.drawable.db_2g);
			else if (position < 3)
				pic.setImageResource(R.drawable.db_5g);
			else
				pic.setImageResource(R.drawable.db_12g);

			TextView tv = (TextView) convertView.findViewById(R.id.product);
			tv.setText(product.product);

			TextView tv1 = (TextView) convertView.findViewById(R.id.describe);
			tv1.setText(product.describe);
			tv1.setTextColor(Color.LTGRAY);
			
			if (Keys.BillType.equals("only_iap")) {
				tv1.setVisibility(View.GONE);
			}
			
			TextView tv2 = (TextView) convertView.findViewById(R.id.price);
			tv2.setText(product.price);
			tv2.setTextColor(Color.RED);

			return convertView;
		}
	}
}

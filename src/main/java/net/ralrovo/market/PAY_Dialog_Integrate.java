/*
 * Shows a cancelable product list, read from the same products_gmcc XML into this class's own
 * static sProducts. Tapping a product opens a second dialog that offers several payment rows for
 * it. Each row hands the product's name, price or code to a MainTabActivity payment method, then
 * closes both dialogs. Which carrier-billing row appears depends on Keys.Operater, and the shared
 * Keys.PayOrderID is set when the list opens.
 */
package net.ralrovo.market;

import android.app.AlertDialog;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvitra.mm_theft.R;

import java.io.IOException;
import java.util.ArrayList;

import net.ralrovo.MainTabActivity;
import net.ralrovo.iap_pay.Keys;

import org.xmlpull.v1.XmlPullParserException;

public class PAY_Dialog_Integrate extends Dialog implements
        android.view.View.OnClickListener {
    protected static final String TAG = "PAY_Dialog_Integrate";

    private Context mContext;

    private String sTips;

    private ImageButton BtnClose;

    /**
     * setContentView must precede the findViewById calls. initProducts must run before
     * initListView, since the adapter reads sProducts at once.
     */
    public PAY_Dialog_Integrate(Context context, String msg) {
        super(context, R.style.dialog);
        mContext = context;
        this.sTips = msg;

        setContentView(R.layout.pay_integrate);
        Log.i(TAG, "三合一集成支付 弹出充值窗口：" + msg);
        TextView text_msg = (TextView) findViewById(R.id.tv_pay_title);
        text_msg.setText(msg);

        // Writes a fixed text into the shared Keys.PayOrderID before any product is chosen, so
        // code reading it during this flow sees that text and not an earlier order ID.
        Keys.PayOrderID = "购买流量无订单号";
        initProducts();
        initListView();
        BtnClose = (ImageButton) findViewById(R.id.btn_close);
        BtnClose.setOnClickListener(this);
        // The back key can close this list dialog.
        setCancelable(true);
    }

    public void CloseDlg() {
        this.dismiss();
    }

    public void onClick(View v) {
        // The dialog closes on any click before dispatch. The close button reaches only the
        // default branch.
        dismiss();
        switch (v.getId()) {
            case R.id.btn_alipay:
                Log.i(TAG, "用支付宝、银行卡充值金币");
                MainTabActivity._instance.Ali_Charge(mContext, sTips);
                break;
            default:
                break;
        }
    }

    /**
     * 分别为 IAP_Code、商品名称、描述、单价
     */
    public static class Product {
        public String iap_code;
        public String product;
        public String describe;
        public String price;
        ImageView pic;
    }

    /**
     * A static field of this class, separate from the array of the same name in PAY_Dialog_GMCC,
     * even though both are read from the same resource.
     */
    public static Product[] sProducts;

    /**
     * 从XML文档中读入商品信息资源
     */
    private void initProducts() {
        if (sProducts == null) {
            // The fields come from attributes 0 to 3 by position, so the attribute order in the
            // XML decides the mapping.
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

                // Assigned only after a complete parse. An exception leaves sProducts null, and
                // the next construction parses again.
                sProducts = new Product[pd.size()];
                pd.toArray(sProducts);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                parser.close();
            }
        }
    }

    /**
     * 封装一个ListView
     */
    private void initListView() {
        ListView lv = (ListView) findViewById(R.id.list_view);

        ListAdapter adapter = new ExternalPartnerAdapter();
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                Log.i(TAG, "onItemClick:" + position + " 金币：" + sProducts[position].product + " 单价：" + sProducts[position].price.replace("￥", "") + " iap_code：" + sProducts[position].iap_code);
                // Opens the payment-type dialog on top of the list and leaves the list dialog
                // open. The payment rows close it later.
                Select_Pay_Type(sProducts[position].iap_code, sProducts[position].product, sProducts[position].price);
            }
        });
    }

    /**
     * Builds a second dialog from select_pay_type with the title "name price". It wires four
     * payment rows and picks which carrier row shows from Keys.Operater. Every row that starts a
     * payment dismisses both this dialog and the product list.
     */
    private void Select_Pay_Type(final String myIAP_Code, final String myProducts, final String myPrice
    ) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.select_pay_type, null);
        // Declared final so the row listeners can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(mContext).create();

        TextView Tv_Title = (TextView) view.findViewById(R.id.tv_title);
        Tv_Title.setText(myProducts + " " + myPrice);

        TextView Tv_AttachMsg = (TextView) view.findViewById(R.id.tv_AttachMsg);
        // The extra message line is emptied and hidden for this flow.
        Tv_AttachMsg.setText("");
        Tv_AttachMsg.setVisibility(View.GONE);

        //微信支付
        RelativeLayout WeiXinPay_RL = (RelativeLayout) view.findViewById(R.id.RL_WeiXinPay);
        WeiXinPay_RL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the check fails, only a toast is shown and both dialogs stay open, so the
                // user can choose another row.
                if (!Keys.isWXAppInstalledAndSupported(mContext)) {
                    Log.i(TAG, "没有安装微信，不显示微信支付");
                    Toast.makeText(mContext, "请先开通微信，或者用支付宝", Toast.LENGTH_SHORT).show();
                } else {
                    Log.i(TAG, "微信支付");
                    // The price text is turned into a number by removing ￥. For example, "￥5"
                    // becomes "5", which Double.valueOf parses as 5.0. Any other non-numeric text
                    // left in the price makes Double.valueOf throw.
                    MainTabActivity._instance.WeiXinBuy_Monitor_LiuLiang("", myProducts, Double.valueOf(myPrice.replace("￥", "")));
                    CloseDlg();
                    dialog.dismiss();
                }
            }
        });

        //支付宝支付
        RelativeLayout AliPay_RL = (RelativeLayout) view.findViewById(R.id.RL_AliPay);
        AliPay_RL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "支付宝支付");
                // Passes the product name and the price parsed the same way as in the row above,
                // for example 5.0 from "￥5".
                MainTabActivity._instance.AliBuy_NetEye(myProducts, Double.valueOf(myPrice.replace("￥", "")));
                CloseDlg();
                dialog.dismiss();
            }
        });

        //移动话费支付
        RelativeLayout GmccPay_RL = (RelativeLayout) view.findViewById(R.id.RL_GMCC_PAY);
        GmccPay_RL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "移动话费支付");
                // Carrier billing here uses only the selected product's iap_code.
                MainTabActivity._instance.IAP_Order(mContext, myIAP_Code);
                CloseDlg();
                dialog.dismiss();
            }
        });

        //电信话费支付
        RelativeLayout TelPay_RL = (RelativeLayout) view.findViewById(R.id.RL_Tel_PAY);
        TelPay_RL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "电信话费支付");
                Log.i(TAG, "购买：1元");
                // Amount 1 and this code are fixed and do not depend on the selected product. They
                // are the same arguments as the 1-unit button in PAY_Dialog_Tel.
                MainTabActivity._instance.Tel_IAP_Pay(1, "90001711");
                CloseDlg();
                dialog.dismiss();
            }
        });

        // For "移动" only the code-based carrier row shows. "电信" shows the amount-based row. "联通"
        // shows the same amount-based row with its icon swapped. Any other value hides both
        // carrier rows, and the other two payment rows stay visible in every case.
        if (Keys.Operater.equals("移动")) {
            GmccPay_RL.setVisibility(View.VISIBLE);
            TelPay_RL.setVisibility(View.GONE);
        } else if (Keys.Operater.equals("电信")) {
            GmccPay_RL.setVisibility(View.GONE);
            TelPay_RL.setVisibility(View.VISIBLE);
        } else if (Keys.Operater.equals("联通")) {
            ImageView ImV = (ImageView) view.findViewById(R.id.imageView_Tel);
            ImV.setImageResource(R.drawable.china_unicom);
            GmccPay_RL.setVisibility(View.GONE);
            TelPay_RL.setVisibility(View.VISIBLE);
        } else {
            GmccPay_RL.setVisibility(View.GONE);
            TelPay_RL.setVisibility(View.GONE);
        }

        // The content is set after show(), so the custom view replaces the default layout that
        // AlertDialog installs the first time it is shown.
        dialog.show();
        dialog.getWindow().setContentView(view);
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
            // Reuses a recycled row view when one is given and inflates alipay_product_item
            // otherwise.
            if (convertView == null) {
                LayoutInflater inflate = LayoutInflater.from(mContext);
                convertView = inflate.inflate(R.layout.alipay_product_item,
                        null);
            }

            Product product = (Product) this.getItem(position);
            ImageView pic = (ImageView) convertView
                    .findViewById(R.id.img_pay_icon);
            // The icon depends only on position. Row 0 gets db_2g, rows 1 and 2 get db_5g, and
            // rows 3 and later get db_12g.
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

            // In only_iap mode the description line is hidden, leaving the name and the red price.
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

/*
 * Feeds a product grid from JSON strings held in shared lists on Keys, each cell showing a data
 * package, its operator and up to two purchase prices. The constructor first rebuilds those lists
 * from the cached AppConfig preference via GetAppConf, then fixes the item count from the list
 * that the option code selects. getView parses the entry at its position afresh on every bind,
 * styles the cell, and wires the two price areas to post buy messages to the handler the owner
 * supplied. These messages carry product, product code, price and area. setFlagBusy lets the owner
 * swap operator images for a plain background while the grid scrolls.
 */
package net.ralrovo.market;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import net.ralrovo.iap_pay.Keys;

import org.json.JSONObject;

public class GridAdapter extends BaseAdapter {
	private static final String TAG = "GridAdapter";
	private Handler mHandler;
	private Context mContext;
	/**
	 * Fixed in the constructor; stays 0 for any option code other than 0, 10000, 10010 or 10086.
	 */
	private int mCount;  
	/**
	 * 0 selects the full product list; the other three codes select the per-operator lists filled
	 * by GetAppConf.
	 */
	private int OptionCode;
	/**
	 * Read on every getView; while true, rows get a plain background in place of the operator
	 * image.
	 */
	private boolean mBusy = false;
	/**
	 * Message codes for the owner's handler; getView sends only the two buy codes.
	 */
	private static final int Msg_Reset = 0;
	private static final int Msg_Operator = 1;
	private static final int Msg_Location = 2;
	private static final int Msg_Buy_CN = 3;
	private static final int Msg_Buy_GD = 4; 
	 
	/**
	 * Must be non-null when an entry has GD_Open 1, since its length is read then.
	 */
	private String Mob_Location;
	// 设置忙碌标志  
	   public void setFlagBusy(boolean busy){  
	       mBusy = busy;  
	   }  
	public GridAdapter(Context mContext,Handler mHandler,
			               int OpCode,String Mob_Location) {
		this.mContext= mContext;
		this.mHandler= mHandler;
		this.OptionCode = OpCode;
		this.Mob_Location=Mob_Location; // 保存位置
		Log.i(TAG,"Mob_Location ："+Mob_Location);
        // Runs before the count is taken so the lists match the cached config; the count then
        // stays fixed even if the lists are rebuilt later.
        GetAppConf();
        switch (OptionCode) {
        case 0: 
        	mCount = Keys.mProductList.size() ;
        	break;
       case 10000:
    	   mCount = Keys.TelList.size() ;
    	   break;
       case 10010: 
    	   mCount = Keys.UniList.size() ;
    	   break;
       case 10086:
    	   mCount = Keys.GmccList.size() ;
    	   break;
    	   }
        
         
	}
	@Override
	public int getCount() { 
		return mCount;
	}
	@Override
	public Object getItem(int position) { 
		// Returns the position, not the entry.
		return position;
	}
	@Override
	public long getItemId(int position) { 
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 //先判断是否有缓存的view   
        if(convertView==null){   
        // Inflated only when no recycled view is passed; a recycled cell keeps its old visibility,
        // images and listeners, so those are set again on every bind below.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item, parent,false);

        } 
        // 找到每一个控件  
  		TextView tv_mOperator =BaseViewHolder.get(convertView, R.id.tv_operater);
  		TextView tv_mProductName =BaseViewHolder.get(convertView, R.id.tv_goods);
  		TextView tvPriceTips = BaseViewHolder.get(convertView, R.id.tv_price_tips);
  		TextView tv_mSalePrice =BaseViewHolder.get(convertView, R.id.tv_price);
  		// These four views are looked up with plain findViewById on each bind rather than through
  		// BaseViewHolder.
  		TextView tv_CN_Price = (TextView) convertView.findViewById(R.id.cn_price); //全国价
  	    TextView tv_GD_Price= (TextView) convertView.findViewById(R.id.gd_price); // 广东省内价
  	    LinearLayout LL_CN_Price = (LinearLayout) convertView.findViewById(R.id.LL_ChinaPrice); //全国价
  	    LinearLayout LL_GD_Price = (LinearLayout) convertView.findViewById(R.id.LL_GD_Price); // 广东省内价
  		final ImageView mImageView =BaseViewHolder.get(convertView, R.id.iv_item);
  		ImageView ivTicket =BaseViewHolder.get(convertView, R.id.imageView_ticket); 
		double SalePrice=0.0; // 原价
		  
  		// Defaults stay in place if the entry's JSON fails: product 0, empty code and operator,
  		// prices 0 and GD_Open 0, which hides the in-province price.
  		int iProduct=0;int GD_Open=0;
  		String sProductCode=""; 
  		String sOperator=""; 
  		
  		double CN_Price=0.0;
  		double GD_Price=0.0;
		
  		StringBuilder builder = new StringBuilder();
        switch (OptionCode) {
        case 0: 
        	builder.append(Keys.mProductList.get(position));
        	mImageView.setImageResource(R.drawable.matte_radio_on_focused);//默认背景
        	break;
       case 10000:
    	   builder.append(Keys.TelList.get(position));
    	   mImageView.setImageResource(R.drawable.matte_radio_on_focused);//默认背景
    	   break;
       case 10010:
    	   builder.append(Keys.UniList.get(position));
    	   mImageView.setImageResource(R.drawable.matte_radio_on_focused);//默认背景
    	   break;
       case 10086:
    	   builder.append(Keys.GmccList.get(position));
    	   mImageView.setImageResource(R.drawable.matte_radio_on);
    	   break;
    	   }
        // Keys are read in order, so a failure on a later key keeps the earlier values; for
        // example, an entry missing GD_Price still has CN_Price and GD_Open set. Province,
        // Recommend and Deductions are read only to require that they exist.
        try { 
            JSONObject jsonObject = new JSONObject(builder.toString());  
            iProduct =jsonObject.getInt("Product");
            sProductCode =jsonObject.getString("ProductCode");
            sOperator = jsonObject.getString("Operator"); 
            jsonObject.getString("Province");
            jsonObject.getString("Recommend");
            SalePrice=jsonObject.getDouble("SalePrice"); 
            jsonObject.getDouble("Deductions");  // 优惠券抵扣金额
    	    CN_Price=jsonObject.getDouble("CN_Price"); // 全国价 
    	    GD_Open=jsonObject.getInt("GD_Open");
    		GD_Price=jsonObject.getDouble("GD_Price"); //广东价格 

        }catch (Exception e) {
     	   Log.v(TAG,"解释 Agent Json数据出错");
     	   e.printStackTrace();
        }
      
            // 按运营商和号码归属地决定是否显示广东价格
             LL_GD_Price.setVisibility(View.VISIBLE); // 复用的视图先恢复显示
             if(sOperator.equals("联通")){LL_GD_Price.setVisibility(View.GONE);} // 联通号码不显示广东价格
        	 // With GD_Open 1 the price stays visible when the location has four characters or
        	 // fewer or starts with the province name; a five-character location for another
        	 // province hides it. Values other than 0 or 1 keep the visibility set above.
        	 if(GD_Open==1){
        		 if ((Mob_Location.length()>4) && (!Mob_Location.startsWith("广东"))) {
        			 LL_GD_Price.setVisibility(View.GONE); // 隐藏广东价格
        		 }         
        		 
             }else if(GD_Open==0){
        		 LL_GD_Price.setVisibility(View.GONE); // 隐藏广东价格
        	 }
            
        	 // Sizes are in megabytes: 2048 shows "2G (2048M)", 1536 shows "1G (1536M)" because
        	 // integer division drops the half, and 500 shows "500M".
        	 if(iProduct>=1024){
        		 tv_mProductName.setText((iProduct/1024)+"G"+" ("+iProduct+"M)");
        	 }else{
        		 tv_mProductName.setText(iProduct+"M"); 
        	 }
            tv_mOperator.setText(sOperator);
            // An operator matching none of the three keeps the default image from the switch above
            // and whatever text color the view already had.
            if(sOperator.equals("移动")){
            	tv_mOperator.setTextColor(0xFF424242);
            	mImageView.setImageResource(R.drawable.china_mobile); // 设置图片
             }else if (sOperator.equals("电信")){
            	tv_mOperator.setTextColor(Color.BLUE);
                mImageView.setImageResource(R.drawable.china_tele_yellow); // 设置图片
                }
            else if (sOperator.equals("联通")){
             tv_mOperator.setTextColor(Color.RED);
            mImageView.setImageResource(R.drawable.china_unicom); // 设置图片
            }
             // 滚动忙碌时只显示默认背景
             if (mBusy) { 
                 mImageView.setImageResource(R.drawable.bg_gv);  
            }
            // 原价显示与中划线 
            tv_mSalePrice.setText("￥"+String.valueOf(SalePrice));
            // setFlags replaces all paint flags with just strike-through and anti-aliasing.
            tv_mSalePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Rounds to two decimals by scaling: 9.876 gives 987.6, rounds to 988, then 9.88;
            // whole values print with ".0".
            tv_CN_Price.setText("￥"+Math.round(CN_Price*100)/100d);
            tv_CN_Price.setTextColor(Color.RED);
            tv_GD_Price.setText("￥"+Math.round(GD_Price*100)/100d);
            tv_GD_Price.setTextColor(Color.RED);
            // 价格区域点击购买
            final double cn_price = CN_Price;
            final double gd_price = GD_Price;
            final int myProduct = iProduct;
            final String myProductCode = sProductCode;
            
            LL_CN_Price.setOnClickListener(
            	       new View.OnClickListener() {
            	           public void onClick(View v) { 
            	        	   Message m = new Message();
         		               m.what = Msg_Buy_CN ;
         		               Bundle bundle = new Bundle();  
         		               bundle.putString("Product", String.valueOf(myProduct));
         		               bundle.putString("ProductCode", myProductCode);
         		               bundle.putDouble("RealPay",cn_price); 
         		               // Area 0 goes with the nationwide price and 1 with the in-province
         		               // price; the message codes also tell the two apart.
         		               bundle.putInt("Area_range", 0); // 区域0，表示对内 
         			           m.setData(bundle); 
         	    	           mHandler.sendMessage(m); 
            	           }
            	       }
            	   );
            LL_GD_Price.setOnClickListener(
             	       new View.OnClickListener() {
             	           public void onClick(View v) { 
             	        	   Message m = new Message();
 	  		                   m.what = Msg_Buy_GD ;
 	  		                   Bundle bundle = new Bundle();  
 	  		                   bundle.putString("Product", String.valueOf(myProduct));
 	  		                   bundle.putString("ProductCode", myProductCode);
 	  		                   bundle.putDouble("RealPay",gd_price); 
 	  		                   bundle.putInt("Area_range", 1); // 区域1，表示对外
 	  			               m.setData(bundle); 
 	  	    	               mHandler.sendMessage(m); 
             	           }
             	       }
             	   );
		return convertView;
	}
	  // 获取APP配置表    
    public void GetAppConf() {
    		   // If the preference is missing or not JSON, the parse throws and the catch only
    		   // logs, leaving Keys and the lists as they were.
    		   String JsonResult = Keys.Get_Preference(mContext, "AppConfig");
    		
    		    StringBuilder builder = new StringBuilder();
                builder.append(JsonResult); 
                try { 
                    JSONObject jsonObject = new JSONObject(builder.toString()); 
                    String ReturnCode = jsonObject.getString("ReturnCode"); 
                    String ReturnMesg =jsonObject.getString("ReturnMesg");
                    Keys.LastVersionCode=jsonObject.getInt("PK_Code"); // 服务器最新安装包版本号
                    Keys.LastVersion =jsonObject.getString("PK_Version");
                    Keys.NewFeature =jsonObject.getString("NewFeature");
                    Keys.Share_URL  =jsonObject.getString("Share_URL"); //分享下载地址
                    Keys.DTS_Product=jsonObject.getString("DTS_Product"); 
  	        		Keys.eMoney=(float) jsonObject.getDouble("eMoney");
  	        		Keys.BindPhone = jsonObject.getString("BindPhone");
  	        		Keys.EnableProxyReg = jsonObject.getString("EnableProxyReg");
                    Keys.Notice = jsonObject.getString("Notice");//最新Notice
                    Log.i(TAG, "GetAppConf返回  ReturnCode = " + ReturnCode + ",ReturnMesg = " + ReturnMesg
                    		+" 最新版本："+Keys.LastVersion
                    		);
                    
                   // Cleared only after every header key has been read; a bad product entry later
                   // stops the loop and leaves the lists filled up to the entry before it.
                   Keys.mProductList.clear();
                   Keys.TelList.clear();
                   Keys.UniList.clear();
                   Keys.GmccList.clear();
                   
         				// Product JSON objects joined by '#'; for example, "{A}##{B}" yields an
         				// empty middle piece, which the check below skips.
         				String MyList[]=Keys.DTS_Product.split("#");
                for(int i=0;i<MyList.length ;i++){
                	if(MyList[i].equals("")!=true){// 排除空数组	
		              // 解析并转换Json字符串。
		              String JsonStr="";
		              JsonStr = "" + MyList[i]; 
					  JSONObject ProductJsonObject = new JSONObject(JsonStr); 
					  // 运营商类型标注  
					  String Operator = ProductJsonObject.getString("Operator"); 
					  int     OpCode=ProductJsonObject.getInt("OpCode"); 
					  // Every entry goes into the full list whatever its OpCode; an entry with an
					  // unknown OpCode appears under option code 0 but in no operator list.
					  Keys.mProductList.add(MyList[i]); //总数据库
					  switch (OpCode) {
					  case 10000:
						  Keys.TelList.add(MyList[i]);
						 break;
					 case 10010:
						  Keys.UniList.add(MyList[i]);
						 break;
					 case 10086:
						  Keys.GmccList.add(MyList[i]);
						 break;
					 default: 
						 Log.i(TAG,OpCode+":"+MyList[i]); 
						 break;
					  }
                	}
                } 
				}catch(Exception e) {   
    		        Log.e(TAG, "GetAppConf Error："+e.toString());
    		        e.printStackTrace();
    		}   
    		
    }

}

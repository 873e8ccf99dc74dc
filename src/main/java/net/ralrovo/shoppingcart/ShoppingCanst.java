/*
 * Keeps the cart and the delivery addresses in two static lists that every caller shares.
 * Add_Address rebuilds the address list from a "#"-separated string of JSON objects. AddToShopCart
 * parses one product JSON, appends it to the cart as a selected line with quantity 1, and shows a
 * toast with the new cart size. The lists are plain ArrayLists with no synchronization.
 */
package net.ralrovo.shoppingcart;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvitra.mm_theft.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 設置购物车
 */
public class ShoppingCanst {
	
	protected static final String TAG = "ShoppingCanst";
	/**
	 * Each successful AddToShopCart call appends a new entry, even for a ProductID already
	 * present, so one product can appear more than once.
	 */
	public static List<shopBean> ShopCart_List = new ArrayList<shopBean>(); // 购物车
	/**
	 * Replaced wholesale by each Add_Address call rather than merged.
	 */
	public static List<AddressBean> addressList = new ArrayList<AddressBean>(); // 物流地址


    /**
     * 重新设置 发货地址
     * @param address_json
     */
    public static void Add_Address(String address_json) {
    	// Clearing first means the list holds only the latest string's addresses; if every piece
    	// is bad, it ends up empty.
    	addressList.clear();
    	String Return_AddressJsonBody= "";
		String[] MyList; //拆分地址列表
		
	   	 //拆开地址列表
		 MyList = address_json.split("#");
		   
		 // A bad piece is skipped. The addresses before and after it stay in the list.
		   	  JSONObject JsonObject;
		   	  
		   	  for(int i=0;i<MyList.length;i++){
		   		if(!MyList[i].equals("")){
		   		  try {
		   			
		   			Return_AddressJsonBody = MyList[i];
		   				
		   			//---生成 JSONObject 对象---
			   	    JsonObject = new JSONObject("" + Return_AddressJsonBody);
			   	    String Contact_Name	= JsonObject.getString("Contact_Name");	 //地址收件人大名 Contact_Name
			   	    String ContactTel		= JsonObject.getString("Contact_Phone");	 //地址电话 Contact_Phone
					// The four parts are joined with no separator, so Province "A", City "B",
					// District "C" and Town "D" give "ABCD". If any key read in this block is
					// missing, getString throws and that piece is skipped.
					String Probably_Addr	= JsonObject.getString("Province") + JsonObject.getString("City") +  //地址 Probably_Addr
						JsonObject.getString("District") + JsonObject.getString("Town") ;
					String Detail_Addr	= JsonObject.getString("Detail_Addr");	 //地址详细描述 Detail_Addr
					
					String Province = JsonObject.getString("Province");
					String City = JsonObject.getString("City");
			   	    String District = JsonObject.getString("District");
			   	    String Town = JsonObject.getString("Town");
			   	    
					AddressBean addressBean = new AddressBean();
	    			
	    			addressBean.setName(Contact_Name);	 

	    			addressBean.setPhone(ContactTel);	 
	    			addressBean.setProbablyAddress(Probably_Addr);	
	    			addressBean.setDetailAddress(Detail_Addr);	
	    			
	    			addressBean.setProvince(Province);
	    			addressBean.setCity(City);
	    			addressBean.setDistrict(District);
	    			addressBean.setTown(Town);
	    			
					addressList.add(addressBean);
		   		  } catch (Exception ex) {
		   			Log.e(TAG, "GetAppConf Error：" + ex.toString());
		   			ex.printStackTrace();
		   		  }
		   		}
		   	  }		   	  
	}
    
	/**
     * 添加至购物车
     * @param context
     */
    public static void AddToShopCart(final Context context, String ProductInfo) { 
    	
    	// These defaults are never stored, because the catch block returns before the bean is
    	// built.
    	int ProductID = 0;
		String Sub_Path = "", Pic = "", Product = "";
		String Depiction = "", Spec = "";
		double DisPrice = 0;
		
	    StringBuilder responseBody = new StringBuilder();
	    responseBody.append(ProductInfo);	    		        
	    String jsonData = responseBody.toString();
	        	    
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			// If parsing fails or a key is missing, the item is not added and the user is told so.
			ProductID = jsonObject.getInt("ProductID");	//產品ID
			Product	= jsonObject.getString("Product");	//商品名稱
			Depiction = jsonObject.getString("Depiction");//商品說明
			Sub_Path = jsonObject.getString("Sub_Path");//子路徑
			Pic	= jsonObject.getString("Pic");//圖片URL
			// Type, Level, TestSpec, Banner, TestPrice and OrgPrice are read and discarded. They
			// still must be present and convertible, or the whole product is rejected.
			jsonObject.getString("Type");	//商品類別(ID)
			jsonObject.getString("Level");	//商品等級(ID)
			Spec = jsonObject.getString("Spec");	//商品規格
			jsonObject.getString("TestSpec");	//測試規格
			jsonObject.getInt("Banner");	//是否要放Banner
			jsonObject.getDouble("TestPrice");//測試販售價格
			jsonObject.getDouble("OrgPrice");	//原價
			DisPrice = jsonObject.getDouble("DisPrice");	//特價
			
		} catch (Exception ex) {
			Log.w(TAG, "解释 Agent Json数据出错");
			ex.printStackTrace();
			Toast.makeText(context.getApplicationContext(), "商品信息有误，未加入购物车", Toast.LENGTH_SHORT).show();
			return;
		}
        
		Log.i(TAG, "添加到购物车：" + Pic);
    	//添加商品信息
    	shopBean shop = new shopBean();	
    	
		shop.setProductId(ProductID);
		shop.setSub_Path(Sub_Path);
		shop.setShopPicture(Pic);
		// The product name fills both the store name and the product name.
		shop.setStoreName(Product); 
		shop.setProductName(Product);
		shop.setShopDescription(Depiction);
		// The cart price is the sale price DisPrice. OrgPrice is not kept.
		shop.setShopPrice(DisPrice);
		shop.setSpec(Spec);
		shop.setQuantity(1);
		shop.setChoosed(true);			
			
        ShopCart_List.add(shop);
        Log.i(TAG, "新增： " + Product + "购物车记录:" + ShopCart_List.size());
        
        //提示用户选定了一项商品 
        Toast toast = Toast.makeText(context.getApplicationContext(), "添加： " + Product + "。已选" + ShopCart_List.size() + "种商品", Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	// Only a default view that is a LinearLayout gets the icon; index 0 puts it before the text.
    	if (toast.getView() instanceof LinearLayout) {
	    	LinearLayout toastView = (LinearLayout) toast.getView();
	    	ImageView imageCodeProject = new ImageView(context.getApplicationContext());
	    	imageCodeProject.setImageResource(R.drawable.selected_big);
	    	toastView.addView(imageCodeProject, 0);
    	}
    	toast.show();
    }
 
}

/*
 * Binds product rows from the shared Keys.mMT_ProductList, each element parsed as a JSON product
 * record. getView fills in the name, tips, description and two prices, striking through the
 * original price. It then starts an asynchronous image download whose target view and URL depend
 * on Banner. Each image view is tagged with the URL being fetched so the callback can find,
 * through mListView, the view that still wants it. Reused views carry a different tag and are
 * skipped.
 */
package net.ralrovo.goods;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import net.ralrovo.iap_pay.Keys;

import org.json.JSONObject;

	public class GoodsAdapter extends BaseAdapter {
		private static final String TAG = "GoodsAdapter";
		private Context mContext;
		ImageDownloader mDownloader;
		ListView mListView;
		private boolean mBusy = false;
		private String ImgServer = Keys.Master_Server; // 图档 Server
		private String Img_Sub_Path = "/mt_market/";
		
		public GoodsAdapter(Context context,ListView myListView) {
			this.mContext = context;
			this.mListView=myListView;
		}
	
		public void setFlagBusy(boolean busy) {
			this.mBusy = busy;
		}
		
		@Override
		public int getCount() {
			return Keys.mMT_ProductList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.goods_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mProductName = (TextView) convertView
						.findViewById(R.id.tv_GoodsName);
				viewHolder.Special_Tips = (TextView) convertView
						.findViewById(R.id.tv_special_tips);
				viewHolder.mDescribe = (TextView) convertView
						.findViewById(R.id.tv_Describe);
				viewHolder.mSaleprice = (TextView) convertView
						.findViewById(R.id.tv_saleprice);
				viewHolder.mDiscountPrice = (TextView) convertView
						.findViewById(R.id.tv_discount_price);
				viewHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.iv_image);
				viewHolder.mImageViewBanner = (ImageView) convertView
						.findViewById(R.id.iv_image_banner);
				viewHolder.mImg_Ticket = (ImageView) convertView.findViewById(R.id.iv_ticket);
				convertView.setTag(viewHolder);
	
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
	
			// 获取数据
			StringBuilder builder = new StringBuilder();
			builder.append(Keys.mMT_ProductList.get(position));
	
			// Json解释的数据
			String Product = "", Special_Tips = "";
			String Sub_Path = "", Pic_File = "", Depiction = "";
			int Banner = 0;
			double OrgPrice = 0, DisPrice = 0;
	
			// 解释 Json，未使用的字段也要求存在
			try {
				// Each getString, getInt or getDouble throws on a missing or mistyped key and
				// skips the rest; a record without "Type" keeps Product, Sub_Path, Pic and
				// Depiction, but Banner stays 0 and both prices 0.0.
				JSONObject obj = new JSONObject(builder.toString());
				// ################# 解释 Json数据 ##################
				obj.getString("ProductID");
				Special_Tips = obj.getString("Special_Tips");
				obj.getString("SellerID");
				Product = obj.getString("Product");
				Sub_Path = obj.getString("Sub_Path");
				Pic_File = obj.getString("Pic");
				Depiction = obj.getString("Depiction");
				obj.getString("Type");
				obj.getString("Level");
				obj.getString("Spec");
				obj.getString("TestSpec");
				Banner = obj.getInt("Banner");
				obj.getInt("Stock");
	
				obj.getDouble("TestPrice");
				OrgPrice = obj.getDouble("OrgPrice");
				DisPrice = obj.getDouble("DisPrice");
	
			} catch (Exception e) {
				Log.v(TAG, "解释 Agent Json数据出错");
				e.printStackTrace();
			}
	
			// 设置UI ###########################
			viewHolder.mProductName.setText(Product);
			viewHolder.mDescribe.setText(Depiction);
			// The explicit VISIBLE branch matters because a reused row may have been hidden for an
			// earlier item.
			if (Depiction != null && Depiction.trim().equals("")) {
				viewHolder.mDescribe.setVisibility(View.GONE); // 隐藏描述
			} else {
				viewHolder.mDescribe.setVisibility(View.VISIBLE); // 显示描述
			}
			// 显示附加信息
			viewHolder.Special_Tips.setText(Special_Tips);
			if (Special_Tips != null && Special_Tips.trim().equals("")) {
				viewHolder.Special_Tips.setVisibility(View.GONE); // 隐藏附加信息
			} else {
				viewHolder.Special_Tips.setVisibility(View.VISIBLE); // 显示附加信息
			}
			// Prices print as doubles, so 12.5 shows as "￥12.5" and 10 as "￥10.0"; the following
			// setFlags replaces every paint flag with strike-through and anti-aliasing rather than
			// adding to them.
			viewHolder.mDiscountPrice.setText("￥" + DisPrice);
			viewHolder.mDiscountPrice.setTextColor(Color.RED);
			viewHolder.mSaleprice.setText("￥" + OrgPrice);
			// 给TextView价格加上删除线
			viewHolder.mSaleprice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	
			// 加载图片资源 ##############
			if (mDownloader == null) {
				this.mDownloader = new ImageDownloader(); // 第一次使用时创建
			}
			// Rejected sub-paths return before any download; clearing both tags stops earlier
			// callbacks from drawing here, but the views keep the image and visibility they
			// already had.
			if (!isRelativeSubPath(Sub_Path)) {
				viewHolder.mImageView.setTag("");
				viewHolder.mImageViewBanner.setTag("");
				return convertView;
			}
			String full_url = ImgServer + Img_Sub_Path + Sub_Path + "/" + Pic_File;
			// Banner 0 uses the normal image at server + "/mt_market/" + Sub_Path + "/" + Pic,
			// e.g. "shoes" and "1.jpg" give ".../mt_market/shoes/1.jpg".
			if (Banner == 0) {
				viewHolder.mImageViewBanner.setVisibility(View.GONE);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageView.setTag(full_url);
				mDownloader.imageDownload(full_url, viewHolder.mImageView,
						"/mt_market/" + Sub_Path, GoodsListActivity._instance,
						new OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String c_url, ImageView mimageView) {
								// The view is looked up by tag, not taken from mimageView, so a
								// row rebound to another product meanwhile is left alone; the tag
								// is cleared after drawing.
								ImageView currentImage = (ImageView) mListView
										.findViewWithTag(c_url);
								if (currentImage != null) {
									currentImage.setImageBitmap(bitmap);
									currentImage.setTag("");
								}
	
							}
						});
			} else if (Banner == 1) {
				viewHolder.mImageView.setVisibility(View.GONE);
				viewHolder.mImageViewBanner.setVisibility(View.VISIBLE);
				viewHolder.mImageViewBanner.setTag(Pic_File);
				mDownloader.imageDownload(Pic_File, viewHolder.mImageViewBanner,
						"/mt_market/" + Sub_Path, GoodsListActivity._instance,
						new OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String c_url, ImageView mimageView) {
								ImageView currentImage = (ImageView) mListView
										.findViewWithTag(c_url);
								if (currentImage != null) {
									currentImage.setImageBitmap(bitmap);
									currentImage.setTag("");
								}
	
							}
						});
			}
			
			return convertView;
		}
	
		/**
		 * Rejects null and any path with a ".." segment between / or \ separators; "a/../b" fails,
		 * while "a/b" and "" pass.
		 */
		private static boolean isRelativeSubPath(String subPath) {
			if (subPath == null) {
				return false;
			}
			for (String part : subPath.split("[/\\\\]")) {
				if (part.equals("..")) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The row's child views are found once when the row is inflated and reached again through
		 * the row view's tag.
		 */
		static class ViewHolder {
			TextView mProductName;
			TextView Special_Tips;
			TextView mDescribe;
			TextView mSaleprice;
			TextView mDiscountPrice;
			ImageView mImg_Ticket;
			ImageView mImageView;
			ImageView mImageViewBanner;
		}
	
	}

/*
 * Binds rows of a detail list, each read from the shared Keys.mMTDetailist as a JSON string with
 * Pic, Sub_Path and Depiction. getView reuses row views through a holder and shows the description
 * only when it is not blank. It takes the picture from a local cache, or on a miss starts an
 * asynchronous download. While loading, each image view is tagged with its URL so the callback can
 * find the row still showing that URL in mListView; the tag is cleared once an image is set.
 */
package net.ralrovo.goods;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvitra.mm_theft.R;

import net.ralrovo.MainTabActivity;
import net.ralrovo.iap_pay.Keys;

import org.json.JSONObject;

public class DetailAdapter extends BaseAdapter {
	private static final String TAG = "DetailAdapter";
	private Context mContext;
	private ImageDownloader mDownloader;
	/**
	 * A single animation instance, loaded with a linear interpolator, is shared by every row's
	 * loading image.
	 */
	private Animation animation;
	private DynamicListView mListView;
	private boolean mBusy = false;
	private String ImgServer = Keys.Master_Server; // 图档 Server
	private String Img_Sub_Path = "/mt_market/";
	
	public DetailAdapter(Context context,DynamicListView myListView) {
		this.mContext = context;
		this.mListView=myListView;
		animation = AnimationUtils.loadAnimation(context, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}
	
	@Override
	public int getCount() {
		return Keys.mMTDetailist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row data; the JSON lives in Keys.mMTDetailist.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.goods_list_item_detail, null);
			viewHolder = new DetailViewHolder();
			viewHolder.mDescribe = (TextView) convertView
					.findViewById(R.id.tv_Describe);
			viewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.iv_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DetailViewHolder) convertView.getTag();
		}

		// 获取数据
		StringBuilder builder = new StringBuilder();
		// Appending to a StringBuilder turns the list element into its string form before parsing.
		builder.append(Keys.mMTDetailist.get(position));
		String Sub_Path = "", Pic_File = "", Depiction = "";

		// 解释 Json
		try {
			JSONObject obj = new JSONObject(builder.toString());
			// ################# 解释 Json数据 ##################
			Pic_File = obj.getString("Pic");
			Sub_Path = obj.getString("Sub_Path");
			Depiction = obj.getString("Depiction");

		} catch (Exception e) {
			Log.w(TAG, "解释 Agent Json数据出错");
			e.printStackTrace();
		}

		// 设置UI ###########################
		viewHolder.mDescribe.setText(Depiction);
		if (Depiction != null && Depiction.trim().equals("")) {
			viewHolder.mDescribe.setVisibility(View.GONE); // 隐藏描述
		} else {
			viewHolder.mDescribe.setVisibility(View.VISIBLE); // 显示描述
		}

		// 加载图片资源 ##############
		if (mDownloader == null) {
			this.mDownloader = new ImageDownloader(); // 第一次使用时创建
		}
		// A null sub-path, or one with a ".." segment, shows the error image and loads nothing;
		// clearing the tag stops a pending download from drawing into this reused view.
		if (!isRelativeSubPath(Sub_Path)) {
			viewHolder.mImageView.clearAnimation();
			viewHolder.mImageView.setTag("");
			viewHolder.mImageView.setImageResource(R.drawable.error);
			return convertView;
		}
		// Sub_Path "shoes" and Pic "1.jpg" give server + "/mt_market/shoes/1.jpg"; the same
		// sub-path also names the local cache folder.
		String full_url = ImgServer + Img_Sub_Path + Sub_Path + "/" + Pic_File;
		viewHolder.mImageView.setTag(full_url);
		viewHolder.mImageView.setImageResource(R.drawable.loading); // 显示等待动画
		viewHolder.mImageView.setAnimation(animation);
		Bitmap bitmap = mDownloader.LoadFromCache(full_url, "/mt_market/"
				+ Sub_Path, MainTabActivity._instance);
		// On a cache hit the bitmap is shown at once and the tag cleared, since no download
		// callback will follow.
		if (bitmap != null) {
			viewHolder.mImageView.setImageBitmap(bitmap);
			viewHolder.mImageView.clearAnimation(); // 取消动画
			viewHolder.mImageView.setTag("");
		} else {
			mDownloader.imageDownload(full_url, viewHolder.mImageView,
					"/mt_market/" + Sub_Path, MainTabActivity._instance,
					new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap,
								String c_url, ImageView mimageView) {
							// Finds the view by URL instead of using mimageView, because the row
							// may have been reused for another item; if no view holds this tag any
							// more, the result is dropped.
							ImageView currentImage = (ImageView) mListView
									.findViewWithTag(c_url);
							if (currentImage != null) {
								if (bitmap == null) {
									Log.e(TAG, "下载图片出错，返回 Null ："
											+ c_url);
									currentImage
											.setImageResource(R.drawable.error); // 如果图片为null设置默认的图片
								} else {
									try {
										currentImage.setImageBitmap(bitmap);
									} catch (OutOfMemoryError e) {
										Log.e(TAG, "贴图时内存溢出："
												+ e.getMessage());
										System.gc();
										e.printStackTrace();
									}
								}
							    currentImage.clearAnimation(); // 取消动画
								currentImage.setTag("");
							}
						}
					});
		}
		return convertView;
	}

	/**
	 * Splits on both / and \, so "a\..\b" is rejected as well as "a/../b"; an empty string yields
	 * one empty part and passes.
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

	static class DetailViewHolder {
		TextView mDescribe;
		ImageView mImageView;
	}

}

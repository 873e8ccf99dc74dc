/*
 * Callback run on the main looper with the result, the requested URL and the image view.
 */
package net.ralrovo.goods;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片下载完成回调，在主线程执行；下载失败时 bitmap 为 null
 */
public interface OnImageDownload {
	void onDownloadSucc(Bitmap bitmap, String c_url, ImageView imageView);
}

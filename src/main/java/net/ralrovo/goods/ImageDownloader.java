/*
 * Loads bitmaps for image views without blocking the main thread. imageDownload starts one thread
 * per call that tries the file cache, then an HTTP GET that also fills the cache, and posts the
 * result through mHandler to the main looper. Both steps use the path from cacheFile, so a URL is
 * fetched from the network only until one good copy is stored.
 */
package net.ralrovo.goods;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 图片下载：在线程中先查本地缓存，没有再从服务器下载并存入缓存；
 * 缓存按子路径分文件夹，回调在主线程执行，失败时回调的 bitmap 为 null。
 * Activity 为 null 时缓存放在外部存储下。
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	/**
	 * Bound to the main looper explicitly, so an instance may be created on any thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private File cacheFile(String url, String subPath, Activity activity) {
		File root = (activity != null) ? activity.getCacheDir() : Environment.getExternalStorageDirectory();
		try {
			return new File(new File(root, subPath), URLEncoder.encode(url, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public Bitmap LoadFromCache(String url, String subPath, Activity activity) {
		File file = cacheFile(url, subPath, activity);
		if (file == null || !file.exists()) {
			return null;
		}
		// Also returns null when the stored file does not decode as an image.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public void imageDownload(final String url, final ImageView imageView, final String subPath,
			final Activity activity, final OnImageDownload download) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = LoadFromCache(url, subPath, activity);
				if (bitmap == null) {
					bitmap = downloadToCache(url, cacheFile(url, subPath, activity));
				}
				final Bitmap result = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						download.onDownloadSucc(result, url, imageView);
					}
				});
			}
		}.start();
	}

	private Bitmap downloadToCache(String url, File file) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient.getParams().setParameter("http.connection.timeout", 6000);
			httpClient.getParams().setParameter("http.socket.timeout", 6000);
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e(TAG, "下载图片失败：" + response.getStatusLine().getStatusCode() + "," + url);
				return null;
			}
			InputStream is = response.getEntity().getContent();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The body is buffered fully in memory so the same bytes can be decoded and then
			// written to the cache.
			while ((count = is.read(buffer)) > 0) {
				bos.write(buffer, 0, count);
			}
			is.close();
			byte[] data = bos.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only bytes that decode as an image are cached, and only if the folder exists or can
			// be made; otherwise the bitmap is still returned, uncached.
			if (bitmap != null && file != null && (file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
			}
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "下载图片出错：" + e.toString() + "," + url);
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}

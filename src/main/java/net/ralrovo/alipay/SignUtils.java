/*
 * Signs payment order strings with RSA, either locally or by asking a remote server. sign decodes
 * a Base64 PKCS#8 private key, signs the UTF-8 bytes of the content with SHA1withRSA, and returns
 * the signature in Base64. PayInfo_Sign posts the unsigned order to the server's signing script on
 * a background thread, along with channel, device and package fields read from Keys. It hands the
 * reply back to the caller's Handler as message 12.
 */
package net.ralrovo.alipay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import net.ralrovo.iap_pay.Keys;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SignUtils {
	protected static final String TAG = "SignUtils";

	private static final String ALGORITHM = "RSA";

	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Returns null instead of throwing, so callers must check the result; bad Base64, a wrong key
	 * format or a missing provider all end in that null.
	 */
	public static String sign(String content, String privateKey) {
		String charset = DEFAULT_CHARSET;
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64.decode(privateKey));
			// Key parsing asks for the provider registered as "BC"; if it is not installed,
			// getInstance throws and sign returns null.
			KeyFactory keyf = KeyFactory.getInstance(ALGORITHM, "BC");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);

			java.security.Signature signature = java.security.Signature
					.getInstance(SIGN_ALGORITHMS);

			signature.initSign(priKey);
			// The content is signed as UTF-8 bytes, so whoever verifies it must hash the same
			// encoding or the signature will not match.
			signature.update(content.getBytes(charset));

			byte[] signed = signature.sign();

			return Base64.encode(signed);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	// 服务器签名
	public static void PayInfo_Sign(final Handler mHandler, final String OrderInfo,
			final String Server) {
		// Each call starts its own thread and returns at once; the caller sees the result only as
		// a Message posted to mHandler.
		new Thread() {
			@Override
			public void run() {
				String Srv_URL = Server + "/alipay/server_sign.php";
				Log.e(TAG, "PayInfo_Sign:" + Srv_URL);
				String Sign_Data = "";
				
				// 利用 httpclient 把数据带过去
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Option", "Sign"));
				// 设置渠道号
				String Channel = Keys.Channel;
				params.add(new BasicNameValuePair("Channel", Channel));

				// 运营过程关键数据
				params.add(new BasicNameValuePair("WiFiMAC", Keys.WiFiMAC));
				params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));
				// 设置手机型号名称
				params.add(new BasicNameValuePair("Phone_Model", Keys.MobileName));
				
				// 获取完整安卓应用包名
				params.add(new BasicNameValuePair("PK_FULL_Name", Keys.PK_Name));
				
				// 获取安卓应用包名最后一段
				String PK_Name = Keys.PK_Name;
				// Keeps the text after the last dot, so "a.b.demo" gives "demo"; with no dot,
				// lastIndexOf returns -1 and the whole name is sent.
				String Key_Part = PK_Name.substring(PK_Name.lastIndexOf(".") + 1);
				
				params.add(new BasicNameValuePair("PK_Name", Key_Part));
				params.add(new BasicNameValuePair("PK_Version", Keys.PK_Version)); // 设置应用版本
				params.add(new BasicNameValuePair("PK_Code", Keys.PK_Code));
				params.add(new BasicNameValuePair("UnSign_Data", OrderInfo)); // 待签名数据
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpEntity httpentity = new UrlEncodedFormEntity(params,
							"UTF-8");
					HttpPost httppost = new HttpPost(Srv_URL);
					httppost.setEntity(httpentity);
					// Connect and read timeouts are both 6000 ms, so a stalled server ends in the
					// IOException branch after about six seconds.
					httpclient.getParams().setParameter(
							"http.connection.timeout", 6000);
					httpclient.getParams().setParameter("http.socket.timeout",
							6000);
					HttpResponse response = httpclient.execute(httppost);

					// Only a 200 reply produces a message; any other status sends nothing, so the
					// handler gets no callback at all.
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity HttpMsgEntity = response.getEntity();
						InputStream instreams = HttpMsgEntity.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(instreams));
						String line = "";
						while ((line = reader.readLine()) != null) {
							Sign_Data += line;
						}
						instreams.close();
						reader.close();
						Log.i(TAG, "PayInfo_Sign 返回:" + Sign_Data);
						// Message code 12 carries the joined reply lines under "Sign_Data" and the
						// original order under "OrderInfo".
						Message mMessage = new Message();
						mMessage.what = 12;
						Bundle mBundle = new Bundle();
						mBundle.putString("Sign_Data", Sign_Data);
						mBundle.putString("OrderInfo", OrderInfo + "");
						mMessage.setData(mBundle);
						mHandler.sendMessage(mMessage);
					}

				} catch (IOException e) {
					Log.e(TAG,
							"GetAppConf IOException 出错:"
									+ e.getMessage());
					// 再尝试使用另一台Server 搞定
					if (Server.equals(Keys.Master_Server)) {
						Log.e(TAG, "访问主服务器出错，改备份服务器再次访问");
						// Retries once on the slave server; that call passes Slave_Server, which
						// fails the master check unless both are the same string, so failures do
						// not loop.
						PayInfo_Sign(mHandler, OrderInfo, Keys.Slave_Server);
					}
					e.printStackTrace();
				} finally {
					// Runs after success or failure and releases this client's connections; a
					// retry builds its own client on its own thread.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
}

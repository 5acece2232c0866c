/*
 * Sends signed JSON requests to a card service by HTTP POST and returns the reply only when its
 * signature checks out. queryCardInfo builds a base request, adds the card number and hands it to
 * postJson. postJson stamps device and time fields, signs the request, posts it with any stored
 * session cookie, then verifies the reply. Each failure returns null and leaves a message in
 * errorMessage, which every postJson call clears first. The single shared instance holds the
 * cookie, so the first Set-Cookie it receives is sent again on later calls.
 */
package com.ralnera.card;

import android.text.TextUtils;
import android.util.Log;

import com.ralnera.util.BaseRequest;
import com.ralnera.util.SignUtil;
import com.ralnera.util.AppUtil;
import com.ralnera.util.DateFormatter;

import java.io.IOException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CardApi {

	private static CardApi instance = null;

	/**
	 * Built once when the single instance is created, then sent with every request.
	 */
	private final String deviceOs = "Android " + AppUtil.getOsVersion();
	private final String deviceInfo = AppUtil.getManufacturer() + AppUtil.getModel();//厂商型号

	private CardApi() {
	}

	/**
	 * Creates the instance on the first call and returns the same object after that, so all
	 * callers share the cookie and the last error.
	 */
	public static CardApi getInstance(){
		if(instance == null){
			instance = new CardApi();
		}
		return instance;
	}

	/**
	 * Cleared at the start of every postJson call and set on each path that returns null, so it
	 * describes only the most recent request.
	 */
	private String errorMessage;

	private JSONObject createBaseRequest() throws JSONException {
		return new BaseRequest();
	}

	private void signRequest(JSONObject request) {
		SignUtil.sign(request);
	}

	/**
	 * Changes the caller's request in place, adding device and time fields and whatever
	 * signRequest adds. Returns null on a non-200 status, a transport or parse failure, or a
	 * failed signature check.
	 */
	private JSONObject postJson(String uriSegment, JSONObject request) {
		JSONObject response = null;
		this.errorMessage = null;
		String jsonString = null;
		HttpClient httpClient = new DefaultHttpClient();

		try {
			// add device and time fields
			request.put("device_os", this.deviceOs);
			request.put("device_info", this.deviceInfo);
			// Added before signRequest runs, so they are already in the request when it is signed.
			request.put("client_time", DateFormatter.format(new Date()));

			// sign request
			signRequest(request);

			// send the request
			HttpParams params = httpClient.getParams();
			// Connect and socket timeouts are each 60000 ms, so each phase of a stalled call can
			// block for up to a minute.
			params.setParameter("http.connection.timeout", 60000);
			params.setParameter("http.socket.timeout", 60000);

			// The cardapi.url system property can replace the default base URL, and uriSegment is
			// appended to it unchanged.
			String url = System.getProperty("cardapi.url", "http://203.0.113.10:2016/pay/api/") + uriSegment;
			HttpPost httpPost = new HttpPost(url);
			// Sends the session cookie only if an earlier call stored one.
			attachCookie(httpPost);
			httpPost.addHeader("Authorization", "your token");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("User-Agent", "imgfornote");
			Log.i("","uri:" + url);
			// only the field names: the values hold the card number and the signature
			Log.i("","request:" + request.names());

			StringEntity se = new StringEntity(request.toString(), "UTF-8");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 returns null before the cookie is stored or the body is
			// read; the finally block still shuts the client down.
			if (statusCode != HttpStatus.SC_OK) {
				// 服务器错误
				this.errorMessage = "\u670d\u52a1\u5668\u9519\u8bef";
				return null;
			}

			// Called only after a 200 status, so an error reply never sets the session cookie.
			storeCookie(httpResponse);

			// get response
			jsonString = EntityUtils.toString(httpResponse.getEntity());

			// 对数据包检验
			JSONObject jsonObj = new JSONObject(jsonString);
			Log.i("","response:" + jsonObj.names());
			// SignUtil.verify receives the raw reply text and its "sign" field. A reply with no
			// "sign" field throws here and ends in the generic catch.
			if(SignUtil.verify(jsonString, jsonObj.getString("sign"))){
				response = jsonObj;
			}else{
				Log.i("","\u6570\u636e\u5305\u6821\u9a8c\u9519\u8bef");
				this.errorMessage = "\u6570\u636e\u5305\u6821\u9a8c\u9519\u8bef";
			}

		} catch (ClientProtocolException e) {
			// 网络错误
			this.errorMessage = "\u7f51\u7edc\u9519\u8bef";
		} catch (IOException e) {
			// 服务器错误
			this.errorMessage = "\u670d\u52a1\u5668\u9519\u8bef";
		} catch (Exception e) {
			// Catches JSONException and any other failure, such as a body that is not JSON, and
			// keeps the exception text as the message.
			this.errorMessage = e.toString();
		} finally {
			// closes the connection, also of a reply that was not read
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

	/**
	 * Returns the verified reply for the given card number, or null. A JSONException while
	 * building the request is printed, leaves errorMessage unchanged and also gives null.
	 */
	public JSONObject queryCardInfo(String cardid){
		JSONObject jsRet = null;
		try {
			JSONObject request = createBaseRequest();
			request.put("cardid",cardid);//卡号

			jsRet = postJson("/getcardinfo",request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsRet;
	}
	// The network cookies (information usually for session)
	private String cookie = null;

	/**
	 * Attach stored cookie to HTTP header.
	 * @param httpPost
	 */
	private void attachCookie(HttpPost httpPost) {
		// A null or empty cookie adds no header.
		if (!TextUtils.isEmpty(this.cookie)) {
			httpPost.setHeader("Cookie", this.cookie);
		}
	}

	/**
	 * Find cookie from response.
	 * @param response
	 */
	private void storeCookie(HttpResponse response) {
		// Once a cookie is stored, later Set-Cookie headers are ignored, so the first value
		// received is kept for the life of the instance.
		if (this.cookie != null) {
			return;
		}
		// Reads only the first Set-Cookie header; any others in the same reply are dropped.
		Header setCookieHeader = response.getFirstHeader("Set-Cookie");
		if (setCookieHeader != null) {
			String cookie = setCookieHeader.getValue();

			// only store the first cookie
			if (TextUtils.isEmpty(this.cookie)) {
				this.cookie = cookie;
			}
		}
	}
}

/*
 * Sends POST requests for the app's endpoints through AQuery: each call adds the session token,
 * passed through RSAUtils.getRSA, plus os and device fields to the parameters, logs the request in
 * test mode, and then passes the url, raw response text and status to the caller's Callback.
 */
package com.elrifen.app.service;

import android.app.Activity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.UserSessionInfo;
import com.elrifen.app.utils.RSAUtils;
import com.elrifen.app.utils.WYAjaxCallBack;
import com.elrifen.app.utils.WYUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NetWorkService {

	/**
	 * Built from the activity passed to the constructor, so requests run in that activity's AQuery
	 * context.
	 */
	private AQuery aQuery;
	
	/**
	 * 
	 * @param thisActivity
	 */
	public NetWorkService(Activity thisActivity) {
		this.aQuery = new AQuery(thisActivity);
	}

	/**
	 * A null map is replaced with a new one. Otherwise the caller's map is filled in place, and
	 * the token, os, deviceid, devicename and version entries replace any caller values under
	 * those keys.
	 */
	public synchronized void ajax(String urlPath, Map<String, Object> params, final Callback cb){
		// Captured before the request so the callback can log the elapsed milliseconds.
		final long start = System.currentTimeMillis();
		if(params == null) params = new HashMap<String, Object>();
		
		//加入Token
		params.put("token", RSAUtils.getRSA(UserSessionInfo.getInstance().getToken()));
		
		params.put("os", "android");
		params.put("deviceid", WYUtils.getDeviceId());
		params.put("devicename", WYUtils.getDeviceName());
		params.put("version", WYUtils.getVersion());
		
		// Request and response logging only happens when Constants.Mode is 0.
		if(Constants.Mode == Constants.TEST){
			// Each value is URL-encoded as UTF-8 into key=value lines for the log only; the map
			// handed to AQuery keeps the plain values.
			String requestInfo = "";
			//调试
			for (String key : params.keySet()) {
				try {
					requestInfo += (key+"="+URLEncoder.encode(params.get(key).toString(), "utf-8")+"\n");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			WYUtils.log("request from "+urlPath+"\n"+requestInfo);
		}
		// The response is asked for as a String, so the callback gets the raw body to parse
		// itself; synchronized covers building and sending, not the reply.
		aQuery.ajax(urlPath, params, String.class, new WYAjaxCallBack<String>(){
			
			@Override
			public void callback(String url, String data, AjaxStatus status) {
				if(Constants.Mode == Constants.TEST){
					WYUtils.log(url+" <==> data："+data);
					WYUtils.log(url+" <==> 耗时："+(System.currentTimeMillis()-start)+"ms");
				}
				cb.callback(url, data, status);
			}
			
		});
	}
	
	/**
	 * Receives the url, raw body and AjaxStatus as the AQuery callback gave them; callers check
	 * status.getCode() before parsing data.
	 */
	public interface Callback {
		void callback(String url, String data, AjaxStatus status);
	}
}

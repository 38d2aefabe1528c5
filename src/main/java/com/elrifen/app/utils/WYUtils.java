/*
 * Static helpers shared across the app: unit and number formatting, package version and device
 * identity lookups, screen metrics, test-mode logging, file-type tests by extension, Base64
 * conversion and size-capped compression of bitmaps, phone number checks and masking, query-string
 * parsing, encoded SharedPreferences storage, and toast and dialog shortcuts. Most helpers get
 * their Context from WYApplication.getInstance() rather than taking one as a parameter. setValue
 * and getValue work as a pair: values are stored through DES3.ECBEncode in the "config"
 * preferences file and passed through DES3.ECBDecode on read.
 */
package com.elrifen.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.gyf.barlibrary.ImmersionBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.elrifen.app.application.Constants;
import com.elrifen.app.application.WYApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WYUtils {
	private static final String PREFERENCES_NAME = "config";

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: with density 2.75, 10dp gives
	 * 27.5 + 0.5 = 28 px.
	 */
	public static int dip2px(float dpValue) {
	    final float scale = WYApplication.getInstance().getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Strips a trailing .00 or .0 so whole amounts print without decimals, for example 12.00
	 * becomes 12; other strings come back unchanged.
	 */
	public static String numberFormat(String value){
		if(value.endsWith(".00")){
			value = value.replace(".00", "");
		}else if(value.endsWith(".0")){
			value = value.replace(".0", "");
		}
		return value;
	}
	/**
	 * Goes through the double's string form, so 3.0 becomes "3.0" and then "3".
	 */
	public static String numberFormat(double value){
		String valStr = "" + value;
		return numberFormat(valStr);
	}
	/**
	 * 获取当前应用的版本名
	 * @return  当前应用的版本名
	 */
	public static String getVersion(){
		// Stays an empty string if the package lookup fails.
		String verInfo = "";
		PackageManager packageManager = WYApplication.getInstance().getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(WYApplication.getInstance().getPackageName(), 0);
			verInfo = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verInfo;
	}
	static public int getVersionCode(){
		// Stays 0 if the package lookup fails.
		int verCode = 0;
		PackageManager manager = WYApplication.getInstance().getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(WYApplication.getInstance().getPackageName(), 0);
			verCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
		} 
		return verCode;
	}
	/**
	 * Prefers the telephony device id; when that throws SecurityException or yields null, it falls
	 * back to the Wi-Fi MAC address, and then to an empty string. The OS release string is always
	 * appended after a dash, so the result is never null and always contains at least "-" plus the
	 * release.
	 */
	public static String getDeviceId(){
		Context context = WYApplication.getInstance();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String uuid = null;
		try{
			uuid = tm.getDeviceId();
		}catch(SecurityException e){
		//MIUI拒绝获取imei时，用mac代替imei
		}
		if(uuid==null){
			WifiManager mgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info =mgr.getConnectionInfo();
			uuid = info.getMacAddress();
		}
		if(uuid==null){
			uuid = "";
		}
		uuid += "-"+android.os.Build.VERSION.RELEASE;
		return uuid;
	}
	public static String getDeviceName() {
		return android.os.Build.PRODUCT;
	}
	public static int getScreenWidth(){
		int width=WYApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
		return width;
	}
	
	public static int getScreenHeight(){
		int height=WYApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
		return height;
	}
	/**
	 * Returns 90% of the status bar height using integer division, for example 72 px gives 6480 /
	 * 100 = 64.
	 */
	public static int getStatusBarHeight(Activity activity){
		int height = ImmersionBar.getStatusBarHeight(activity);
		return height*90/100;
	}
	/**
	 * Logs only when Constants.Mode equals Constants.TEST; long strings go through WYLog's
	 * chunking.
	 */
	public static void log(String str){
		if(Constants.Mode==Constants.TEST){
			WYLog.log(str);
		}
	}
	
	/**
	 * Inverse of dip2px with the same round-to-nearest step.
	 */
	public static int px2dip(float pxValue) {
	    final float scale = WYApplication.getInstance().getResources().getDisplayMetrics().density;
	    return (int) (pxValue / scale + 0.5f);
	}
	/**
	 * Same TEST-mode check, but logs at error level in a single call, without chunking.
	 */
	public static void e(String str){
		if(Constants.Mode==Constants.TEST){
		 Log.e("WYLog===", str);
		}
	}
	
	
	/**
	 * Extension checks here and below are case-insensitive because the string is lowercased in the
	 * default locale; null or empty input gives false.
	 */
	public static boolean isImages(String local){
		if(TextUtils.isEmpty(local)){
			return false;
		}else{
			local = local.toLowerCase(Locale.getDefault());
			return (local.endsWith(".jpg") || local.endsWith(".png")
					|| local.endsWith(".jpeg") ||local.endsWith(".gif")|| local.endsWith(".bmp"));
		} 
	}
	public static boolean isPsd(String local) {
		if (TextUtils.isEmpty(local)) {
			return false;
		} else {
			local = local.toLowerCase(Locale.getDefault());
			return (local.endsWith(".psd"));
		}
	}

	public static boolean isPdf(String local) {
		if (TextUtils.isEmpty(local)) {
			return false;
		} else {
			local = local.toLowerCase(Locale.getDefault());
			return (local.endsWith(".pdf"));
		}
	}
	public static boolean isDoc(String local){
		if(TextUtils.isEmpty(local)){
			return false;
		}else{
			local = local.toLowerCase(Locale.getDefault());
			return (local.endsWith(".doc") || local.endsWith(".docx"));
		}
	}
	public static boolean isVideo(String local){
		if(TextUtils.isEmpty(local)){
			return false;
		}else{
			local = local.toLowerCase(Locale.getDefault());
			return (local.endsWith(".mp4"));
		}
	}
	
	public static  boolean isTxt(String local){
		if(TextUtils.isEmpty(local)){
			return false;
		}else{
			local = local.toLowerCase(Locale.getDefault());
			return (local.endsWith(".txt"));
		}
	}

	public static boolean isZip(String local){
		if(TextUtils.isEmpty(local)){
			return false;
		}else{
			local = local.toLowerCase(Locale.getDefault());
			return (local.endsWith(".zip") || local.endsWith(".rar"));
		}
	}
	/**
	 * Counts archives, documents, PSD, text and PDF as files; images and MP4 video are not
	 * included.
	 */
	public static boolean isFile(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		} else {
			return (isZip(filePath) || isDoc(filePath) || isPsd(filePath)
					|| isTxt(filePath) || isPdf(filePath));
		}
	}
	
	/**
	 * A null bitmap gives null; otherwise the full-quality JPEG bytes are encoded with
	 * Base64.DEFAULT, which wraps the output with line breaks.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {   
		String result = null;   
		ByteArrayOutputStream baos = null;   
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				baos.flush();
				baos.close();  
				
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (baos != null) {
						baos.flush();
						baos.close();
						}
					} 
				catch (IOException e) {
					e.printStackTrace();
					}
				}   
		
		return result;   
}
	
	/**
	 * Expects Base64.DEFAULT-style input such as bitmapToBase64 produces; decodeByteArray returns
	 * null when the bytes are not an image.
	 */
	public static Bitmap base64ToBitmap(String base64Data) {
		byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	} 
	
	
	
	  public static boolean isMobile( String str){
	        Pattern p = null;
	        Matcher m = null;
	        boolean b = false;
	       // Accepts exactly 11 digits starting with 13x, 147 to 149, 15x, 17x or 18x; the pattern
	       // is compiled again on each call.
	       p = Pattern.compile("^((13[0-9])|(14[7-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
	        m = p.matcher(str);
	        b = m.matches();
	        return b;
	    }
  /**
   * 手机11位,座机：区号+7位或电话号:区号+7位或8位
   */
	public static String getMobile(String phone){
			
			if(TextUtils.isEmpty(phone)){
				phone = "";
			}else{
		
				if(phone.length()>=11){
				
					String mobile = phone.substring(0, 3);
					for(int i =3;i<phone.length()-4;i++){
						mobile += "*";
					}
					mobile += phone.substring(phone.length()-4,phone.length());
					phone = mobile;
				}else if(phone.length()>=7){
					String mobile = phone.substring(0, 3);
					for(int i =3;i<phone.length()-3;i++){
						mobile += "*";
					}
					mobile += phone.substring(phone.length()-3,phone.length());
					phone = mobile;
				}
			}
			return phone;
	}
	
	/**
	 * Parses a query string such as a=1&b=x%20y&c into {a=1, b=x y, c=}. The split limit of 2
	 * keeps any further '=' in the value, only values are URL-decoded as UTF-8, empty pairs are
	 * skipped and a repeated key keeps its last value. Everything before the first '&', including
	 * any path or '?', stays in the first key.
	 */
	public static HashMap<String, String> getHashMapFromUrl(String url){
		HashMap<String, String> result = new HashMap<String, String>();
		String[] pairs = url.split("&");
		for(String pair : pairs){
			if(TextUtils.isEmpty(pair)){
				continue;
			}
			String[] param = pair.split("=", 2);
			String key = param[0];
			String value = "";
			if(param.length>1){
				value = param[1];
			}
			
			try {
				value = URLDecoder.decode(value,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result.put(key, value);
		}
		
		return result;
	}
	/**
	 * Stores the encoded result rather than the plain value under key in the private "config"
	 * file; commit writes synchronously before returning.
	 */
	public static void setValue(String key,String value){
		value = DES3.ECBEncode(value);
		SharedPreferences preferences = WYApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * A missing key reads as an empty string before decoding. For "version" with no stored value,
	 * the installed versionName is saved through setValue and returned directly; if that lookup
	 * fails, the empty value falls through to ECBDecode.
	 */
	public static String getValue(String key){
		Context context = WYApplication.getInstance();
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String value = preferences.getString(key, "");
		if(key.equals("version")&&TextUtils.isEmpty(value)){
			PackageManager packageManager = context.getPackageManager();
			try {
				PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				value = packInfo.versionName;
				setValue("version",packInfo.versionName);
				// value is still plain text here, so it is returned as it is.
				return value;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return DES3.ECBDecode(value);
	}
	  /**
	   * Short-duration toast on the given context.
	   */
	  public static void showToast(Context context,String message){
			Toast.makeText(context,message, Toast.LENGTH_SHORT).show();
		}

	//弹出框
	public static void showMessageDialog(Context context,String message){//信息提示
		// One-button dialog whose confirm action only dismisses it.
		QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(context)
				.setTitle("信息提示")
				.setMessage(message)
				.addAction("确定", new QMUIDialogAction.ActionListener() {
					@Override
					public void onClick(QMUIDialog dialog, int index) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	/**
	 * maxSize is in KB, so maxSize 32 caps the output at 32768 bytes. JPEG quality steps through
	 * 100, 100, 99 and so on down to 6, because the first loop pass repeats quality 100; if the
	 * result is still over the cap at 6, it is used anyway. Returns a new Bitmap decoded from the
	 * compressed bytes, not the bytes themselves.
	 */
	public static Bitmap compressImage(Bitmap image,int maxSize) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		while ( baos.toByteArray().length > maxSize * 1024 && options > 5) {  //循环判断如果压缩后图片是否大于maxSize KB,大于继续压缩
			baos.reset();//重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
			options--;
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
		return bitmap;
	}
}

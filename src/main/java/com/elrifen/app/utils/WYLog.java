/*
 * Writes a string to Logcat at info level under the tag WYLog, split into pieces of at most maxLen
 * characters.
 */
package com.elrifen.app.utils;

import android.text.TextUtils;
import android.util.Log;

public class WYLog {
	private static int maxLen = 3000;
	public static void log(String str) {
		
		if(TextUtils.isEmpty(str)){
			str = "";
		}
		
		// The chunk count rounds up: 6500 characters gives 2 plus 1 for the 500-character rest, so
		// 3 calls. Null or empty input gives 0, and nothing is logged.
		int length = str.length()/maxLen;
		if(str.length() % maxLen != 0){
			length ++;
		}
		for(int i=0;i<length;i++){
			if(i==length-1){
				Log.i("WYLog",str.substring(i*maxLen));
			}else{
				Log.i("WYLog",str.substring(i*maxLen,(i+1)*maxLen));
			}
		}
		
	}

}

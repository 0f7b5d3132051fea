/*
 * Returns true only when AppConfig's pay type is the single listed case and its channel ends with
 * either listed suffix; otherwise false.
 */
package com.lannoria.util;

import com.lannoria.pay.PayTypeConstants;
import com.lannoria.platform.AppConfig;

public class DecideUtils {
	
	public static boolean isThirdPaySupport() {
		boolean ret = false;
	    switch (AppConfig.payType) {
	    case PayTypeConstants.PAY_TYPE_OPPO:
	    	if(AppConfig.channel.endsWith("2200110945") || AppConfig.channel.endsWith("3003865216")){
	    		ret = true;
	    	}
	    	break;
	    }
	    return ret;
	}
}

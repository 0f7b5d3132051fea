/*
 * Sends payment calls, chosen by payType, to per-channel classes that are looked up by name at
 * runtime. Each entry point resolves a class through getPayClass, gets its singleton from a static
 * getInstance(), and calls the method of the same name by reflection. A channel class must
 * therefore expose those exact public signatures. Unmapped payTypes are skipped, and any
 * reflection or channel exception is printed and swallowed, so callers get no error back.
 */
package com.lannoria.pay;

import android.content.Intent;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 第三方计费实现类
 * 此类用于反射各计费类
 */
public class ThirdPartyPay extends ThirdPayAdapter {
	
	public static final String TAG = "ali_pay";
	
	private static ThirdPartyPay sInstance;

	/**
	 * Lazily created process-wide instance; synchronized so concurrent first calls build only one.
	 */
	public static synchronized ThirdPartyPay getInstance() {
		if (sInstance == null) {
			sInstance = new ThirdPartyPay();
		}
		return sInstance;
	}

	public ThirdPartyPay() {
		
	}

	@Override
	public void init(int payType,ThirdPartyListener listener) {
		try {
			Class<?> clazz = getPayClass(payType);
			if (clazz != null) {
				Method getInstance = clazz.getMethod("getInstance");
				Object instance = getInstance.invoke(clazz);
				// The lookup needs the primitive int.class; Integer.class would not match a
				// channel's init(int, ThirdPartyListener).
				Method init = clazz.getMethod("init", int.class,ThirdPartyListener.class);
				init.invoke(instance,payType,listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Resolves and invokes the same way as init, so an unmapped payType makes this a no-op.
	 */
	public void setJsonObject(int payType,JSONObject payConfig){
		try {
			Class<?> clazz = getPayClass(payType);
			if (clazz != null) {
				Method getInstance = clazz.getMethod("getInstance");
				Object instance = getInstance.invoke(clazz);
				Method method = clazz.getMethod("setJsonObject", JSONObject.class);
				method.invoke(instance,payConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * The adapter's two-argument pay has no channel to target, so it does nothing; callers use the
	 * payType overload below.
	 */
	@Override
	public void pay(PayOrderInfo payInfo,JSONObject orderInfo) {
		// do nothing
	}
	
	/**
	 * Routes the order to the channel's pay(PayOrderInfo, JSONObject); for PAY_TYPE_MM, the mm
	 * channel decides whether to initialize first or order at once.
	 */
	public void pay(int payType,PayOrderInfo payInfo,JSONObject orderInfo){
		try {
			Class<?> clazz = getPayClass(payType);
			if (clazz != null) {
				Method getInstance = clazz.getMethod("getInstance");
				Object instance = getInstance.invoke(clazz);
				Method method = clazz.getMethod("pay", PayOrderInfo.class,JSONObject.class);
				method.invoke(instance,payInfo,orderInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Builds the channel class name from payType. For example, PAY_TYPE_ALI (24) gives
	 * "com.lannoria.pay.ali.ThirdPartyPay". Types with no case return null, and a missing class
	 * throws ClassNotFoundException.
	 */
	private Class<?> getPayClass(int payType) throws ClassNotFoundException {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("com.lannoria.pay");
		switch (payType) {
		
		//支持支付宝计费
		case PayTypeConstants.PAY_TYPE_ALI:
			stringBuffer.append(".").append("ali");
			break;
		//支持谷歌计费	
		case PayTypeConstants.PAY_TYPE_GG:
			stringBuffer.append(".").append("google");
			break;
		case PayTypeConstants.PAY_TYPE_MM_SMS:
			stringBuffer.append(".").append("mmsms");
			break;
		case PayTypeConstants.PAY_TYPE_TEL:
			stringBuffer.append(".").append("tel");
			break;	
		case PayTypeConstants.PAY_TYPE_OPPO:
			stringBuffer.append(".").append("nearme");
			break;
		case PayTypeConstants.PAY_TYPE_MM:
			stringBuffer.append(".").append("mm");
			break;
		case PayTypeConstants.PAY_TYPE_UNI:
			stringBuffer.append(".").append("uni");
			break;
		default:
			return null;
		}
		stringBuffer.append(".").append("ThirdPartyPay");
		// Class.forName throws when the channel package is absent; every caller catches that along
		// with reflection errors.
		return Class.forName(stringBuffer.toString());
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// requestCode is read as a payType, so results reach only the PAY_TYPE_TEL and PAY_TYPE_GG
		// channels, which start activities with their own code as the request code.
		switch (requestCode) {
		case PayTypeConstants.PAY_TYPE_TEL:
		case PayTypeConstants.PAY_TYPE_GG:
			try {
				Class<?> clazz = getPayClass(requestCode);
				if (clazz != null) {
					Method getInstance = clazz.getMethod("getInstance");
					Object instance = getInstance.invoke(clazz);
					Method method = clazz.getMethod("onActivityResult", int.class,int.class,Intent.class);
					method.invoke(instance,requestCode,resultCode,intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		default:
			break;
		}
	}
	
	public void onResume(int payType){
		invoke(payType,"onResume");
	}
	
	public void onPause(int payType){
		invoke(payType,"onPause");
	}
	
	public void onDestroy(int payType){
		invoke(payType,"onDestroy");
	}
	
	/**
	 * Shared path for the no-argument lifecycle hooks; methodName must match a public no-arg
	 * method on the channel, or the NoSuchMethodException is printed and ignored.
	 */
	public void invoke(int payType,String methodName){
		try {
			Class<?> clazz = getPayClass(payType);
			if (clazz != null) {
				Method getInstance = clazz.getMethod("getInstance");
				Object instance = getInstance.invoke(clazz);
				Method method = clazz.getMethod(methodName);
				method.invoke(instance);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
}

/*
 * Integer codes that name payment channels. Callers pass them as payType, and
 * ThirdPartyPay.getPayClass maps only some of them to channel packages. The values skip numbers
 * and PAY_TYPE_WEB is 999, so code should compare against these constants, not ranges.
 * PAY_TYPE_TEL and PAY_TYPE_GG also act as activity request codes in
 * ThirdPartyPay.onActivityResult.
 */
package com.lannoria.pay;

public class PayTypeConstants {
	//支付方式：默认
	public static final int PAY_TYPE_NULL = 0;
	//支付方式：自有计费
	public static final int PAY_TYPE_ZG = 1;
	//支付方式：MM
	public static final int PAY_TYPE_MM = 2;
	//支付方式：移动MM mm_sms
	public static final int PAY_TYPE_MM_SMS = 33;
	//支付方式：CM
	public static final int PAY_TYPE_CM = 3;
	//支付方式：东科
	public static final int PAY_TYPE_DK = 8;
	//支付方式：热果
	public static final int PAY_TYPE_RG = 6;
	//支付方式：易果
	public static final int PAY_TYPE_EG = 7;
	//支付方式：电联
	public static final int PAY_TYPE_DL = 12;
	//支付方式：UU
	public static final int PAY_TYPE_UU = 13;
	//支付方式：联通wo计费
	public static final int PAY_TYPE_UNI = 14;	
	//支付方式：话费网关支付
	public static final int PAY_TYPE_TEL = 16;
	//支付方式：华为
	public static final int PAY_TYPE_HW = 17;
	//支付方式：MDO 
	public static final int PAY_TYPE_MDO = 18;
	//支付方式：TOM
	public static final int PAY_TYPE_TOM = 19;			
	//支付方式：UC
	public static final int PAY_TYPE_UC = 21;
	//支付方式：OPPO计费
	public static final int PAY_TYPE_OPPO = 22;		
	//支付方式：支付宝
	public static final int PAY_TYPE_ALI = 24;
	//支付方式：GOOGLE
	public static final int PAY_TYPE_GG = 29;
	//支付方式：WEB
	public static final int PAY_TYPE_WEB = 999;	
}

package com.lannoria.pay;

/**
 * One order as the game hands it to the SDK. price and prePrice are in yuan per item; the total is
 * price * amount. type 0 buys coin (coin per item), type 1 buys the item named by description.
 */
public class PayOrderInfo {
	//商品ID
	public int productId;
	//购买数量
	public int amount;
	//每件获得的游戏豆
	public int coin;
	//商品类型：0 游戏豆，1 道具
	public int type;
	//单价（元）
	public double price;
	//原价（元）
	public double prePrice;
	//商品名称
	public String subject;
	//商品描述
	public String description;
	//附加信息，随订单上传
	public String extra;
	//商品图片在assets中的路径
	public String res_path;
}

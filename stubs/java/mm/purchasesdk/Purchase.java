// Stand-in for China Mobile's MM billing SDK (mm.purchasesdk.Purchase). It bills nothing: every order
// answers unpaid, unless a test's own call (succeedNextOrderForTest) lets the next order succeed.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class Purchase {
	// Codes handed to the listener (the callers test 100 for init and 102/104 for a paid order).
	private static final int INIT_OK = 100;
	private static final int ORDER_OK = 102;
	private static final int INIT_NO_APP_INFO = 401;
	private static final int ORDER_NOT_INIT = 402;
	private static final int ORDER_BAD_ARGS = 403;
	private static final int ORDER_UNPAID = 404;

	private static Purchase sInstance;
	private static final AtomicBoolean nextOrderPaid = new AtomicBoolean(false);

	private String appId;
	private String appKey;
	private volatile boolean initialized;

	public static synchronized Purchase getInstance() {
		if (sInstance == null) {
			sInstance = new Purchase();
		}
		return sInstance;
	}

	public void setAppInfo(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	/** Answers listener.onInitFinish on the main looper: INIT_OK once the app info is set. */
	public void init(Context context, final OnPurchaseListener listener) {
		final int code = TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) ? INIT_NO_APP_INFO : INIT_OK;
		initialized = code == INIT_OK;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(code);
			}
		});
	}

	/**
	 * Answers listener.onBillingFinish on the main looper. Without a paying user behind it the order
	 * stays unpaid; only after succeedNextOrderForTest() does the next valid order answer ORDER_OK with
	 * its details (payCode, tradeID, count, data).
	 */
	public void order(Context context, String payCode, int count, String data, boolean skipPrompt,
			final OnPurchaseListener listener) {
		final int code;
		HashMap<String, String> result = null;
		if (!initialized) {
			code = ORDER_NOT_INIT;
		} else if (TextUtils.isEmpty(payCode) || count < 1) {
			code = ORDER_BAD_ARGS;
		} else if (nextOrderPaid.getAndSet(false)) {
			code = ORDER_OK;
			result = new HashMap<String, String>();
			result.put("payCode", payCode);
			result.put("tradeID", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
			result.put("count", String.valueOf(count));
			result.put("data", data);
		} else {
			code = ORDER_UNPAID;
		}
		final HashMap<String, String> map = result;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingFinish(code, map);
			}
		});
	}

	/** For tests only: the next valid order succeeds as if the user had paid it. */
	public static void succeedNextOrderForTest() {
		nextOrderPaid.set(true);
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case ORDER_OK:
			return "订购成功";
		case INIT_NO_APP_INFO:
			return "初始化失败: 缺少 appId/appKey";
		case ORDER_NOT_INIT:
			return "订购失败: 未初始化";
		case ORDER_BAD_ARGS:
			return "订购失败: 计费代码或数量无效";
		case ORDER_UNPAID:
			return "订购未完成: 未支付";
		default:
			return "未知结果: " + code;
		}
	}
}

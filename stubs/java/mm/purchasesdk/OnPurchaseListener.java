// Stand-in for China Mobile's MM billing SDK (mm.purchasesdk): the listener its Purchase answers.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onBeforeApply();

	void onAfterApply();

	void onBeforeDownload();

	void onAfterDownload();

	/** Answer to Purchase.init: a code that getReason explains. */
	void onInitFinish(int code);

	/** Answer to Purchase.order: a code, and the order's details when it succeeded (else null). */
	void onBillingFinish(int code, HashMap map);

	void onQueryFinish(int code, HashMap result);

	void onUnsubscribeFinish(int code);
}

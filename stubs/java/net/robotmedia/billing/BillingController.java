// Stand-in for the in-app billing library, which no registry serves. Billing is supported, but
// nothing is ever paid here: a purchase request is answered as cancelled by the user, and a
// restore hands back only the items that a test recorded with recordBought.
package net.robotmedia.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class BillingController {
	private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();
	private static final List<String> bought = new ArrayList<String>();

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver o : new ArrayList<AbstractBillingObserver>(observers)) {
			o.onBillingChecked(true);
		}
	}

	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		for (AbstractBillingObserver o : new ArrayList<AbstractBillingObserver>(observers)) {
			o.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
			o.onPurchaseStateChanged(itemId, Transaction.PurchaseState.CANCELLED);
		}
	}

	public static void restoreTransactions(Context context) {
		for (AbstractBillingObserver o : new ArrayList<AbstractBillingObserver>(observers)) {
			for (String itemId : bought) {
				o.onPurchaseStateChanged(itemId, Transaction.PurchaseState.PURCHASED);
			}
		}
	}

	/** For tests only: an item that the next restore hands back as bought. */
	public static void recordBought(String itemId) {
		bought.add(itemId);
	}
}

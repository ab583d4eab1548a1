// Stand-in for the in-app billing library: purchase states, in the order whose ordinals the
// activities send to the engine.
package net.robotmedia.billing.model;

public class Transaction {
	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED
	}
}

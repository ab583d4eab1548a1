// Stand-in for the in-app billing library: the response code of a purchase request.
package net.robotmedia.billing;

public class BillingRequest {
	public enum ResponseCode {
		RESULT_USER_CANCELED
	}
}

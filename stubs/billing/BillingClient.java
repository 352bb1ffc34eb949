// Stand-in for the payment SDK: the app hands it an order and it answers whether it was paid; it always answers unpaid unless a test called setAnswerPaid(true).
package billing;

import android.content.Context;

public class BillingClient {

	private static volatile boolean answerPaid = false;

	/** Blocking; the app calls it on a worker thread. Returns whether the payment went through. */
	public static boolean pay(Context ctx, String orderId, String subject, String price) {
		return answerPaid;
	}

	/** For tests only. */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}
}

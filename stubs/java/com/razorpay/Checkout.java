/* Stand-in for the Razorpay payment SDK (a billing service, not available here): written from the app's calls only. It answers unpaid unless a test's own call sets the next answer to paid. */
package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {
    /** The code the payment sheet gives when the payment was not completed. */
    public static final int PAYMENT_CANCELED = 0;
    private static String nextPaymentId, nextSignature;
    /** The stand-in checks no key: it reaches no payment service. */
    public void setKeyID(String keyId) {}

    /** For tests only: the next open() answers paid, with this payment id and signature. */
    public static synchronized void answerNextPaid(String paymentId, String signature) { nextPaymentId = paymentId; nextSignature = signature; }

    /** Answers the activity, which must be the listener, on the main thread. */
    public void open(Activity activity, JSONObject options) {
        PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        String orderId = options.optString("order_id");
        String paymentId, signature;
        // Takes and clears the answerNextPaid answer, so only one open() pays; the real Checkout
        // instead shows a sheet and waits for the user.
        synchronized (Checkout.class) { paymentId = nextPaymentId; signature = nextSignature; nextPaymentId = nextSignature = null; }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paymentId == null) listener.onPaymentError(PAYMENT_CANCELED, "Payment not completed", new PaymentData(orderId, null, null));
            else listener.onPaymentSuccess(paymentId, new PaymentData(orderId, paymentId, signature));
        });
    }
}

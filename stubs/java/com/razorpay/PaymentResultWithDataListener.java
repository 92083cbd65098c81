/* Stand-in for the Razorpay payment SDK (a billing service, not available here): written from the app's calls only. It answers unpaid unless a test's own call sets the next answer to paid. */
package com.razorpay;

public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData data);
    void onPaymentError(int code, String description, PaymentData data);
}

/* Stand-in for the Razorpay payment SDK (a billing service, not available here): written from the app's calls only. It answers unpaid unless a test's own call sets the next answer to paid. */
package com.razorpay;

public final class PaymentData {
    private final String orderId, paymentId, signature;
    PaymentData(String orderId, String paymentId, String signature) { this.orderId = orderId; this.paymentId = paymentId; this.signature = signature; }
    public String getOrderId() { return orderId; }
    public String getPaymentId() { return paymentId; }
    public String getSignature() { return signature; }
}

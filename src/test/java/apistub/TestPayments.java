package apistub;

/** Test code only: the payment provider reports an order as paid. */
public final class TestPayments {

    private TestPayments() {}

    public static void markPaid(String orderId) {
        synchronized (PaymentCheck.class) {
            PaymentCheck.PAID.add(orderId);
        }
    }
}

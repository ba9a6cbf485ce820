// Stand-in for the payment provider that confirm_deposit asks whether an order was paid (a
// billing service is not rebuilt): it answers unpaid. Only test code marks an order paid.
package apistub;

import java.util.HashSet;
import java.util.Set;

public final class PaymentCheck {

    /** Orders the provider reports as paid; only test code adds to it. */
    static final Set<String> PAID = new HashSet<>();

    private PaymentCheck() {}

    static synchronized boolean isPaid(String orderId) {
        return PAID.contains(orderId);
    }
}

/*
 * Stand-in for the app store's in-app billing service, which this host (Robolectric, with no store app) does not have.
 * It answers every purchase unpaid, with the product and the payload it was asked for; only a test's own call to
 * setPaidForTest(true) makes it answer paid.
 */
package billing;

public class StoreBilling {
    private static boolean paidForTest;

    /** For tests only: the purchases that follow answer paid (true) or unpaid (false, the default). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** Buys the product sku for the order the payload describes; the listener hears whether it was paid. */
    public void purchase(String sku, String payload, PurchaseListener listener) {
        listener.onPurchaseFinished(paidForTest, sku, payload);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(boolean paid, String sku, String payload);
    }
}

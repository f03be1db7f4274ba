package games.my.mrgs.billing;

/** The same test with the new billing, which a remote config saved by an earlier run turns on. */
public class NewBillingSubscriptionTest extends GoogleBillingSubscriptionTest {
    @Override
    boolean newBilling() {
        return true;
    }
}

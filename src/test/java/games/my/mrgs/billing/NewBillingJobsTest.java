package games.my.mrgs.billing;

/** The same job with the new billing, which a remote config saved by an earlier run turns on. */
public class NewBillingJobsTest extends GoogleBillingJobsTest {
    @Override
    boolean newBilling() {
        return true;
    }
}

package games.my.mrgs.billing;

import androidx.annotation.NonNull;

/**
 * Base class of the MyGames billing.
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling {
    /**
     * Billing name of the MyGames billing.
     * Value is {@code my-games}.
     */
    public static final String BILLING_MY_GAMES = "my-games";

    /**
     * The shared instance of billing.
     */
    private volatile static MRGSMyGamesBilling instance;

    /**
     * Getting a shared copy of the billing.
     *
     * @return a {@link MRGSMyGamesBilling} instance
     */
    @NonNull
    public static MRGSMyGamesBilling getInstance() {
        // Same double-checked locking as MRGSBilling; the module's init casts the result to
        // MRGSMyGamesBillingImpl, so this must stay the concrete type.
        MRGSMyGamesBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSMyGamesBillingImpl();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }
}

/*
 * Callback contract for reporting billing errors, with a numeric code and an optional item id, and
 * named events; both carry the billing provider and optional extra info.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

public interface BillingEventListener {

    void onError(int errorCode, @NonNull String billingProvider, @Nullable String itemId, @Nullable MRGSMap additionalInfo);

    void onEvent(@NonNull String eventName, @NonNull String billingProvider, @Nullable MRGSMap additionalInfo);

}

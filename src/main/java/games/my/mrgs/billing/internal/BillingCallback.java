/*
 * Generic callback that receives either a billing error or a successful result of type T.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;

public interface BillingCallback<T> {

    void onError(MRGSBillingError error);

    void onSuccess(T list);

}

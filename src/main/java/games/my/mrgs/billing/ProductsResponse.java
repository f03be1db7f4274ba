/*
 * Holds the result of a product request: either the loaded products with unavailable SKUs, or an
 * error, with isError telling which. The list constructor copies both collections. The error
 * constructor leaves both lists null.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class ProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    private ArrayList<MRGSBillingProduct> validItems;
    private ArrayList<String> invalidItems;
    private MRGSError error;

    /**
     * Both arguments must be non-null; they are copied, so later changes to them do not reach this
     * response.
     */
    ProductsResponse(Collection<? extends MRGSBillingProduct> validItems, Collection<String> invalidItems) {
        this.validItems = new ArrayList<>(validItems);
        this.invalidItems = new ArrayList<>(invalidItems);
    }

    public static ProductsResponse of(Collection<? extends MRGSBillingProduct> validItems, Collection<String> invalidItems) {
        return new ProductsResponse(validItems, invalidItems);
    }

    @Override
    public final MRGSError getError() {
        return error;
    }

    @Override
    public final List<String> getInvalidItems() {
        // Returns the internal list itself, so changes made by a caller are visible to other
        // readers; it is null for an error response.
        return invalidItems;
    }

    @Override
    public final List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    /**
     * True only for responses built through the error constructor with a non-null error.
     */
    @Override
    public final boolean isError() {
        return error != null;
    }

    public static ProductsResponse ofError(MRGSError error) {
        return new ProductsResponse(error);
    }

    ProductsResponse(MRGSError error) {
        this.error = error;
    }
}

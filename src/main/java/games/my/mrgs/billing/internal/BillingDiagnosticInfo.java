/*
 * Records which billing entry points were called and turns those three flags into an integration
 * report and a list of advice lines. The mark methods only ever set a flag to true, so the report
 * shows whether each call happened at least once.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class BillingDiagnosticInfo extends DiagnosticInfo {

    private boolean restoreTransactionsCalled;
    private boolean loadProductsCalled;
    private boolean buyItemCalled;


    private BillingDiagnosticInfo() {
    }

    public final void markBuyItemCalled(){
        buyItemCalled = true;
    }

    public final void markLoadProductsCalled(){
        loadProductsCalled = true;
    }

    public final void markRestoreTransactionsCalled(){
        restoreTransactionsCalled = true;
    }


    /**
     * No billing settings are reported, which is why getSettingsInfo returns an empty string.
     */
    @Override
    public final boolean hasSettings() {
        return false;
    }


    @Override
    public final String getSettingsInfo() {
        return "";
    }


    /**
     * Builds a block such as "MRGSBilling{\n\tisEnabled: true\n\t...}". isEnabled is always
     * printed as true, and each flag gets one line.
     */
    @Override
    public final String getIntegrationResult() {
        StringBuilder result = new StringBuilder();
        result.append("MRGSBilling{").append("\n\t").append("isEnabled: ").append(true).append("\n\t");
        result.append("isLoadProductsCalled: ").append(loadProductsCalled).append("\n\t");
        result.append("isBuyProductCalled: ").append(buyItemCalled).append("\n\t");
        result.append("isRestoreTransactionsCalled: ").append(restoreTransactionsCalled).append("\n}");

        return result.toString();
    }

    /**
     * Appends one advice line for each flag that is still false. When all three calls were marked,
     * the result is the empty string.
     */
    @Override
    public final String getRecommendations() {
        String result = "";

        if (loadProductsCalled == false) {
            result += "If You are using MRGS Billing API, please call requestProductsInfo() method to load information about bank products.\n";
        }
        if (buyItemCalled == false) {
            result += "If You are using MRGS Billing API, please call buyItem (or purchaseProduct() in Unity) method to make a purchase.\n";
        }
        if (restoreTransactionsCalled == false) {
            result += "If You are using MRGS Billing API, please call restoreTransaction (or restorePurchase in Unity) method to restore uncompleted billing transactions on application start.\n";
        }
        return result;
    }

}

package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;

public final class ProductTypeParser {

    /** Maps a product type name to its numeric type, or -1 if it is unknown. */
    public static int parse(String productType) {
        final int type;
        // Maps to the numeric product types: consumable 0, non-consumable 1, subscription 2.
        switch (productType) {
            case "cons":
                type = 0;
                break;
            case "subs":
                type = 2;
                break;
            case "noncons":
                type = 1;
                break;
            default:
                MRGSLog.d("n unknown product type: " + productType);
                type = -1;
        }
        return type;
    }

}

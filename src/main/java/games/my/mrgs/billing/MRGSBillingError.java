/*
 * Describes billing failures as MRGSError values that pair a store domain string with one of seven
 * integer codes. The constructor is private, so every instance comes from a static factory that
 * fixes the domain. There is one factory per store, plus deprecated legacy factories that build
 * errors the same way, and an MRGS-domain factory that createUserUnknownError builds on. Callers
 * tell the source of a failure by its domain and its kind by its code.
 */
package games.my.mrgs.billing;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("ALL")
public final class MRGSBillingError extends MRGSError {

    /**
     * IntDef with SOURCE retention is only checked by lint tooling. At runtime any int still
     * reaches the constructor.
     */
    @IntDef({UnknownError, InnerError, PurchasesAreUnavailableForUser, InvalidProductIdentifier, DiscountSignatureRequestFailed, ValidationFailed_PurchaseIsInvalid, ValidationIsPending_ServerUnreachable})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
    }

    /**
     * Codes run from 0 to 6 in order; changing a value changes what callers receive for the same
     * failure.
     */
    public static final int UnknownError = 0;
    public static final int InnerError = 1;
    public static final int PurchasesAreUnavailableForUser = 2;
    public static final int InvalidProductIdentifier = 3;
    public static final int DiscountSignatureRequestFailed = 4;
    /**
     * Codes 5 and 6 separate two cases. Code 5 is a server answer rejecting the purchase; code 6
     * is a receipt check whose upload failed, which therefore remains pending.
     */
    public static final int ValidationFailed_PurchaseIsInvalid = 5;
    public static final int ValidationIsPending_ServerUnreachable = 6;

    //google
    public static final String GOOGLE_DOMAIN = "com.google";
    /**
     * Each domain string names the store an error came from and is fixed by the factory that uses
     * it.
     */
    public static final String AMAZON_DOMAIN = "com.amazon";
    public static final String SAMSUNG_DOMAIN = "com.samsung";
    public static final String ONE_STORE_DOMAIN = "com.gaa";
    public static final String MY_GAMES_DOMAIN = "my.games";
    //huawei
    public static final String HUAWEI_DOMAIN = "com.huawei";
    //facebook
    public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";

    /**
     * The parameter order differs from the superclass: text comes before code here, and the super
     * call reorders them as domain, code, text.
     */
    private MRGSBillingError(@NonNull String domain, @NonNull String errorText, @ErrorCode int errorCode) {
        super(domain, errorCode, errorText);
    }


    @NonNull
    public static MRGSBillingError createGoogleError(@ErrorCode int errorCode, @NonNull String errorText) {
        return new MRGSBillingError(GOOGLE_DOMAIN, errorText, errorCode);
    }

    @NonNull
    @Deprecated
    public static MRGSBillingError createLegacyGoogleError(@ErrorCode int errorCode, @NonNull String errorText) {
        // Builds exactly what createGoogleError builds.
        return new MRGSBillingError(GOOGLE_DOMAIN, errorText, errorCode);
    }

    @NonNull
    @Deprecated
    public static MRGSBillingError createLegacyHuaweiError(@ErrorCode int errorCode, @NonNull String errorText) {
        return new MRGSBillingError(HUAWEI_DOMAIN, errorText, errorCode);
    }

    @NonNull
    public static MRGSBillingError createOneStoreError(@ErrorCode int errorCode, @NonNull String errorText) {
        return new MRGSBillingError(ONE_STORE_DOMAIN, errorText, errorCode);
    }

    @NonNull
    @Deprecated
    public static MRGSBillingError createLegacySamsungError(@ErrorCode int errorCode, @NonNull String errorText) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, errorText, errorCode);
    }

    @NonNull
    public static MRGSBillingError createFacebookCloudError(@ErrorCode int errorCode, @NonNull String errorText) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, errorText, errorCode);
    }

    @NonNull
    @Deprecated
    public static MRGSBillingError createLegacyFacebookCloudError(@ErrorCode int errorCode, @NonNull String errorText) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, errorText, errorCode);
    }

    @NonNull
    public static MRGSBillingError createMyGamesError(@ErrorCode int errorCode, @NonNull String errorText) {
        return new MRGSBillingError(MY_GAMES_DOMAIN, errorText, errorCode);
    }

    @NonNull
    public static MRGSBillingError createMrgsError(@ErrorCode int errorCode, @NonNull String errorText) {
        // Uses MRGSError.MRGS_DOMAIN instead of a store domain, for errors the library itself
        // raises, such as the unknown-user case below.
        return new MRGSBillingError(MRGSError.MRGS_DOMAIN, errorText, errorCode);
    }

    /**
     * Creates the error reported when the current user is unknown and payment is not available.
     */
    @NonNull
    public static MRGSBillingError createUserUnknownError() {
        // Code 2 under the MRGS domain with a fixed message, so every call yields the same domain,
        // code and text.
        return createMrgsError(
                MRGSBillingError.PurchasesAreUnavailableForUser,
                "[MRGS] BuyItem: current user is unknown! "
                        + "Payment is not available! "
                        + "See more https://docs.example/Doc/en/payments/integration/base/#bank-user"
        );
    }
}

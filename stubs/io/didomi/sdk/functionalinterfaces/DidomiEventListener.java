// Stands in for the Didomi consent SDK's event listener interface (not served by any registry).
package io.didomi.sdk.functionalinterfaces;

/**
 * Events of the consent service; every method does nothing unless overridden.
 */
public interface DidomiEventListener {

    default void onReady() {}

    default void onError(String message) {}

    default void consentChanged() {}

    default void showNotice() {}

    default void hideNotice() {}

    default void showPreferences() {}

    default void hidePreferences() {}
}

package games.my.mrgs.billing.internal;

/**
 * Marker interface.
 */
public interface BillingMarker {
}

// Stands in for the Didomi consent SDK's event listener class (not served by any registry).
package io.didomi.sdk.events;

import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

/**
 * A listener to subclass, overriding only the events wanted.
 */
public class EventListener implements DidomiEventListener {
}

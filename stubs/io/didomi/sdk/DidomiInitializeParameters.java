// Stands in for the Didomi consent SDK's initialize parameters (not served by any registry).
package io.didomi.sdk;

public class DidomiInitializeParameters {

    public final String apiKey;

    public DidomiInitializeParameters(String apiKey) {
        this.apiKey = apiKey;
    }
}

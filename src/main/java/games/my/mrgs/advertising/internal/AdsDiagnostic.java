/*
 * Counts loadContent and showContent calls with atomic counters, so any thread can bump them. It
 * reports both counts as the integration check's text.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Integration report of the adverts: how often content was requested and shown.
 */
final class AdsDiagnostic extends DiagnosticInfo {
    private final AtomicInteger loads = new AtomicInteger();
    private final AtomicInteger shows = new AtomicInteger();

    private AdsDiagnostic() {
    }

    void loadContent() {
        loads.incrementAndGet();
    }

    void showContent() {
        shows.incrementAndGet();
    }

    @Override
    public String getIntegrationResult() {
        // For example, two loads and one show give "MRGSAdvertising: loadContent called 2 times,
        // showContent called 1 times".
        return "MRGSAdvertising: loadContent called " + loads.get() + " times, showContent called " + shows.get() + " times";
    }
}

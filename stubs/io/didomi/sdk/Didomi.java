// Stands in for the Didomi consent SDK (io.didomi.sdk.Didomi), which no registry serves.
// Consent lives in memory: it starts "none given", and is required when the service locates the
// user (userCountry) in the EU/EEA, the UK or Switzerland; the notice and the preferences screens
// record the user's choice.
package io.didomi.sdk;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.UserStatus;

public class Didomi {

    static final List<String> PURPOSES = Arrays.asList(
            "cookies", "create_ads_profile", "select_personalized_ads", "measure_ad_performance");
    static final List<String> SENSITIVE_PURPOSES = Arrays.asList("precise_geolocation");
    static final List<String> VENDORS = Arrays.asList("analytics_vendor", "ads_vendor");
    static final List<String> CONSENT_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    /** Stand-in setting: where the consent service locates the user (two-letter code). */
    public static volatile String userCountry = "DE";

    private static final Didomi instance = new Didomi();

    private final List<DidomiEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> readyCallbacks = new ArrayList<>();
    private final Set<String> enabledPurposes = new LinkedHashSet<>();
    private final Set<String> disabledPurposes = new LinkedHashSet<>();
    private final Set<String> enabledVendors = new LinkedHashSet<>();
    private final Set<String> disabledVendors = new LinkedHashSet<>();
    private boolean ready = false;
    private boolean choiceMade = false;

    public static Didomi getInstance() {
        return instance;
    }

    public void initialize(Application application, DidomiInitializeParameters parameters) {
        if (parameters == null || parameters.apiKey == null || parameters.apiKey.isEmpty()) {
            for (DidomiEventListener listener : listeners) {
                listener.onError("The API key is missing");
            }
            return;
        }
        // Readiness is set at once, on the calling thread, and the listeners and queued callbacks
        // run before initialize returns; the real SDK loads its configuration in the background
        // and reports readiness later.
        ready = true;
        for (DidomiEventListener listener : listeners) {
            listener.onReady();
        }
        List<Runnable> callbacks = new ArrayList<>(readyCallbacks);
        readyCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Runs the callback now when ready, else once initialization has finished.
     */
    public void onReady(Runnable callback) {
        if (ready) {
            callback.run();
        } else {
            readyCallbacks.add(callback);
        }
    }

    public void addEventListener(DidomiEventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(DidomiEventListener listener) {
        listeners.remove(listener);
    }

    public UserStatus getUserStatus() {
        checkReady();
        return new UserStatus(new UserStatus.Ids(enabledPurposes, disabledPurposes),
                new UserStatus.Ids(enabledVendors, disabledVendors));
    }

    public boolean isConsentRequired() {
        checkReady();
        return CONSENT_COUNTRIES.contains(userCountry);
    }

    public boolean shouldConsentBeCollected() {
        return isConsentRequired() && !choiceMade;
    }

    public boolean shouldUserStatusBeCollected() {
        return shouldConsentBeCollected();
    }

    /**
     * Shows the consent notice on the activity when consent is still to be collected.
     */
    public void setupUI(FragmentActivity activity) {
        onReady(() -> {
            if (shouldConsentBeCollected()) {
                ConsentDialog.newInstance(null).show(activity.getSupportFragmentManager(), "didomi_notice");
                notifyEach(DidomiEventListener::showNotice);
            }
        });
    }

    /**
     * Shows the preferences: the vendors for "vendors", the sensitive purposes for "spi", else the
     * purposes.
     */
    public void showPreferences(FragmentActivity activity, String view) {
        checkReady();
        ConsentDialog.newInstance(view == null ? "purposes" : view)
                .show(activity.getSupportFragmentManager(), "didomi_preferences");
        notifyEach(DidomiEventListener::showPreferences);
    }

    private void checkReady() {
        if (!ready) {
            // Calls made before the SDK is ready throw IllegalStateException in this stub; the
            // real SDK throws its own DidomiNotReadyException instead.
            throw new IllegalStateException("Didomi SDK is not ready");
        }
    }

    private void setAll(boolean agree) {
        List<String> purposes = new ArrayList<>(PURPOSES);
        purposes.addAll(SENSITIVE_PURPOSES);
        for (String id : purposes) {
            record(enabledPurposes, disabledPurposes, id, agree);
        }
        for (String id : VENDORS) {
            record(enabledVendors, disabledVendors, id, agree);
        }
        choiceMade = true;
        notifyEach(DidomiEventListener::consentChanged);
    }

    private void setChoices(String view, List<String> ids, boolean[] checked) {
        boolean vendors = "vendors".equals(view);
        for (int i = 0; i < ids.size(); i++) {
            if (vendors) {
                record(enabledVendors, disabledVendors, ids.get(i), checked[i]);
            } else {
                record(enabledPurposes, disabledPurposes, ids.get(i), checked[i]);
            }
        }
        choiceMade = true;
        notifyEach(DidomiEventListener::consentChanged);
    }

    private static void record(Set<String> enabled, Set<String> disabled, String id, boolean agree) {
        (agree ? enabled : disabled).add(id);
        (agree ? disabled : enabled).remove(id);
    }

    private interface Event {
        void send(DidomiEventListener listener);
    }

    private void notifyEach(Event event) {
        for (DidomiEventListener listener : listeners) {
            event.send(listener);
        }
    }

    /**
     * The notice (no view) with agree/disagree buttons, or the preferences of one view with a
     * checkbox per item and a save button.
     */
    public static class ConsentDialog extends DialogFragment {

        static ConsentDialog newInstance(String view) {
            ConsentDialog dialog = new ConsentDialog();
            Bundle args = new Bundle();
            args.putString("view", view);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Didomi didomi = Didomi.getInstance();
            final String view = requireArguments().getString("view");
            setCancelable(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            if (view == null) {
                return builder.setTitle("Your privacy")
                        .setMessage("We and our partners use data for ads and measurement. Do you agree?")
                        .setPositiveButton("Agree", (d, which) -> didomi.setAll(true))
                        .setNegativeButton("Disagree", (d, which) -> didomi.setAll(false))
                        .create();
            }
            final List<String> ids = "vendors".equals(view) ? VENDORS
                    : "spi".equals(view) ? SENSITIVE_PURPOSES : PURPOSES;
            final Set<String> enabled = "vendors".equals(view) ? didomi.enabledVendors : didomi.enabledPurposes;
            final boolean[] checked = new boolean[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                checked[i] = enabled.contains(ids.get(i));
            }
            return builder.setTitle("Preferences")
                    .setMultiChoiceItems(ids.toArray(new String[0]), checked, (d, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton("Save", (d, which) -> didomi.setChoices(view, ids, checked))
                    .create();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            String view = getArguments() == null ? null : getArguments().getString("view");
            Didomi.getInstance().notifyEach(view == null ? DidomiEventListener::hideNotice : DidomiEventListener::hidePreferences);
        }
    }
}

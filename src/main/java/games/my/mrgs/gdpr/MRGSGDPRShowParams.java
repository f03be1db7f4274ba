/*
 * Mutable options for one agreement show: custom asset file names per show reason, a COPPA flag, a
 * localization, background colour, external-link handling and whether advertising consent is
 * asked. File names start null, the background is opaque white, and every flag is off. copy
 * returns a new object with the same field values, so one set of options can be changed without
 * affecting another, though the localization object is shared.
 */
package games.my.mrgs.gdpr;

import android.graphics.Color;

/**
 * Options of one showAgreement call: agreement files per reason, look and behaviour of the dialog.
 */
public class MRGSGDPRShowParams {

    /**
     * Used for INITIAL. When null or empty, findSuitableXmlFile falls back to the bundled
     * "mrgsgdpr_initial" page.
     */
    private String initialAgreementFile;
    /**
     * Used for VERSION_UPDATE, with the bundled "mrgsgdpr_update" page as the fallback.
     */
    private String updateAgreementFile;
    /**
     * Used for PUBLISHER_UPDATE. It falls back to the same bundled update page as version updates.
     */
    private String publisherUpdateFile;
    private boolean automaticCOPPAFlowEnabled = false;
    private MRGSGDPRLocalization localization;
    private int backgroundColor = Color.WHITE;
    private boolean externalLinksInWebViewAllowed = false;
    /**
     * Affects only the bundled fallback pages. When set and advertising isn't yet accepted, the
     * "_ads" variant is chosen, for example "mrgsgdpr_initial_ads.html".
     */
    private boolean withAdvertising = false;

    public MRGSGDPRShowParams copy() {
        MRGSGDPRShowParams copy = new MRGSGDPRShowParams();
        copy.initialAgreementFile = initialAgreementFile;
        copy.updateAgreementFile = updateAgreementFile;
        copy.publisherUpdateFile = publisherUpdateFile;
        copy.automaticCOPPAFlowEnabled = automaticCOPPAFlowEnabled;
        // Both copies refer to the same localization instance.
        copy.localization = localization;
        copy.backgroundColor = backgroundColor;
        copy.externalLinksInWebViewAllowed = externalLinksInWebViewAllowed;
        copy.withAdvertising = withAdvertising;
        return copy;
    }

    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    public void setInitialAgreementFile(String fileName) {
        initialAgreementFile = fileName;
    }

    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    public void setUpdateAgreementFile(String fileName) {
        updateAgreementFile = fileName;
    }

    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public void setPublisherUpdateFile(String fileName) {
        publisherUpdateFile = fileName;
    }

    public boolean isAutomaticCOPPAFlowEnabled() {
        return automaticCOPPAFlowEnabled;
    }

    public void setAutomaticCOPPAFlowEnabled(boolean enabled) {
        automaticCOPPAFlowEnabled = enabled;
    }

    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(MRGSGDPRLocalization localization) {
        this.localization = localization;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Each component is 0 to 255, and alpha is fixed at 255. For example, (255, 0, 0) gives opaque
     * red 0xFFFF0000.
     */
    public void setBackgroundColor(int red, int green, int blue) {
        backgroundColor = Color.rgb(red, green, blue);
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        // Each component is 0 to 1, scaled by 255 and rounded. Alpha 0.5 becomes round(127.5) =
        // 128, so (1, 1, 1, 0.5) gives 0x80FFFFFF.
        backgroundColor = Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    public boolean isExternalLinksInWebViewAllowed() {
        return externalLinksInWebViewAllowed;
    }

    public void setUseWebViewForExternalLinks(boolean value) {
        externalLinksInWebViewAllowed = value;
    }

    /**
     * When set, the agreement page also asks for advertising consent.
     */
    public void withAdvertising(boolean value) {
        withAdvertising = value;
    }

    public boolean isWithAdvertising() {
        return withAdvertising;
    }
}

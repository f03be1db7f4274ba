package games.my.mrgs.gdpr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of mrgsgdpr_langs.json: a language code and the texts of the agreement page.
 */
public class MRGSGDPRLocalization {

    private final JSONObject json;
    private final String language;

    public MRGSGDPRLocalization(JSONObject json) throws JSONException {
        // getString throws JSONException when "language" is missing, so every instance has a
        // language.
        this.language = json.getString("language");
        // Rebuilt from its text, so later changes to the passed object do not show up here.
        this.json = new JSONObject(json.toString());
    }

    public String getLanguage() {
        return language;
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return "MRGSGDPRLocalization{" + language + "}";
    }
}

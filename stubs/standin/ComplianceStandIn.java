package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The server's compliance answers (path compliance/&lt;projectId&gt;) on a {@link MRGSServerStandIn}.
 * It keeps each project's agreement as the console would (version, time, publisher) and the
 * country the server places its clients in; the answer for a request is computed from the
 * project it names and that country: GDPR for EU/EEA countries, PIPA for Korea, CCPA for the US.
 */
public final class ComplianceStandIn {

    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    /** One project's agreement as set on the console. */
    public static final class Project {
        public int agreementVersion = 1;
        public long agreementTime = 0;
        public String publisher = "";
        public int publisherAgreementVersion = 0;
    }

    private final Map<String, Project> projects = new ConcurrentHashMap<>();
    /** Where the server locates the clients that call it (two-letter code). */
    public volatile String clientCountry = "DE";

    private ComplianceStandIn() {
    }

    /** Answers compliance requests on server; the server's application is a project from the start. */
    public static ComplianceStandIn register(MRGSServerStandIn server) {
        ComplianceStandIn compliance = new ComplianceStandIn();
        compliance.project(server.app().appId);
        server.onPath("compliance/", compliance::answer);
        return compliance;
    }

    /** The project's console entry, created when missing. */
    public Project project(String projectId) {
        return projects.computeIfAbsent(projectId, id -> new Project());
    }

    private JSONObject answer(MRGSServerStandIn.Request request) throws Exception {
        String projectId = request.path.substring("compliance/".length());
        Project project = projects.get(projectId);
        if (project == null) {
            throw new MRGSServerStandIn.HttpError(404, "unknown project " + projectId);
        }
        String country = clientCountry;
        JSONObject response = new JSONObject()
                .put("country", country)
                .put("isUnderGDPR", GDPR_COUNTRIES.contains(country))
                .put("isUnderPIPA", "KR".equals(country))
                .put("isUnderCCPA", "US".equals(country))
                .put("agreementVersion", project.agreementVersion)
                .put("agreementTime", project.agreementTime)
                .put("publisher", project.publisher)
                .put("publisherAgreementVersion", project.publisherAgreementVersion);
        return new JSONObject().put("response", response);
    }
}

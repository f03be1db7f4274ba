package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Stands in for Facebook's login screen (the SDK's FacebookActivity and the pages it shows): it
 * answers the SDK's login request with a token from the Graph stand-in for the account a test's
 * own call chose with {@link #choose}, or with a cancel when none was chosen; and it answers the
 * app request dialog of the player logged in, recording the request on the Graph stand-in.
 */
public final class FacebookLoginStandIn {
    private final FacebookGraphStandIn graph;
    private volatile String chosen;

    public FacebookLoginStandIn(FacebookGraphStandIn graph) {
        this.graph = graph;
    }

    /** The account the user logs in with on the next login screen; null cancels it. */
    public void choose(String userId) {
        chosen = userId;
    }

    /** What the screen started with request gives back to the activity that started it. */
    public Instrumentation.ActivityResult answer(Intent request) throws Exception {
        Bundle login = request.getBundleExtra("com.facebook.LoginFragment:Request");
        if (login == null) {
            return answerDialog(request);
        }
        LoginClient.Request loginRequest = login.getParcelable("request");
        String userId = chosen;
        chosen = null;
        LoginClient.Result result;
        if (userId == null) {
            result = LoginClient.Result.createCancelResult(loginRequest, "User canceled log in.");
        } else {
            AccessToken token = new AccessToken(graph.issueToken(userId), loginRequest.getApplicationId(), userId,
                    loginRequest.getPermissions(), null, null, AccessTokenSource.WEB_VIEW,
                    new Date(System.currentTimeMillis() + 3_600_000L), new Date(), null, "facebook");
            result = LoginClient.Result.createTokenResult(loginRequest, token);
        }
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", result);
        return new Instrumentation.ActivityResult(userId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** The app request dialog: sends to the recipients given, or to every friend when none are. */
    private Instrumentation.ActivityResult answerDialog(Intent request) throws Exception {
        // The web dialog's arguments: its action and the dialog's own params.
        Bundle args = NativeProtocol.getMethodArgumentsFromIntent(request).getBundle("params");
        AccessToken token = AccessToken.getCurrentAccessToken();
        String from = token == null ? null : graph.userOf(token.getToken());
        if (from == null) {
            Intent error = NativeProtocol.createProtocolResultIntent(request, null,
                    new com.facebook.FacebookException("Not logged in"));
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, error);
        }
        String to = args.getString("to", "");
        // With no "to" given, the request goes to every friend at once, while Facebook's real
        // dialog lets the user pick the recipients.
        List<String> recipients = to.isEmpty() ? graph.friendsOf(from) : new ArrayList<>(Arrays.asList(to.split(",")));
        Bundle results = new Bundle();
        results.putString("request", graph.sendRequest(from, args.getString("message"), recipients));
        for (int i = 0; i < recipients.size(); i++) {
            results.putString("to[" + i + "]", recipients.get(i));
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(request, results, null));
    }
}

// Stands in for ONE store's GaaSignInClient (not served): no player is signed in, so the sign-in
// flow answers unsuccessful.
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;

public class GaaSignInClient {

    public interface OnAuthListener {
        void onResponse(SignInResult result);
    }

    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        listener.onResponse(new SignInResult(false));
    }
}

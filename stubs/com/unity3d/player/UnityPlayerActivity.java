// Stands in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which no registry
// serves: a plain activity whose content is one focusable view that takes the focus, as the player
// view does; it runs no game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        setContentView(view);
        view.requestFocus();
    }
}

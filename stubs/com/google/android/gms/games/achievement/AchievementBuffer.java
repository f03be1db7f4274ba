// Stands in for the Google Play Games AchievementBuffer (not served): loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> items;

    public AchievementBuffer(List<Achievement> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Achievement get(int position) {
        return items.get(position);
    }

    /** Frees the loaded entries; the buffer is empty afterwards. */
    public void release() {
        items.clear();
    }
}

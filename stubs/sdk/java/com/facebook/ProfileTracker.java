// Stand-in for the Facebook SDK's com.facebook.ProfileTracker: tracks from construction until stopTracking().
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {

    private static final List<ProfileTracker> trackers = new ArrayList<>();

    public ProfileTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /**
     * The SDK also has startTracking and isTracking; here a stopped tracker stays stopped.
     */
    public void stopTracking() {
        trackers.remove(this);
    }

    static void notifyChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}

// Stand-in for the Facebook SDK's com.facebook.Profile (only what this project calls).
package com.facebook;

public class Profile {

    private static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /** Sets the current profile and tells every live ProfileTracker. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        ProfileTracker.notifyChanged(old, profile);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

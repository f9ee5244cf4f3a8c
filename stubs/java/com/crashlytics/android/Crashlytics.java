// Stand-in for the Crashlytics crash-reporting kit: it keeps nothing and reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }

    public static void setString(String key, String value) {
    }

    public static class Builder {
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}

// Stand-in for the Avocarrot ad SDK's settings entry point. The settings change nothing, since the
// stand-in delivers no ad.
package com.avocarrot.sdk;

public class Avocarrot {

    public static void setTestMode(boolean testMode) {
    }

    public static void hasConsent(boolean consent) {
    }
}

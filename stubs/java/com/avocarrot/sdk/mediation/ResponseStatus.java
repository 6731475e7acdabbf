// Stand-in for the Avocarrot ad SDK's ResponseStatus: the outcome reported for a failed ad load.
package com.avocarrot.sdk.mediation;

public enum ResponseStatus {
    NO_FILL
}

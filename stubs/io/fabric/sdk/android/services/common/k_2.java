package io.fabric.sdk.android.services.common;

/**
 * Stand-in for the Fabric SDK's type handed to a ResponseParser with the JSON it parses, outside
 * code that can't be had; app.net only names it.
 */
public interface k_2 {
}

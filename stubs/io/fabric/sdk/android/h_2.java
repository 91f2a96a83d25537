package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK's kit type (a component of the SDK that makes calls), outside code
 * that can't be had; app.net only passes it along.
 */
public interface h_2 {
}

// Stand-in (stubs/) for Fabric, a crash-reporting service that can't be had: a part that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}

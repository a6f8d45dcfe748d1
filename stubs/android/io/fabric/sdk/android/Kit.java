// Stand-in for the Fabric SDK kit base type (retired crash-reporting service, not rebuilt): a plain marker
// for the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}

// Stand-in for Fabric's Kit (io.fabric.sdk.android), the base type of the kits Fabric starts.
// The Fabric service can't be had here, so this is a plain stand-in.
package io.fabric.sdk.android;

/**
 * Empty, unlike Fabric's Kit, which declares abstract methods.
 */
public abstract class Kit {
}

// Stand-in for the Avocarrot ad SDK's NativeAssets, the content of a loaded native ad. The
// stand-in never loads one.
package com.avocarrot.sdk.nativeassets.model;

public interface NativeAssets {

    String getTitle();

    String getText();

    String getCallToAction();

    Image getIcon();

    AdChoice getAdChoice();
}

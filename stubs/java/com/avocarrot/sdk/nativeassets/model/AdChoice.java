// Stand-in for the Avocarrot ad SDK's AdChoice, the privacy badge of a loaded native ad. The
// stand-in never loads one.
package com.avocarrot.sdk.nativeassets.model;

public interface AdChoice {

    Image getIcon();

    String getIconCaption();
}

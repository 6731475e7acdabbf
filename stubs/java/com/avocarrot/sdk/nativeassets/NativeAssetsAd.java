// Stand-in for the Avocarrot ad SDK's NativeAssetsAd: a native ad that never loads, so nothing is
// ever registered on it.
package com.avocarrot.sdk.nativeassets;

import android.view.View;

import java.util.List;

public class NativeAssetsAd {

    NativeAssetsAd() {
    }

    public void registerViewsForClick(List<View> views) {
    }

    public void registerAdChoiceViewForClick(View view) {
    }

    public void registerViewForImpression(View view) {
    }

    public void destroy() {
    }
}

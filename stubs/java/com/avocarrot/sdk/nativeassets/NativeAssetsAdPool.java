// Stand-in for the Avocarrot ad SDK's NativeAssetsAdPool. It never delivers an ad: each load is
// reported as failed (no fill) to the given callback on the main thread.
package com.avocarrot.sdk.nativeassets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.avocarrot.sdk.mediation.ResponseStatus;
import com.avocarrot.sdk.nativeassets.listeners.NativeAssetsAdCallback;

public class NativeAssetsAdPool {

    public static NativeAssetsAd load(Context context, String placementId, NativeAssetsConfig.Builder config,
                                      final NativeAssetsAdCallback callback) {
        final NativeAssetsAd ad = new NativeAssetsAd();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAdFailed(ad, ResponseStatus.NO_FILL);
            }
        });
        return ad;
    }
}

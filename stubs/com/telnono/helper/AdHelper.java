// Stand-in for the ad service (banner and interstitials), which is not rebuilt here: it holds only
// the calls that Editor makes, so that they run, and shows no ads.
package com.telnono.helper;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdHelper {
    public static final int ACTION_AD_ONLY = 0;
    private static AdHelper _Instance;

    public static AdHelper getInstance(Context context) {
        if (_Instance == null) {
            _Instance = new AdHelper();
        }
        return _Instance;
    }

    public void addAdMobBanner(RelativeLayout layout) {
    }

    public void showInterstitalForActionName(String actionName) {
    }

    public void onReload(int action) {
    }

    public void onStop() {
    }
}

package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/*
 * 当前应用版本的信息。
 */
public class CurrentAppVersion {

    private static final String TAG = "CurrentAppVersion";

    // 渠道号，来自AndroidManifest.xml中application的meta-data "market_code"
    public static int getMarketCode(Context ctx) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            return ai.metaData.getInt("market_code");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMarketCode(): NameNotFoundException");
            return 0;
        }
    }
}

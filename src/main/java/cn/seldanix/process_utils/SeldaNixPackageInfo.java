package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/*
 * 本应用的包信息。
 */
public class SeldaNixPackageInfo {

    public static PackageInfo getSelfPackageInfo(Context ctx) throws PackageManager.NameNotFoundException {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }
}

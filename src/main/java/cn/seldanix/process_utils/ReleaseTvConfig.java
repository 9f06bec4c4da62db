/*
 * Holds the browser's runtime settings, parsed from one JSON text that comes from a bundled asset,
 * from private SharedPreferences or from a server reply. A single shared instance is built lazily
 * by getConfig; its constructor decides whether the asset or the stored copy is used by comparing
 * the stored APK stamp with the current package's version code and install time. loadEachConfigure
 * is the one parser: every source goes through it, and only a successful parse updates the
 * remembered raw JSON. updateFromWeb runs a fetch on a background thread and persists an accepted
 * reply for later loads.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 存储游览器配置参数的类，配置来自assets、SharedPreferences或服务器。
 */
public class ReleaseTvConfig {

    private static final String TAG = "ReleaseTvConfig";
    public static final String CONFIG_FILE = "seldanix_tv_config.json";

    /**
     * Shared instance, created on the first getConfig call and kept for the life of the process.
     */
    private static ReleaseTvConfig mCurrentConfig = null;
    private SharedPreferences mPrefs = null;
    /**
     * Raw text of the last JSON that parsed successfully; it stays "{}" until then, and it is what
     * gets saved to preferences and compared against server replies.
     */
    private String mConfigWholeJSON = "{}";
    /**
     * Package stamp "versionCode-lastUpdateTime" set by checkResourceTimestamp and saved next to
     * the JSON, so reinstalling or upgrading the APK forces a reread of the asset.
     */
    private String mApkTimeStamp = "";
    /**
     * Set before the worker thread starts and cleared when it ends, so a second updateFromWeb call
     * made meanwhile is skipped.
     */
    private static boolean mUnderUpdating = false;

    private final String CFG_WHOLEJSON = "WholeJson";
    private final String CFG_APK_TIMESTAMP = "ApkTimeStamp";

    public String mHomePageUrl = "";
    public String mManufacture = "unknown";
    public String mDeviceName = "unknown";
    public String mAutoUpdatePath ="";
    public boolean mDownloadEnable = false;
    public String mSystemJsLocation = "";
    public boolean mUseAdotFor3rdWebSite = false;//是否用Adot统计第三方网站
    public boolean mUseLocalHomePage = false;//是否使用本地主页
    public boolean mDisableDiffUpgrade = false;//禁止差分升级
    public String mProductionMode = "browser";//游览器模式
    public boolean mHasTitleBar = true;//是否有标题栏
    public boolean mNeedsAddressBar = true;//是否有地址栏
    public String mAdvertisingJsonUrl=null;//广告数据地址
    public String mTitle = "";//应用名称
    public boolean mShowMenuBtn = true;//是否显示菜单按钮
    public boolean mShowHelpBtn= true;//是否显示帮助按钮
    public int mTitleFontSize = 0;//应用名称的字体大小
    public String mGameDownloadUrl="http://download.vendor.example/Release/game/";
    public String mMoretvDownloadUrl="http://pic.partner.example/download/channel/PartnerApp.apk";

		private Context mContext;

    /**
     * Keeps only the application context, so the long-lived singleton does not keep the caller's
     * context reachable.
     */
    private ReleaseTvConfig(Context ctx){
        mContext = ctx.getApplicationContext();
        loadToMemory();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static ReleaseTvConfig getConfig(Context ctx) {
        if (mCurrentConfig == null) {
            mCurrentConfig = new ReleaseTvConfig(ctx);
        }
        return mCurrentConfig;
    }

    public String getConfigJSONString() {
        return mConfigWholeJSON;
    }
    /**
     * Joins the Build fields with dashes and returns them unchanged if they already contain the
     * configured device name, otherwise prefixes that name. For example, with name "Acme",
     * "Acme-X1-..." is returned as is, while "Other-X1-..." becomes "Acme-Other-X1-...".
     */
    public static String getRealDeviceName(Context ctx){
        ReleaseTvConfig tv_config = getConfig(ctx);
        String full_name = Build.MANUFACTURER+"-"+ Build.MODEL +"-"+Build.BRAND+"-"+Build.PRODUCT+"-"+Build.DEVICE+"-"+Build.ID;
        String config_name = tv_config.mDeviceName;
        if(full_name == null || full_name.isEmpty()){
            return config_name + "-" + full_name;
        }
        if(full_name.contains(config_name))
        {
            return full_name;
        }
        else
        {
            return config_name + "-" + full_name;
        }
    }

    /**
     * Returns at once; the fetch, parse and save happen on a new thread.
     */
    public static void updateFromWeb(final Context ctx, final String timestamp, final String token){
        if(mUnderUpdating)
        {
            Log.w(TAG, "updateFromWeb(): updating already on the way");
            return;
        }
        mUnderUpdating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh instance is built here, reloading from preferences or assets, and the
                // reply is saved from it. The shared instance held by getConfig is not replaced,
                // so its in-memory fields keep their values.
                ReleaseTvConfig config_instance =new ReleaseTvConfig(ctx);
                config_instance.updateFromWebInternal(timestamp, token);
                mUnderUpdating = false;
            }
        }).start();
    }

    private void loadToMemory(){
        // Preferences must be open before readFromAssetIfNeed, which reads the stored stamp from
        // them.
        mPrefs = mContext.getApplicationContext().getSharedPreferences("seldanix_tv_config", Context.MODE_PRIVATE);
        // The stored JSON is used only when the stored stamp matches the current package.
        if(!readFromAssetIfNeed()){
            loadEachConfigure(mPrefs.getString(CFG_WHOLEJSON, null));
        }
    }

    /**
     * Returns true whenever the asset path was taken, even if the asset failed to parse, so the
     * caller then skips the stored copy. Preferences are rewritten only on a successful parse.
     */
    private boolean readFromAssetIfNeed(){
        boolean result = false;
        if(!checkResourceTimestamp())
        {
            String config_json = DiskIOUtils.getFromAssets(mContext, CONFIG_FILE);
            boolean load_success = loadEachConfigure(config_json);
            if (load_success) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(CFG_WHOLEJSON, mConfigWholeJSON);
                editor.putString(CFG_APK_TIMESTAMP, mApkTimeStamp);
                editor.apply();
            }
            result = true;
        }
        return result;
    }

    /**
     * homePage, manufacturer and autoUpdateUrl are required: a missing one makes getString throw,
     * the catch returns false, fields set before that point keep their new values, and
     * mConfigWholeJSON is left unchanged. Absent optional keys leave their fields as they were.
     */
    private boolean loadEachConfigure(String config_json_str){
        try {
            JSONObject config_json = new JSONObject(config_json_str);
            mHomePageUrl = config_json.getString("homePage");
            mManufacture = config_json.getString("manufacturer");
            // The device name is reset to the manufacturer on every successful load.
            mDeviceName = mManufacture;
            mAutoUpdatePath = config_json.getString("autoUpdateUrl");
            if(config_json.has("downloadIsEnable"))
            {
                if(config_json.getString("downloadIsEnable").equals("yes"))
                {
                    mDownloadEnable = true;
                }
                else
                {
                    mDownloadEnable = false;
                }
            }
            if(config_json.has("systemJsLocation"))
            {
                mSystemJsLocation = config_json.getString("systemJsLocation");
            }
            if(config_json.has("useLocalHomePage"))
            {
                // Any value other than "no", such as "yes" or "1", turns the local home page on.
                if(config_json.getString("useLocalHomePage").equals("no"))
                {
                    mUseLocalHomePage = false;
                }
                else
                {
                    mUseLocalHomePage = true;
                }
            }
            // This flag and the Adot flag below are only ever set to true here; a later config
            // cannot clear them within the same instance.
            if(config_json.optString("disableDiffUpgrade", "no").equals("yes"))
            {
                mDisableDiffUpgrade = true;
            }
            if(config_json.has("AllowAdotSdk") && config_json.getString("AllowAdotSdk").equals("yes"))
            {
                mUseAdotFor3rdWebSite = true;
            }
            mConfigWholeJSON = config_json_str;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Read configure failed.");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Flow: build the query, fetch without cache, require ajaxResult == "success", then parse
     * "info" and persist it only if it differs and loads cleanly.
     */
    private void updateFromWebInternal(String time_stamp, String token){
        int market_code = CurrentAppVersion.getMarketCode(mContext);
        String  web_api_url = "https://discovery.vendor.example"+"/config.php?vendor="+market_code+"&timestamp="+time_stamp+"&token="+token;
        String ajax_result = null;
        try {
            ajax_result = HttpCommunication.
                getFileStringFromServerNoCache(web_api_url);
            // The token value is masked before the URL is logged.
            Log.i(TAG, "updateFromWebInternal(): web_api_url="+web_api_url.replace("&token="+token, "&token=***"));
            Log.i(TAG, "updateFromWebInternal(): ajax_result="+ajax_result);
        }catch (Exception e)
        {
            Log.e(TAG, "updateFromWebInternal(): http failed");
            return;
        }

        if(ajax_result == null){
            Log.e(TAG, "updateFromWebInternal(): update failed");
            return;
        }else{
            try {
                JSONObject ajax_result_json = new JSONObject(ajax_result);
                String is_succeed = ajax_result_json.getString("ajaxResult");
                if(!is_succeed.equals("success"))
                {
                    Log.e(TAG, "updateFromWebInternal(): ajax result is not 'success'");
                    return;
                }

                String new_config = ajax_result_json.getString("info");
                // Plain string comparison, so JSON with the same content but different spacing is
                // still parsed and saved again.
                if(new_config.equals(mConfigWholeJSON))
                {
                    Log.i(TAG, "updateFromWebInternal(): config no changed");
                    return;
                }else{
                    if(loadEachConfigure(new_config)){
                        // The stamp saved here is the one computed while this instance was
                        // constructed.
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putString(CFG_WHOLEJSON, mConfigWholeJSON);
                        editor.putString(CFG_APK_TIMESTAMP, mApkTimeStamp);
                        editor.apply();
                        Log.i(TAG, "updateFromWebInternal(): update config success");
                    }else{
                        Log.i(TAG, "updateFromWebInternal(): new config is failed to parse, config json="+new_config);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "updateFromWebInternal(): JSON error ajax result="+ajax_result);
                return;
            }
        }
    }

    /**
     * Returns true only when a stored stamp exists and equals the current one. For example,
     * versionCode 12 with lastUpdateTime 5000 gives "12-5000", which must match exactly.
     */
    private boolean checkResourceTimestamp(){
        String timestamp_in_prefs = mPrefs.getString(CFG_APK_TIMESTAMP, null);
        PackageInfo pi = null;
        try {
            pi = SeldaNixPackageInfo.
                getSelfPackageInfo(mContext);
        }catch(PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "checkResourceTimestamp(): NameNotFoundException");
            return false;
        }
        if (pi == null ) {
            Log.e(TAG, "checkResourceTimestamp(): getPackageInfo error");
            return false;
        }
        else {
            // The stamp is computed before the null check on the stored value, so even on a first
            // run readFromAssetIfNeed has a current stamp to store.
            mApkTimeStamp = pi.versionCode+"-"+pi.lastUpdateTime;
            if(timestamp_in_prefs == null)
            {
                return false;
            }
            return mApkTimeStamp.equals(timestamp_in_prefs);
        }
    }
}

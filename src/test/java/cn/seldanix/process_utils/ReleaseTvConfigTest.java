package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTvConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    private static Field field(String name) throws Exception {
        Field f = ReleaseTvConfig.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // a new start of the app: the singleton is made anew
    @Before
    public void newStart() throws Exception {
        field("mCurrentConfig").set(null, null);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("seldanix_tv_config", Context.MODE_PRIVATE);
    }

    private String saved() {
        return prefs().getString("WholeJson", null);
    }

    private ReleaseTvConfig restartWith(String stored_json) throws Exception {
        prefs().edit().putString("WholeJson", stored_json).commit();
        newStart();
        return ReleaseTvConfig.getConfig(app);
    }

    @Test
    public void firstStartReadsAssetAndLaterStartReadsPreferences() throws Exception {
        ReleaseTvConfig config = ReleaseTvConfig.getConfig(app);
        assertEquals("http://www.vendor.example/tv/", config.mHomePageUrl);
        assertEquals("SeldaNix", config.mManufacture);
        assertTrue(config.mDownloadEnable);
        assertEquals(config.getConfigJSONString(), saved());

        ReleaseTvConfig later = restartWith(config.getConfigJSONString().replace("SeldaNix", "Stored"));
        assertEquals("Stored", later.mManufacture);
    }

    @Test
    public void storedConfigLackingRequiredKeyKeepsDefaults() throws Exception {
        ReleaseTvConfig.getConfig(app);
        ReleaseTvConfig later = restartWith("{\"manufacturer\":\"Stored\"}");
        assertEquals("unknown", later.mManufacture);
        assertEquals("{}", later.getConfigJSONString());
    }

    @Test
    public void realDeviceNamePutsManufacturerFirstUnlessBuildHasIt() {
        assertTrue(ReleaseTvConfig.getRealDeviceName(app).startsWith("SeldaNix-" + Build.MANUFACTURER + "-" + Build.MODEL));
        ShadowBuild.setManufacturer("SeldaNix");
        assertTrue(ReleaseTvConfig.getRealDeviceName(app).startsWith("SeldaNix-" + Build.MODEL));
    }

    // updateFromWeb() through the stand-in server on this port (stubs/https/Handler), waiting for its thread
    private void updateThrough(int port) throws Exception {
        System.setProperty("config.server.port", String.valueOf(port));
        ReleaseTvConfig.updateFromWeb(app, "1700000000", "secret");
        for (int i = 0; i < 100 && field("mUnderUpdating").getBoolean(null); i++) {
            Thread.sleep(100);
        }
        assertFalse(field("mUnderUpdating").getBoolean(null));
    }

    @Test
    public void updateFromWebSavesServedConfigForNextStart() throws Exception {
        String served = ReleaseTvConfig.getConfig(app).getConfigJSONString().replace("SeldaNix", "Served");
        File folder = tmp.newFolder();
        Files.writeString(new File(folder, CurrentAppVersion.getMarketCode(app) + ".json").toPath(), served);
        HttpServer server = ConfigServer.start(0, folder);
        try {
            updateThrough(server.getAddress().getPort());
        } finally {
            server.stop(0);
        }
        assertEquals(served, saved());
        newStart();
        assertEquals("Served", ReleaseTvConfig.getConfig(app).mManufacture);
    }

    @Test
    public void failedUpdatesLeaveSavedConfig() throws Exception {
        String before = ReleaseTvConfig.getConfig(app).getConfigJSONString();
        File folder = tmp.newFolder();
        HttpServer server = ConfigServer.start(0, folder);
        int port = server.getAddress().getPort();
        updateThrough(port); // no configuration for this vendor: ajaxResult is not "success"
        assertEquals(before, saved());
        Files.writeString(new File(folder, CurrentAppVersion.getMarketCode(app) + ".json").toPath(), "{\"homePage\":");
        updateThrough(port); // info does not parse
        assertEquals(before, saved());
        server.stop(0);
        updateThrough(port); // nothing answers
        assertEquals(before, saved());
    }
}

/*
 * Covers an app's first start. The test builds an extra APK whose only asset is a bundled .wz
 * package, adds it to the app's assets and reports free storage. Init must then install that
 * package, so the router resolves its domain. After a further install, a fresh ProductManagerImpl
 * stands in for a restart and must find both products. That includes a lookup made while another
 * thread holds the manager's lock.
 */
package com.alibaba.android.wing.product;

import android.content.res.AssetManager;
import android.os.Environment;

import com.alibaba.android.wing.TestApp;
import com.alibaba.android.wing.product.impl.ProductManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The product database of a first start: its own class, so the app starts here for the first time in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDatabaseTest {

    @Test
    public void bundledPackagesInstallWhenTheDatabaseIsCreatedAndInstallsOutliveARestart() throws Exception {
        // the app ships no bundled product: this test's APK adds assets/product/boot-base-1.0.wz
        File apk = new File(Files.createTempDirectory("apk").toFile(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/product/boot-base-1.0.wz"));
            // The package's domain is what the router and the later boot lookup check.
            zip.write(TestApp.pack("package.json", "{\"domain\":\"boot.example.org\"}", "pages/index/layouts/view.json", "{}"));
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is not public API, so it is called by reflection to make the built APK's
        // assets visible.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // onCreate checks there is room for the bundled packages
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);

        TestApp.init();
        // The bare domain root resolves to the bundled package's pages/index.
        assertEquals("/pages/index", Router.parse("https://boot.example.org/").getSimplePath());

        TestApp.install("later", "2.0", "package.json", "{}", "pages/index/layouts/view.json", "{}");
        // A new instance reads only what the database kept, as after a restart.
        ProductManager restarted = new ProductManagerImpl();
        restarted.init();
        // a lookup that waits on the manager's lock (its tag) while another one initialises the same
        // product still finds it
        final String[] waited = new String[1];
        Thread lookup = new Thread(() -> waited[0] = restarted.getProductByName("later").version);
        // String literals are interned, so this literal is the same object the manager locks on.
        synchronized ("ProductManagerImpl") {
            lookup.start();
            // Polls until the lookup thread is blocked on that lock, so the call below really runs
            // first.
            while (lookup.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            // Holding the lock, this thread initialises "later"; the blocked lookup must then
            // still read version 2.0.
            restarted.getProductByName("later");
        }
        lookup.join();
        assertEquals("2.0", waited[0]);
        assertEquals("boot.example.org", restarted.getProductByName("boot").domain);
        assertEquals("2.0", restarted.getProductByName("later").version);
    }
}

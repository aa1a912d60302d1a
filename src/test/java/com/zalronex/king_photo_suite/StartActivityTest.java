/*
 * Robolectric tests for StartActivity, run against a local AppsServer whose URL is put into
 * StartActivity.URL before each launch. setUp grants the app's permissions and marks the first run
 * as done, so each launch shows the normal start screen unless a test changes the prefs. The
 * static helpers are shared with the other test classes: looper idling with real pauses, clearing
 * FileProvider's root cache, reading the next started activity and launching. Cached app lists are
 * written with today's date, so the activity reads them instead of the network.
 */
package com.zalronex.king_photo_suite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import appsserver.AppsServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Tests grant or deny these by index, and the permission test expects the first two, read
     * storage and camera, to be requested in this order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    AppsServer server;
    SharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        server = new AppsServer();
        // URL is static and must be set before the launch requests the list; each test gets a new
        // server on a free port.
        StartActivity.URL = server.url;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // StartActivity keeps isFirstRun and the cached app list in this prefs file, which is
        // named after the package.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.zalronex.king_photo_suite", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("isFirstRun", false).commit();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port and threads for the next test.
        server.stop();
    }

    /** Runs the main looper, with short real pauses for the network, until done or about 5 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of a 20 ms sleep, about 5 s of real time, which gives the server
        // threads time to answer. Each round also advances the main looper clock by 100 ms, so
        // delayed posts get to run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** FileProvider keeps its roots statically, and each test has other directories. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is FileProvider's private static map of authorities to roots. Left alone, it
        // would keep an earlier test's directories and reject files in this test's cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static Intent next(Activity activity) {
        // Robolectric removes the intent it returns, so each call gives the next one and null once
        // they run out.
        return shadowOf(activity).getNextStartedActivity();
    }

    static StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    void cache(String apps) {
        // Dated today in the default date format, so the cache counts as fresh and the launch
        // makes no request.
        prefs.edit().putString(StartActivity.DATE, DateFormat.getDateInstance().format(new Date()))
                .putString(StartActivity.APP_DATA, apps).commit();
    }

    @Test
    public void firstLaunchShowsThePrivacyPolicyOnce() {
        // Removing isFirstRun makes the launch count as the first one.
        prefs.edit().clear().commit();
        StartActivity first = launch();
        assertTrue(first.isFinishing());
        assertEquals(PrivacyPolicyActivity.class.getName(), next(first).getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        policy.findViewById(R.id.accept).performClick();
        assertTrue(policy.isFinishing());
        assertEquals(StartActivity.class.getName(), next(policy).getComponent().getClassName());

        StartActivity later = launch();
        assertFalse(later.isFinishing());
        assertNull(next(later));
    }

    @Test
    public void gridShowsTheServedAppsThenTheCachedOnesTheSameDay() throws Exception {
        GridView grid = launch().findViewById(R.id.app_list);
        // Four requests: the list, then one icon for each of the three apps shown.
        idleUntil(() -> server.requests.size() == 4);
        assertEquals(3, grid.getCount());
        assertEquals("Photo Frames", ((StartActivity.App) grid.getItemAtPosition(0)).getTitle());
        String list = server.requests.get(0);
        // The path carries the package, an account, the messaging token with ':' percent-encoded,
        // and the device id ending in .json.
        assertTrue(list, list.startsWith("/admin/api/getAllApplications/com.zalronex.king_photo_suite/account%40mail.example/"
                + FirebaseInstanceId.getInstance().getToken().replace(":", "%3A") + "/"));
        assertTrue(list.endsWith(".json"));
        assertTrue(server.requests.contains("/icons/collage.png"));

        server.requests.clear();
        // A second launch on the same day must show the same three apps from the cache.
        // idleUntil(() -> false) waits the full 5 s, so any late request would show up.
        grid = launch().findViewById(R.id.app_list);
        idleUntil(() -> false);
        assertEquals(3, grid.getCount());
        assertTrue(server.requests.toString(), server.requests.isEmpty());
    }

    @Test
    public void unreadableCacheIsCleared() {
        // Malformed JSON dated today leaves the grid empty and must remove both the list and its
        // date.
        cache("{not a list");
        GridView grid = launch().findViewById(R.id.app_list);
        assertEquals(0, grid.getCount());
        assertNull(prefs.getString(StartActivity.APP_DATA, null));
        assertNull(prefs.getString(StartActivity.DATE, null));
    }

    @Test
    public void appOpensItsStorePageOrWebPage() {
        // App B's package is the string "null", and clicking it must start nothing.
        cache("[{\"Application\":{\"name\":\"A\",\"icon\":\"\",\"package_name\":\"com.example.a\"}},"
                + "{\"Application\":{\"name\":\"B\",\"icon\":\"\",\"package_name\":\"null\"}}]");
        StartActivity start = launch();
        GridView grid = start.findViewById(R.id.app_list);
        grid.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.example.a", next(start).getDataString());
        grid.performItemClick(null, 1, 1);
        assertNull(next(start));

        // No store app: the web page, here and for the rate button.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        browser("https://play.google.com/store/apps/details?id=com.example.a");
        browser("https://play.google.com/store/apps/details?id=com.zalronex.king_photo_suite");
        grid.performItemClick(null, 0, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.a", next(start).getDataString());
        start.findViewById(R.id.rate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.zalronex.king_photo_suite", next(start).getDataString());
    }

    static void browser(String url) {
        // A made-up browser entry that resolves only the one URL it is registered for.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void startButtonOpensMainActivity() {
        StartActivity start = launch();
        start.findViewById(R.id.start).performClick();
        assertEquals(MainActivity.class.getName(), next(start).getComponent().getClassName());
    }

    @Test
    public void asksOnlyForPermissionsNotGranted() {
        // With the first two denied, the launch must request exactly those two, in that order.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS[0], PERMISSIONS[1]);
        assertArrayEquals(new String[]{PERMISSIONS[0], PERMISSIONS[1]},
                shadowOf(launch()).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // With everything granted, no request is made at all.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void nativeBannerLandsInItsContainer() throws Exception {
        ViewGroup banner = launch().findViewById(R.id.start_native_banner);
        // Waits until the banner view has been added before checking its height.
        idleUntil(() -> banner.getChildCount() > 0);
        assertEquals(120, banner.getChildAt(0).getLayoutParams().height);
    }
}

/*
 * Start screen that shows a native banner ad, buttons to open the editor or rate the app, and a
 * grid of other apps fetched from a remote JSON service. On the first run it stores a flag and
 * opens the privacy policy screen. loadMoreApps reuses the app list cached in SharedPreferences
 * when that list was stored today; otherwise it calls makeRequest, whose Volley response rewrites
 * the cache and refills appList. The adapter holds that same list, so filling it and notifying the
 * adapter is how the grid updates, and each row loads its icon through the CustomVolleyRequest
 * singleton's ImageLoader. Missing runtime permissions are requested at the end of onCreate.
 */
package com.zalronex.king_photo_suite;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalronex.king_photo_suite.utils.CommonUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    Button start,rate;
    private CustomListAdapter adapter;
    String packageId;
    GridView appGrid;
    ProgressBar appLoader;
    Intent i;
    private NativeBannerAd nativeBannerAd;
    CommonUtils commonUtils;
    /**
     * The same list instance is handed to the adapter, so it must be changed in place, never
     * replaced, for the grid to see updates.
     */
    private List<App> appList = new ArrayList<App>();

    String packageName="";
    String appUrl="";
    RequestQueue requestQueue;

    /**
     * Preference keys: APP_DATA holds the JSON array from the last successful fetch, and DATE
     * holds the day it was stored, formatted for the default locale.
     */
    public static String APP_DATA = "appData";
    public static String DATE = "date";
    public static String ACCOUNT_USER = "account@mail.example";
    /**
     * Base of the list request; makeRequest appends four path segments and a .json suffix to it.
     */
    public static String URL = "https://api.vendor.example/admin/api/getAllApplications/";
    /**
     * Opened with the package name as its file name; it also holds the isFirstRun flag.
     */
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    String appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commonUtils = new CommonUtils(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);

        nativeBannerAd = new NativeBannerAd(this, getString(R.string.start_native_banner));
        // Only onAdLoaded acts; errors, clicks and impressions are ignored, so an ad that fails
        // leaves its container empty.
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {

                if (ad.isAdInvalidated()) {
                    return;
                }

                // render builds the stock native banner layout at the 120 height type, and that
                // view is appended to the container.
                View adView = NativeBannerAdView.render(getApplicationContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);
                LinearLayout nativeAdContainer = findViewById(R.id.start_native_banner);
                nativeAdContainer.addView(adView);

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

        });
        nativeBannerAd.loadAd();

        appGrid=findViewById(R.id.app_list);
        appLoader = findViewById(R.id.app_loader);

        start=findViewById(R.id.start);
        rate=findViewById(R.id.rate);

        packageName = commonUtils.getPackageName();
        appUrl = commonUtils.getAppUrl();

        sharedpreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        requestQueue = Volley.newRequestQueue(this);

        adapter=new CustomListAdapter(this, appList);
        appGrid.setAdapter(adapter);

        // getBoolean defaults to true, so a missing key means first run. commit writes the flag
        // synchronously before the privacy screen opens. finish does not return from onCreate, so
        // the setup below still runs.
        if (sharedpreferences.getBoolean("isFirstRun", true)) {

            editor.putBoolean("isFirstRun", false);
            editor.commit();
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
            finish();
        }

        // Items added on the cached path need no notifyDataSetChanged, because this runs inside
        // onCreate before the grid is first laid out.
        loadMoreApps();

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // i is the grid position, which is also the appList index since the adapter maps
                // positions straight onto the list.
                App app = appList.get(i);
                packageId = app.getPkg();

                // Empty ids and the literal text "null" are ignored, so such a tile does nothing
                // when tapped.
                if(!packageId.equals("") && !packageId.equals("null")) {

                    Uri uri = Uri.parse("market://details?id=" + packageId);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // To count with Play market backstack, After pressing back button,
                    // to taken back to our application, we need to add following flags to intent.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
                    }

                }

            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                i = new Intent(StartActivity.this, MainActivity.class);
                startActivity(i);
            }
        });

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonUtils.rateApp();
            }
        });

        // Runs on every start, not only after the first-run check.
        requestMissingPermissions();

    }

    private void loadMoreApps(){


        // null when nothing is cached yet, which forces a network request.
        String savedDate = sharedpreferences.getString(DATE,null);

        // The cache lasts until the formatted day string changes, for example at midnight or when
        // the device locale changes the format.
        String date = DateFormat.getDateInstance().format(new Date());

        // Use the cached app list when it was fetched today
        if((savedDate != null) && (savedDate.equals(date))){

            appLoader.setVisibility(View.GONE);

            appData = sharedpreferences.getString(APP_DATA, null);
            JSONArray requestArray;
            try {
                requestArray = new JSONArray(appData);
                for (int i = 0; i < requestArray.length(); i++) {
                    JSONObject jsonObject = requestArray.getJSONObject(i);
                    // The first empty entry, or empty "Application" object, starts one network
                    // request instead, whose response replaces the entries already added.
                    if(jsonObject.length() > 0) {

                        // Parsing json object response
                        // response will be a json object
                        JSONObject app = jsonObject.getJSONObject("Application");
                        if (app.length() > 0) {
                            App a = new App();
                            a.setTitle(app.getString("name"));
                            a.setThumbnailUrl(app.getString("icon"));
                            a.setPkg(app.getString("package_name"));

                            // adding app to the list
                            appList.add(a);
                        } else {
                            makeRequest();
                            break;
                        }

                    }else{
                        makeRequest();
                        break;
                    }
                }

            }catch (JSONException e) {
                editor.putString(APP_DATA, null);
                editor.putString(DATE, null);
                editor.commit();
            }

        }else{
            makeRequest();
        }
    }

    private void makeRequest(){
        // Path segments in order: package name, account, FCM token, device id. appendPath encodes
        // each one.
        Uri.Builder builder = Uri.parse(URL).buildUpon()
                .appendPath(commonUtils.getPackageName())
                .appendPath(ACCOUNT_USER)
                .appendPath(FirebaseInstanceId.getInstance().getToken())
                .appendPath(commonUtils.getDeviceId());

        // Building full string
        String jsonRequestUrl = builder.build().toString() + ".json";

        // Creating volley request obj
        JsonObjectRequest appsRequest = new JsonObjectRequest(Request.Method.GET, jsonRequestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The loader is hidden on both success and error.
                        appLoader.setVisibility(View.GONE);
                        try {
                            // If the response has no apps array, the JSONException skips the cache
                            // write and the refill, but notifyDataSetChanged below still runs.
                            JSONArray requestArray = response.getJSONArray("apps");
                            String date = DateFormat.getDateInstance().format(new Date());

                            // The raw array and today's date are stored before parsing, so an
                            // entry that later fails to parse still leaves the whole array cached
                            // for the next start.
                            editor.putString(APP_DATA, requestArray.toString());
                            editor.putString(DATE, date);
                            editor.commit();

                            // Clearing first drops any entries the cache path added before it fell
                            // back to this request, so no app is listed twice.
                            appList.clear();
                            for (int i = 0; i < requestArray.length(); i++) {

                                JSONObject jsonObject =  requestArray.getJSONObject(i);

                                // Unlike the cache path, entries are not checked for emptiness
                                // here. An entry missing Application or a field ends the loop,
                                // keeping the apps added so far.
                                JSONObject app = jsonObject.getJSONObject("Application");

                                App a = new App();
                                a.setTitle(app.getString("name"));
                                a.setThumbnailUrl(app.getString("icon"));
                                a.setPkg(app.getString("package_name"));

                                // adding app to the list
                                appList.add(a);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // notifying list adapter about data changes
                        // so that it renders the list view with updated data
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                appLoader.setVisibility(View.GONE);
            }
        });

        // Adding request to request queue
        requestQueue.add(appsRequest);

    }

    @Override
    protected void onDestroy() {
        // Stops the dispatchers of the queue created in onCreate; the image queue inside
        // CustomVolleyRequest is separate and keeps running.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Holder for one grid entry: display title, icon URL and store package id. The two-argument
     * constructor leaves pkg null.
     */
    public class App {

        private String title;
        private String thumbnailUrl;
        private String pkg;

        public App() {
        }

        public App(String title, String thumbnailUrl) {
            this.title = title;
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getPkg() {
            return pkg;
        }

        public void setPkg(String pkg) {
            this.pkg = pkg;
        }


    }

    /**
     * Adapter over the activity's appList reference. Rows show the icon and title of the App at
     * their position.
     */
    public class CustomListAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<App> appList;
        ImageLoader imageLoader;

        public CustomListAdapter(Activity activity, List<App> appList) {
            this.activity = activity;
            this.appList = appList;
            // The loader comes from the process-wide singleton, so icon requests and the in-memory
            // cache are shared across adapters.
            imageLoader = CustomVolleyRequest.getInstance(activity.getApplicationContext()).getImageLoader();
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; nothing stable per app is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (inflater == null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row view is inflated only when convertView is null. Both fields are rebound on
            // every call, so a recycled row never keeps another app's data.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.app_list, null);

            if (imageLoader == null)
                imageLoader = CustomVolleyRequest.getInstance(activity.getApplicationContext()).getImageLoader();
            NetworkImageView thumbnail = convertView.findViewById(R.id.thumbnail);
            TextView title = convertView.findViewById(R.id.title);

            // getting app data for the row
            App m = appList.get(position);

            // thumbnail image

            thumbnail.setImageUrl(m.getThumbnailUrl(), imageLoader);

            // title
            title.setText(m.getTitle());

            return convertView;
        }

    }

    /**
     * Process-wide holder for one RequestQueue and one ImageLoader, built on the first getInstance
     * call. Later calls ignore their context argument.
     */
    public static class CustomVolleyRequest {

        private static CustomVolleyRequest customVolleyRequest;
        /**
         * Static but set in the constructor, so it keeps the first context passed in; the adapter
         * passes the application context.
         */
        private static Context context;
        private RequestQueue requestQueue;
        private ImageLoader imageLoader;

        private CustomVolleyRequest(Context context) {
            this.context = context;
            requestQueue = getRequestQueue();
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                // With the default sizeOf, LruCache counts entries, so at most 20 bitmaps stay in
                // memory whatever their byte size.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String key) {
                    return cache.get(key);
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {
                    cache.put(key, bitmap);
                }
            });
        }

        /**
         * synchronized keeps two threads from each building an instance on first use.
         */
        public static synchronized CustomVolleyRequest getInstance(Context context) {
            if (customVolleyRequest == null) {
                customVolleyRequest = new CustomVolleyRequest(context);
            }
            return customVolleyRequest;
        }

        public RequestQueue getRequestQueue() {
            if (requestQueue == null) {
                // Responses are cached on disk in the app cache directory, up to 10 * 1024 * 1024
                // = 10,485,760 bytes.
                Cache cache = new DiskBasedCache(context.getCacheDir(), 10 * 1024 * 1024);
                Network network = new BasicNetwork(new HurlStack());
                requestQueue = new RequestQueue(cache, network);
                // A queue built by hand does not dispatch until start is called.
                requestQueue.start();
            }
            return requestQueue;
        }

        public ImageLoader getImageLoader() {
            return imageLoader;
        }
    }

    /**
     * Checks five permissions and collects every one not granted. All of them are asked for in a
     * single request with code 1, and the request is skipped when the list is empty.
     */
    public void requestMissingPermissions(){

        int camera = ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.CAMERA);
        int read_external = ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int write_external = ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int internet = ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.INTERNET);
        int network = ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.ACCESS_NETWORK_STATE);

        List<String> permissions = new ArrayList<>();
        if (read_external != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (camera != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (write_external != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (internet != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (network != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(StartActivity.this, permissions.toArray(new String[permissions.size()]), 1);
        }

    }
}

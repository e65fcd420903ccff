package com.mivanix.tickets.Custom;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mivanix.tickets.api.ApiRequest;
import com.mivanix.tickets.api.ApiUrls;
import com.mivanix.tickets.db.CategoryDb;
import com.mivanix.tickets.state.StateRepository;
import com.mivanix.tickets.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The sync, run by Act_Splash before the main screen opens and started as this service by Act_Main: fetches the
 * settings, the register form, the categories, the states and the languages from the server into the preferences and
 * the local tables, on a background thread, then stops itself. sync() runs it on the calling thread; awaitSync() waits
 * for the one the last start began.
 */
public class MyService extends Service {
    private static volatile CountDownLatch syncDone = new CountDownLatch(1);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final CountDownLatch done = new CountDownLatch(1);
        syncDone = done;
        final Context context = getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sync(context);
                } finally {
                    done.countDown();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    /** Waits until the sync the last start began has ended; false when the time ran out first. */
    public static boolean awaitSync(long timeoutMillis) throws InterruptedException {
        return syncDone.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Fetches and stores each part; a part that fails keeps what was stored before. True when every part was stored. */
    public static boolean sync(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        boolean stored = true;
        try {
            String settings = fetch(ApiUrls.settingsUrl());
            new JSONObject(settings).getJSONObject("app_setting");
            prefs.putString("pref_setting", settings);
        } catch (Exception e) {
            stored = false;
            e.printStackTrace();
        }
        try {
            String registerForm = fetch(ApiUrls.registerFormUrl());
            new JSONObject(registerForm);
            prefs.putString("pref_register_frm", registerForm);
        } catch (Exception e) {
            stored = false;
            e.printStackTrace();
        }
        try {
            JSONArray categories = new JSONArray(fetch(ApiUrls.categoriesUrl()));
            CategoryDb categoryDb = new CategoryDb(context);
            categoryDb.open();
            categoryDb.replaceAll(categories);
            categoryDb.close();
        } catch (Exception e) {
            stored = false;
            e.printStackTrace();
        }
        try {
            JSONArray states = new JSONArray(fetch(ApiUrls.statesUrl()));
            StateRepository stateRepository = new StateRepository(context);
            stateRepository.open();
            stateRepository.replaceAll(states);
            stateRepository.close();
        } catch (Exception e) {
            stored = false;
            e.printStackTrace();
        }
        try {
            JSONArray languages = new JSONArray(fetch(ApiUrls.languagesUrl()));
            prefs.putString("pref_languages", languages.toString());
            prefs.putBoolean("pref_singel_language", languages.length() <= 1);
        } catch (Exception e) {
            stored = false;
            e.printStackTrace();
        }
        return stored;
    }

    private static String fetch(String url) throws Exception {
        return ApiRequest.request(url, new LinkedHashMap<String, String>());
    }
}

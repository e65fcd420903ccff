package com.mivanix.tickets.Act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import com.mivanix.tickets.Custom.MyService;
import com.mivanix.tickets.R;
import com.mivanix.tickets.model.AppSettings;
import com.mivanix.tickets.util.AppPreferences;

/**
 * The launcher: shows the stored settings' splash image while the sync (MyService.sync) runs on a background thread, and
 * opens Act_Main once the sync has ended and the settings' delay (str_delay_splash, in seconds) has passed, so that
 * Act_Main decides with the server's settings. A server that doesn't answer still leads on to Act_Main.
 */
public class Act_Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);
        AppSettings appSettings = new AppSettings(new AppPreferences(this).getString("pref_setting", ""));
        String image = appSettings.getString(AppSettings.IMAGE_URL, "");
        if (!image.equals("")) {
            Picasso.with(this).load(image).into((ImageView) findViewById(R.id.splash_img));
        }
        long delay;
        try {
            delay = (long) (Double.parseDouble(appSettings.getString(AppSettings.SPLASH_DELAY, "0")) * 1000);
        } catch (NumberFormatException e) {
            delay = 0;
        }
        final long openAt = SystemClock.uptimeMillis() + delay;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyService.sync(getApplicationContext());
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        // Left by back meanwhile: the main screen isn't opened.
                        if (!isFinishing()) {
                            startActivity(new Intent(Act_Splash.this, Act_Main.class));
                            finish();
                        }
                    }
                }, openAt);
            }
        }).start();
    }
}

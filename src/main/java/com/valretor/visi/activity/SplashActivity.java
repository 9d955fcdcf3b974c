/*
 * Shows a splash layout, waits about one second on a background thread, runs a chained call on the
 * logo view, then waits another second before closing itself and opening the next screen. Two
 * AsyncTasks carry the steps: SplashAnimationTask's onPostExecute starts NavigateHomeTask, so the
 * two delays run one after the other and not at the same time. The saved "token" preference picks
 * the destination: a missing or empty token opens FrontActivity, and any other value opens
 * MainActivity.
 */
package com.valretor.visi.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valretor.visi.R;
import com.valretor.visi.utils.VisiUtils;

public class SplashActivity extends AppCompatActivity {

    ImageView logoImage;
    /**
     * Holds this activity so the inner task can pass it as the Context for VisiUtils.getPref.
     */
    SplashActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        activity = this;
        logoImage = findViewById(R.id.imgLogo);

        new SplashAnimationTask().execute();
    }

    private class NavigateHomeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            finish();

            String token = VisiUtils.getPref(activity, "token");
            // A null preference becomes an empty string so the isEmpty check below cannot throw,
            // and both cases count as having no token.
            if (token == null) token = "";

            Intent intent;
            if (token.isEmpty()) {
                intent = new Intent(getApplicationContext(), FrontActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), MainActivity.class);
            }
            startActivity(intent);
            // Called right after startActivity so the two fade animations replace the default
            // transition between the screens.
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        }
    }

    public class SplashAnimationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            c.e.c.a_2.b(logoImage)
                    .c(360f)
                    .d(0.1f)
                    .d(0.1f)
                    .e(1000)
                    .a(0f)
                    .f();

            // Started only after the chained call above, so the navigation delay begins when the
            // first delay has ended.
            new NavigateHomeTask().execute();
        }
    }
}

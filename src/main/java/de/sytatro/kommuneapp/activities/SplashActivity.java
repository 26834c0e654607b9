package de.sytatro.kommuneapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.sytatro.kommuneapp.R;

/**
 * Shows the splash layout for one second, then starts KommuneAppFragmentActivity.
 */
public class SplashActivity extends Activity {
    private static final int HIDESPLASH = 0;
    private Handler splashHandler = new SplashHandler(this);

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      setContentView(R.layout.splash);

      // Hide splash after 1 second
      Message msg = new Message();
      msg.what = HIDESPLASH;
      splashHandler.sendMessageDelayed(msg, 1000);
    }

    @Override
    protected void onDestroy() {
        // A splash left or rotated within the second starts nothing; a new one schedules again.
        splashHandler.removeMessages(HIDESPLASH);
        super.onDestroy();
    }

    /**
     * The activity is passed explicitly, because a static nested class does not capture it
     * implicitly.
     */
    private static class SplashHandler extends Handler {

        private SplashActivity splashActivity;

        public SplashHandler(SplashActivity splashActivity) {
           this.splashActivity = splashActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDESPLASH:
                    // Start main application activity
                    Intent mainIntent = new Intent(splashActivity,KommuneAppFragmentActivity.class);
                    splashActivity.startActivity(mainIntent);
                    // Back from the app does not return to the splash.
                    splashActivity.finish();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}

package com.synoza.appdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Launcher activity: prepares the app package and shows the state of the update check
 * until the application hands over to the web view.
 */
public class SplashScreenActivity extends Activity {

    private TextView statusView, infoView, messageView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        statusView = findViewById(R.id.splash_status);
        infoView = findViewById(R.id.splash_info);
        messageView = findViewById(R.id.splash_message);
        progressBar = findViewById(R.id.splash_progress);

        AppdialogApplication app = (AppdialogApplication) getApplication();
        app.setSplashScreen(this);
        app.initPackage();
        app.startStateTimers();
        app.startDefaultWakeUp();
    }

    public void showStatus(String status) {
        statusView.setText(status);
    }

    public void setInfoText(String info) {
        infoView.setText(info);
    }

    public void showMessage(String message) {
        messageView.setText(message);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showProgress(int progress) {
        showProgressBar();
        progressBar.setProgress(progress);
    }

    /**
     * Hides the download progress before the web view takes over
     */
    public void prepareFinish() {
        progressBar.setVisibility(View.GONE);
    }
}

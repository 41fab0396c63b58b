/*
 * Shows one image in a single ImageView, preferring a local file path over a URL. A file is
 * decoded at once on the main thread. A URL is opened and decoded on a new background thread, and
 * the bitmap is then handed back to the main thread, because views may only be changed there.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows an image: the file of the extra "file", or else the image the extra "url" answers.
 */
public class ImageViewActivity extends Activity {

    private static final String TAG = "ImageViewActivity";
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        imageView = findViewById(R.id.image_view);
        String file = getIntent().getStringExtra("file");
        final String url = getIntent().getStringExtra("url");
        // When both extras are given the file wins; with neither, the view simply stays empty.
        if (file != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(file));
        } else if (url != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(url).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // decodeStream gives null for data it cannot decode, and that null is set,
                        // so the view stays blank.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        // Failures to open or read the URL are only logged; the screen keeps its
                        // empty view.
                        Log.w(TAG, "Could not load image " + url + ": " + e.getLocalizedMessage());
                    }
                }
            }).start();
        }
    }
}

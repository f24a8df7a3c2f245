/*
 * Shows one image in a zoomable view with a title, using values taken from the launching intent's
 * extras under the public key constants. A non-empty URL takes priority and is loaded
 * asynchronously by Picasso into a Target. Otherwise, a Base64 string is decoded synchronously
 * into a bitmap. If neither is present, the view stays empty and the progress bar remains visible.
 */
package tech.torvotec.securityapp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.comman.TouchImageView;

public class ImageZoomActivity extends AppCompatActivity {
    private String imageUrl;
    private String tag = "ImageZoomActivity";
    private String title = "", base64String = null;
    private TouchImageView zoomView;
    public static String IMAGE_URL_KEY = "ad_url_key";
    public static String TITLE_KEY = "title";
    public static String BASE64_KEY = "base64string";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_zoom_activity);
        zoomView = findViewById(R.id.iv_ad);
        final ProgressBar progressBar = findViewById(R.id.progress);
        Intent intent = getIntent();

        if (intent != null) {
            imageUrl = intent.getStringExtra(IMAGE_URL_KEY);
            title = intent.getStringExtra(TITLE_KEY);
            base64String = intent.getStringExtra(BASE64_KEY);
        }

        TextView tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText(title);

        Bitmap bitmap = null;
        // The bar is hidden either in onBitmapLoaded or right away on the Base64 path.
        progressBar.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(imageUrl)) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    zoomView.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            Picasso.with(this).load(imageUrl).into(target);
            // Picasso holds its Target only weakly. Tagging the view keeps a strong reference so
            // the target is not garbage-collected before the bitmap arrives.
            zoomView.setTag(target);
        } else if (base64String != null) {
            progressBar.setVisibility(View.GONE);
            // Decodes with default Base64 flags. decodeByteArray returns null if the bytes are not
            // an image, and that null is passed to setImageBitmap.
            byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            zoomView.setImageBitmap(bitmap);
        }
    }
}

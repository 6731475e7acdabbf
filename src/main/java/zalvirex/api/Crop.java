/*
 * Runs a crop screen whose steps share the bitmap field. A background task decodes the file at
 * AppConfig.cropPath. The rotate buttons swap in a rotated copy and reset the CropView so that it
 * rebuilds its box. The save task maps the on-screen box to bitmap pixels and overwrites the file
 * as JPEG. On success the path is stored under "photopath" and copied to AppConfig.uploadPath.
 */
package zalvirex.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads the image at AppConfig.cropPath, lets the user rotate and crop it, then writes the
 * result back to the same path. Finishes with RESULT_OK on success and RESULT_CANCELED on cancel
 * or failure.
 */
public class Crop extends AppCompatActivity {

    CropView cropView;
    SharedPreferences prefs;
    /**
     * Null until decoding succeeds. Each rotation replaces it with a new rotated bitmap, and the
     * save task crops whichever bitmap is current when it starts.
     */
    Bitmap bitmap;
    TextView infoText;
    Context context;
    private Button rotateRightButton;
    private Button rotateLeftButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        infoText = findViewById(R.id.cinfo);
        cropView = findViewById(R.id.cropimage);

        // With an empty path nothing is decoded and the rotate buttons get no listeners, so bitmap
        // stays null and the crop action does nothing.
        if (!AppConfig.cropPath.equals("")) {
            // Load bitmap
            new LoadBitmapTask().execute();

            // Find rotate buttons
            rotateLeftButton = findViewById(R.id.buttonRotateLeft);
            rotateLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (bitmap == null)  return;
                        Matrix matrix = new Matrix();
                        matrix.postRotate(-90);
                        // createBitmap with a quarter-turn matrix swaps the sides, so a 400 by 300
                        // image becomes 300 by 400; the last argument turns on filtering.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        cropView.setImageBitmap(bitmap);
                        // Clearing initialized makes CropView's next onDraw rebuild the crop box
                        // at full view size, which discards the box chosen over the previous
                        // orientation.
                        cropView.initialized=false;
                        cropView.invalidate();
                    } catch(OutOfMemoryError e) {}
                }
            });

            rotateRightButton = findViewById(R.id.buttonRotateRight);
            rotateRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (bitmap == null)  return;
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        // Same steps as the left button, but with a +90 degree turn.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        cropView.setImageBitmap(bitmap);
                        cropView.initialized=false;
                        cropView.invalidate();
                    } catch(OutOfMemoryError e) {}
                }
            });

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_crop) {
            // Nothing to crop until the image has been loaded
            if (bitmap != null) new SaveCropTask().execute();
            return true;
        }
        else if (id == R.id.action_cancel) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class LoadBitmapTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                // decodeFile returns null for a missing or undecodable file instead of throwing,
                // and an OutOfMemoryError is swallowed, so in either case bitmap stays null and
                // onPostExecute shows nothing.
                bitmap = BitmapFactory.decodeFile(AppConfig.cropPath);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Exception", e.getMessage());
            } catch(OutOfMemoryError e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (bitmap != null) cropView.setImageBitmap(bitmap);
        }
    }

    class SaveCropTask extends AsyncTask<String, Integer, Boolean> {

        float imageWidth = 0;
        float viewWidth = 0;

        float imageHeight = 0;
        float viewHeight = 0;

        float scaleX = 0;
        float scaleY = 0;
        Rect cropBox;
        Bitmap source;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // View sizes and the crop box are read here on the UI thread, before the background
            // step uses them, together with the bitmap they were read from.
            source = bitmap;
            imageWidth = bitmap.getWidth();
            viewWidth = cropView.getWidth();

            imageHeight = bitmap.getHeight();
            viewHeight = cropView.getHeight();

            // View-to-bitmap factor for each axis: a bitmap 2000 pixels wide shown in a view 1000
            // pixels wide gives a scaleX of 2.0.
            scaleX = imageWidth / viewWidth;
            scaleY = imageHeight / viewHeight;

            // getCroppingBox hands back CropView's own Rect rather than a copy.
            cropBox = cropView.getCroppingBox();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return saveCroppedImage(params);
        }

        protected Boolean saveCroppedImage(String... params) {
            FileOutputStream out = null;

            try {
                // With a scaleX of 2.0, a box whose left is 100 and whose width is 300 crops from
                // x 200 for 600 bitmap pixels.
                float x = cropBox.left * scaleX;
                float y = cropBox.top * scaleY;
                // width and height are the crop's size, not right and bottom, matching
                // createBitmap's (x, y, width, height).
                float width = cropBox.width() * scaleX;
                float height = cropBox.height() * scaleY;

                // The casts drop fractions. A region reaching past the bitmap makes createBitmap
                // throw IllegalArgumentException, which the Exception branch turns into a false
                // result.
                Bitmap croppedImage = Bitmap.createBitmap(source, (int) x,(int) y,(int) width,(int) height);

                // Opening the stream truncates the source file, so the crop replaces the original
                // image in place.
                out = new FileOutputStream(AppConfig.cropPath);

                // jpegQuality is passed as JPEG quality, which compress takes in 0–100.
                croppedImage.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, out);

                // The finally block still runs after this return, and if closing throws
                // IOException, its return false replaces this true.
                return true;

            } catch (Exception e) {
                e.printStackTrace();
            } catch(OutOfMemoryError e) {
                AppUtils.showAlert("Image too big. Please use a smaller one",context,false);
            } finally {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch(OutOfMemoryError e) {
                    AppUtils.showAlert("Image too big. Please use a smaller one",context,false);
                    return false;
                }
            }
            // Reached after any caught exception or OutOfMemoryError during the crop or the write.
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            showSaveResult(result);
        }

        protected void showSaveResult(Boolean result) {
            if (result) {
                // commit writes the preference synchronously before the activity finishes.
                prefs.edit().putString("photopath", AppConfig.cropPath).commit();
                AppConfig.uploadPath = AppConfig.cropPath;
                setResult(RESULT_OK);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }


    }
}

/*
 * Prepares photos for upload by shrinking them to a bounded size, either into a new file or over
 * the original, and loads remote logos with a file fallback. Both AsyncTasks pass their paths to
 * scaleTo on a background thread and turn an OutOfMemoryError into false. scaleTo reads the size
 * first, decodes with a power-of-two sample, scales and rotates with one matrix, then writes the
 * JPEG. fetchBitmap keeps the last good download in app-private storage, so a failed fetch can
 * still show an image.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Photo work for the wall posts: scaled JPEG copies for upload, and the source logos.
 */
public class PhotoTasks {

    /**
     * The longest edge, in pixels, of a photo prepared for upload.
     */
    static final int MAX_EDGE = 1280;

    /**
     * Writes a scaled-down JPEG copy of the photo at srcPath to destPath; the source is only
     * read. The result is true on success.
     */
    public static class CopyTask extends AsyncTask<Integer, Void, Boolean> {
        private final String srcPath;
        private final String destPath;

        public CopyTask(String srcPath, String destPath) {
            this.srcPath = srcPath;
            this.destPath = destPath;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                return scaleTo(srcPath, destPath);
            } catch (OutOfMemoryError e) {
                return false;
            }
        }
    }

    /**
     * Scales down and recompresses the photo at path in place. The result is true on success.
     */
    public static class ResizeTask extends AsyncTask<Integer, Void, Boolean> {
        private final String path;

        public ResizeTask(String path) {
            this.path = path;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // Source and destination are the same file; this works because scaleTo decodes the
                // image and reads its EXIF before the output stream opens and truncates it.
                return scaleTo(path, path);
            } catch (OutOfMemoryError e) {
                return false;
            }
        }
    }

    /**
     * Decodes srcPath at most MAX_EDGE pixels on its longest edge, turned upright as its EXIF
     * orientation says, and writes it to destPath as a JPEG of quality AppConfig.jpegQuality.
     */
    static boolean scaleTo(String srcPath, String destPath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, bounds);
        // The bounds-only decode allocates no pixels; a non-positive size means the file is
        // missing or not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample while one more halving would still leave the longest edge at least
        // MAX_EDGE. For 4000x3000: 4000/2=2000 ≥ 1280 gives 2, then 4000/4=1000 stops, so the
        // decode is 2000x1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_EDGE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) return false;

        Matrix matrix = new Matrix();
        // Completes the shrink exactly: 1280/2000 = 0.64 turns 2000x1500 into 1280x960. A smaller
        // photo gives a scale of 1 or more and is not enlarged.
        float scale = (float) MAX_EDGE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f) matrix.postScale(scale, scale);
        // The turn is baked into the pixels because the JPEG written below carries no orientation
        // tag.
        matrix.postRotate(rotationOf(srcPath));
        if (!matrix.isIdentity()) {
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the same bitmap, which must stay alive to be written.
            if (turned != bitmap) bitmap.recycle();
            bitmap = turned;
        }

        OutputStream out = null;
        try {
            File parent = new File(destPath).getParentFile();
            // Creates missing parent folders of destPath; if that fails, opening the stream throws
            // and the method returns false.
            if (parent != null && !parent.exists()) parent.mkdirs();
            out = new FileOutputStream(destPath);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.jpegQuality, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Recycled on every path, including a failed compress.
            bitmap.recycle();
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    private static int rotationOf(String path) {
        try {
            // A missing tag reads as normal, and flipped or transposed orientations also give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Downloads the image at url and keeps a copy in the private file fileName. When the download
     * fails, the kept copy is used. Returns null when neither gives an image.
     */
    public static Bitmap fetchBitmap(String url, String fileName, Context context) {
        HttpURLConnection connection = null;
        try {
            connection = StreamUtils.open(url, AppConfig.teamCode);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
                in.close();
                byte[] data = bytes.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Only bytes that decode are saved, so a bad reply never overwrites the kept copy.
                if (bitmap != null) {
                    OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    out.write(data);
                    out.close();
                    return bitmap;
                }
            }
        } catch (Exception e) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Reached on a non-200 status, an undecodable body or any exception; gives null if no copy
        // was ever saved.
        try {
            File kept = context.getFileStreamPath(fileName);
            return kept.exists() ? BitmapFactory.decodeFile(kept.getPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Holds decoded bitmaps in an in-memory LRU cache sized from the app's memory class, and loads
 * images from file paths into ImageViews off the main thread. newInstance must run before
 * getInstance: it creates the shared instance, stores the Context used for resources and toasts,
 * and builds the cache. Every setBitmapToUIFromURI overload leads to one AsyncTask. That task
 * either decodes the full image or derives a small preview stored under the path plus ".preview",
 * then shows the result in the view on the main thread. get and put read and fill the same cache,
 * keyed by file path.
 */
package ru.cyvino.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.collection.LruCache;

import ru.cyvino.R;

public class CacheManager {

    /**
     * Added to a path to form the cache key of its downscaled preview, so the preview and the full
     * bitmap of one file are cached side by side.
     */
    private final String PREVIEW_SUFFIX = ".preview";
    private static CacheManager instance;
    private LruCache<String, Bitmap> mMemoryCache;

    private Context context;
    private static ActivityManager activityManager;
    private static int cacheSize;
    private static int memClassBytes;

    public CacheManager() {

    }

    /**
     * Returns null until newInstance has been called.
     */
    public static CacheManager getInstance() {
        return instance;
    }

    public static void newInstance(Context context) {
        instance = new CacheManager();
        instance.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, so this value is in kilobytes, the same unit sizeOf
        // counts in. For example, a 64 MB class gives 65,536 KB, and a quarter of that is 16,384
        // KB.
        memClassBytes = activityManager.getMemoryClass() * 1024;
        activityManager = null;
        // определяем размер кэша (1/4 доступной памяти)
        cacheSize = memClassBytes / 4;

        // 41200 KB is about 40.2 MB. A 256 MB class would give 65,536 KB here and be cut to
        // 41,200.
        if (cacheSize > 41200) {// установим потолок в 40 MБ
            cacheSize = 41200;
        }

        instance.init();
    }

    private void init() {
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // размер изображения
                final int bitmapSize;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Entry weight in kilobytes: a 1000×1000 ARGB_8888 bitmap has 4,000,000 bytes
                    // and weighs 3906. Because of integer division, bitmaps under 1 KB weigh 0.
                    bitmapSize = value.getByteCount() / 1024;
                } else {
                    bitmapSize = value.getRowBytes() * value.getHeight() / 1024;
                }
                return bitmapSize;
            }

            // Also runs when an entry is replaced or removed. Before Honeycomb, recycling here
            // invalidates bitmaps callers still hold, which is why every reader checks isRecycled.
            protected void entryRemoved(boolean evicted, String key, Bitmap oldBitmap, Bitmap newBitmap) {
                // стоит рассмотреть очистку Bitmap
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !oldBitmap.isRecycled())
                    oldBitmap.recycle();
                Log.i("CACHE", "recycling bitmap----" + key);
            }
        };
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void clear() {
        mMemoryCache.evictAll();
    }

    /**
     * Returns the cached bitmap only while it is present and not recycled, so null covers both a
     * miss and a recycled entry. Each LruCache.get also marks the entry as most recently used.
     */
    public Bitmap get(String key) {
        if (mMemoryCache.get(key) != null && !mMemoryCache.get(key).isRecycled()) {
            return mMemoryCache.get(key);
        } else
            return null;
    }

    /**
     * Returns a new bitmap scaled to width×height, without filtering, from the cached one; the
     * scaled copy is not cached and the entry is left as it was.
     */
    public Bitmap get(String key, int width, int height) {
        Bitmap decodedBitmap;
        if (mMemoryCache.get(key) == null || mMemoryCache.get(key).isRecycled()) {
            return null;
        } else {
            decodedBitmap = Bitmap
                    .createScaledBitmap(mMemoryCache.get(key), width, height, false);
            return decodedBitmap;
        }

    }

    /**
     * Each shorter overload sets its missing flags to false and passes on to the five-argument
     * version.
     */
    public void setBitmapToUIFromURI(String filePath, ImageView imageView) {
        setBitmapToUIFromURI(filePath, imageView, false);
    }

    public void setBitmapToUIFromURI(String filePath, ImageView imageView,
                                     boolean loadSmallerBitmap) {
        setBitmapToUIFromURI(filePath, imageView, loadSmallerBitmap, false);
    }

    public void setBitmapToUIFromURI(String filePath, ImageView imageView,
                                     boolean loadSmallerPreview, final boolean loadLargeUsingComment) {
        setBitmapToUIFromURI(filePath, imageView, loadSmallerPreview, loadLargeUsingComment, false);
    }

    /**
     * loadSmallerPreview shows a rotating placeholder while loading and produces a preview about
     * 120 dp on its longer side. loadLargeUsingComment sets CENTER_INSIDE during the load and
     * FIT_XY after it. loadOriginalBitmap sets FIT_CENTER on success, but only when
     * loadLargeUsingComment is false.
     */
    public void setBitmapToUIFromURI(String filePath, ImageView imageView,
                                     boolean loadSmallerPreview, final boolean loadLargeUsingComment,
                                     final boolean loadOriginalBitmap) {
        new AsyncTask<String, Void, Bitmap>() {

            String uri;

            @Override
            protected void onPreExecute() {
                if (loadLargeUsingComment)
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                if (loadSmallerPreview) {
                    imageView
                            .setImageDrawable(context.getResources()
                                    .getDrawable(R.drawable.dimage));
                    imageView.startAnimation(AnimationHelper.getRotateAnimation());
                }
            }

            // Scales so the longer side becomes 120 dp in pixels and the other side keeps the
            // aspect ratio. For example, 1600×1200 with 120 dp = 360 px gives a scale of about
            // 4.44, so the preview is about 360×270. It is cached under uri + PREVIEW_SUFFIX.
            private void smallBitmapFromLarge(Bitmap largeBitmap) {
                if (largeBitmap == null)
                    return;
                int viewPixels = (int) PixelFormatter.dpToPx(context, 120); // 120 - dip
                int width = largeBitmap.getWidth();
                int height = largeBitmap.getHeight();
                int greaterSize = Math.max(width, height);
                float scale = (float) greaterSize / viewPixels;

                width /= scale;
                height /= scale;
                Bitmap bitmapPreview = Bitmap.createScaledBitmap(largeBitmap, width,
                        height, true);
                mMemoryCache.put(uri + PREVIEW_SUFFIX, bitmapPreview);
            }

            @Override
            protected Bitmap doInBackground(String... arg0) {
                BitmapFactory.Options options;
                uri = arg0[0];
                uri = uri.replace("file://", "");
                // An existing preview is reused. Otherwise the preview is derived from the cached
                // full bitmap when that is usable, or else decoded from disk.
                if (loadSmallerPreview) {
                    if (mMemoryCache.get(uri + PREVIEW_SUFFIX) == null) {
                        if (mMemoryCache.get(uri) == null) {
                            options = new BitmapFactory.Options();
                            // The first pass reads only the dimensions and returns a null bitmap.
                            // The second pass decodes with a power-of-two sample size based on an
                            // 800×800 target, which limits memory before the preview is cut down.
                            options.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(uri,
                                    options);
                            int scale = calculateInSampleSize(options, 800,
                                    800);
                            options.inSampleSize = scale;
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeFile(uri, options);
                            smallBitmapFromLarge(bitmap);
                            if (bitmap != null) {
                                // The intermediate decode serves only as the preview's source and
                                // is never cached, so it is recycled at once.
                                bitmap.recycle();
                                bitmap = null;
                            }
                        } else if (mMemoryCache.get(uri).isRecycled()) {
                            // Same decode from disk as on a miss, used when the cached full bitmap
                            // has already been recycled.
                            options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(uri,
                                    options);
                            int scale = calculateInSampleSize(options, 800,
                                    800);
                            options.inSampleSize = scale;
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeFile(uri, options);
                            smallBitmapFromLarge(bitmap);
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        } else {
                            smallBitmapFromLarge(mMemoryCache.get(uri));
                        }
                    }
                    // Still null if decoding failed, a case onPostExecute reports with a toast.
                    return mMemoryCache.get(uri + PREVIEW_SUFFIX);
                } else {
                    if (mMemoryCache.get(uri) == null) {
                        // Full-size decode with no sampling; on failure the path is logged and
                        // nothing is cached.
                        Bitmap bitmap = BitmapFactory.decodeFile(uri);
                        if (bitmap != null) {
                            mMemoryCache.put(uri, bitmap);
                        } else {
                            MALogger.ef("Failed to decode bitmap: " + uri);
                        }

                    }
                    // A cached entry is returned as it is, even if recycled; onPostExecute checks
                    // for that.
                    return mMemoryCache.get(uri);
                }
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                // Stops the placeholder rotation started in onPreExecute.
                imageView.clearAnimation();
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (loadLargeUsingComment) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    else if(loadOriginalBitmap) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    imageView.setImageBitmap(bitmap);

                }
                imageView.invalidate();
                // Only a null result shows the toast; a recycled bitmap leaves the view as it was,
                // with no message.
                if (bitmap == null) {
                    Toast.makeText(context,
                            context.getString(R.string.photo_decode_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }

        }.execute(filePath);
    }

    /**
     * An existing entry for the key is kept rather than replaced, so entryRemoved does not run for
     * that key.
     */
    public void put(String key, Bitmap bitmap) {
        if (mMemoryCache.get(key) == null)
            mMemoryCache.put(key, bitmap);
    }

    /**
     * For a 4000×3000 image with an 800×800 request, the halves are 2000 and 1500. With 1, both
     * still exceed 800, so the value becomes 2; then 1500/2 = 750 fails, so 2 is returned and the
     * decode is 2000×1500. An image already within the request keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}

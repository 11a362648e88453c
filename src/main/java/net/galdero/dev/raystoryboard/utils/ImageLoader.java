/*
 * Decodes images from content URIs into downsampled bitmaps and keeps them in one shared LRU
 * memory cache, keyed by URI plus requested width. getInstance must run first: it sets the static
 * context, cache and in-flight lists that the static methods read. Asynchronous loads go through
 * BitmapWorkerTask, tracked per ImageView in one map and per cache key in a list, so each view has
 * at most one registered task and a key is decoded by one task at a time. The forceRequestImage
 * variants decode on the calling thread. Both paths choose a power-of-two sample size from the
 * image bounds, using getIndexForDecoding and then decodeUri.
 */
package net.galdero.dev.raystoryboard.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.galdero.dev.raystoryboard.R;

public class ImageLoader {

    public static String TAG = "ImageLoader_Bitmap";

    /**
     * The target size used when a requested size is below 1. The one-argument forceRequestImage
     * caches under width 640.
     */
    public static final int DEFAULT_MIN_WIDTH = 640;
    public static final int DEFAULT_MIN_HEIGHT = 360;

    /**
     * Size is counted in kilobytes, through sizeOf below.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    /**
     * Maps each view to its pending task; a newer request replaces the entry.
     */
    private static HashMap<View, BitmapWorkerTask> currentTaskList;
    /**
     * Cache keys now being decoded, so a second request for the same key does not start another
     * task.
     */
    private static ArrayList<String> currentImagesLoadingList;

    static Context mContext;


    private static ImageLoader instance;

    private int taskRunningCount = 0;

    /**
     * For example, a 256 MB max heap gives 262144 KB, so the cache holds up to 32768 KB of
     * bitmaps.
     */
    private ImageLoader(Context c) {
        mContext = c;

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        currentImagesLoadingList = new ArrayList<>();
        currentTaskList = new HashMap<>();

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Only the context from the first call is kept; later calls ignore theirs.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Keeps the first bitmap stored under a key and drops later ones for the same key. LruCache
     * throws NullPointerException for a null bitmap; it is caught here, so nothing is stored.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        synchronized (mMemoryCache) {
            if (getBitmapFromMemCache(key) == null) {
                try {
                    mMemoryCache.put(key, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        synchronized (mMemoryCache) {
            return mMemoryCache.get(key);
        }
    }

    /**
     * Width 640 appends "-w=640". Height is not part of the key, so requests with the same width
     * and different heights share one entry.
     */
    public static String getImageKey(Uri uri, int width) {
        return uri.toString() + "-w=" + width;
    }

    /**
     * A cache hit sets the bitmap at once. Otherwise a task is started, unless the key is already
     * being decoded for another view; then this view is left unchanged.
     */
    public void doLoadIntoBitmap(Uri uri, int width, int height, final ImageView view) {
        if (uri == null) {
            return;
        }

        final String imageKey;
        Bitmap bitmap = null;
        synchronized (mMemoryCache) {
            imageKey = getImageKey(uri, width);
            bitmap = getBitmapFromMemCache(imageKey);
        }

        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }

        // One task per view: a newer request cancels the older one, so a reused view does not
        // receive a stale image. A cancelled task never reaches onPostExecute, so its key is
        // freed here.
        BitmapWorkerTask cancelPotential = currentTaskList.get(view);
        if (cancelPotential != null) {
            try {
                cancelPotential.cancel(true);
                currentTaskList.remove(view);
                currentImagesLoadingList.remove(getImageKey(cancelPotential.mUri, cancelPotential.width));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (currentImagesLoadingList.contains(imageKey)) {
            return;
        }

        BitmapWorkerTask task = new BitmapWorkerTask(uri, width, height, view);
        // Both registrations are undone in onPostExecute, or above when a newer request cancels it.
        currentImagesLoadingList.add(imageKey);
        currentTaskList.put(view, task);

        task.execute();
    }

    /**
     * Works like doLoadIntoBitmap but returns a cache hit instead of setting it. On a miss it
     * returns null at once, and the task later sets the view itself.
     */
    public Bitmap loadIntoBitmap(Uri uri, int width, int height, final ImageView view) {
        if (uri == null) {
            return null;
        }

        final String imageKey;
        Bitmap bitmap = null;
        synchronized (mMemoryCache) {
            imageKey = getImageKey(uri, width);
            bitmap = getBitmapFromMemCache(imageKey);
        }

        if (bitmap != null) {
            return bitmap;
        }

        BitmapWorkerTask cancelPotential = currentTaskList.get(view);
        if (cancelPotential != null) {
            try {
                cancelPotential.cancel(true);
                currentTaskList.remove(view);
                currentImagesLoadingList.remove(getImageKey(cancelPotential.mUri, cancelPotential.width));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (currentImagesLoadingList.contains(imageKey)) {
            return null;
        }

        BitmapWorkerTask task = new BitmapWorkerTask(uri, width, height, view);
        currentImagesLoadingList.add(imageKey);
        currentTaskList.put(view, task);

        task.execute();

        return null;
    }

    static public Point getImageSize(Uri uri) {
        // constraint size
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Only the header is read, so no pixels are allocated.
        options.inJustDecodeBounds = true;

        // first decode with inJustDecodeBounds=true to check dimensions
        boolean error = false;
        try {
            InputStream file = mContext.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(file, null, options);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
            MessagesUtils
                    .messageToUser("ERROR: cannot access the image: " + e.getMessage());
        }

        if( ! error ) {
            return new Point(options.outWidth, options.outHeight);
        }

        // On failure it reports 1x1, which makes getIndexForDecoding return 1.
        return new Point(1, 1);
    }

    /**
     * For example, a 4000x3000 image with a 640x360 target gives r = min(6.25, 8.33) = 6.25. That
     * halves to 3.125 and then 1.5625, so the result is 3. decodeUri turns 3 into inSampleSize 4,
     * giving 1000x750, which still covers 640x360 in both dimensions.
     */
    static public int getIndexForDecoding(Uri uri, int width, int height) {
        int width2 = width;
        int height2 = height;
        if( width2 < 1 || height2 < 1 ) {
            width2 = DEFAULT_MIN_WIDTH;
            height2 = DEFAULT_MIN_HEIGHT;
        }

        Point p = getImageSize(uri);
        int imageWidth = p.x;
        int imageHeight = p.y;

        float r = Math.min( (float)imageWidth/width2, (float)imageHeight/height2 );
        // Count how many times the image can be halved while staying
        // at least as large as the requested size.
        int scaleIndex = 1;
        while (r >= 2) {
            r /= 2;
            scaleIndex++;
        }

        return scaleIndex;
    }

    /**
     * Decodes on the caller's thread. A non-null result is cached under the 640 key. Returns null
     * when decoding fails. The image is opened for bounds here and again inside decodeUri.
     */
    static public Bitmap forceRequestImage(Uri uri) {
        if (uri == null) {
            return null;
        }

        Bitmap b = null;
        synchronized (mMemoryCache) {
            final String imageKey = getImageKey(uri, DEFAULT_MIN_WIDTH);
            b = getBitmapFromMemCache(imageKey);
        }

        if( b != null ) {
            return b;
        }

        int scaleFactor = getIndexForDecoding(uri, DEFAULT_MIN_WIDTH, DEFAULT_MIN_HEIGHT);

        if( uri != null ) {
            Bitmap thumbnail = null;

            // вызов декодера с нашим индексом
            thumbnail = decodeUri(uri, scaleFactor);

            if( thumbnail == null ) {
                return null;
            }

            addBitmapToMemoryCache(getImageKey(uri, DEFAULT_MIN_WIDTH), thumbnail);
            return thumbnail;
        } else {
            Resources res = mContext.getResources();

            b = BitmapFactory.decodeResource(res,
                    R.drawable.ray_error_image);
            return b;
        }
    }

    /**
     * Swaps a null bitmap for the empty-image drawable.
     */
    public static Bitmap replaceNullWithImage(Bitmap bitmap) {
        if( bitmap == null ) {
            Resources res = mContext.getResources();
            bitmap = BitmapFactory.decodeResource(res,
                    R.drawable.ray_empty_image);
        }
        return bitmap;
    }

    static public Bitmap forceRequestImage(Uri uri, int width, int height) {
        int _width = width;
        int _height = height;
        // Sizes below 1 become the defaults before the cache key is built, so the entry uses the
        // adjusted width.
        if( width < 1 || height < 1 ) {
            _width = DEFAULT_MIN_WIDTH;
            _height = DEFAULT_MIN_HEIGHT;
        }

        if (uri == null) {
            return null;
        }

        Bitmap b = null;
        synchronized (mMemoryCache) {
            final String imageKey = getImageKey(uri, _width);
            b = getBitmapFromMemCache(imageKey);
        }

        if( b != null ) {
            return b;
        }

        int scaleFactor = getIndexForDecoding(uri, _width, _height);

        Bitmap thumbnail;

        if (uri != null) {
            thumbnail = decodeUri(uri, scaleFactor);

            // A null decode result reaches addBitmapToMemoryCache, which catches the put failure,
            // so null is returned and nothing is cached.
            addBitmapToMemoryCache(getImageKey(uri, _width), thumbnail);
        } else {
            Resources res = mContext.getResources();
            thumbnail = BitmapFactory.decodeResource(res,
                    R.drawable.ray_error_image);
        }

        return thumbnail;
    }


    /**
     * index sets inSampleSize to 2^(index-1): index 3 gives 4, and index 1 or less gives full
     * size. It returns null when the stream cannot be opened or parsed, or when the decode runs
     * out of memory.
     */
    public static Bitmap decodeUri(Uri selectedImage, int index) {
        int scaleFactor = index;
        if (index < 1) {
            scaleFactor = 1;
        }

        BitmapRegionDecoder decoder = null;
        // check uri readability
        boolean quitIt = false;
        try {
            InputStream stream = mContext.getContentResolver()
                    .openInputStream(selectedImage);

            decoder = BitmapRegionDecoder.newInstance(stream, false);
            // the decoder has read the stream into memory
            stream.close();
        } catch (FileNotFoundException e) {
            quitIt = true;
            MessagesUtils
                    .messageToUser("ERROR: cannot access the image: " + e.getMessage());
        } catch (IOException e) {
            quitIt = true;
            MessagesUtils
                    .messageToUser("ERROR: cannot access the image: " + e.getMessage());
        } catch (SecurityException e) {
            MessagesUtils
                    .messageToUser("ERROR: cannot access the image: " + e.getMessage());
        } catch (Exception e) {
            MessagesUtils
                    .messageToUser("ERROR: cannot access the image: " + e.getMessage());
        }

        if( decoder == null ) {
            return null;
        }

        // decoding
        int INDEX = scaleFactor - 1;
        int scale = (int) Math.round(Math.pow(2, INDEX));
        // Opens the URI again to read its bounds, so the region covers the whole image.
        Point mPoint = getImageSize(selectedImage);
        int width = mPoint.x;
        int height = mPoint.y;
        Bitmap mp = null;
        BitmapFactory.Options mOptions = new BitmapFactory.Options();

        mOptions.inSampleSize = scale;
        Rect region = new Rect(0, 0, width, height);
        if (!quitIt) {
            try {
                mp = decoder.decodeRegion(region, mOptions);
            } catch (OutOfMemoryError e) {
                MessagesUtils.messageToUser("ERROR: low memory. Cannot get all the images");
            }
        } else {
            Log.d(TAG, "DECODEURI: Error decoding: " + selectedImage);
        }
        // Frees the decoder; the returned bitmap stays valid.
        decoder.recycle();

        return mp;
    }

    /**
     * An inner class, so it uses the loader's shared lists and cache. It ignores its execute
     * parameters and takes the request from its fields.
     */
    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

        static final String TAG = "BitmapWorkerTask";
        private int width;
        private int height;
        private ImageView view;
        private Uri mUri;

        public BitmapWorkerTask(Uri uri, int width, int height, ImageView view) {
            mUri = uri;
            this.width = width;
            this.height = height;
            this.view = view;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Decode image in background.
            int mScaleF = getIndexForDecoding(mUri, width, height);

            // Checks for cancellation before and after the slow decode, so a task replaced in the
            // meantime does no further work.
            if (isCancelled()) {
                return null;
            }

            Bitmap result = decodeUri(mUri, mScaleF);

            if (isCancelled()) {
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final String imageKey = getImageKey(mUri, width);

            // Removes both registrations before the null check, so after a failed decode a later
            // request can start a new task for this key.
            currentImagesLoadingList.remove(imageKey);
            currentTaskList.remove(view);
            if (bitmap != null) {
                if (isCancelled()) {
                    return;
                }

                addBitmapToMemoryCache(imageKey, bitmap);
                if (isCancelled()) {
                    return;
                }
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }

        }

    }
}

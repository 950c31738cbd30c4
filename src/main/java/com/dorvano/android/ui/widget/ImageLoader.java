/*
 * Loads images from URLs into LoadingImageViews through two caches: an in-memory LRU keyed by URL,
 * with a suffix when the view asks for size adaptation, and files in the app cache directory named
 * after the URL's hash. displayImage tags the view with its URL and shows a memory hit at once; on
 * a miss it pushes a request onto a shared stack and starts the single worker thread on the first
 * request. The worker pops the newest request, reads the file or downloads it, decodes it with
 * optional subsampling and shrinks it to fit the screen. It then stores the result in memory and
 * posts it to the UI thread only if the view's tag still holds that URL.
 */
package com.dorvano.android.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Stack;

public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * The budget is 2 MiB (2,097,152), counted in bitmap bytes because sizeOf returns bytes rather
     * than 1 per entry.
     */
    private static final int MEMORY_CACHE_SIZE = 1024 * 1024 * 2;

    private static ImageLoader sInstance;
    private static int sWidthScreen;
    private static int sHeightScreen;

    private final PhotosLoader mPhotoLoaderThread = new PhotosLoader();
    private final PhotosQueue mPhotosQueue = new PhotosQueue();
    private LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
            MEMORY_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Row stride times rows; for example, a 100x50 ARGB_8888 bitmap has 400-byte rows and
            // so takes 20,000 of the budget.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };
    private File mCacheDir;

    private ImageLoader(Context context) {
        mCacheDir = context.getCacheDir();
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    /**
     * The screen width and height come from the first caller's context only and are reused by
     * getBitmap for every later downscale.
     */
    public static ImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoader(context);
            sWidthScreen = context.getResources().getDisplayMetrics().widthPixels;
            sHeightScreen = context.getResources().getDisplayMetrics().heightPixels;
        }
        return sInstance;
    }

    public void displayImage(String url, LoadingImageView imageView) {
        if (imageView == null || url == null) {
            Log.e(TAG, "displayImage: NullPointerException");
            return;
        }
        // The tag records the newest URL asked for on this view; the worker compares against it
        // before displaying, so a view reused for another URL does not get the older image.
        imageView.setTag(url);
        // if size adaptation needed we also need it in cache key
        final String urlKey = imageView.isSizeAdaptationNeeded() ? url + "+ adapting sizes" : url;
        Log.d(TAG, "Getting image:" + urlKey);
        Bitmap bitmap = mCache.get(urlKey);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // On a miss the view is left as it is; the image arrives later from the worker thread.
            queuePhoto(url, imageView);
        }
    }

    public void clearCache() {
        clearMemoryCache();
        clearFileCache();
    }

    public void clearMemoryCache() {
        mCache.evictAll();
    }

    /**
     * mCacheDir is the context's cache directory, so this deletes every file directly inside it,
     * not only files written by this loader.
     */
    public void clearFileCache() {
        File[] files = mCacheDir.listFiles();
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * A worker blocked in wait() leaves through InterruptedException; otherwise it exits after its
     * current load when it sees the flag. Once terminated, it is not started again, because
     * queuePhoto starts it only in state NEW.
     */
    public void stopThread() {
        mPhotoLoaderThread.interrupt();
    }

    private void queuePhoto(String url, LoadingImageView imageView) {
        // Drops the first pending request for this same view, so a recycled view loads its newest
        // URL rather than an old one.
        mPhotosQueue.removedDuplicate(imageView);
        Image image = new Image(url, imageView);
        synchronized (mPhotosQueue.photosToLoad) {
            mPhotosQueue.photosToLoad.push(image);
            // Wakes the worker if it is waiting on an empty stack.
            mPhotosQueue.photosToLoad.notifyAll();
        }
        if (mPhotoLoaderThread.getState() == Thread.State.NEW) {
            mPhotoLoaderThread.start();
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream. A read or write error reaches the caller, and
     * neither stream is closed here.
     */
    public void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        for (;;) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }

    public Bitmap getBitmap(String url, LoadingImageView.Dimensions dimensions) {
        // The file name is the decimal hashCode of the URL, so URLs with equal hash codes share
        // one file.
        String filename = String.valueOf(url.hashCode());
        File f = new File(mCacheDir, filename);
        // The cached file is tried first; decodeFile returns null when the file is missing or
        // cannot be decoded, and only then does a download start.
        Bitmap bitmap = decodeFile(f, dimensions);
        if (bitmap == null) {
            try {
                Log.d(TAG, "Downloading:" + url);
                // Both streams are closed before the file is decoded again.
                try (InputStream is = new URL(url).openStream();
                        OutputStream os = new FileOutputStream(f)) {
                    copyStream(is, os);
                }
                bitmap = decodeFile(f, dimensions);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A broken download leaves no partial file in the cache.
                f.delete();
            }
        }
        // Only one branch applies, with width checked first and aspect ratio kept. For example,
        // 2000x1000 on a 1080-wide screen gives ratio 2.0 and a 1080x540 result; 800x3000 on a
        // 1920-high screen gives ratio about 0.267 and a 512x1920 result.
        if (bitmap != null && bitmap.getWidth() > sWidthScreen) {
            float ratio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, sWidthScreen, (int) (sWidthScreen / ratio),
                    false);
        } else if (bitmap != null && bitmap.getHeight() > sHeightScreen) {
            float ratio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());
            return Bitmap.createScaledBitmap(bitmap, (int) (sHeightScreen * ratio), sHeightScreen,
                    false);
        } else {
            return bitmap;
        }
    }

    private Bitmap decodeFile(File f, LoadingImageView.Dimensions dimensions) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Without both target dimensions the file is decoded at full resolution (sample size
            // 1).
            opts.inSampleSize = dimensions.isSizeAdaptationNeeded() ? calculateSize(f, dimensions)
                    : 1;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Doubles the sample size while the halved image still exceeds the requested size
    private int calculateSize(File f, LoadingImageView.Dimensions dimensions) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(f)) {
            BitmapFactory.decodeStream(in, null, opts);
        }

        int outHeight = opts.outHeight;
        int outWidth = opts.outWidth;
        int sampleSize = 1;

        // For example, a 4000x3000 file with a 500x500 target gives 1500/2000, so 2; then
        // 750/1000, so 4; then 375 < 500 stops the loop. The result is 4, and the image decodes at
        // 1000x750.
        while (true) {
            outHeight /= 2;
            if (outHeight < dimensions.getHeight()) {
                break;
            }

            outWidth /= 2;
            if (outWidth < dimensions.getWidth()) {
                break;
            }

            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * A LIFO stack, so the most recently requested image is loaded first; compound operations lock
     * on the stack itself.
     */
    private class PhotosQueue {
        private final Stack<Image> photosToLoad;

        public PhotosQueue() {
            photosToLoad = new Stack<Image>();
        }

        public void removedDuplicate(ImageView imageView) {
            synchronized (photosToLoad) {
                for (int i = 0; i < photosToLoad.size(); i++) {
                    if (photosToLoad.get(i).getImageView() == imageView) {
                        photosToLoad.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * One background thread at maximum priority serves all requests one at a time.
     */
    class PhotosLoader extends Thread {
        PhotosLoader() {
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (mPhotosQueue.photosToLoad) {
                        // Blocks only while the stack is empty; the notifyAll in queuePhoto wakes
                        // it.
                        if (mPhotosQueue.photosToLoad.size() == 0) {
                            mPhotosQueue.photosToLoad.wait();
                        }
                    }
                    // Skips the pop when the stack is still empty after waking.
                    if (mPhotosQueue.photosToLoad.size() != 0) {
                        Image image;
                        synchronized (mPhotosQueue.photosToLoad) {
                            image = mPhotosQueue.photosToLoad.pop();
                        }
                        load(image);
                    }

                    // Thread.interrupted also clears the flag, so the loop ends here once
                    // stopThread has been called.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void load(Image image) {
            LoadingImageView.Dimensions dimentions = image.getImageView().getDimentions();
            Bitmap b = getBitmap(image.getUrl(), dimentions);
            String urlKey = image.getUrl();
            if (dimentions.isSizeAdaptationNeeded()) {
                urlKey += "+ adapting sizes";
            }
            if (b != null) {
                // The bitmap goes into memory under the view's current key whether or not it is
                // displayed below.
                synchronized (mCache) {
                    mCache.put(urlKey, b);
                }
            }
            Object tag = image.getImageView().getTag();
            // The tag is cast to String, matching what displayImage stores; a view retagged with
            // another URL is skipped.
            if (tag != null && ((String) tag).equals(image.getUrl())) {
                BitmapDisplayer bd = new BitmapDisplayer(b, image.getImageView());
                // The view's context must be an Activity so the bitmap can be posted to the UI
                // thread.
                Activity a = (Activity) image.getImageView().getContext();
                a.runOnUiThread(bd);
            }
        }
    }

    private class BitmapDisplayer implements Runnable {
        private final Bitmap bitmap;
        private final ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            imageView = i;
        }

        public void run() {
            // A failed load (null bitmap) leaves the view's current image in place.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    private class Image {
        private final String mUrl;
        private final LoadingImageView mImageView;

        public Image(String url, LoadingImageView imageView) {
            mUrl = url;
            mImageView = imageView;
        }

        public String getUrl() {
            return mUrl;
        }

        public LoadingImageView getImageView() {
            return mImageView;
        }
    }
}

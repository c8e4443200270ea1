package com.welnorel.procam.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import com.welnorel.procam.R;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads local image files into ImageViews on a small thread pool, sampled down to the view's
 * size and kept in a memory cache. Each view is tagged with the path last asked for it, so a
 * recycled view only ever shows that image.
 */
public class ImageLoader {
    /**
     * The order in which queued requests are served. LIFO serves the newest request first.
     */
    public enum Type {
        FIFO, LIFO
    }

    private static ImageLoader sInstance;

    private final Type mType;
    private final ExecutorService mPool;
    // Pending requests; workers take from the tail for LIFO, the head for FIFO.
    private final LinkedList<Task> mTasks = new LinkedList<Task>();
    private final LruCache<String, Bitmap> mCache;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /** The first call fixes the thread count and order; later calls get the same loader. */
    public static synchronized ImageLoader getInstance(int threadCount, Type type) {
        if (sInstance == null) {
            sInstance = new ImageLoader(threadCount, type);
        }
        return sInstance;
    }

    private ImageLoader(int threadCount, Type type) {
        mType = type;
        // Zero or a negative thread count still gives one worker.
        mPool = Executors.newFixedThreadPool(Math.max(1, threadCount));
        // An eighth of the heap, counted in KB.
        int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in KB to match the cache's limit. A bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    public void loadImage(String path, ImageView imageView) {
        imageView.setTag(path);
        Bitmap cached = mCache.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // A recycled view shows the placeholder, not its old image, until this one arrives.
        imageView.setImageResource(R.drawable.ic_stub);
        synchronized (mTasks) {
            mTasks.add(new Task(path, imageView));
        }
        // There is one runnable per queued task, but which task a runnable serves is chosen by
        // mType when it runs, not by which call queued it.
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                Task task;
                synchronized (mTasks) {
                    task = mType == Type.LIFO ? mTasks.pollLast() : mTasks.pollFirst();
                }
                if (task != null) {
                    task.run();
                }
            }
        });
    }

    private class Task {
        final String path;
        final ImageView view;

        Task(String path, ImageView view) {
            this.path = path;
            this.view = view;
        }

        void run() {
            // Skip the work if the view was asked for another image meanwhile.
            if (!path.equals(view.getTag())) {
                return;
            }
            // The cache is checked again because another task may have loaded the same path since
            // loadImage looked.
            Bitmap bitmap = mCache.get(path);
            if (bitmap == null) {
                DisplayMetrics dm = view.getResources().getDisplayMetrics();
                bitmap = decode(path, size(view.getWidth(), dm.widthPixels), size(view.getHeight(), dm.heightPixels));
                if (bitmap != null) {
                    mCache.put(path, bitmap);
                }
            }
            final Bitmap result = bitmap;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The tag is checked again on the UI thread, since the view may have been
                    // rebound while this task was decoding.
                    if (result != null && path.equals(view.getTag())) {
                        view.setImageBitmap(result);
                    }
                }
            });
        }
    }

    /** The view's size once laid out, else the screen's. */
    private static int size(int viewSize, int screenSize) {
        // A view not laid out yet reports 0.
        return viewSize > 0 ? viewSize : screenSize;
    }

    private static Bitmap decode(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // An unreadable file or a non-image gives no bounds and so a null bitmap.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while both halved sides stay at or above the request. For example,
        // 4000x3000 into 1000x750 gives 2, then 4, and stops at 8, so the result is 1000x750.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}

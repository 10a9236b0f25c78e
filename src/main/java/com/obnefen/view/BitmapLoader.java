/*
 * Keeps decoded drawable bitmaps keyed by resource id and decodes them on a BitmapLoaderThread
 * started by the constructor. Callers enqueue the ids their next frames need. Under the lock, the
 * thread's swapPending makes that list the wanted set and moves cached bitmaps outside it to a
 * recycle bin. loadPending then decodes missing ids outside the lock and stores each one with a
 * notifyAll for waiters. On Honeycomb and later, binned bitmaps of the same size are reused as
 * decode targets; on older versions they are freed with recycle.
 */
package com.obnefen.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.obnefen.nabby.DebugConfig;

import java.util.ArrayList;
import java.util.List;

public class BitmapLoader {
	
    /**
     * Read by getBitmap and written by loadPending, both synchronized on this object.
     */
    private SparseArray cache = new SparseArray();
    /**
     * Filled by enqueue and moved into currentIds by swapPending; the loader thread reads it under
     * this object's monitor to decide whether to wait.
     */
    List pendingIds = new ArrayList();
    /**
     * Written by cancel from any thread without the lock and polled by the loader thread's wait
     * loop.
     */
    volatile boolean cancelled;
    private List currentIds = new ArrayList();
    /**
     * Holds bitmaps evicted from the cache until reuseBitmap takes one or recycleDiscarded frees
     * them.
     */
    private List recycleBin = new ArrayList();
    private Resources resources;
    /**
     * inJustDecodeBounds means decoding with these options only fills outWidth and outHeight; it
     * allocates no pixels.
     */
    private BitmapFactory.Options sizeOptions;
    private BitmapFactory.Options decodeOptions;
    private Thread loaderThread;

    public BitmapLoader(Resources resources) {
        this.resources = resources;
        
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inDither = false;
        decodeOptions.inSampleSize = 1;
        // inScaled false keeps resources at their stored pixel size, matching the bounds that
        // sizeOptions reports.
        decodeOptions.inScaled = false;
        
        sizeOptions = new BitmapFactory.Options();
        sizeOptions.inSampleSize = 1;
        sizeOptions.inScaled = false;
        sizeOptions.inJustDecodeBounds = true;

        loaderThread = new BitmapLoaderThread(this, "NabbyBitmapLoader");
        loaderThread.start();
    }
    
    protected void clearCache() {
        if (DebugConfig.debugLogging) {
            Log.d("NabbyBitmapLoader", "loadBitmap: cleanup()");
        }
        cache.clear();
    }
    
    /**
     * Ids from several calls before the next swap are merged, and duplicates are kept.
     */
    public synchronized void enqueue(List<Integer> nextIds) {
        pendingIds.addAll(nextIds);
    }

    public synchronized Bitmap getBitmap(int resId) {
        return (Bitmap) cache.get(resId);
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Called by the loader thread while it holds this monitor. The index advances only when an
     * entry is kept, because delete shifts the later entries down into slot i.
     */
    protected synchronized void swapPending() {
        currentIds.clear();
        currentIds.addAll(pendingIds);
        pendingIds.clear();

        for (int i = 0; i < cache.size(); ) {
            Integer resId = cache.keyAt(i);
            if (!currentIds.contains(resId)) {
                recycleBin.add(cache.valueAt(i));
                cache.delete(resId);
            } else {
                i++;
            }
        }
    }

    /**
     * Runs without holding the monitor, so decoding does not block getBitmap. Before Honeycomb,
     * old bitmaps are freed first, before any new decode. Id 0 is never decoded. Every put is
     * followed by notifyAll, which wakes AnimationThread's waitForBitmaps.
     */
    protected void loadPending() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            recycleDiscarded();
        }
        for (Integer resId : (List<Integer>) currentIds) {
            Bitmap bitmap = (Bitmap) cache.get(resId);
            if (bitmap == null && resId != 0) {
                bitmap = decodeBitmap(resId);
                synchronized (BitmapLoader.this) {
                    cache.put(resId, bitmap);
                    notifyAll();
                }
            }
        }
        recycleDiscarded();
    }

    private void recycleDiscarded() {
        for (Bitmap discarded : (List<Bitmap>) recycleBin) {
            if (DebugConfig.debugLogging) {
                Log.d("NabbyBitmapLoader", "loadBitmaps: Discarding old bitmap.");
            }
            discarded.recycle();
        }
        recycleBin.clear();
    }

    /**
     * On Honeycomb and later, the decode writes into a reused binned bitmap or a new mutable
     * ARGB_8888 bitmap. The new bitmap's size comes from the bounds decode that reuseBitmap has
     * just run, so that call must come first.
     */
    private Bitmap decodeBitmap(Integer resId) {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            bitmap = BitmapFactory.decodeResource(resources, resId, decodeOptions);
        } else {
            Bitmap reusable = reuseBitmap(resId);
            if (reusable != null) {
                decodeOptions.inBitmap = reusable;
            } else {
                if (DebugConfig.debugLogging) {
                    Log.d("NabbyBitmapLoader", "loadBitmap " + resId + " Creating new bitmap.");
                }
                decodeOptions.inBitmap = Bitmap.createBitmap(sizeOptions.outWidth, sizeOptions.outHeight, Bitmap.Config.ARGB_8888);
            }
            bitmap = BitmapFactory.decodeResource(resources, resId, decodeOptions); 
        }
        return bitmap;
    }

    /**
     * Decodes bounds only, then takes the first mutable binned bitmap of exactly that size.
     * Removing it from the bin keeps recycleDiscarded from freeing it.
     */
    private Bitmap reuseBitmap(int resId) {
        BitmapFactory.decodeResource(resources, resId, sizeOptions);
        for (int i = 0; i < recycleBin.size(); i++) {
            Bitmap recycled = (Bitmap) recycleBin.get(i);
            if (recycled.isMutable() 
                    && recycled.getWidth() == sizeOptions.outWidth
                    && recycled.getHeight() == sizeOptions.outHeight) {
                recycleBin.remove(i);
                return recycled;
            }
        }
        return null;
    }
}

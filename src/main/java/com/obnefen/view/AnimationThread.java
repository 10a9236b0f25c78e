/*
 * Runs a render loop on its own thread that draws a parallax-scrolled background bitmap onto a
 * SurfaceHolder and, unless the state is ANIM_NONE, also draws a foreground frame and, while
 * sleeping, a back frame. Each pass of run either waits on the surfaceHolder monitor while paused,
 * or calls prepareFrame, computeClipRect, lockCanvas and drawFrame in that order. prepareFrame
 * picks frame resource ids and queues them on background.frameLoader. drawFrame then blocks in
 * waitForBitmaps until the loader has decoded the bitmaps it needs. Frame and state fields live on
 * the shared background object, and setting lastOffset to Integer.MIN_VALUE forces the next clip
 * to cover the whole surface.
 */
package com.obnefen.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import com.obnefen.nabby.DebugConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the background whose frame fields it reads and writes, and the holder whose monitor guards
 * both pausing and drawing.
 */
class AnimationThread extends Thread {
    
    /**
     * Checked once per loop pass and inside waitForBitmaps, so clearing it ends the thread after
     * the current frame.
     */
    private boolean running = true;
    /**
     * Starts true, so nothing is drawn until setPaused(false) wakes the loop.
     */
    private boolean paused = true;
    /**
     * Background scroll used for the last frame; Integer.MIN_VALUE stands for "no previous frame",
     * so computeClipRect picks the full surface.
     */
    private int lastOffset = Integer.MIN_VALUE;
    /**
     * Reused every frame: computeClipRect fills it, lockCanvas limits the dirty area to it and
     * drawBackground copies exactly this area.
     */
    private final Rect clipRect = new Rect();
    private final SurfaceHolder surfaceHolder;
    private int scrollOffset;
    private Paint paint;
    private Bitmap backBitmap;
    private Bitmap frontBitmap;
    final NabbyBabyBackground background;
    
    public AnimationThread(final NabbyBabyBackground background, SurfaceHolder surfaceHolder) {
        super("NabbyBabyBackground");
        this.background = background;
        this.surfaceHolder = surfaceHolder;
        this.paint = new Paint();
    }
    
    @Override
    public void run() {
        // Drawing runs at the highest priority, while BitmapLoaderThread decodes at the lowest.
        this.setPriority(Thread.MAX_PRIORITY);
        while (running) {
            Canvas canvas = null;
            try {
                // The flag is read once without the lock and again inside it, so the thread does
                // not start waiting after setPaused(false) has already sent its notify.
                if (paused) {
                    if (DebugConfig.debugLogging) {
                        Log.d("NabbyBabyBackground", "AnimationThread possibly waiting for pause to end.");
                    }
                    synchronized (surfaceHolder) {
                        if (paused) {
                            if (DebugConfig.debugLogging) {
                                Log.d("NabbyBabyBackground", "AnimationThread waiting for pause to end.");
                            }
                            // wait releases the surfaceHolder monitor; setPaused(false) calls
                            // notifyAll on the same object to resume the loop.
                            surfaceHolder.wait();
                            if (DebugConfig.debugLogging) {
                                Log.d("NabbyBabyBackground", "AnimationThread pause ended.");
                            }
                        }
                    }
                    // Any frame after a pause is drawn over the whole surface.
                    invalidateLastOffset();
                } else {
                    // prepareFrame must run first because it may reset lastOffset, which
                    // computeClipRect reads to choose between a partial and a full redraw.
                    prepareFrame();
                    computeClipRect();
                    // lockCanvas can return null, for example while the surface is not ready; that
                    // pass then draws nothing and the loop tries again.
                    canvas = surfaceHolder.lockCanvas(clipRect);
                    if (canvas != null) {
                        synchronized (surfaceHolder) {
                            // The background bitmap is built lazily on the first drawn frame,
                            // inside the same lock as the drawing.
                            if (background.backgroundBitmap == null) {
                                background.backgroundBitmap = background.createBackgroundBitmap();
                            }
                            // Until the surface width is known, the canvas is still locked and
                            // posted, but nothing is drawn on it.
                            if (background.surfaceWidth > 0) {
                                updateScroll();
                                drawFrame(canvas);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure in a frame is logged and the loop carries on with the next frame.
                Log.e("NabbyBabyBackground", "AnimationThread failed. Ignoring...", t);
            } finally {
                // A locked canvas is always posted, even after a failure, because every lockCanvas
                // needs a matching unlockCanvasAndPost.
                if (canvas != null) {
                    try {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (Throwable t) {
                        Log.e("NabbyBabyBackground", "AnimationThread failed. Ignoring...", t);
                    }
                }
            }
        }
        if (DebugConfig.debugLogging) {
            Log.d("NabbyBabyBackground", "AnimationThread quitting.");
        }
    }

    /**
     * Keeps the previous offset when no scroll view is set.
     */
    public void updateScroll() {
        if (background.scrollView != null) {
            scrollOffset = background.scrollView.getScrollX();
        }
    }

    /**
     * For ANIM_NONE this only forces a full redraw. Otherwise, on frames that fpsTrick does not
     * skip, it copies animationState into pendingAnimationState and builds the list of ids to keep
     * loaded. The back id comes first, then the front id, then the preloads, and the list is
     * queued on the loader.
     */
    private void prepareFrame() {
        if (background.animationState == AnimationState.ANIM_NONE) {
            invalidateLastOffset();
        } else if (!fpsTrick()) {
            // A state change may change which bitmaps are shown and where, so the whole surface is
            // redrawn.
            if (background.pendingAnimationState != background.animationState) {
                invalidateLastOffset();
            }
            background.pendingAnimationState = background.animationState;
            List<Integer> nextIds = new ArrayList<Integer>();
            addForegroundFrames(nextIds);
            addBackgroundFrames(nextIds);
            // enqueue is synchronized on the loader, so holding its monitor here also allows
            // notifyAll to wake the loader thread, which waits on that same object.
            synchronized (background.frameLoader) {
                background.frameLoader.enqueue(nextIds);
                background.frameLoader.notifyAll();
            }
        }
    }

    // True when this frame keeps the current bitmaps, so the animation only advances every refreshFactor frames
    private boolean fpsTrick() {
        // With refreshFactor 3, counter values 1 and 2 return true and keep the current frame, and
        // 3 returns false and advances it. While frontBitmap is null, the counter is not
        // incremented and no frame is skipped.
        return frontBitmap != null && (++background.frameCounter % background.refreshFactor) != 0;
    }

    /**
     * Clears frontBitmap, then polls the loader cache every 10 ms under its monitor until both
     * needed bitmaps exist. An id of 0 means that bitmap is not needed. The loader's cache.put
     * calls notifyAll on the same object, which can end a wait early; clearing running also ends
     * the loop.
     */
    private void waitForBitmaps() {
        frontBitmap = null;
        synchronized (background.frameLoader) {
            while (running) {
                frontBitmap = background.frameLoader.getBitmap(background.frontFrameId);
                backBitmap = background.frameLoader.getBitmap(background.backFrameId);
                if ((frontBitmap != null || background.frontFrameId == 0) && (backBitmap != null || background.backFrameId == 0)) {
                    break;
                }
                if (DebugConfig.debugLogging) {
                    Log.d("NabbyBabyBackground", "waiting for bitmap, not good for framerate!");
                }
                try {
                    background.frameLoader.wait(10);
                } catch (InterruptedException e) {
                    // Loop and try again
                }
            }
        }
    }

    /**
     * In ANIM_CONNECTING, frames loop from 1 to 30, so frame 30 is followed by 1. In other states
     * the frame climbs by one per step until it reaches 115 and then stays there. ANIM_CRYING pins
     * the frame at 116. Frame 116 is always queued, and the front id is inserted at index 0.
     */
    private void addForegroundFrames(List<Integer> nextIds) {
        if (background.animationState == AnimationState.ANIM_CRYING) {
            background.animationFrame = 116;
            nextIds.add(background.frameResource(true, 106));
        }
        // Frames at 115 or above no longer advance, so 115 and the crying frame 116 stay put.
        if (background.animationFrame < 115) {
            int loopEnd;
            int loopStart;
            background.animationFrame++;
            if (background.pendingAnimationState == AnimationState.ANIM_CONNECTING) {
                loopEnd = 30;
                loopStart = 1;
            } else {
                loopEnd = 115;
                loopStart = 115;
            }
            if (background.animationFrame > loopEnd) {
                background.animationFrame = loopStart;
            }
            // Reaching frame 115 while heading to sleep switches to ANIM_SLEEPING in the same
            // pass. Because addBackgroundFrames runs right after this, it already picks the first
            // sleep back frame, and no next foreground frame is preloaded.
            if (background.animationFrame == 115 && background.animationState == AnimationState.ANIM_TOWARDS_SLEEPING) {
                background.pendingAnimationState = background.animationState = AnimationState.ANIM_SLEEPING;
                invalidateLastOffset();
                // addBackgroundFrames increments the offset before use, so the first back frame
                // drawn is 1.
                background.sleepOffset = 0;
            } else {
                // Preloads the next frame using the same wrap as above, so the loader holds it
                // before it is shown.
                int preloadFrame = background.animationFrame + 1;
                if (preloadFrame > loopEnd) {
                    preloadFrame = loopStart;
                }
                nextIds.add(background.frameResource(true, preloadFrame));
            }
        }
        background.frontFrameId = background.frameResource(true, background.animationFrame);
        nextIds.add(background.frameResource(true, 116));
        nextIds.add(0, background.frontFrameId);
    }

    private void invalidateLastOffset() {
        // Forces the next frame to be redrawn in full
        lastOffset = Integer.MIN_VALUE;
    }

    /**
     * While sleeping, the back frame steps from 1 up to 470 and then loops over 432 to 470; for
     * example, offset 470 becomes 471 and wraps to 432. It also queues the next three frames. In
     * any other state there is no back bitmap, and only back frame 1 is queued.
     */
    private void addBackgroundFrames(List<Integer> nextIds) {
        if (background.pendingAnimationState == AnimationState.ANIM_SLEEPING) {
            
            // Sleeping below
            background.sleepOffset++; 
            if (background.sleepOffset >= 471) {
                // We reached the end of the sleep animation;
                // start the next loop at the first sleep frame
                background.sleepOffset = 432;
            }
            background.backFrameId = background.frameResource(false, background.sleepOffset);
            // Index 0 puts the back id ahead of the front id that addForegroundFrames placed
            // there.
            nextIds.add(0, background.backFrameId);
            // Preloading
            addSleepingFrame(nextIds, 1);
            addSleepingFrame(nextIds, 2);
            addSleepingFrame(nextIds, 3);
            
        } else {
            
            // Standing up
            background.backFrameId = 0; // reset
            nextIds.add(background.frameResource(false, 1));
            
        }
    }

    /**
     * Uses the same wrap as the main sleep loop, so with offset 469 and factor 3 the result is
     * 472, then 472 - 471 + 432 = 433.
     */
    private void addSleepingFrame(List<Integer> nextIds, int factor) {
        int i = background.sleepOffset + factor;
        if (i >= 471) {
            i -= 471;
            i += 432;
        }
        nextIds.add(background.frameResource(false, i));
    }

    /**
     * The background inside the clip is always repainted, so the bitmaps are drawn over a fresh
     * background.
     */
    private void drawFrame(Canvas canvas) {
        drawBackground(canvas);
        if (background.animationState != AnimationState.ANIM_NONE) {
            waitForBitmaps();
            drawBitmaps(canvas);
        }
    }

    /**
     * The back bitmap is drawn first so the front bitmap covers it. Vertically the pair is centred
     * as a stack: surface height 800 with scaled heights 300 and 200 gives a top of
     * (800-300-200)/2 = 150. Either top is raised to scaledPadding if it would be smaller. The
     * back bitmap's left edge is the surface centre minus the scroll.
     */
    protected void drawBitmaps(Canvas canvas) {
        if (background.pendingAnimationState == AnimationState.ANIM_SLEEPING && backBitmap != null) {
            float x = background.surfaceWidth / 2 - scrollOffset;
            float y = (background.surfaceHeight - frontBitmap.getHeight() * background.scale - backBitmap.getHeight() * background.scale) / 2f;
            drawBitmap(canvas, x, y < background.scaledPadding ? background.scaledPadding : y, backBitmap); 
        }
        if (frontBitmap != null) {
            float x = (background.surfaceWidth - frontBitmap.getWidth() * background.scale) / 2f - scrollOffset;
            float y = (background.surfaceHeight - frontBitmap.getHeight() * background.scale) / 2f;
            drawBitmap(canvas, x, y < background.scaledPadding ? background.scaledPadding : y, frontBitmap);
        }
    }

    /**
     * w and h are the right and bottom edges of the scaled bitmap; a right edge at or left of 0
     * means it has scrolled fully off the left, and it is skipped.
     */
    protected void drawBitmap(Canvas canvas, float x, float y, Bitmap bitmap) {
        int w = Math.round(bitmap.getWidth() * background.scale + x);
        int h = Math.round(bitmap.getHeight() * background.scale + y);
        if (w > 0) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) x, (int) y, w, h), paint);
        }
    }

    /**
     * The background scrolls at 0.75 of scrollOffset, so an offset of 100 gives 75. If that value
     * matches the previous frame and a front bitmap exists, only the area of the front bitmap from
     * the previous frame is redrawn; otherwise the clip is the whole surface.
     */
    protected void computeClipRect() {
        int backgroundScroll = (int) (scrollOffset * 0.75F);
        boolean portion = lastOffset == backgroundScroll && frontBitmap != null;
        lastOffset = backgroundScroll;
        int x = 0;
        int y = 0;
        int w = background.surfaceWidth;
        int h = background.surfaceHeight;
        if (portion) {
            x = (int) ((background.surfaceWidth - frontBitmap.getWidth() * background.scale) / 2f - scrollOffset);
            y = (int) ((background.surfaceHeight - frontBitmap.getHeight() * background.scale) / 2f);
            w = (int) (frontBitmap.getWidth() * background.scale);
            h = (int) (frontBitmap.getHeight() * background.scale);
            // While sleeping, the top moves to the top of the stack, where drawBitmaps places the
            // back bitmap. The width runs from the front bitmap's left edge to the back bitmap's
            // right edge: half the front width plus the back width. The height grows by half the
            // back height.
            if (background.pendingAnimationState == AnimationState.ANIM_SLEEPING && backBitmap != null) {
                y = (int) ((background.surfaceHeight - frontBitmap.getHeight() * background.scale - backBitmap.getHeight() * background.scale) / 2f);
                w = w / 2 + (int) (backBitmap.getWidth() * background.scale);
                h += (int) (backBitmap.getHeight() * background.scale) / 2;
            }
            
            if (y < 0) {
                y = 0; // The child stack is taller than the canvas
            }
            if (h > background.surfaceHeight - y) {
                h = background.surfaceHeight - y; // The child stack is taller than the canvas
            }
            // A negative left edge is trimmed off the width, so x -20 with w 300 becomes x 0 with
            // w 280.
            if (x < 0) {
                // The child is wider than the canvas
                w += x;
                x = 0;
            }
        }
        // The Rect stores right and bottom edges, so the width and height are added back onto x
        // and y.
        clipRect.left = x;
        clipRect.top = y;
        clipRect.right = w + x;
        clipRect.bottom = h + y;
    }

    /**
     * Copies the clip area from the background bitmap, shifted right by the parallax scroll. If
     * the bitmap's height matches the surface, pixels map 1:1. Otherwise the bitmap width is
     * mapped onto 1.75 surface widths. For example, a bitmap 3500 wide on a 1000-wide surface
     * gives scale 2, so a clip at x 0, w 100 with scroll 75 reads source x 150, width 200.
     */
    protected void drawBackground(Canvas canvas) {
        int backgroundScroll = (int) (scrollOffset * 0.75F);
        int x = clipRect.left;
        int y = clipRect.top;
        int w = clipRect.right - x;
        int h = clipRect.bottom - y;
        Rect src;
        if (background.backgroundBitmap.getHeight() == background.surfaceHeight) {
            src = new Rect(x + backgroundScroll, y, x + backgroundScroll + w, y + h);
        } else {
            float scale = (float) background.backgroundBitmap.getWidth() / (background.surfaceWidth * 1.75f);
            int x2 = Math.round((x + backgroundScroll) * scale);
            int y2 = Math.round(y * scale);
            int w2 = Math.round(w * scale);
            int h2 = Math.round(h * scale);
            src = new Rect(x2, y2, x2 + w2, y2 + h2);
        }
        Rect dst = new Rect(x, y, x + w, y + h);
        canvas.drawBitmap(background.backgroundBitmap, src, dst, paint);
    }

    /**
     * This sets no notify, so a paused thread stays in wait until setPaused(false) wakes it and it
     * then sees the cleared flag.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Holds the same monitor that run checks before waiting, so a resume cannot slip between that
     * check and the wait. Any change forces a full redraw.
     */
    public void setPaused(boolean paused) {
        synchronized (surfaceHolder) {
            this.paused = paused;
            if (!paused) {
                surfaceHolder.notifyAll();
            }
            invalidateLastOffset();
        }
    }
}

/*
 * Plays an animated background on a SurfaceView by combining two ordered frame tables, a surface
 * lifecycle and a set of state switches. surfaceCreated makes a fresh frame loader and worker
 * thread. surfaceChanged records the surface size and padding, unpauses that thread and drops the
 * old background bitmap. surfaceDestroyed cancels the loader, joins the thread and clears the size
 * and bitmap. createBackgroundBitmap builds a backdrop sized from the stored width and the heap
 * limit, and frameResource maps a 1-based frame number to a table entry. The start, resume and
 * clear methods only rewrite animationState, animationFrame and sleepOffset without a lock, while
 * the SurfaceHolder object is the monitor for size changes and shutdown; surfaceCreated has to run
 * before surfaceChanged, which uses the thread it creates.
 */
package com.obnefen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewDebug;

import com.nabby.babyalarm.R;
import com.obnefen.nabby.DebugConfig;

/**
 * Surface view showing the animated background. The drawing itself is done
 * by a separate animation thread.
 */
public class NabbyBabyBackground extends SurfaceView implements SurfaceHolder.Callback {
    
    /**
     * Ordered frames for the logo sequence, 116 entries; frameResource reads them with 1-based
     * frame numbers, so frame 1 is the first entry and frame 116 the last.
     */
    private static final int[] logoFrames = new int[]{
    		R.drawable.logo_animation0001,
    		R.drawable.logo_animation0002,
    		R.drawable.logo_animation0003,
    		R.drawable.logo_animation0004,
    		R.drawable.logo_animation0005,
    		R.drawable.logo_animation0006,
    		R.drawable.logo_animation0007,
    		R.drawable.logo_animation0008,
    		R.drawable.logo_animation0009,
    		R.drawable.logo_animation0010,
    		R.drawable.logo_animation0011,
    		R.drawable.logo_animation0012,
    		R.drawable.logo_animation0013,
    		R.drawable.logo_animation0014,
    		R.drawable.logo_animation0015,
    		R.drawable.logo_animation0016,
    		R.drawable.logo_animation0017,
    		R.drawable.logo_animation0018,
    		R.drawable.logo_animation0019,
    		R.drawable.logo_animation0020,
    		R.drawable.logo_animation0021,
    		R.drawable.logo_animation0022,
    		R.drawable.logo_animation0023,
    		R.drawable.logo_animation0024,
    		R.drawable.logo_animation0025,
    		R.drawable.logo_animation0026,
    		R.drawable.logo_animation0027,
    		R.drawable.logo_animation0028,
    		R.drawable.logo_animation0029,
    		R.drawable.logo_animation0030,
    		R.drawable.logo_animation0031,
    		R.drawable.logo_animation0032,
    		R.drawable.logo_animation0033,
    		R.drawable.logo_animation0034,
    		R.drawable.logo_animation0035,
    		R.drawable.logo_animation0036,
    		R.drawable.logo_animation0037,
    		R.drawable.logo_animation0038,
    		R.drawable.logo_animation0039,
    		R.drawable.logo_animation0040,
    		R.drawable.logo_animation0041,
    		R.drawable.logo_animation0042,
    		R.drawable.logo_animation0043,
    		R.drawable.logo_animation0044,
    		R.drawable.logo_animation0045,
    		R.drawable.logo_animation0046,
    		R.drawable.logo_animation0047,
    		R.drawable.logo_animation0048,
    		R.drawable.logo_animation0049,
    		R.drawable.logo_animation0050,
    		R.drawable.logo_animation0051,
    		R.drawable.logo_animation0052,
    		R.drawable.logo_animation0053,
    		R.drawable.logo_animation0054,
    		R.drawable.logo_animation0055,
    		R.drawable.logo_animation0056,
    		R.drawable.logo_animation0057,
    		R.drawable.logo_animation0058,
    		R.drawable.logo_animation0059,
    		R.drawable.logo_animation0060,
    		R.drawable.logo_animation0061,
    		R.drawable.logo_animation0062,
    		R.drawable.logo_animation0063,
    		R.drawable.logo_animation0064,
    		R.drawable.logo_animation0065,
    		R.drawable.logo_animation0066,
    		R.drawable.logo_animation0067,
    		R.drawable.logo_animation0068,
    		R.drawable.logo_animation0069,
    		R.drawable.logo_animation0070,
    		R.drawable.logo_animation0071,
    		R.drawable.logo_animation0072,
    		R.drawable.logo_animation0073,
    		R.drawable.logo_animation0074,
    		R.drawable.logo_animation0075,
    		R.drawable.logo_animation0076,
    		R.drawable.logo_animation0077,
    		R.drawable.logo_animation0078,
    		R.drawable.logo_animation0079,
    		R.drawable.logo_animation0080,
    		R.drawable.logo_animation0081,
    		R.drawable.logo_animation0082,
    		R.drawable.logo_animation0083,
    		R.drawable.logo_animation0084,
    		R.drawable.logo_animation0085,
    		R.drawable.logo_animation0086,
    		R.drawable.logo_animation0087,
    		R.drawable.logo_animation0088,
    		R.drawable.logo_animation0089,
    		R.drawable.logo_animation0090,
    		R.drawable.logo_animation0091,
    		R.drawable.logo_animation0092,
    		R.drawable.logo_animation0093,
    		R.drawable.logo_animation0094,
    		R.drawable.logo_animation0095,
    		R.drawable.logo_animation0096,
    		R.drawable.logo_animation0097,
    		R.drawable.logo_animation0098,
    		R.drawable.logo_animation0099,
    		R.drawable.logo_animation0100,
    		R.drawable.logo_animation0101,
    		R.drawable.logo_animation0102,
    		R.drawable.logo_animation0103,
    		R.drawable.logo_animation0104,
    		R.drawable.logo_animation0105,
    		R.drawable.logo_animation0106,
    		R.drawable.logo_animation0107,
    		R.drawable.logo_animation0108,
    		R.drawable.logo_animation0109,
    		R.drawable.logo_animation0110,
    		R.drawable.logo_animation0111,
    		R.drawable.logo_animation0112,
    		R.drawable.logo_animation0113,
    		R.drawable.logo_animation0114,
    		R.drawable.logo_animation0115,
    		R.drawable.logo_animation0116
    };
    
	/**
	 * Ordered frames for the second sequence, 470 entries, read through frameResource with the
	 * same 1-based numbering, so 470 is the highest valid frame number for this table.
	 */
	private static final int[] zFrames = new int[]{ R.drawable.z_animation0001,
		R.drawable.z_animation0002,
		R.drawable.z_animation0003,
		R.drawable.z_animation0004,
		R.drawable.z_animation0005,
		R.drawable.z_animation0006,
		R.drawable.z_animation0007,
		R.drawable.z_animation0008,
		R.drawable.z_animation0009,
		R.drawable.z_animation0010,
		R.drawable.z_animation0011,
		R.drawable.z_animation0012,
		R.drawable.z_animation0013,
		R.drawable.z_animation0014,
		R.drawable.z_animation0015,
		R.drawable.z_animation0016,
		R.drawable.z_animation0017,
		R.drawable.z_animation0018,
		R.drawable.z_animation0019,
		R.drawable.z_animation0020,
		R.drawable.z_animation0021,
		R.drawable.z_animation0022,
		R.drawable.z_animation0023,
		R.drawable.z_animation0024,
		R.drawable.z_animation0025,
		R.drawable.z_animation0026,
		R.drawable.z_animation0027,
		R.drawable.z_animation0028,
		R.drawable.z_animation0029,
		R.drawable.z_animation0030,
		R.drawable.z_animation0031,
		R.drawable.z_animation0032,
		R.drawable.z_animation0033,
		R.drawable.z_animation0034,
		R.drawable.z_animation0035,
		R.drawable.z_animation0036,
		R.drawable.z_animation0037,
		R.drawable.z_animation0038,
		R.drawable.z_animation0039,
		R.drawable.z_animation0040,
		R.drawable.z_animation0041,
		R.drawable.z_animation0042,
		R.drawable.z_animation0043,
		R.drawable.z_animation0044,
		R.drawable.z_animation0045,
		R.drawable.z_animation0046,
		R.drawable.z_animation0047,
		R.drawable.z_animation0048,
		R.drawable.z_animation0049,
		R.drawable.z_animation0050,
		R.drawable.z_animation0051,
		R.drawable.z_animation0052,
		R.drawable.z_animation0053,
		R.drawable.z_animation0054,
		R.drawable.z_animation0055,
		R.drawable.z_animation0056,
		R.drawable.z_animation0057,
		R.drawable.z_animation0058,
		R.drawable.z_animation0059,
		R.drawable.z_animation0060,
		R.drawable.z_animation0061,
		R.drawable.z_animation0062,
		R.drawable.z_animation0063,
		R.drawable.z_animation0064,
		R.drawable.z_animation0065,
		R.drawable.z_animation0066,
		R.drawable.z_animation0067,
		R.drawable.z_animation0068,
		R.drawable.z_animation0069,
		R.drawable.z_animation0070,
		R.drawable.z_animation0071,
		R.drawable.z_animation0072,
		R.drawable.z_animation0073,
		R.drawable.z_animation0074,
		R.drawable.z_animation0075,
		R.drawable.z_animation0076,
		R.drawable.z_animation0077,
		R.drawable.z_animation0078,
		R.drawable.z_animation0079,
		R.drawable.z_animation0080,
		R.drawable.z_animation0081,
		R.drawable.z_animation0082,
		R.drawable.z_animation0083,
		R.drawable.z_animation0084,
		R.drawable.z_animation0085,
		R.drawable.z_animation0086,
		R.drawable.z_animation0087,
		R.drawable.z_animation0088,
		R.drawable.z_animation0089,
		R.drawable.z_animation0090,
		R.drawable.z_animation0091,
		R.drawable.z_animation0092,
		R.drawable.z_animation0093,
		R.drawable.z_animation0094,
		R.drawable.z_animation0095,
		R.drawable.z_animation0096,
		R.drawable.z_animation0097,
		R.drawable.z_animation0098,
		R.drawable.z_animation0099,
		R.drawable.z_animation0100,
		R.drawable.z_animation0101,
		R.drawable.z_animation0102,
		R.drawable.z_animation0103,
		R.drawable.z_animation0104,
		R.drawable.z_animation0105,
		R.drawable.z_animation0106,
		R.drawable.z_animation0107,
		R.drawable.z_animation0108,
		R.drawable.z_animation0109,
		R.drawable.z_animation0110,
		R.drawable.z_animation0111,
		R.drawable.z_animation0112,
		R.drawable.z_animation0113,
		R.drawable.z_animation0114,
		R.drawable.z_animation0115,
		R.drawable.z_animation0116,
		R.drawable.z_animation0117,
		R.drawable.z_animation0118,
		R.drawable.z_animation0119,
		R.drawable.z_animation0120,
		R.drawable.z_animation0121,
		R.drawable.z_animation0122,
		R.drawable.z_animation0123,
		R.drawable.z_animation0124,
		R.drawable.z_animation0125,
		R.drawable.z_animation0126,
		R.drawable.z_animation0127,
		R.drawable.z_animation0128,
		R.drawable.z_animation0129,
		R.drawable.z_animation0130,
		R.drawable.z_animation0131,
		R.drawable.z_animation0132,
		R.drawable.z_animation0133,
		R.drawable.z_animation0134,
		R.drawable.z_animation0135,
		R.drawable.z_animation0136,
		R.drawable.z_animation0137,
		R.drawable.z_animation0138,
		R.drawable.z_animation0139,
		R.drawable.z_animation0140,
		R.drawable.z_animation0141,
		R.drawable.z_animation0142,
		R.drawable.z_animation0143,
		R.drawable.z_animation0144,
		R.drawable.z_animation0145,
		R.drawable.z_animation0146,
		R.drawable.z_animation0147,
		R.drawable.z_animation0148,
		R.drawable.z_animation0149,
		R.drawable.z_animation0150,
		R.drawable.z_animation0151,
		R.drawable.z_animation0152,
		R.drawable.z_animation0153,
		R.drawable.z_animation0154,
		R.drawable.z_animation0155,
		R.drawable.z_animation0156,
		R.drawable.z_animation0157,
		R.drawable.z_animation0158,
		R.drawable.z_animation0159,
		R.drawable.z_animation0160,
		R.drawable.z_animation0161,
		R.drawable.z_animation0162,
		R.drawable.z_animation0163,
		R.drawable.z_animation0164,
		R.drawable.z_animation0165,
		R.drawable.z_animation0166,
		R.drawable.z_animation0167,
		R.drawable.z_animation0168,
		R.drawable.z_animation0169,
		R.drawable.z_animation0170,
		R.drawable.z_animation0171,
		R.drawable.z_animation0172,
		R.drawable.z_animation0173,
		R.drawable.z_animation0174,
		R.drawable.z_animation0175,
		R.drawable.z_animation0176,
		R.drawable.z_animation0177,
		R.drawable.z_animation0178,
		R.drawable.z_animation0179,
		R.drawable.z_animation0180,
		R.drawable.z_animation0181,
		R.drawable.z_animation0182,
		R.drawable.z_animation0183,
		R.drawable.z_animation0184,
		R.drawable.z_animation0185,
		R.drawable.z_animation0186,
		R.drawable.z_animation0187,
		R.drawable.z_animation0188,
		R.drawable.z_animation0189,
		R.drawable.z_animation0190,
		R.drawable.z_animation0191,
		R.drawable.z_animation0192,
		R.drawable.z_animation0193,
		R.drawable.z_animation0194,
		R.drawable.z_animation0195,
		R.drawable.z_animation0196,
		R.drawable.z_animation0197,
		R.drawable.z_animation0198,
		R.drawable.z_animation0199,
		R.drawable.z_animation0200,
		R.drawable.z_animation0201,
		R.drawable.z_animation0202,
		R.drawable.z_animation0203,
		R.drawable.z_animation0204,
		R.drawable.z_animation0205,
		R.drawable.z_animation0206,
		R.drawable.z_animation0207,
		R.drawable.z_animation0208,
		R.drawable.z_animation0209,
		R.drawable.z_animation0210,
		R.drawable.z_animation0211,
		R.drawable.z_animation0212,
		R.drawable.z_animation0213,
		R.drawable.z_animation0214,
		R.drawable.z_animation0215,
		R.drawable.z_animation0216,
		R.drawable.z_animation0217,
		R.drawable.z_animation0218,
		R.drawable.z_animation0219,
		R.drawable.z_animation0220,
		R.drawable.z_animation0221,
		R.drawable.z_animation0222,
		R.drawable.z_animation0223,
		R.drawable.z_animation0224,
		R.drawable.z_animation0225,
		R.drawable.z_animation0226,
		R.drawable.z_animation0227,
		R.drawable.z_animation0228,
		R.drawable.z_animation0229,
		R.drawable.z_animation0230,
		R.drawable.z_animation0231,
		R.drawable.z_animation0232,
		R.drawable.z_animation0233,
		R.drawable.z_animation0234,
		R.drawable.z_animation0235,
		R.drawable.z_animation0236,
		R.drawable.z_animation0237,
		R.drawable.z_animation0238,
		R.drawable.z_animation0239,
		R.drawable.z_animation0240,
		R.drawable.z_animation0241,
		R.drawable.z_animation0242,
		R.drawable.z_animation0243,
		R.drawable.z_animation0244,
		R.drawable.z_animation0245,
		R.drawable.z_animation0246,
		R.drawable.z_animation0247,
		R.drawable.z_animation0248,
		R.drawable.z_animation0249,
		R.drawable.z_animation0250,
		R.drawable.z_animation0251,
		R.drawable.z_animation0252,
		R.drawable.z_animation0253,
		R.drawable.z_animation0254,
		R.drawable.z_animation0255,
		R.drawable.z_animation0256,
		R.drawable.z_animation0257,
		R.drawable.z_animation0258,
		R.drawable.z_animation0259,
		R.drawable.z_animation0260,
		R.drawable.z_animation0261,
		R.drawable.z_animation0262,
		R.drawable.z_animation0263,
		R.drawable.z_animation0264,
		R.drawable.z_animation0265,
		R.drawable.z_animation0266,
		R.drawable.z_animation0267,
		R.drawable.z_animation0268,
		R.drawable.z_animation0269,
		R.drawable.z_animation0270,
		R.drawable.z_animation0271,
		R.drawable.z_animation0272,
		R.drawable.z_animation0273,
		R.drawable.z_animation0274,
		R.drawable.z_animation0275,
		R.drawable.z_animation0276,
		R.drawable.z_animation0277,
		R.drawable.z_animation0278,
		R.drawable.z_animation0279,
		R.drawable.z_animation0280,
		R.drawable.z_animation0281,
		R.drawable.z_animation0282,
		R.drawable.z_animation0283,
		R.drawable.z_animation0284,
		R.drawable.z_animation0285,
		R.drawable.z_animation0286,
		R.drawable.z_animation0287,
		R.drawable.z_animation0288,
		R.drawable.z_animation0289,
		R.drawable.z_animation0290,
		R.drawable.z_animation0291,
		R.drawable.z_animation0292,
		R.drawable.z_animation0293,
		R.drawable.z_animation0294,
		R.drawable.z_animation0295,
		R.drawable.z_animation0296,
		R.drawable.z_animation0297,
		R.drawable.z_animation0298,
		R.drawable.z_animation0299,
		R.drawable.z_animation0300,
		R.drawable.z_animation0301,
		R.drawable.z_animation0302,
		R.drawable.z_animation0303,
		R.drawable.z_animation0304,
		R.drawable.z_animation0305,
		R.drawable.z_animation0306,
		R.drawable.z_animation0307,
		R.drawable.z_animation0308,
		R.drawable.z_animation0309,
		R.drawable.z_animation0310,
		R.drawable.z_animation0311,
		R.drawable.z_animation0312,
		R.drawable.z_animation0313,
		R.drawable.z_animation0314,
		R.drawable.z_animation0315,
		R.drawable.z_animation0316,
		R.drawable.z_animation0317,
		R.drawable.z_animation0318,
		R.drawable.z_animation0319,
		R.drawable.z_animation0320,
		R.drawable.z_animation0321,
		R.drawable.z_animation0322,
		R.drawable.z_animation0323,
		R.drawable.z_animation0324,
		R.drawable.z_animation0325,
		R.drawable.z_animation0326,
		R.drawable.z_animation0327,
		R.drawable.z_animation0328,
		R.drawable.z_animation0329,
		R.drawable.z_animation0330,
		R.drawable.z_animation0331,
		R.drawable.z_animation0332,
		R.drawable.z_animation0333,
		R.drawable.z_animation0334,
		R.drawable.z_animation0335,
		R.drawable.z_animation0336,
		R.drawable.z_animation0337,
		R.drawable.z_animation0338,
		R.drawable.z_animation0339,
		R.drawable.z_animation0340,
		R.drawable.z_animation0341,
		R.drawable.z_animation0342,
		R.drawable.z_animation0343,
		R.drawable.z_animation0344,
		R.drawable.z_animation0345,
		R.drawable.z_animation0346,
		R.drawable.z_animation0347,
		R.drawable.z_animation0348,
		R.drawable.z_animation0349,
		R.drawable.z_animation0350,
		R.drawable.z_animation0351,
		R.drawable.z_animation0352,
		R.drawable.z_animation0353,
		R.drawable.z_animation0354,
		R.drawable.z_animation0355,
		R.drawable.z_animation0356,
		R.drawable.z_animation0357,
		R.drawable.z_animation0358,
		R.drawable.z_animation0359,
		R.drawable.z_animation0360,
		R.drawable.z_animation0361,
		R.drawable.z_animation0362,
		R.drawable.z_animation0363,
		R.drawable.z_animation0364,
		R.drawable.z_animation0365,
		R.drawable.z_animation0366,
		R.drawable.z_animation0367,
		R.drawable.z_animation0368,
		R.drawable.z_animation0369,
		R.drawable.z_animation0370,
		R.drawable.z_animation0371,
		R.drawable.z_animation0372,
		R.drawable.z_animation0373,
		R.drawable.z_animation0374,
		R.drawable.z_animation0375,
		R.drawable.z_animation0376,
		R.drawable.z_animation0377,
		R.drawable.z_animation0378,
		R.drawable.z_animation0379,
		R.drawable.z_animation0380,
		R.drawable.z_animation0381,
		R.drawable.z_animation0382,
		R.drawable.z_animation0383,
		R.drawable.z_animation0384,
		R.drawable.z_animation0385,
		R.drawable.z_animation0386,
		R.drawable.z_animation0387,
		R.drawable.z_animation0388,
		R.drawable.z_animation0389,
		R.drawable.z_animation0390,
		R.drawable.z_animation0391,
		R.drawable.z_animation0392,
		R.drawable.z_animation0393,
		R.drawable.z_animation0394,
		R.drawable.z_animation0395,
		R.drawable.z_animation0396,
		R.drawable.z_animation0397,
		R.drawable.z_animation0398,
		R.drawable.z_animation0399,
		R.drawable.z_animation0400,
		R.drawable.z_animation0401,
		R.drawable.z_animation0402,
		R.drawable.z_animation0403,
		R.drawable.z_animation0404,
		R.drawable.z_animation0405,
		R.drawable.z_animation0406,
		R.drawable.z_animation0407,
		R.drawable.z_animation0408,
		R.drawable.z_animation0409,
		R.drawable.z_animation0410,
		R.drawable.z_animation0411,
		R.drawable.z_animation0412,
		R.drawable.z_animation0413,
		R.drawable.z_animation0414,
		R.drawable.z_animation0415,
		R.drawable.z_animation0416,
		R.drawable.z_animation0417,
		R.drawable.z_animation0418,
		R.drawable.z_animation0419,
		R.drawable.z_animation0420,
		R.drawable.z_animation0421,
		R.drawable.z_animation0422,
		R.drawable.z_animation0423,
		R.drawable.z_animation0424,
		R.drawable.z_animation0425,
		R.drawable.z_animation0426,
		R.drawable.z_animation0427,
		R.drawable.z_animation0428,
		R.drawable.z_animation0429,
		R.drawable.z_animation0430,
		R.drawable.z_animation0431,
		R.drawable.z_animation0432,
		R.drawable.z_animation0433,
		R.drawable.z_animation0434,
		R.drawable.z_animation0435,
		R.drawable.z_animation0436,
		R.drawable.z_animation0437,
		R.drawable.z_animation0438,
		R.drawable.z_animation0439,
		R.drawable.z_animation0440,
		R.drawable.z_animation0441,
		R.drawable.z_animation0442,
		R.drawable.z_animation0443,
		R.drawable.z_animation0444,
		R.drawable.z_animation0445,
		R.drawable.z_animation0446,
		R.drawable.z_animation0447,
		R.drawable.z_animation0448,
		R.drawable.z_animation0449,
		R.drawable.z_animation0450,
		R.drawable.z_animation0451,
		R.drawable.z_animation0452,
		R.drawable.z_animation0453,
		R.drawable.z_animation0454,
		R.drawable.z_animation0455,
		R.drawable.z_animation0456,
		R.drawable.z_animation0457,
		R.drawable.z_animation0458,
		R.drawable.z_animation0459,
		R.drawable.z_animation0460,
		R.drawable.z_animation0461,
		R.drawable.z_animation0462,
		R.drawable.z_animation0463,
		R.drawable.z_animation0464,
		R.drawable.z_animation0465,
		R.drawable.z_animation0466,
		R.drawable.z_animation0467,
		R.drawable.z_animation0468,
		R.drawable.z_animation0469,
		R.drawable.z_animation0470
	};
	
	/**
	 * Assigned in surfaceCreated and set back to null only after stopAnimationThread has joined
	 * it, so null means no worker is registered; setPause checks for null, surfaceChanged does
	 * not.
	 */
	private AnimationThread animationThread;
	
	/**
	 * The current animation state.
	 * See {@link AnimationState} for possible values.
	 */
    AnimationState animationState = AnimationState.ANIM_NONE;
    /**
     * Within this class it is only written by clearAnimationState, which resets it together with
     * animationState.
     */
    AnimationState pendingAnimationState = AnimationState.ANIM_NONE;
    /**
     * Current 1-based frame number as frameResource expects it, with 0 meaning no frame; it starts
     * at 115, the same value that startTransitionToSleepingAnimation and resumeSleepingAnimation
     * reset it to.
     */
    int animationFrame = 115;
    PagedScrollView scrollView;
    
    /**
     * Built by createBackgroundBitmap; surfaceChanged and surfaceDestroyed recycle it and set it
     * to null, so a size change never keeps a bitmap sized for the old surface.
     */
    Bitmap backgroundBitmap;
    /**
     * Within this class it is only set by resumeSleepingAnimation, to 432.
     */
    int sleepOffset;
    /**
     * Surface size in pixels as last passed to surfaceChanged; a width of 0 means no surface is
     * present, which is both the start value and what surfaceDestroyed restores.
     */
    int surfaceWidth = 0;
    int surfaceHeight;
    /**
     * Display density read once in init, for example 2.0 on a 320 dpi screen; it feeds both scale
     * and scaledPadding.
     */
    private float density;
    /**
     * 48 density-independent pixels converted to device pixels and recomputed on each
     * surfaceChanged; at density 3.0 it is 144, and the cast truncates any fraction.
     */
    int scaledPadding;
    /**
     * Factor between the 320-density artwork and this screen, never below 1.0; init derives it
     * from density.
     */
    float scale;
    
    /**
     * Recreated in every surfaceCreated; stopAnimationThread synchronizes on it, so it must be
     * non-null before that method runs.
     */
    BitmapLoader frameLoader;

	int frameCounter = 0;
	/**
	 * Starts at 2, the lowest value setRefreshRate can produce, which is also what a 60 Hz display
	 * yields, so the default matches the common case until that method is called.
	 */
	int refreshFactor = 2;
	int frontFrameId;
	
	int backFrameId;

	/**
	 * Each of the three constructors ends with init, so density, scale and the holder callback are
	 * set up whichever one is used.
	 */
	public NabbyBabyBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
	}

	public NabbyBabyBackground(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public NabbyBabyBackground(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// isInEditMode is true only in a layout editor preview; there the view is filled with
		// opaque white, and at run time the base class draws as usual.
		if (isInEditMode()) {
			canvas.drawColor(0xFFFFFFFF);
		} else {
			super.onDraw(canvas);
		}
	}

	/**
	 * Maps a 1-based frame number to an entry of logoFrames when logo is true, otherwise of
	 * zFrames; frame 1 gives the first entry and frame 116 with logo the last logo entry. Frame 0
	 * gives 0 without reading a table, while a negative number, or one above 116 for the logo or
	 * above 470 otherwise, throws ArrayIndexOutOfBoundsException.
	 */
	final int frameResource(boolean logo, int frame) {
		int resource = 0;
		// Frame 0 leaves resource at 0 and reads neither table.
		if (frame == 0) {
		} else if (logo) {
			resource = logoFrames[frame - 1];
		} else {
			resource = zFrames[frame - 1];
		}
		return resource;
	}
    
	/**
	 * Exported under the drawing category for view debugging tools; returning true tells the view
	 * system this view covers its whole area with opaque pixels, so views behind it need not be
	 * drawn first.
	 */
	@ViewDebug.ExportedProperty(category = "drawing")
	@Override
	public boolean isOpaque() {
	    return true;
	}
	
	/**
	 * Internal initialization
	 */
	protected void init()
	{
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "NabbyBabyBackground init() this=" + this);
		}
		
        // For scale, density 3.0 gives 1.5 while 2.0 or 1.5 give 1.0, so the artwork is only ever
        // enlarged, never shrunk.
        density = getContext().getResources().getDisplayMetrics().density;
        // this is how much we resize the original 320 density dip images
        // to match the current device
        scale = density > 2.0f ? density / 2.0f : 1.0f;
        
        if (DebugConfig.debugLogging)
        {
        	Log.d("NabbyBabyBackground", "init: density = " + density);
        }
        // Registering this view as the holder's callback is what routes surfaceCreated,
        // surfaceChanged and surfaceDestroyed here; RGBA_8888 gives 32-bit surface pixels in line
        // with the ARGB_8888 bitmaps built below.
        SurfaceHolder holder = getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);
        holder.addCallback(this);
        
        // turn off the drawing cache
        super.setDrawingCacheEnabled(false);
        
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "NabbyBabyBackground init() completed");
		}
	}
	
	/**
	 * Get the maximum heap size in MB
	 */
	public static int getMaxMemoryMB()
	{
		// Integer division truncates to whole megabytes: a 268435456-byte limit gives 256 and
		// 100663296 gives 96; createBackgroundBitmap compares the result with 32, 64 and 128 and
		// with the bitmap cost.
		return  (int)(Runtime.getRuntime().maxMemory() / 1048576L);
	}

	/**
	 * Store the new surface size, unpause the animation thread and drop the
	 * current background bitmap.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Any exception, including the one thrown at the unpause step when animationThread is
		// still null because surfaceCreated failed, is logged and ends the method early, leaving
		// the later steps undone.
		try
		{
			if (DebugConfig.debugLogging)
			{
				Log.d("NabbyBabyBackground", "surfaceChanged holder=" + holder);
			}
			
			// The holder is the same monitor that stopAnimationThread locks, so the new size,
			// padding and bitmap drop happen under the lock used for shutdown.
			synchronized (holder) {
				surfaceHeight = height;
				surfaceWidth = width;

				// padding of 48 dip
				scaledPadding = (int)(density * 48);
				
				// Unpauses even if setPause(true) came earlier, so a requested pause lasts only
				// until the next surface change.
				animationThread.setPaused(false);

				// recycle background bitmap
				if (backgroundBitmap != null) {
					backgroundBitmap.recycle();
					backgroundBitmap = null;
				}
			}
			if (DebugConfig.debugLogging)
			{
				Log.d("NabbyBabyBackground", "surfaceChanged comleted holder=" + holder);
			}
		}
		catch (final Exception e)
		{
			Log.e("NabbyBabyBackground", e.getMessage(), e);
		}
	}

	/**
	 * Create a background bitmap 1.75 times the surface width wide and as high
	 * as the surface. The source image is chosen by target width and heap size;
	 * the bitmap is created at half size when memory is short.
	 */
	final Bitmap createBackgroundBitmap() {
		// Rounds 1.75 times the width to the nearest pixel: a 1080-wide surface gives 1890, 720
		// gives 1260 and 480 gives 840. While surfaceWidth is still 0 the width is 0 and
		// Bitmap.createBitmap below throws, so a size from surfaceChanged is needed first.
		int targetWidth = (int)(0.5 + surfaceWidth * 1.75f);

		int maxMemoryMB = getMaxMemoryMB();
		
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "loadBackgroundImage() maxMemoryMB=" + maxMemoryMB + ", targetWidth=" + targetWidth);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// don't care about original density of any loaded resource
		options.inDensity = 320;
		options.inTargetDensity = 320;
		// ARGB_8888 with dithering off decodes the source at full color depth, matching the bitmap
		// it is drawn into.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;
		// don't do any scaling
		options.inScaled = false;
		
		Bitmap loadedBitmap;
		// First match wins: above 1400 px with at least 128 MB of heap, above 840 px with 64 MB,
		// any width with 32 MB, else the smallest image. For example 1890 px with a 96 MB heap
		// fails the first test and takes the 1400 image, and exactly 840 px takes the 840 image
		// because the tests are strictly greater.
		if ( (targetWidth > 1400) && (maxMemoryMB >= 128) )
		{
			loadedBitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.background_color_2150, options);
		}
		else if ( (targetWidth > 840) && (maxMemoryMB >= 64) )
		{
			loadedBitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.background_color_1400, options);

		}
		else if (maxMemoryMB >= 32)
		{
			loadedBitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.background_color_840, options);
		}
		else
		{
			loadedBitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.background_color_560, options);
		}

		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "Loaded background is " + options.outWidth + "x" + options.outHeight);
		}
		
		// 4 bytes per pixel, in MB
		long memForBackground = 4L * (surfaceHeight * targetWidth) / 1048576;

		// use full size only if six bitmaps of this size fit into the heap
		Bitmap rv;
		
		// Example: a 1890 by 1920 target is 3628800 pixels or 14515200 bytes, which integer
		// division turns into 13 MB, so full size needs at least a 78 MB heap; with 64 MB the
		// bitmap is made at 945 by 960 instead. Because of the truncation, any target under 1 MB
		// counts as 0 and always passes.
		if (maxMemoryMB >= 6 * memForBackground)
		{
			if (DebugConfig.debugLogging)
			{
				Log.d("NabbyBabyBackground", "memForBackgroundBitmap=" + memForBackground + ", using full size");
			}

			rv = Bitmap.createBitmap(targetWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
		}
		else
		{
			if (DebugConfig.debugLogging)
			{
				Log.d("NabbyBabyBackground", "memForBackgroundBitmap=" + memForBackground + ", using half size");
			}
			// Integer halving drops an odd pixel, so 1891 wide becomes 945; the source is still
			// stretched over the whole result, so the returned bitmap is smaller than the surface
			// rather than cropped.
			rv = Bitmap.createBitmap(targetWidth / 2, surfaceHeight / 2, Bitmap.Config.ARGB_8888);
		}

		// Density 0 is Bitmap.DENSITY_NONE, so a canvas drawing this bitmap copies its pixels
		// without density scaling.
		rv.setDensity(0); // no density scaling

		Canvas canvas = new Canvas(rv);
		// src spans the whole loaded image and dst the whole new bitmap, so the image is stretched
		// to fit, not cropped, and its aspect ratio changes whenever the two shapes differ.
		Rect src = new Rect(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight());
		Rect dst = new Rect(0, 0, rv.getWidth(), rv.getHeight());

		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "Drawing background onto " + rv.getWidth() + "x" + rv.getHeight());
		}
		
		// The filter flag gives bilinear sampling while stretching, which smooths the resized
		// image.
		canvas.drawBitmap(loadedBitmap, src, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

		// The bitmap is returned without being stored; backgroundBitmap is not assigned in this
		// method.
		return rv;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "surfaceCreated holder=" + holder);
		}
		
		try
		{
	        // The loader is made before stopAnimationThread because that method synchronizes on
	        // frameLoader and would throw on a null one; stopping any earlier worker before
	        // creating the new one keeps at most one worker registered.
	        frameLoader = new BitmapLoader(getContext().getResources());

	        // make sure that any previously allocated thread is shut down
	        stopAnimationThread(holder);

			// create a new animation thread
	        animationThread = new AnimationThread(this, holder);

			// don't keep the process alive for this thread
			animationThread.setDaemon(true);

			// setDaemon has to come before start, which follows; Thread.setDaemon on a thread that
			// has already started throws IllegalThreadStateException.
			if (DebugConfig.debugLogging)
			{
				Log.d("NabbyBabyBackground", "surfaceCreated created thread=" + animationThread);
			}

			// start it
			animationThread.start();

			if (DebugConfig.debugLogging)
			{
				Log.d("NabbyBabyBackground", "surfaceCreated completed holder=" + holder);
			}
		}
		catch (final Exception e)
		{
			// If the failure came before animationThread was assigned, it stays null: setPause
			// then does nothing, and surfaceChanged fails at its unpause step and only logs.
			Log.e("NabbyBabyBackground", e.getMessage(), e);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "surfaceDestroyed");
		}

		try
		{
			// The loader is canceled before stopAnimationThread waits on the worker, and that
			// method also wakes any thread waiting on the loader's monitor.
			frameLoader.cancel();
			stopAnimationThread(holder);
			if (DebugConfig.debugLogging)
			{
				Log.d("NabbyBabyBackground", "surfaceDestroyed: join() completed.");
			}

			// Zeroing the width marks the surface as gone; createBackgroundBitmap cannot succeed
			// until surfaceChanged stores a size again.
			surfaceWidth = 0;

			if (backgroundBitmap != null)
			{
				// Recycling frees the pixel memory now rather than at garbage collection, and the
				// null keeps the second recycle site from touching a recycled bitmap, since both
				// check for null.
				backgroundBitmap.recycle();
				backgroundBitmap = null;
			}

			if (DebugConfig.debugLogging)
			{
				Log.d("NabbyBabyBackground", "surfaceDestroyed completed");
			}
		}
		catch (final Exception e)
		{
			Log.e("NabbyBabyBackground", e.getMessage(), e);
		}
	}

	/**
	 * Stops and joins the current worker, looping until join returns; with no worker it returns at
	 * once. Each pass clears the running flag under the holder lock and calls notifyAll on the
	 * holder and on frameLoader, which Java allows only while holding that object's monitor, so a
	 * thread waiting on either one is woken. If join is interrupted, the loop repeats the whole
	 * sequence, so the method never returns with the worker still registered.
	 */
	public void stopAnimationThread(SurfaceHolder holder) {
		while (animationThread != null) {
			// tell the thread to shut down and wait for it to finish
			synchronized(holder) {
				animationThread.setRunning(false);
				holder.notifyAll();
			}
			synchronized(frameLoader) {
				frameLoader.notifyAll();
			}
			try {
				if (DebugConfig.debugLogging)
				{
					Log.d("NabbyBabyBackground", "surfaceDestroyed: Trying join().");
				}
				animationThread.join();
				// Cleared only after join returns, so the loop condition also shows whether the
				// worker really ended.
				animationThread = null;
			} catch (Exception e) {
				Log.e("NabbyBabyBackground", "surfaceDestroyed: join failed, retrying", e);
				// we will try it again and again...
			}
		}
	}
	
	/**
	 * Set the refresh factor from the display refresh rate.
	 * @param rate display refresh rate
	 */
	public void setRefreshRate(float rate)
	{
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "setRefreshRate()");
		}
		
		// make sure within reasonable limits 
		if ( (rate < 30f) || (rate > 120f) )
		{
			// Rates outside 30 to 120 fall back to 60. A NaN rate fails both tests and keeps NaN,
			// then also fails the 60 test below, so it still yields 2.
			rate = 60f;
		}
		
		if (rate >= 60f)
		{
			// Examples: 60 Hz gives 2, 90 gives 3, 120 gives 4 and 75 gives 2 after truncation;
			// rates from 30 up to just under 60 also give 2, so refreshFactor always ends between
			// 2 and 4.
			refreshFactor = (int)(rate / 30f);
		}
		else
		{
			refreshFactor = 2;
		}
	}

	/**
	 * Switch to the animation towards sleeping.
	 */
	public void startTowardsSleepingAnimation() {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "completeConnectingAnimation()");
		}
		
		// Only the state changes here, and the frame is left as it is, unlike
		// startTransitionToSleepingAnimation.
		animationState = AnimationState.ANIM_TOWARDS_SLEEPING;
	}
	
	/**
	 * Get the animation state
	 * @return current animation state of the view
	 */
	public AnimationState getAnimationState() {
		return animationState;
	}

	/**
	 * Continuously play a crying animation.
	 */
	public void startCryingAnimation() {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "startCryingAnimation()");
		}
		
		// animationFrame is not reset, and the state is set even when already crying;
		// startTransitionToSleepingAnimation leaves crying by moving the frame to 106, and
		// resumeSleepingAnimation will not override it.
		animationState = AnimationState.ANIM_CRYING;
	}

	/**
	 * Continuously play a connecting animation. 
	 * @see #startTowardsSleepingAnimation()
	 */
	public void startConnectingAnimation() {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "startConnectingAnimation()");
		}
		
		// Resetting the frame only on entry means repeated calls while already connecting keep the
		// current frame instead of restarting at 0.
		if (animationState != AnimationState.ANIM_CONNECTING)
		{
			animationState = AnimationState.ANIM_CONNECTING;
			animationFrame = 0;
		}
	}
	
	/**
	 * Play animation toward sleep. If already sleeping or on the way to
	 * sleep, only the frame is reset.
	 */
	public void startTransitionToSleepingAnimation() {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "startTransitionToSleepingAnimation()");
		}

		// if already sleeping or animating, start at the end
		if ( (animationState == AnimationState.ANIM_SLEEPING) || 
			 (animationState == AnimationState.ANIM_TOWARDS_SLEEPING) )
		{
			// The state is left as it is, so SLEEPING stays SLEEPING and only the frame moves to
			// 115.
			animationFrame = 115;
		}
		else
		{
			// Coming from crying the frame moves to 106; from NONE or CONNECTING animationFrame
			// keeps its current value while the state switches.
			if (animationState == AnimationState.ANIM_CRYING)
			{
				animationFrame = 106;
			}

			animationState = AnimationState.ANIM_TOWARDS_SLEEPING;
		}
	}

	/**
	 * Return to the sleeping animation unless crying.
	 */
	public void resumeSleepingAnimation() {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "resumeSleepingAnimation()");
		}

		// A crying state is left untouched, so this call cannot interrupt it; from any other state
		// the frame goes to 115.
		if (animationState != AnimationState.ANIM_CRYING)
		{
			animationState = AnimationState.ANIM_SLEEPING;
			animationFrame = 115;

			// 18.0f times 24.0f is exactly 432.0, so the cast gives 432.
			sleepOffset = (int)(18.0f * 24.0f);
		}		
	}

	public void clearAnimationState() {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "clearAnimationstate()");
		}
		
		// The chained assignment sets both state fields to ANIM_NONE, and frame 0 is the value
		// frameResource maps to 0 without reading a table.
		pendingAnimationState = animationState = AnimationState.ANIM_NONE;
		animationFrame = 0;
	}

	public void setScrollView(PagedScrollView scrollView) {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "setScrollView()");
		}
		
		// Stored as given with no null check; within this class the field is only written here.
		this.scrollView = scrollView;
	}

	public void setPause(boolean pause) {
		if (DebugConfig.debugLogging)
		{
			Log.d("NabbyBabyBackground", "setPause()");
		}
		
		// Before surfaceCreated, or after stopAnimationThread has cleared the field, there is no
		// worker and the call does nothing; the request is not remembered, and surfaceChanged
		// unpauses in any case.
		if (animationThread != null)
		{
			animationThread.setPaused(pause);
		}
	}
}

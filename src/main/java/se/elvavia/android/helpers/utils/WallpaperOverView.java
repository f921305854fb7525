/*
 * Draws a dimming overlay for a wallpaper on a view drawn in software. onDraw opens an offscreen
 * layer and stacks three passes. The first fills the area with translucent black and cuts a
 * blurred rounded hole inset by the four margins. The second dims the whole area evenly. The third
 * adds a top-to-bottom black fade. Every pass uses one alpha, derived from RAW_ALPHA when the view
 * is set up.
 */
package se.elvavia.android.helpers.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;

import se.elvavia.android.R;

public class WallpaperOverView extends View {

	/**
	 * Fraction of full opacity, scaled to 0–255 in setup.
	 */
	private final double RAW_ALPHA = 0.10; // [0-1.0]
	private int alpha;
	
	private int topOverlayMargin = 0;
	private int bottomOverlayMargin = 0;
	private int rightOverlayMargin = 0;
	private int leftOverlayMargin = 0;
	
	public WallpaperOverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WallpaperOverView, 0, 0);
		try {
			// Indices 0 to 3 follow the attribute order in the styleable: top, bottom, right,
			// left. Only this constructor reads them, so the other two keep all margins at 0.
			topOverlayMargin = typedArray.getDimensionPixelSize(0, 0);
			bottomOverlayMargin = typedArray.getDimensionPixelSize(1, 0);
			rightOverlayMargin = typedArray.getDimensionPixelSize(2, 0);
			leftOverlayMargin = typedArray.getDimensionPixelSize(3, 0);
		} finally {
			typedArray.recycle();
		}
		
		setup();
	}
	
	public WallpaperOverView(Context context) {
		super(context);
		
		setup();
	}

	public WallpaperOverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setup();
	}
	
	private void setup() {
		// BigDecimal(double) keeps the exact binary value, which is slightly above 0.10. Times 255
		// that gives slightly above 25.5, and intValue truncates it to 25.
		BigDecimal rawBD = new BigDecimal(RAW_ALPHA);
        BigDecimal newAlpha = rawBD.multiply(new BigDecimal(255));
        alpha = newAlpha.intValue();
        
        // A software layer makes the BlurMaskFilter and the DST_OUT compositing take effect on
        // this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
	}
	
	/**
	 * DST_OUT keeps the layer only where the source is transparent. Because the hole paint also
	 * carries alpha 25, it removes only about a tenth of the dimming inside the hole (25 becomes
	 * about 22), not all of it.
	 */
	private void applyAlphaLayerRoundRect(Canvas canvas, int alpha) {
		float rXYRadius = 100;
		
		canvas.save();
		
		// Filling the background of the overlay
		Paint backPaint = new Paint(); 
		backPaint.setAntiAlias(true);
		backPaint.setFilterBitmap(false);
		backPaint.setDither(true);
		backPaint.setColor(0xFF000000);
		backPaint.setAlpha(alpha);
		
		canvas.drawRect(canvas.getClipBounds(), backPaint);
     	
		// Creating and filling the hole with an alpha
        Paint paintShader = new Paint();
        paintShader.setAntiAlias(true);
        paintShader.setFilterBitmap(false);
        paintShader.setDither(true);
        paintShader.setAlpha(alpha);
        paintShader.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paintShader.setMaskFilter(new BlurMaskFilter(rXYRadius, Blur.NORMAL));
        paintShader.setColor(0xFF000000);
		
		// The rectangle spans the canvas minus each margin. On a 1080×1920 canvas with 50 px
		// margins, that is 50,50 to 1030,1870, with corners rounded and blurred by the same 100 px
		// radius.
		canvas.drawRoundRect(
				new RectF(
						leftOverlayMargin, 
						topOverlayMargin, 
						canvas.getWidth() - rightOverlayMargin, 
						canvas.getHeight() - bottomOverlayMargin), 
				rXYRadius, 
				rXYRadius, 
				paintShader);
		
		canvas.restore();
	}
	
	/**
	 * Dims the clip area, then erases a radial vignette with DST_OUT. Fully opaque paint clears
	 * the centre up to 70% of the radius, and the clearing fades to nothing at the edge.
	 */
	private void applyAlphaLayerRadialGradient(Canvas canvas, int alpha) {
		canvas.save();
		
		Paint backPaint = new Paint(); 
		backPaint.setAntiAlias(true);
		backPaint.setFilterBitmap(false);
		backPaint.setDither(true);
		backPaint.setColor(0xFF000000);
		backPaint.setAlpha(alpha);
		
		
		float feather = (0.7f);
		// Under DST_OUT only the alpha of these colours matters: the first two are opaque, and the
		// last one has zero alpha.
		int colorArr[] = { Color.RED, Color.GREEN, 0x00000001 };
		float precentArr[] = { 0.0f, feather, 1.0f };
		
		RadialGradient gradientShader = new RadialGradient(0.0f, 0.0f, 1.0f, colorArr, precentArr, TileMode.CLAMP);
		
     	
		// Transforming the gradient to fill the actual view
		Matrix gradientMatrix = new Matrix();
		gradientMatrix.reset();
		// The gradient is a unit circle at the origin. It is moved to the clip centre, then scaled
		// about that centre by the shorter side, so a 1080×1920 clip gets a 1080 px radius.
		gradientMatrix.postTranslate(canvas.getClipBounds().centerX(), canvas.getClipBounds().centerY());
		int scaleToFactor;
		if (canvas.getClipBounds().width() < canvas.getClipBounds().height()) {
			scaleToFactor = canvas.getClipBounds().width();
		} else {
			scaleToFactor = canvas.getClipBounds().height();
		}
		gradientMatrix.postScale(scaleToFactor, scaleToFactor, canvas.getClipBounds().centerX(), canvas.getClipBounds().centerY());
		gradientShader.setLocalMatrix(gradientMatrix);
		
        Paint paintShader = new Paint();
        paintShader.setAntiAlias(true);
        paintShader.setFilterBitmap(false);
        paintShader.setDither(true);
        paintShader.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paintShader.setShader(gradientShader);
		
		
		canvas.drawRect(canvas.getClipBounds(), backPaint);
		canvas.drawRect(canvas.getClipBounds(), paintShader);
		
		canvas.restore();
	}

	/**
	 * Uniform dimming over the whole clip at the given alpha.
	 */
	private void applyBlackSlate(Canvas canvas, int alpha) {
		Paint cropPaint = new Paint();
		cropPaint.setColor(0xFF000000);
		cropPaint.setAlpha(alpha);
		
 		canvas.drawRect(canvas.getClipBounds(), cropPaint);
	}
	
	private void applyGradientSlate(Canvas canvas, int alpha) {
		// Opaque black at the top fades to transparent at the bottom. The paint alpha scales this,
		// so the top darkens by alpha and the bottom not at all.
		LinearGradient shaderSlate =  new LinearGradient(0, 0, 0, canvas.getHeight(), 0xFF000000, 0x00000000, TileMode.CLAMP);
		Paint p = new Paint();
		p.setShader(shaderSlate);
		p.setAlpha(alpha);
		
		canvas.drawRect(canvas.getClipBounds(), p);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int flags = Canvas.MATRIX_SAVE_FLAG |
		            Canvas.CLIP_SAVE_FLAG | 
		            Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
		            Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
		            Canvas.CLIP_TO_LAYER_SAVE_FLAG;
		
		// Drawing into a separate layer keeps the DST_OUT hole confined to the overlay's own
		// pixels, so it never erases what lies beneath the view.
		canvas.saveLayer(new RectF(canvas.getClipBounds()), new Paint(), flags);
		
		applyAlphaLayerRoundRect(canvas, alpha);
		// These two passes draw normally over the layer, so they also darken the rounded hole cut
		// in the previous step.
		applyBlackSlate(canvas, alpha);
		applyGradientSlate(canvas, alpha);
	}
}

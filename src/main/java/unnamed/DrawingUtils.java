/*
 * Static Android drawing helpers that convert dp to pixels, find points on a circle, and draw
 * arrow heads, digits, labels and rounded rectangles on a Canvas. They also load, scale, tint and
 * overlay text on bitmaps and drawables, and read the screen orientation. Pixel sizes and
 * orientation depend on the context stored by setContext, so that call should come first. Several
 * methods reuse static scratch arrays, paths, paints and rects instead of allocating new ones, so
 * those objects are overwritten on every call.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class DrawingUtils {

    /**
     * Positions 0 to 9 hold the digit images and position 10 holds the colon; drawDigit indexes
     * this array directly with its digit argument.
     */
    private static final int[] digitImageIds = {
            R.drawable.digit0,
            R.drawable.digit1,
            R.drawable.digit2,
            R.drawable.digit3,
            R.drawable.digit4,
            R.drawable.digit5,
            R.drawable.digit6,
            R.drawable.digit7,
            R.drawable.digit8,
            R.drawable.digit9,
            R.drawable.digitcolon
    };

    /** Cached display density value (pixels per dp). Read on first use once a context
     *  has been set via {@link #setContext}; multiply dp by this to get pixels. */
    private static float cachedDensity = 0f;

    /** Context set via {@link #setContext(Context)}; used to read the display metrics
     *  and the default display. */
    private static android.content.Context appContext = null;

	// Converts dp to pixels using cached display density.
	// Uses cached density if context is available, otherwise fixed 2x fallback.
	public static int dpToPx(float dp) {
		// Density is read once, on the first call after a context is set, and then cached. It
		// stays 0 until setContext has been called.
		if (DrawingUtils.appContext != null && cachedDensity == 0f) {
			cachedDensity = DrawingUtils.appContext.getResources().getDisplayMetrics().density;
		}
		// Adds 0.5 and truncates to round the pixel value. With no density the factor is 2, so 19
		// dp gives 38 px; with density 3 it gives (int)57.5 = 57 px.
		return (cachedDensity == 0f) ? (int)((dp) * 2.0 + 0.5) : (int)((dp) * cachedDensity + 0.5f);
	}

	// Sets the cached context.
	public static void setContext(android.content.Context context) {
		// A later context does not reset cachedDensity, so a density that is already cached stays
		// in use.
		appContext = context;
	}

    /**
     * Writes x to output[0] and y to output[1], measuring the angle from the positive y axis
     * toward positive x. For angle 0 and radius 10 the result is (0, 10); for π/2 it is about (10,
     * 0).
     */
    public static void computeCirclePoint(double angle, double radius, boolean roundTheValues, float[] output) {
        double x, y;

        // Wraps the angle into [0, 2π] so the quadrant tests below work; for example, -π/2 becomes
        // 3π/2.
        while (angle < 0)
            angle += 2.0 * Math.PI;
        while (angle > 2.0 * Math.PI)
            angle -= 2.0 * Math.PI;

        // r² / (1 + tan²) equals r²·cos², so this gives |y| = r·|cos(angle)|. The sign comes from
        // the quadrant test, because the square root is always positive.
        y = Math.sqrt((radius * radius) / (1.0 + Math.tan(angle) * Math.tan(angle)));
        if (angle > Math.PI / 2 && angle <= 3.0 * Math.PI / 2)
            y = -1.0 * y;

        // The max with 0 stops a tiny negative value from rounding error from making the square
        // root NaN.
        x = Math.sqrt(Math.max((radius * radius) - y * y, 0));
        // x is negative for angles from π to 2π, the left half of the circle.
        if (angle >= Math.PI || angle < 0.0)
            x = -1.0 * x;

        if (roundTheValues) {
            x = Math.round(x);
            y = Math.round(y);
        }

        output[0] = (float)x;
        output[1] = (float)y;
    }

    /**
     * Scratch points shared by every drawArrowHead call; each call overwrites them.
     */
    private static float tmpOffset[] = new float[2];
    private static float tmpPointA[] = new float[2];
    private static float tmpPointB[] = new float[2];
    private static float tmpPointC[] = new float[2];
    private static float tmpPointD[] = new float[2];
    private static float tmpPointE[] = new float[2];
    private static float tmpPointF[] = new float[2];
    private static float tmpPointG[] = new float[2];
    private static float tmpPointH[] = new float[2];
    private static float tmpPointI[] = new float[2];
    private static Path scratchPath = new Path();
    private static Paint strokePaint = new Paint();

    public static void drawArrowHead(Canvas canvas, float length, float thickness, float dotSize,
                                     float hubSize, float[] center, boolean clockwise, double heading, android.content.Context context) {

        // Half the hub size is applied on each side of a point, so each bar ends up hubSize wide
        // in total.
        float realHubSize = hubSize / 2f;

        // The clockwise flag chooses theme color 11 or 13 for the front bar.
        int color;
        if (clockwise)
            color = ThemeHelper.getThemeColor(11, context);
        else
            color = ThemeHelper.getThemeColor(13, context);

        // normalize the heading
        heading = Units.wrapRadians(heading);

        // points on both sides of the center, across the heading
        GeoFileUtils.polarToXY(heading, thickness, tmpOffset);
        // A and B sit thickness away from the center in opposite directions along the heading
        // vector. y takes the opposite sign to x because of how the offset is applied.
        tmpPointA[0] = center[0] - tmpOffset[0];
        tmpPointA[1] = center[1] + tmpOffset[1];
        tmpPointB[0] = center[0] + tmpOffset[0];
        tmpPointB[1] = center[1] - tmpOffset[1];

        // C is length along the heading from the center, on the same side as B.
        GeoFileUtils.polarToXY(heading, length, tmpOffset);
        tmpPointC[0] = center[0] + tmpOffset[0];
        tmpPointC[1] = center[1] - tmpOffset[1];

        // This offset is perpendicular to the heading. D/E, F/G and H/I are the two sides of B, A
        // and C.
        GeoFileUtils.polarToXY(heading + Math.PI / 2.0, realHubSize, tmpOffset);
        tmpPointD[0] = tmpPointB[0] - tmpOffset[0];
        tmpPointD[1] = tmpPointB[1] + tmpOffset[1];
        tmpPointE[0] = tmpPointB[0] + tmpOffset[0];
        tmpPointE[1] = tmpPointB[1] - tmpOffset[1];

        tmpPointF[0] = tmpPointA[0] - tmpOffset[0];
        tmpPointF[1] = tmpPointA[1] + tmpOffset[1];
        tmpPointG[0] = tmpPointA[0] + tmpOffset[0];
        tmpPointG[1] = tmpPointA[1] - tmpOffset[1];

        tmpPointH[0] = tmpPointC[0] - tmpOffset[0];
        tmpPointH[1] = tmpPointC[1] + tmpOffset[1];
        tmpPointI[0] = tmpPointC[0] + tmpOffset[0];
        tmpPointI[1] = tmpPointC[1] - tmpOffset[1];

        context.getResources().getDimension(R.dimen.ShadowOffset);

        // The first path is the colored bar running from the B end to the C end.
        scratchPath.reset();
        scratchPath.moveTo(tmpPointE[0], tmpPointE[1]);
        scratchPath.lineTo(tmpPointI[0], tmpPointI[1]);
        scratchPath.lineTo(tmpPointH[0], tmpPointH[1]);
        scratchPath.lineTo(tmpPointD[0], tmpPointD[1]);
        scratchPath.close();

        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(color);
        strokePaint.setAntiAlias(true);
        canvas.drawPath(scratchPath, strokePaint);

        // draw the quad between both sides of the center, in black
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.BLACK);
        // The second path reuses the same Path and Paint. It is the black bar from the B end back
        // to the A end.
        scratchPath.reset();
        scratchPath.moveTo(tmpPointE[0], tmpPointE[1]);
        scratchPath.lineTo(tmpPointD[0], tmpPointD[1]);
        scratchPath.lineTo(tmpPointF[0], tmpPointF[1]);
        scratchPath.lineTo(tmpPointG[0], tmpPointG[1]);
        scratchPath.close();

        // draw the center dot, if a size was given
        if (dotSize > 0) {
            // The dot is added to the same path, so the single drawPath below fills both the bar
            // and the dot in black.
            scratchPath.addCircle(center[0], center[1], dotSize, Path.Direction.CCW);
        }

        canvas.drawPath(scratchPath, strokePaint);
    }

    public static int getResourceIdByName(String iconId, android.content.Context context) {
        // Lowercasing uses an English locale so the result does not change with the device
        // language. For example, "Map-Pin.png" becomes "map_pin".
        String id = iconId.toLowerCase(Locale.ENGLISH).replace('-', '_').replace(".png", "");

        // Resources.getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(id, "drawable", context.getPackageName());
    }

    public static Drawable getDrawableCompat(View view, int id) {
		// Id 0 means no resource, so the method returns null without touching resources.
		if (id == 0) {
			return null;
		}
		// On API 21 and later, the two-argument overload is called with no theme.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			return view.getContext().getResources().getDrawable(id, null);
		} else {
			return (view.getContext().getResources().getDrawable(id));
		}
	}

    public static Drawable getDrawableByName(String iconId, android.content.Context context) {
        Drawable result = null;
        int resourceId = getResourceIdByName(iconId, context);
        // When the name resolves to 0, the result stays null.
        if (resourceId != 0) {
            result = context.getResources().getDrawable(resourceId);
        }
        return result;
    }

    // loads a bitmap file from device storage
    public static Bitmap loadBitmapFile(String filePath) {
        // A missing file returns null without opening a stream.
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(filePath);
                // An undecodable file makes decodeStream return null. The NullPointerException
                // from setDensity is then caught, and the method falls through to return null.
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                // no density, so the bitmap is not scaled by density
                bitmap.setDensity(0);

                return bitmap;
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
                // ignore these
            }
            catch (FileNotFoundException ex2) {
                ex2.printStackTrace();
            }
            finally {
                // The finally block closes the stream on every path, including after the
                // successful return.
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException ex3) {
                        ex3.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    // loads a bitmap from device storage and converts to a drawable
    public static Drawable loadDrawableFile(String filePath, android.content.Context context) {
        Bitmap bitmap = loadBitmapFile(filePath);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        else {
            return null;
        }
    }

    public static Bitmap createSolidBitmap(int width, int height, int color) {
        // ARGB_8888 keeps the alpha of the given color.
        Bitmap returnValue = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // draw the solid color rectangle
        Canvas canvas = new Canvas(returnValue);
        canvas.drawRect(0, 0, width, height, paint);

        return returnValue;
    }

    public static Bitmap drawBitmapOnto(Bitmap tileBase, Bitmap corner, int xPos, int yPos) {

        // draw the second image onto the first at the given position
        Canvas canvas = new Canvas(tileBase);
        // Draws into tileBase itself and returns that same bitmap, so tileBase must be mutable.
        canvas.drawBitmap(corner, xPos, yPos, new Paint());

        return tileBase;
    }

    public static BitmapDrawable scaleToHeight(Bitmap image, int targetHeight, Context context) {
		if (image != null) {
			int height = image.getHeight();
			int width = image.getWidth();
			if (width > 0 && height > 0) {
				// The width is scaled to keep the aspect ratio, with integer division truncating.
				// For example, 200×100 scaled to height 50 gives width 100. A zero width or height
				// returns null.
				int targetWidth = (width * targetHeight) / height;
				try {
					image = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, true);
				}
				catch(OutOfMemoryError oom) {
					// out of memory while scaling: keep the unscaled image
				}
				// If scaling ran out of memory, the drawable wraps the unscaled image.
				return new BitmapDrawable(context.getResources(), image);
			}
		}
		return null;
    }

	public static int getSmallIconSize() {
		// Sizes are in dp; at the 2x fallback, 19 dp gives 38 px.
		return dpToPx(19);
	}

	public static int getTinyPadding() {
		return dpToPx(4);
	}

	public static int getLargeIconSize() {
		return dpToPx(36);
	}

    public static Drawable overlayText(Drawable original, String text, int color, Context context) {
		try {
			if (text != null && original instanceof BitmapDrawable) {
				BitmapDrawable bmDrawable = (BitmapDrawable) original;
				// Draws on a mutable copy, so the original bitmap is not changed.
				Bitmap bitmap = bmDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas = new Canvas(bitmap);

				// Text height is a tenth of the drawable height. For a height of 100, the text is
				// 10 high and the offset is about 3.33, which puts the baseline near the
				// bottom-left corner at (3.33, 96.67).
				float textHeight = bmDrawable.getIntrinsicHeight() / 10f;
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(color);
				paint.setTextSize(textHeight);

				float shadowOffset = textHeight / 3f;
				canvas.drawText(text, shadowOffset, bmDrawable.getIntrinsicHeight() - shadowOffset, paint);
				Drawable returnValue = new BitmapDrawable(context.getResources(), bitmap);
				// Bounds are set to the original intrinsic size so the result lays out like the
				// original.
				returnValue.setBounds(0, 0, original.getIntrinsicWidth(), original.getIntrinsicHeight());
				return returnValue;
			}
		} catch (OutOfMemoryError oom) {
			// out of memory while copying: keep the original drawable
		}
        // The original is returned unchanged when the text is null, the drawable is not a
        // BitmapDrawable, or the copy runs out of memory.
        return original;
    }

	public static Drawable overlayTextFromResource(int imageResource, String text, int color, Context context) {
    	Drawable original = context.getResources().getDrawable(imageResource);
    	return overlayText(original, text, color, context);
	}

	public static void drawRoundedRect(Canvas canvas, RectF rect, int fillColor, int outlineColor, float outlineThickness, float cornerSize) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);

        // The fill is drawn first so the outline stroke is painted over its edge.
        canvas.drawRoundRect(rect, cornerSize, cornerSize, paint);

        // draw the outline only if it has a thickness
        if (outlineThickness > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outlineThickness);
            paint.setColor(outlineColor);

            canvas.drawRoundRect(rect, cornerSize, cornerSize, paint);
        }
    }

    /**
     * scratchRectA is used by drawDigit and scratchRectB by drawLabel; drawLabel returns a copy of
     * scratchRectB.
     */
    private static Rect scratchRectA = new Rect(); // used only in this method within digit drawing section.
    private static Rect scratchRectB = new Rect();
    private static Paint textPaint = new Paint();

    public static void drawDigit(int digit, int xStart, int yStart, Canvas canvas, android.content.Context context) {
        // values above 10 fall back to the zero digit
        if (digit > 10) {
            // Index 10 is valid and draws the colon.
            digit = 0;
        }

        Drawable d = context.getResources().getDrawable(DrawingUtils.digitImageIds[digit]);

		DrawingUtils.applyTint(d, Color.WHITE);

        DrawingUtils.scratchRectA.left = xStart;
        DrawingUtils.scratchRectA.top = yStart;
        // The image is drawn at its intrinsic size with its top-left corner at (xStart, yStart).
        DrawingUtils.scratchRectA.right = scratchRectA.left + d.getIntrinsicWidth();
        DrawingUtils.scratchRectA.bottom = scratchRectA.top + d.getIntrinsicHeight();

        d.setBounds(DrawingUtils.scratchRectA);

        d.draw(canvas);
    }

    /**
     * The angle is in tenths of a degree, so 900 means 90°. The label is centered dRadius away
     * from fCenter.
     */
    public static RectF drawLabel(int numberToDisplay, int iAngleTenths, RectF lastArrowRect,
                                  Drawable iconDrawable, float dRadius, Point fCenter, boolean bIsSmallFont,
                                  Typeface typeface, int textColor, Canvas canvas) {
        int iRadius = 0;
        float[] output = {0, 0};

        GeoFileUtils.polarToXY(Units.degreesToRadians(iAngleTenths / 10d), dRadius, output);
        float newX = output[0];
        // y is negated before it is added to the canvas position.
        float newY = -output[1];

        //draw the background image first
        if (iconDrawable != null) {
            // The icon is centered on the label point.
            scratchRectB.left = (int) (fCenter.x + newX - (iconDrawable.getIntrinsicWidth() / 2f));
            scratchRectB.top = (int) (fCenter.y + newY - (iconDrawable.getIntrinsicHeight() / 2f));
            scratchRectB.right = scratchRectB.left + iconDrawable.getIntrinsicWidth();
            scratchRectB.bottom = scratchRectB.top + iconDrawable.getIntrinsicHeight();

            iconDrawable.setBounds(scratchRectB);
            iconDrawable.draw(canvas);
        }

		// now write the number over top
		String numberStr = String.valueOf(numberToDisplay);
		// 11 or 18 dp, converted to pixels with the cached density.
		float fontSize = dpToPx((bIsSmallFont) ? 11 : 18);

		RectF textRect = new RectF();
		// iRadius is 0, so the box is exactly the measured text width by the font size.
		textRect.left = fCenter.x + newX - StringUtils.measureTextWidth(numberStr, typeface, fontSize) / 2f - iRadius;
		textRect.top = fCenter.y + newY - fontSize / 2f - iRadius;
		textRect.right = textRect.left + iRadius + StringUtils.measureTextWidth(numberStr, typeface, fontSize) + iRadius;
		textRect.bottom = textRect.top + fontSize + iRadius;

		// When layout hints are on, the text box is filled in half-transparent yellow (alpha 128)
		// behind the label.
		if (Defines.cachedLayoutHints()) {
			// fill in the layout to show the text bounding box
			Paint bbPaint = new Paint();
			bbPaint.setStyle(Paint.Style.FILL);
			bbPaint.setColor(Color.YELLOW);
			bbPaint.setAlpha(128);
			canvas.drawRect(textRect, bbPaint);
		}

        // don't even bother attempting to paint the text if it is going to overlap the previous text rectangle
        // this prevents the text drawer from needlessly pegging the CPU with trying to draw numbers which will be hidden
        if (lastArrowRect == null || !RectF.intersects(textRect, lastArrowRect)) {
            // textPaint is shared between calls, so it is reset before each use.
            textPaint.reset();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(typeface);
			textPaint.setTextSize(fontSize);
			if (iconDrawable != null)
				textPaint.setColor(textColor);
			else
				textPaint.setColor(Color.WHITE);

			// Placing the baseline fontSize/3 below the point roughly centers the digits
			// vertically.
			canvas.drawText(numberStr, fCenter.x + newX - (StringUtils.measureTextWidth(numberStr, typeface, fontSize) / 2f), fCenter.y + newY + (fontSize / 3f), textPaint);
		}

		// The caller can pass this rectangle back as lastArrowRect so the next label is skipped if
		// it overlaps.
		return (iconDrawable != null) ? new RectF(scratchRectB) : textRect;
	}

	public static boolean isLandscape() {
		return getScreenOrientation() == 2;
	}

	public static boolean isPortrait() {
		return getScreenOrientation() == 1;
	}

	// 1 = portrait, 2 = landscape, 0 = no context set
	public static int getScreenOrientation() {
		int orientation = 0;
		if (appContext != null) {

			Display defaultDisplay = ((WindowManager) DrawingUtils.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point windowSize = new Point();
			defaultDisplay.getSize(windowSize);
			// A square window counts as landscape.
			if (windowSize.x < windowSize.y) {
				orientation = 1;
			} else {
				orientation = 2;
			}
		}
		return orientation;
	}

    // replaces the drawable's RGB with the given color, keeping its alpha
    public static void applyTint(Drawable drawable, int color) {
    	// In this 4×5 ColorMatrix, the red, green and blue rows have all-zero multipliers, so
    	// output color comes only from the offsets in the last column. The alpha row passes the
    	// source alpha through unchanged.
    	float[] matrix = new float[]
        { 0, 0, 0, 0, (color & 0xFF0000) / 0xFFFF,
          0, 0, 0, 0, (color & 0x00FF00) / 0xFF,
          0, 0, 0, 0, color & 0x0000FF,
          0, 0, 0, 1, 0 };

    	drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}

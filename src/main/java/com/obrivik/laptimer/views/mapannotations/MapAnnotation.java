/*
 * Turns a GPS-located map feature into a Google Maps marker. The feature's style chooses its icon,
 * size, description and label colours, and one bitmap holds the icon plus a wrapped label,
 * anchored so the feature's point stays on its coordinate. renderBitmap runs draw twice: first
 * with no canvas to collect the bounding frame, then onto a bitmap shifted so that frame starts at
 * the origin. addToMap creates the marker, tags it with the annotation and calls configureMarker,
 * which sets icon, anchor, z-order and draggability. Drag events go to the delegate when it is a
 * DragListener, and a refused or disallowed drag returns the marker to its start.
 */
package com.obrivik.laptimer.views.mapannotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.model.GPSCoordinateType;
import com.obrivik.gpslibrary.model.POIs;
import com.obrivik.gpslibrary.primitives.out_float;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.sportchrono.MapActivity;
import com.obrivik.tripmaster.R;

import java.util.Map;

import unnamed.DrawingUtils;
import unnamed.MapAnnotatorElement;

/**
 * Extends View to reach a Context and its resources; drawing in this class goes through the
 * four-argument draw onto a caller's canvas rather than through onDraw.
 */
public class MapAnnotation extends View implements GoogleMap.OnMarkerDragListener, MapAnnotatorElement {

	public enum DrawMode {
		MapAnnotationDrawModePlain,
		MapAnnotationDrawModeTest,
		MapAnnotationDrawModeGoogleMap,
		MapAnnotationDrawModeGoogleSat;

		final static public DrawMode defaultMode = MapAnnotationDrawModePlain;
	}

	/**
	 * Global mode read by loadBitmap and draw of every annotation when it renders, so changing it
	 * only affects bitmaps rendered afterwards.
	 */
	static public DrawMode drawMode = DrawMode.defaultMode;
	
	public interface AnnotationListener	{
	}
	
	public interface DragListener extends AnnotationListener
	{
		/**
		 * moveAnnotation answers through this callback; onResult(false) makes the drag-end handler
		 * put the marker back at its drag start.
		 */
		static public interface MoveCallback {
			public void onResult( boolean moved );
		}
		
		/**
		 * Asked on drag start and again on every drag event, so a listener can refuse partway
		 * through.
		 */
		public boolean canMove( MapAnnotation annotation );
		public void didStartMoving( MapAnnotation annotation );
		public void moveAnnotation( MapAnnotation annotation, GPSCoordinateType newLocation, MoveCallback callback );
	}
	
	public interface InfoViewProvider extends AnnotationListener
	{
		public void showInfo( MapAnnotation annotation );
		public void fillInfoView( MapAnnotation annotation, LinearLayout view );
	}
	
	
	public enum FeatureStyle {
		FeatureStyleMaxSpeed, 
		FeatureStyleMinSpeed, 
		FeatureStyleDriver, 
		FeatureStyleDriverSelf,
		FeatureStyleAirstreamDriver,
		FeatureStyleAirstreamDriverSelf,
		FeatureStyleAlertOnTrack,
		FeatureStyleUnknownFix, 
		FeatureStyleBadFix, 
		FeatureStyleBaseFix, 
		FeatureStyleOkFix,
		FeatureStylePOILarge, 
		FeatureStylePOINormal, 
		FeatureStyleTriggerType, 
		FeatureStyleStation, 
		FeatureStyleStationShort, 
		FeatureStyleEtmal 
	}; 
	
	public AnnotationListener delegate;
	public GPSCoordinateType coordinate;
	/**
	 * Only read for FeatureStyleTriggerType, where it picks the description and the image name.
	 */
	public int triggerType;
	public String title;
	public String subtitle;
	public String label;
	//use 4 for Middle
	public int anchor;
	/**
	 * Degrees to turn the icon about its point; -32768, set by create, and 0 both mean unrotated,
	 * and any other value makes a trigger ask for its rotated image.
	 */
	public int rotation;
	public FeatureStyle style;
	public boolean visible;
	public boolean draggable;
	public Map info;
	/**
	 * Set by addToMap to the marker that shows this annotation.
	 */
	public Marker mapMarker;
	// The tap on a marker opens its callout; the provider's showInfo follows a tap on the callout.
	public boolean showsCallout = true;
	public int priority;
	

	private boolean moving;
	private LatLng startLocation;

	public MapAnnotation( Context context )
	{
		super(context);
	}

	/**
	 * The title comes from getDescription while label is still null, so POI styles get the title
	 * "POI" here even if a label is assigned later; anchor 4 centres the label on the point.
	 */
	static public MapAnnotation create( FeatureStyle style, GPSCoordinateType coordinate, AnnotationListener listener, Map tags, Context context )
	{
		MapAnnotation annotation = new MapAnnotation( context );
		
		annotation.coordinate = coordinate;
		annotation.style = style;
		annotation.delegate = listener;
		annotation.info = tags;
		
		annotation.title = annotation.getDescription();
		annotation.subtitle = null;
		annotation.label = null;
		annotation.anchor = 4;
		annotation.rotation = -32768;
		
		return annotation;
	}

	static public MapAnnotation create( FeatureStyle style, GPSCoordinateType coordinate, Context context )
	{
		return create( style, coordinate, null, null, context );
	}

	/**
	 * The inner create already computed the title with triggerType still 0, so it must be
	 * recomputed once the type is set.
	 */
	static public MapAnnotation create( int type, GPSCoordinateType coordinate, AnnotationListener listener, Map tags, Context context )
	{
		MapAnnotation annotation = create( FeatureStyle.FeatureStyleTriggerType, coordinate, listener, tags, context );
		annotation.triggerType = type;
		annotation.title = annotation.getDescription();
		return annotation;
	}

	/**
	 * POI styles prefer the label, so calling this again after setting label yields the label
	 * text; trigger types use the library's description, and the other styles map to a fixed word.
	 */
	public String getDescription()
	{
		String description = null;
		
        switch (style) {
	        case FeatureStyleUnknownFix:
	        case FeatureStyleBadFix:
	        case FeatureStyleBaseFix:
	        case FeatureStyleOkFix:
	    		description = "Fix";
	    		break;
	    		
	        case FeatureStyleMaxSpeed:
	        case FeatureStyleMinSpeed:
	        	description = "Speed Min/Max";
	        	break;
	        	
	        case FeatureStylePOILarge:
	        case FeatureStylePOINormal:
	        	description = label != null ? label : "POI";
	        	break;
	        	
	        case FeatureStyleTriggerType:
	        	description = POIs.getTriggerTypeDescription(triggerType, true);
	        	break;
	        	
	        case FeatureStyleDriver:
	        case FeatureStyleDriverSelf:
	        	description = "Driver";
	        	break;
	        	
	        case FeatureStyleAirstreamDriver:
	        case FeatureStyleAirstreamDriverSelf:
	        	description = "Airstream";
	        	break;
	
	        case FeatureStyleAlertOnTrack:
	        	description = "Alert";
	        	break;
	
	        case FeatureStyleEtmal:
	        	description = "Etmal";
	        	break;
	        	
	        case FeatureStyleStation:
	        case FeatureStyleStationShort:
	        	description = "Station";
	        	break;
	        	
	        default:
	        	break;
		}

		return description;
	}

	/**
	 * Speed styles scale with trend, driver styles and short stations return a constant 8000, and
	 * the rest scale with scale. For example scale 1.5 gives 60 for a large POI, 12 for a normal
	 * one and 3000 for a station.
	 */
	public int computeSize( float trend, float scale ) 
	{

		switch (style) {
	        case FeatureStylePOILarge:
	        	return (int) ( scale * 20.0 * 2.0 );
	        	
	        case FeatureStyleDriverSelf:
	        case FeatureStyleDriver:
	        case FeatureStyleAirstreamDriverSelf:
	        case FeatureStyleAirstreamDriver:
	        	
	        	return 2000 * 4;
	        	
	        case FeatureStyleMinSpeed:
	        case FeatureStyleMaxSpeed:
	        	
	        	return (int) ( trend * 4.0 * 2.0 );

	        case FeatureStylePOINormal:
	        	
	        	return (int) ( scale * 4.0 * 2.0 );

	        case FeatureStyleEtmal:
	        case FeatureStyleStation:
	        	
	        	return Math.round( scale * 1000.0f * 2.0f );
	        	
	        case FeatureStyleStationShort:
	        	
	        	return 2000 * 4;
	        	
	        default:
	        	return (int) ( scale * 4.0 * 2.0 );
		}
	}
	
	public Bitmap loadBitmap()
	{
		Bitmap bitmap = null;
		int id = -1;

		switch ( style ) {
		case FeatureStyleTriggerType:

			// The second argument asks for the rotated image whenever rotation is set and
			// non-zero.
			String triggerName = POIs.getTriggerTypeMapImageName( triggerType, rotation != -32768 && rotation != 0 );
			// The intermediate trigger is drawn as a line image: the black one on the road map,
			// the other line image in every other mode.
			if ( triggerName.equals( POIs.intermediateImageFormat ) ) {

				//draw an intermediate line

				switch (drawMode) {
				case MapAnnotationDrawModeGoogleMap:
					id = R.drawable.intermediatelineblack;
					break;
				case MapAnnotationDrawModeGoogleSat:
					id = R.drawable.intermediateline;
					break;
				default:
					id = R.drawable.intermediateline;
					break;
				}
			}
			else {
				id = DrawingUtils.getResourceIdByName( triggerName, this.getContext() );
			}
			break;

		case FeatureStyleUnknownFix:
			id = R.drawable.graydot9;
			break;
		case FeatureStyleOkFix:
			id = R.drawable.greendot9;
			break;
		case FeatureStyleBaseFix:
			id = R.drawable.yellowdot9;
			break;
		case FeatureStyleBadFix:
			id = R.drawable.reddot9;
			break;

		case FeatureStyleDriver:
			id = R.drawable.reddot12;
			break;
		case FeatureStyleDriverSelf:
			id = R.drawable.greendot12;
			break;

		case FeatureStyleAirstreamDriver:
			id = R.drawable.airstreamdriver;
			break;
		case FeatureStyleAirstreamDriverSelf:
			id = R.drawable.greenairstreamdriver;
			break;

		case FeatureStyleAlertOnTrack:
			id = R.drawable.alertontrack;
			break;
		}

		if ( id != -1 ) {
			bitmap = BitmapFactory.decodeResource( this.getContext().getResources(), id );
		}

		return bitmap;
	}
	
    /**
     * Moves point from the anchor to the top-left corner of a width by height box, with offset as
     * the gap. Anchor 4 centres, 5 puts the box above, 6 below, 0 to 3 at the diagonals; other
     * values leave the point unchanged. For example point (100, 100), box 40 by 20, offset 10 and
     * anchor 3 give (110, 70), a box spanning x 110 to 150 and y 70 to 90.
     */
    static private void offsetAnchor( float[] point, int anchor, float width, float height, float offset )
    {
    	if ( anchor == 4 ) { //middle
    		point[ 1 ] -= height / 2.0f;
    		point[ 0 ] -= width / 2.0f;
    	}
    	else if ( anchor == 5 ) { //top
    		point[ 1 ] -= height + offset;
    		point[ 0 ] -= width / 2.0f;
    	}
    	else if ( anchor == 6 ) { //bottom
       		point[ 1 ] += offset;
    		point[ 0 ] -= width / 2.0f;
    	}
    	else {
    		if ( anchor == 0 || anchor == 1 ) { //label below the point
    			point[ 1 ] += offset;
    		}
    		if ( anchor == 2 || anchor == 3 ) { //label above the point
    			point[ 1 ] -= height + offset;
    		}
    		if ( anchor == 0 || anchor == 2 ) { //label left of the point
    			point[ 0 ] -= width + offset;
    		}
    		if ( anchor == 1 || anchor == 3 ) { //label right of the point
    			point[ 0 ] += offset;
    		}
    	}
    }
    
    /**
     * Greedy word wrap into a roughly balanced block. The target line width is the square root of
     * five line heights times the single-line width, so 400 px of text at size 21 gives sqrt(400 *
     * 20 * 5) = 200. breaks receives each line's start index, entry 0 is 0 and the first later 0
     * ends the list; outwidth gets the widest line and outheight (size - 1) times the line count.
     */
    static private void wrapText( String text, Typeface face, float size, int[] breaks, out_float outwidth, out_float outheight )
    {
    	Paint paint = new Paint();
    	paint.setTypeface( face );
    	paint.setTextSize( size );
    	
    	int breakc = 0;
    	
    	float total = paint.measureText( text );
    	float width = (float)Math.sqrt( total * (size - 1.0f) * 5.0f );
    	float height = size - 1.0f;
    	
    	for ( int k = 0; k < breaks.length; k++ ) {
    		breaks[ k ] = 0;
    	}
    	
    	outwidth.value = 0;
    	outheight.value = height;
    	
    	float b = 0.0f;
    	
    	int i = 0;
    	for ( ; i < text.length(); i++ ) {
    		
    		if ( (text.charAt( i ) ) == ' ' ) {

    			// Past the target width, a new line starts. If an earlier space on this line was
    			// noted as a candidate, the line breaks there and b becomes the width of the words
    			// moved down; otherwise the break falls right after this space.
    			if ( b > width ) {
	    			
	    			breakc++;
	    			
	    			//check whether the next break has been prepared
	    			if ( breaks[ breakc ] == 0 ) {
	    				i++;
		    			breaks[ breakc ] = i;
		    			outwidth.value = Math.max( outwidth.value, b );
	    				b = 0;
	    			}
	    			else {
	    				b = paint.measureText( text.substring( breaks[ breakc ], i ) );
	    			}
    			}
    			else {
	    			// Still under the target: the index after this space becomes the candidate
	    			// start of the next line, and the width so far, up to the space, counts toward
	    			// the widest line.
	    			breaks[ breakc + 1 ] = i + 1;
	    			outwidth.value = Math.max( outwidth.value, b );
	    			b += paint.measureText( text.substring( i, i + 1 ) );
    			}
    		}
    		else {
    			b += paint.measureText( text.substring( i, i + 1 ) );
    		}
    	}
    	
    	// After the last character, a pending candidate becomes a real line only if the tail still
    	// overflows; otherwise it is cleared so the line count ignores it.
    	if ( b > width && breaks[ breakc + 1 ] > 0 ) {
    		b = paint.measureText( text.substring( breaks[ breakc + 1 ], i ) );
    	}
    	else {
    		breaks[ breakc + 1 ] = 0;
    	}

		outwidth.value = Math.max( outwidth.value, b );

    	//determine the line count now
    	int lines = 1;
    	// Counts the non-zero start indexes after entry 0; drawLabel passes ten entries.
    	while ( breaks[ lines ] > 0 ) {
    		lines++;
    	}

    	outheight.value *= lines;
    }
    
    /**
     * Draws the wrapped label, or, with a non-null bounds, only unions the box and each line's
     * text bounds into it without touching canvas. coordinate holds the point in canvas units and
     * is overwritten with the block's top-left and then with each baseline.
     */
    private void drawLabel( float[] coordinate, float scale, Typeface typeface, float size, int textColor, int strokeColor, int boxColor, Canvas canvas, RectF bounds  )
    {
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setTypeface( typeface );
		paint.setTextSize( size );

		out_float outwidth = new out_float();
		out_float outheight = new out_float();
		
		final int maxlines = 10;
		
		int[] breaks = new int[ maxlines ];
		
		wrapText( label, typeface, size, breaks, outwidth, outheight );
		
		float width = outwidth.value;
		float height = outheight.value;
		
		
		int textAlign;
		
		// A positive scale (half the icon size, or 5 dp with no icon) keeps the label that far
		// from the point. Blocks left of the point (anchors 0 and 2) are right-aligned and blocks
		// to its right (1 and 3) left-aligned, so the lines hug the icon.
		if ( scale > 0 ) {
			offsetAnchor( coordinate, anchor, width, height, scale );
			
			switch ( anchor ) {
			case 0:
				textAlign = Gravity.RIGHT;
				break;
			case 2:
				textAlign = Gravity.RIGHT;
				break;
			case 1:
				textAlign = Gravity.LEFT;
				break;
			case 3:
				textAlign = Gravity.LEFT;
				break;
			default:
				textAlign = Gravity.CENTER;
				break;
			}
		}
		else {
    		offsetAnchor( coordinate, 4, width, height, 0.0f );

			textAlign = Gravity.CENTER;
		}
			
		
		float border = DrawingUtils.dpToPx( 2.0f );
		float shadow = DrawingUtils.dpToPx( 3.0f );
		float rounding = this.getContext().getResources().getDimension( R.dimen.AnnotationRounding );


		// A zero box colour means no box; the negative inset grows the frame by border on every
		// side.
		if ( boxColor != 0 ) {
			
			paint.setStyle( Paint.Style.FILL );
			paint.setColor( boxColor );

			RectF frame = new RectF( coordinate[ 0 ], coordinate[ 1 ], coordinate[ 0 ] + width, coordinate[ 1 ] + height );
			frame.inset( -border, -border );

			if ( bounds == null ) {

				canvas.drawRoundRect( frame, rounding, rounding, paint );

			}
			else {
				bounds.union( frame );
			}
		}

		// Moves to the first baseline, one line step below the block top; each later line adds the
		// same step.
		coordinate[ 1 ] += size - DrawingUtils.dpToPx( 1.0f );

		// The first line is always drawn, later ones while their start index is non-zero.
		for ( int i = 0; i == 0 || breaks[ i ] > 0; i++ ) {

			// Inner lines end one character before the next start, dropping the space they broke
			// on; the last line runs to the end of the label.
			int count = breaks[ i + 1 ] > 0 ? breaks[ i + 1 ] - breaks[ i ] - 1 : label.length() - breaks[ i ];
			String text = label.substring( breaks[ i ], breaks[ i ] + count );

			float advance;

			if ( textAlign == Gravity.CENTER ) {
				advance = coordinate[ 0 ] + ( width - paint.measureText( text ) ) / 2.0f;
			} else if ( textAlign == Gravity.LEFT ) {
				advance = coordinate[ 0 ];
			} else {
				advance = coordinate[ 0 ] + width - paint.measureText( text );
			}

			if ( bounds == null ) {
				// The outline pass draws the text filled and stroked 5 px wide, shifted 1 dp right
				// and up, before the fill pass lays the text colour on top.
				if ( strokeColor != 0 ) {
					paint.setColor( strokeColor );
					paint.setStrokeWidth( 5.0f );
					paint.setStyle( Paint.Style.FILL_AND_STROKE );
					canvas.drawText( text, advance + DrawingUtils.dpToPx( 1.0f ), coordinate[ 1 ] - shadow - DrawingUtils.dpToPx( 1.0f ), paint );
				}
				paint.setColor( textColor );
				paint.setStyle( Paint.Style.FILL );
				canvas.drawText( text, advance, coordinate[ 1 ] - shadow, paint );
			} else {
				// getTextBounds is relative to the baseline origin, so shifting it by the pen
				// position gives the line's box in canvas units.
				Rect bounds0 = new Rect();
				paint.getTextBounds( text, 0, text.length(), bounds0 );
				RectF frame = new RectF( bounds0 );

				frame.left += advance;
				frame.right += advance;
				frame.top += coordinate[ 1 ] - shadow;
				frame.bottom += coordinate[ 1 ] - shadow;

				bounds.union( frame );
			}

			coordinate[ 1 ] += size - DrawingUtils.dpToPx( 1.0f );
		}
    }
	
    /**
     * Fills anchor0 with the fraction of the bitmap's width and height at which the annotation's
     * point lies, as Marker.setAnchor expects. Returns null when the bitmap cannot be allocated,
     * which includes an empty frame, since createBitmap rejects zero sizes.
     */
    public Bitmap renderBitmap( float[] anchor0 )
    {
    	Bitmap bitmap = null;

    	Matrix matrix = new Matrix();
    	
		// Puts the coordinate at the origin, so the measuring pass yields a frame relative to the
		// point.
		matrix.postTranslate( (float)-coordinate.longitude, (float)-coordinate.latitude );
		
    	RectF frame = new RectF();
    	
    	// Measuring pass: with a null canvas, draw only unions the icon and label extents into
    	// frame.
    	draw( null, matrix, false, frame );
		
		float[] pt = new float[ 2 ];
		pt[ 0 ] = (float)coordinate.longitude;
		pt[ 1 ] = (float)coordinate.latitude;;
		
    	matrix.mapPoints( pt );
    	
    	
    	RectF box = new RectF( 0.0f, 0.0f, frame.width(), frame.height() );
    	
    	matrix = new Matrix();
    	// Shifts the frame's top-left to (0, 0), so the point lands at (-frame.left, -frame.top).
    	// For example a frame with left -20, top -10 and size 80 by 40 gives an anchor of (0.25,
    	// 0.25).
    	matrix.postTranslate( (float)-coordinate.longitude - frame.left, (float)-coordinate.latitude - frame.top );
		
		pt = new float[ 2 ];
		pt[ 0 ] = (float)coordinate.longitude;
		pt[ 1 ] = (float)coordinate.latitude;;
		
    	matrix.mapPoints( pt );

    	anchor0[0] = pt[0] / frame.width();
    	anchor0[1] = pt[1] / frame.height();
    	
		try {
	    	bitmap = Bitmap.createBitmap( (int)box.width(), (int)box.height(), Bitmap.Config.ARGB_8888 );
	    	Canvas canvas = new Canvas( bitmap );
	    	
	    	Paint paint = new Paint();
	    	
	    	// At debug level 3 the background is red so the bitmap's extent shows on the map;
	    	// otherwise it stays transparent.
	    	if ( Defines.DEBUG_LEVEL() == 3 ) {
	    		paint.setColor( Color.RED );
	    	}
	    	else {
	    		paint.setColor( Color.TRANSPARENT );
	    	}
	    	
			paint.setStyle( Paint.Style.FILL );
			canvas.drawRect( box, paint );
	    	
	    	// Painting pass with the shifted transform; frame is null, so draw paints instead of
	    	// measuring.
	    	draw( canvas, matrix, false, null );
		}
		catch ( OutOfMemoryError e )
		{
			e.printStackTrace();
		}
		catch ( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
		
    	return bitmap;
    }
	
	/**
	 * Paints when given a canvas and a null frame, and only unions extents into frame when canvas
	 * is null. matrix maps the coordinate, longitude as x and latitude as y, to canvas units.
	 */
	public void draw( Canvas canvas, Matrix matrix, boolean plain, RectF frame )
	{
    	float textScale = DrawingUtils.dpToPx( 5.0f );
    	
    	Bitmap bitmap = loadBitmap();
    	
    	{
    		// Test mode always replaces the icon with a red dot. On road and satellite maps the
    		// dot stands in only when there is no icon and the label is not centred, so an
    		// off-centre label still marks the point it belongs to.
    		boolean fault = drawMode == DrawMode.MapAnnotationDrawModeTest;
    		
    		if ( drawMode == DrawMode.MapAnnotationDrawModeGoogleMap || drawMode == DrawMode.MapAnnotationDrawModeGoogleSat ) {
    			fault = anchor != 4;

    			if ( bitmap != null ) {
    				fault = false;
    			}
    		}
    		
    		if ( fault ) {
    			bitmap = BitmapFactory.decodeResource( getContext().getResources(), R.drawable.reddot9 );
    		}
    	}
		
    	if ( bitmap != null ) {
    		
    		if ( canvas != null ) {
    			canvas.save();
    		}
    			
	    	RectF rect= new RectF();
	    	
			float[] pt = new float[ 2 ];
			pt[ 0 ] = (float)coordinate.longitude;
			pt[ 1 ] = (float)coordinate.latitude;;
			
	    	matrix.mapPoints( pt );
	
	    	final int h = bitmap.getWidth();
	    	final int v = bitmap.getHeight();
	    	rect.left = pt[ 0 ] - h / 2.0f;
	    	rect.top = pt[ 1 ] - v / 2.0f;
	    	
	    	// Half the larger bitmap side becomes the label's offset, so anchored labels clear the
	    	// icon.
	    	textScale = Math.max( h, v ) / 2.0f;
	    	
	    	if ( frame != null ) {
		    	rect.right = pt[ 0 ] + h / 2.0f;
		    	rect.bottom = pt[ 1 ] + v / 2.0f;

		    	//increase the frame to a maximum - values might vary when rendering due to rotation
	    		float radius = (float)Math.hypot( h / 2, v / 2 );
	    		RectF enlarged = new RectF( rect );
	    		// The radius uses integer halves; negative insets grow the rect to a square of
	    		// side 2 * radius around the point. A 20 by 10 icon gives radius about 11.18 and a
	    		// 22.36 square, which holds the icon at any rotation.
	    		enlarged.inset( rect.width() / 2 - radius, rect.height() / 2 - radius );
	    		frame.union( enlarged );
	    		
	    	}
		    
	    	if ( canvas != null ) {
		    	// Rotation is about the icon's point; the map bearing is read when drawing, so a
		    	// rendered bitmap keeps the bearing of that moment.
		    	if ( rotation != -32768 && rotation != 0 ) {
		    		canvas.rotate( rotation, pt[ 0 ], pt[ 1 ] );

		    		//compensate for the camera rotation of the map

	    			if ( getContext() instanceof MapActivity ) {
	    				MapActivity activity = (MapActivity)getContext();
	    				
	    				GoogleMap map =  activity.map;
	    				if ( map != null ) {
		    	    		float trend = map.getCameraPosition().bearing;
		    	    		canvas.rotate( -trend, pt[ 0 ], pt[ 1 ] );
	    				}
	    			}
		    	}
	
			    Paint paint = new Paint();
			    canvas.drawBitmap( bitmap, rect.left, rect.top, paint );
			    
			    // Pairs with the save above; both only happen when there is a canvas.
			    canvas.restore();
	    	}
    	}
		
		if ( label != null ) {

			{
				
				if ( canvas != null ) {
					canvas.save();
				}
				
				// Defaults are the resource text colour, no outline and no box. plain forces black
				// text, the road map uses black text with a white outline, and satellite uses
				// white text with a black outline.
				float fontSize = getContext().getResources().getDimension( R.dimen.FeatureFontSize );
				int textRGB = getContext().getResources().getColor( R.color.DigitalGadgetTextNo );
				int strokeRGB = 0;
				int boxRGB = 0;
						
						
				{
					if ( plain ) {
						textRGB = Color.BLACK;
					}
					else if ( drawMode == DrawMode.MapAnnotationDrawModeGoogleMap ) {
						textRGB = Color.BLACK;
						strokeRGB = Color.WHITE;
					}
					else if ( drawMode == DrawMode.MapAnnotationDrawModeGoogleSat ) {
						strokeRGB = Color.BLACK;
						textRGB = Color.WHITE;
					}
					
					switch ( style ) {
					case FeatureStylePOILarge:

						fontSize = getContext().getResources().getDimension( R.dimen.FeatureLargeFontSize );
						break;
	
					case FeatureStyleMaxSpeed:

						boxRGB = getContext().getResources().getColor( R.color.ColorGreen );
						// Alpha 204 of 255 keeps the speed box at 80 percent opacity over the map.
						boxRGB = Color.argb( 204, Color.red( boxRGB ), Color.green( boxRGB  ), Color.blue( boxRGB  ) );
						break;

					case FeatureStyleMinSpeed:

						boxRGB = getContext().getResources().getColor( R.color.ColorRed );
						boxRGB = Color.argb( 204, Color.red( boxRGB ), Color.green( boxRGB  ), Color.blue( boxRGB  ) );
						break;

					case FeatureStyleDriverSelf:
					case FeatureStyleDriver:

						fontSize = getContext().getResources().getDimension( R.dimen.FeatureLargeFontSize );
						break;

					case FeatureStyleAirstreamDriverSelf:
					case FeatureStyleAirstreamDriver:

						// Airstream labels are red in every mode, overriding the mode's text
						// colour while keeping its outline.
						textRGB = Color.RED;
						break;

					default:
						
						break;
					}
				}
				
				// This local array shadows the field, which is read through this; drawLabel
				// overwrites the array.
				float[] coordinate = new float[ 2 ];
				coordinate[ 0 ] = (float)this.coordinate.longitude;
				coordinate[ 1 ] = (float)this.coordinate.latitude;
				
		    	matrix.mapPoints( coordinate );
		    	
		    	drawLabel( coordinate, textScale, Typeface.DEFAULT_BOLD, fontSize, textRGB, strokeRGB, boxRGB, canvas, frame );
				
		    	if ( canvas != null ) {
		    		canvas.restore();
		    	}
			}
		}
	}
	
	/**
	 * Without a bitmap the marker keeps its default icon and anchor. For every style the marker's
	 * draggability and the draggable field end up equal: true for POIs, triggers, drivers and
	 * alerts, false for fixes, speeds, stations and Etmal. Z-index stacks the Driver styles (5)
	 * over the Self driver styles (4), over POIs, triggers, alerts and stations (3), over fixes
	 * and speeds (1).
	 */
	private void configureMarker( Marker marker )
	{
    	float[] anchor = new float[2];
    	
    	Bitmap bitmap = renderBitmap( anchor );

    	if ( bitmap != null ) {
			marker.setIcon( BitmapDescriptorFactory.fromBitmap( bitmap ) );
			marker.setAnchor( anchor[ 0 ], anchor[ 1 ] );
    	}
    	
		marker.setDraggable( true );

		this.draggable = false;

		switch ( style ) {

		case FeatureStyleUnknownFix:
		case FeatureStyleBadFix:
		case FeatureStyleBaseFix:
		case FeatureStyleOkFix:

			marker.setDraggable( false );
			marker.setZIndex( 1.0f );
			break;

		case FeatureStylePOILarge:
		case FeatureStylePOINormal:

			this.draggable = true;
			marker.setZIndex( 3.0f );
			break;

		case FeatureStyleTriggerType:

			this.draggable = true;
			marker.setZIndex( 3.0f );
			break;

		case FeatureStyleDriver:

			this.draggable = true;

			marker.setZIndex( 5.0f );
			break;

		case FeatureStyleDriverSelf:

			this.draggable = true;

			marker.setZIndex( 4.0f );
			break;

		case FeatureStyleAirstreamDriver:

			this.draggable = true;

			marker.setZIndex( 5.0f );
			break;

		case FeatureStyleAirstreamDriverSelf:

			this.draggable = true;

			marker.setZIndex( 4.0f );
			break;

		case FeatureStyleAlertOnTrack:

			this.draggable = true;

			marker.setZIndex( 3.0f );
			break;

		case FeatureStyleEtmal:
		case FeatureStyleStation:
		case FeatureStyleStationShort:

			marker.setDraggable( false );
			marker.setZIndex( 3.0f );
			break;

		case FeatureStyleMaxSpeed:
		case FeatureStyleMinSpeed:

			marker.setDraggable( false );
			marker.setZIndex( 1.0f );
			break;
		}
		
	}
	
	/**
	 * The tag lets map callbacks get back to this annotation from a marker; mapMarker is set
	 * before configureMarker renders the icon.
	 */
	public Marker addToMap( GoogleMap map )
	{
		Marker marker = map.addMarker( new MarkerOptions().title( this.label ).position( new LatLng( this.coordinate.latitude, this.coordinate.longitude ) ) );
		
		marker.setTag( this );
		
		this.mapMarker = marker;
		
		configureMarker( marker );

		return marker;
	}
	

	
	/**
	 * Null unless delegate implements DragListener, so a delegate of another listener type gets no
	 * drag calls.
	 */
	private DragListener getDragListener()
	{
		DragListener dragListener = null;

		if ( this.delegate != null && this.delegate instanceof DragListener ) {
			dragListener = (DragListener)delegate;
		}

		return dragListener;
	}

	/**
	 * The start position is recorded whether or not the drag is allowed, so the drag-end handler
	 * can always snap the marker back.
	 */
	public void onMarkerDragStart( final Marker marker ) {
		
		Tracing.TRACE( 41, 0, "call to MapAnnotation::touchesBegan (.)" );
		startLocation = new LatLng( marker.getPosition().latitude, marker.getPosition().longitude );

		final DragListener dragListener = getDragListener();
		
		if ( dragListener != null ) {
			
			boolean enabled = dragListener.canMove( this );

			if ( enabled ) {
				startLocation = new LatLng( marker.getPosition().latitude, marker.getPosition().longitude );

				Tracing.TRACE( 41, 4, "startLocation initialized with " + startLocation );
			}
		}
		
		Tracing.TRACE( 41, 1, "MapAnnotation::touchesBegan () returns" );
	}
	
	public void onMarkerDrag( final Marker marker ) {
		Tracing.TRACE( 41, 0, "call to MapAnnotation::touchesMoved (.)" );

		final DragListener dragListener = getDragListener();
		
		if ( dragListener != null ) {
			
			boolean enabled = dragListener.canMove( this );
				
			if ( enabled ) {
				if ( startLocation != null ) {
					
					Tracing.TRACE( 41, 4, "moved to " + marker.getPosition() );
					
					// moving is set on the first allowed drag event, so didStartMoving fires once
					// per drag; onMarkerDragEnd clears it.
					if ( !moving ) {
						moving  = true;

						Tracing.TRACE( 41, 4, "switched to isMoving" );
						
						dragListener.didStartMoving( this );
					}
				}
			}
		}
		
		Tracing.TRACE( 41, 1, "MapAnnotation::touchesMoved () returns" );
	}
	
	/**
	 * Only a drag that reached the moving state is offered to the listener; otherwise the marker,
	 * already moved by the map, returns to its start.
	 */
	public void onMarkerDragEnd( final Marker marker ) {
		
		Tracing.TRACE( 41, 4, "MapAnnotation::touchesEnded (.)" );

		if ( moving ) {
			
			LatLng target = marker.getPosition();
			
			DragListener dragListener = getDragListener();
			
			if ( dragListener != null ) {
				
				// The listener decides the outcome; onResult(false) puts the marker back at its
				// start location.
				dragListener.moveAnnotation( this, new GPSCoordinateType( target.latitude, target.longitude ), new DragListener.MoveCallback() {
					
					@Override
					public void onResult( boolean moved ) {
						
						Tracing.TRACE( 41, 4, "hasBeenMoved: " + moved );

						if ( !moved ) {
							marker.setPosition( startLocation );
						}
					}
				} );
			}
			else {
				marker.setPosition( startLocation );
			}
				
			// Clearing both fields readies the annotation for the next drag.
			moving = false;
			startLocation = null;
		}
		else {
			if ( startLocation != null ) {
				
				marker.setPosition( startLocation );
			}
		}
	}
	
}

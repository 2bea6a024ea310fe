/*
 * Builds a time-based diagram of one kind of GPS, acceleration or Kp-index data inside a
 * DiagramGadget and can render it into a bitmap. renderDiagram creates a gadget sized to the
 * requested bounds, calls configureDiagram to set the title, axis options, markers and drawing,
 * and then draws the gadget onto a new ARGB_8888 bitmap. configureDiagram either builds one bar
 * per recent Kp value or walks GPS records and passes each one to plotPoint, which turns the
 * record's value into a y coordinate and extends a shared Path. The fixIndex field, fixed at
 * construction, chooses between live recording records and the stored record set it names.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.FixTypes.GPSRecordDataType;
import com.obrivik.gpslibrary.model.GPSRecordType;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.laptimer.views.DiagramGadget;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Vector;

public class DiagramBitmapRenderer 
{
	/**
	 * Width in seconds of the live time axis; it also sizes the Kp bars, with 60 / 20 = 3 seconds
	 * between bar centres.
	 */
	protected final float windowSeconds = 60; // 60 second time window
	/**
	 * The 65535 sentinel makes configureDiagram read the live historic records; any other value is
	 * passed to getFirstRecord and getNextRecord as the record set to review.
	 */
	private int fixIndex = 65535; // 65535 means the recording fixes
	
	/**
	 * Leaves fixIndex at 65535, so diagrams use recording mode.
	 */
	public DiagramBitmapRenderer() {}
	public DiagramBitmapRenderer(int theFixIndex)
	{
		fixIndex = theFixIndex;
	}
	
	/**
	 * The point is appended to diagPath even when the method returns false; the return value only
	 * tells the caller whether the data type had a usable value. Stored values are in tenths or
	 * hundredths, and scaleFactor converts them, e.g. lateralAcceleration100 = 50 times 0.01 gives
	 * y = 0.5.
	 */
	private boolean plotPoint(GPSRecordDataType dataType, GPSRecordType fix, float scaleFactor, float xOffset, Path diagPath, DiagramGadget diagGadget)
	{
		// Add a point to the diagPath and a marker where the diagPath starts.
		// Returns whether the fix holds a valid value for the data type.
		
		boolean addedPoint = false;
		// Every type except satellites and accuracy counts as valid up front; those two become
		// valid only in their own cases below.
		if (dataType != GPSRecordDataType.GPSRecordDataNumSatellites &&
			dataType != GPSRecordDataType.GPSRecordDataAccuracy)
			addedPoint = true;
		
		float dataValue = 0;
		
		switch(dataType)
		{
		case GPSRecordDataHeight:
			dataValue = fix.gpsFix.height10;
			break;
		case GPSRecordDataLinealAcceleration:
			{
				if (Defines.cachedSnapshotModel())
				{
					// In snapshot mode the x offset runs from 0 to 2π, so this draws one full sine
					// period instead of real acceleration.
					dataValue = (float)(Math.sin(xOffset) * GpsTestConstants.sampleBearingD);
				}
				else
					dataValue = fix.accelerationFix.linealAcceleration100;
				// Acceleration that is too small is drawn as zero
				if (Math.abs(dataValue) < 2.5)
					dataValue = 0;
			}
			break;
		case GPSRecordDataLateralAcceleration:
			{
				dataValue = fix.accelerationFix.lateralAcceleration100;
				// Acceleration that is too small is drawn as zero
				if (Math.abs(dataValue) < 2.5)
					dataValue = 0;
			}
			break;
		case GPSRecordDataOverallAcceleration:
			{			
				dataValue = FixTypes.overallAccelerationFromFix(fix.accelerationFix);
				// Acceleration that is too small is drawn as zero
				if (dataValue < 2.5)
					dataValue = 0;
			}
			break;
		case GPSRecordDataAccuracy:
			{
				// An accuracy of zero or less is still plotted but does not count as valid data.
				dataValue = fix.gpsFix.accuracy10;
				if (dataValue > 0)
					addedPoint = true;
			}
			break;
		case GPSRecordDataNumSatellites:
			{
			// Satellite counts only count as valid when the sensors report satellite status.
			if (Globals.getFixes().getSensors().hasSatellitesStatus())
			{
				dataValue = fix.gpsFix.satellites;
				addedPoint = true;
			}
			}
			break;
		case GPSRecordDataOBDSpeed:
			{
				// OBD speed has no low-value cutoff, unlike GPS speed below.
				dataValue = fix.obdFix.obdSpeed10;
			}
			break;
		default: // default; GPSRecordDataSpeed
			{
				// Speeds below 1.5 are drawn as zero
				dataValue = fix.gpsFix.gpsSpeed10;
				// gpsSpeed10 is in tenths, so the cutoff of 15 is the 1.5 named above.
				if (dataValue < 15.0f)
					dataValue = 0;
			}
			break;
		}		
		
		float y = dataValue * scaleFactor;
		
		// add point to diagram
		if(diagPath.isEmpty())
		{
			diagPath.moveTo(xOffset, y);
			diagGadget.addMarker(Math.round(xOffset)); // add a marker where the diagram line starts
		}
		else
			diagPath.lineTo(xOffset, y);
		
		return addedPoint;
	}
	
	public void configureDiagram(DiagramGadget diagGadget, GPSRecordDataType dataType)
	{
		// Recording mode also picks the drawable passed with the path; in review mode
		// diagramDrawingsOpacity stays 0.
		boolean recording = (fixIndex == 65535);
		float scaleFactor = 1.0f;
		int diagramDrawingsOpacity = 0;
		// Markers are cleared first because both branches below and plotPoint keep adding them.
		diagGadget.invalidate();
		diagGadget.clearMarkers();
		
		DiagramGadget.AxisPrecision xAxisPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
		
		if (dataType == GPSRecordDataType.GPSRecordDataKpIndex)
		{
			KpIndexService.getInstance().refresh();

			diagGadget.title = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Disturbances__K_index______), StringUtils.LOCSTR(R.string.ls_Time__s_));
			diagGadget.includeOrigin = true;
			diagGadget.allowsNegativeValues = false;
			diagGadget.symmetricAxis = false;
			diagGadget.dominantPrecision = xAxisPrecision;
			
			Vector<Double> values = KpIndexService.getInstance().getRecentKpValues();
			if (values != null && values.size() > 0)
			{
				int kpCount = values.size();
				for(int i=0; i<kpCount; i++)
				{
					RectF kpItemRectangle = new RectF();
					float kpVal = (float)values.elementAt(i).doubleValue();
					// Bars sit left of time zero: with kpCount = 8, bar 0 is centred at -24 and
					// the last one at -3.
					float centerX = (-kpCount + i) * windowSeconds / 20.0f;
					// Left edge is centre - 1.5 + 0.4 = centre - 1.1, and the right edge below is
					// left + 2.6 = centre + 1.5.
					kpItemRectangle.left = centerX - windowSeconds / 40.0f + windowSeconds / 300.0f + windowSeconds / 300.0f;
					kpItemRectangle.bottom = 0;
					kpItemRectangle.right = kpItemRectangle.left + windowSeconds / 20.0f - windowSeconds / 150.0f;
					kpItemRectangle.top = kpVal;
					// A Kp of 0 gives zero height, so a 0.05 high bar is drawn to keep it visible.
					if (kpItemRectangle.height() == 0)
						kpItemRectangle.top = 0.05f;
					Path kpPath = new Path();
					kpPath.addRect(kpItemRectangle, Path.Direction.CW);
					
					DiagramGadget.ColorStyle colorStyle = DiagramGadget.ColorStyle.StandardColorStyle;
					switch (KpIndexService.levelForKp(kpVal)) {
						case KpIndexWarning:
							colorStyle = DiagramGadget.ColorStyle.YellowColorStyle;
							break;
						case KpIndexCritical:
							colorStyle = DiagramGadget.ColorStyle.RedColorStyle;
							break;
						default:
							colorStyle = DiagramGadget.ColorStyle.GreenColorStyle;
							break;
					}
					DiagramGadget.DrawItem kpise = diagGadget.new PathItem(kpPath, DiagramGadget.DrawingStyle.FillDrawingStyle, colorStyle, true);

					diagGadget.addMarker(centerX);

					diagGadget.addDrawItem(kpise);					
				}
			}
		}
		else {
			Path diagPath = new Path();

			// Types not listed here, such as OBD speed, fall to the default case and get the speed
			// scale and title.
			switch(dataType)
			{
			case GPSRecordDataHeight:
				{
					scaleFactor = (float)Units.HeightToMFt(1);
					diagGadget.title = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Height___s______), Units.shortHeightUnitStr(), StringUtils.LOCSTR(R.string.ls_Time__s_));
					diagGadget.includeOrigin = false;
					diagGadget.allowsNegativeValues = false;
					diagGadget.symmetricAxis = false;
					xAxisPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
					diagGadget.dominantPrecision = xAxisPrecision;
					if (recording != false)
						diagramDrawingsOpacity = R.drawable.diagrampatternwhite;
				}
				break;
			case GPSRecordDataLateralAcceleration:
			case GPSRecordDataLinealAcceleration:
			case GPSRecordDataOverallAcceleration:
				{
					// Acceleration values are in hundredths, so 0.01 turns them into g; lineal and
					// lateral allow negatives on a symmetric axis, while overall does not.
					scaleFactor = 0.01f;
					diagGadget.title = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Acceleration__g______), StringUtils.LOCSTR(R.string.ls_Time__s_));
					if (dataType == GPSRecordDataType.GPSRecordDataOverallAcceleration)
					{
						diagGadget.includeOrigin = true;
						diagGadget.allowsNegativeValues = false;
						diagGadget.symmetricAxis = false;
					}
					else
					{						
						diagGadget.includeOrigin = true;
						diagGadget.allowsNegativeValues = true;
						diagGadget.symmetricAxis = true;
					}
					xAxisPrecision = DiagramGadget.AxisPrecision.kHundredsAxisPrecision;
					diagGadget.dominantPrecision = xAxisPrecision;
					if (recording != false)
					{
						if (dataType == GPSRecordDataType.GPSRecordDataLinealAcceleration)
							diagramDrawingsOpacity = R.drawable.diagrampatternredgreen;
						else
							diagramDrawingsOpacity = R.drawable.diagrampatternwhite;
					}
				}
				break;
			case GPSRecordDataAccuracy:
				{
					scaleFactor = (float)Units.HeightToMFt(1);
					diagGadget.title = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Accuracy___s______), Units.shortHeightUnitStr(), StringUtils.LOCSTR(R.string.ls_Time__s_));
					diagGadget.includeOrigin = true;
					diagGadget.allowsNegativeValues = false;
					diagGadget.symmetricAxis = false;
					xAxisPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
					diagGadget.dominantPrecision = xAxisPrecision;
					if (recording != false)
					{
						diagramDrawingsOpacity = R.drawable.diagrampatternwhite;
					}
				}
				break;
			case GPSRecordDataNumSatellites:
				{
					scaleFactor = 1.0f;
					diagGadget.title = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Satellites_________), StringUtils.LOCSTR(R.string.ls_Time__s_));
					diagGadget.includeOrigin = true;
					diagGadget.allowsNegativeValues = false;
					diagGadget.symmetricAxis = false;
					xAxisPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
					diagGadget.dominantPrecision = xAxisPrecision;
					if (recording != false)
					{
						diagramDrawingsOpacity = R.drawable.diagrampatternwhite;
					}
				}
				break;
			default: // default; GPSRecordDataSpeed
				{
					scaleFactor = (float)Units.SpeedToKmhMph(1);
					diagGadget.title = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Speed___s______), Units.SpeedUnitStr(), StringUtils.LOCSTR(R.string.ls_Time__s_));
					diagGadget.includeOrigin = true;
					diagGadget.allowsNegativeValues = false;
					diagGadget.symmetricAxis = false;
					xAxisPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
					diagGadget.dominantPrecision = xAxisPrecision;
					if (recording != false)
					{
						diagramDrawingsOpacity = R.drawable.diagrampatternwhite;
					}
				}
				break;
			}

			boolean validTimeOffsetAdded = false;
			if (recording) // screen in recording mode
			{
				diagGadget.labelPrecision = DiagramGadget.AxisPrecision.kIntegerAxisPrecision;
				// Record 0 fills the reference time; the loop then reuses the same object for each
				// record it reads.
				GPSRecordType fix = Globals.getFixes().getHistoricRecord(0, new GPSRecordType());
				long firstFixSeconds = (fix != null)? fix.gpsFix.recSeconds : 0;
				short firstFixHundredsSeconds = (fix != null)? fix.gpsFix.recHundredsSeconds : 0;
				int fixCount = 40;

				// Reads records 39 down to 0, at most 40, and stops at the first index that
				// returns null, so the path runs from index 39 towards index 0.
				while ((fix != null) & (fixCount > 0))
				{
					fixCount--;
					fix = Globals.getFixes().getHistoricRecord(fixCount, fix);
					
					if ((fix != null && fix.gpsFix.recSeconds > 0) || (Defines.cachedSnapshotModel() && dataType == GPSRecordDataType.GPSRecordDataLinealAcceleration)) 
					// skip fixes without a recording time
					{
						float xOffset = 0;
						if (Defines.cachedSnapshotModel() && dataType == GPSRecordDataType.GPSRecordDataLinealAcceleration)
						{
							// Counts up as fixCount falls: fixCount 39 gives index 0 and x 0, and
							// fixCount 0 gives index 39 and x 2π.
							int index = 40 - fixCount - 1;
							xOffset = (float)(index * 2.0 * Math.PI / 39.0); // sinus function
						}
						else
							xOffset = -(float)Timer.TimePassedSinceToSecHundreds(fix.gpsFix.recSeconds, fix.gpsFix.recHundredsSeconds, firstFixSeconds, firstFixHundredsSeconds)/100.0f;
						
						// Only offsets greater than -60 are plotted; the snapshot sine offsets are
						// never negative, so they all pass.
						if (xOffset > -windowSeconds) // ignore fixes older than 60 seconds
						{
							if (plotPoint(dataType, fix, scaleFactor, xOffset, diagPath, diagGadget))
								validTimeOffsetAdded = true;
							
						}
					}
				}
			}
			else // screen in reviewing mode
			{
				diagGadget.labelPrecision = DiagramGadget.AxisPrecision.kHundredsAxisPrecision;
				GPSRecordType fix = new GPSRecordType();
				out_long positionInFile = new out_long(0);
				long ticksFromStart100 = 0;
				// getFirstRecord fills fix and sets positionInFile; getNextRecord advances from
				// that position, so both must share the same out_long.
				Boolean firstRecordExists = Globals.getFixes().getFirstRecord(fixIndex, positionInFile, fix);
				while (firstRecordExists)
				{
					// In review mode the x axis is seconds since the start, from ticksFromStart100
					// in hundredths.
					if (plotPoint(dataType, fix, scaleFactor, fix.ticksFromStart100/100.0f, diagPath, diagGadget))
						validTimeOffsetAdded = true;
					ticksFromStart100 = fix.ticksFromStart100;
					
					firstRecordExists = Globals.getFixes().getNextRecord(fixIndex, positionInFile, fix);
					if (!firstRecordExists)
					{
						// The end marker uses the last record read; with no records at all the
						// loop never runs and no marker is added.
						diagGadget.addMarker(ticksFromStart100/100.0f); // add a marker at the end of the diagram line
					}
				}
			}
			
			RectF pathBounds = new RectF();
			diagPath.computeBounds(pathBounds, true);
			
			// A single point, or points all at one x, gives zero width, so it is treated as no
			// data just like having no valid values.
			if(validTimeOffsetAdded && (pathBounds.width() > 0))
			{
				diagGadget.setDiagramPath(diagPath, diagramDrawingsOpacity);					
				diagGadget.addMarker(0.0f); // add a marker at time 0
			}
			else // there is no data to be drawn
			{
				diagGadget.setDiagramPath(null, 0);
			}
		}
		
		// Runs for both the Kp and the record branches so the view starts unzoomed on the new
		// content.
		diagGadget.resetZoom();
	}

	public Bitmap renderDiagram(float width, float height, GPSRecordDataType recordedDataType, Context context)
	{
		RectF diagramBounds = new RectF(0, 0, width, height);
		DiagramGadget diagramGadget = new DiagramGadget(context, diagramBounds);		
		
		// setup diagram contents
		configureDiagram(diagramGadget, recordedDataType);
		
		// render to bitmap and return it
		Bitmap destinationBitmap = null;
		try
		{
			// The float bounds are truncated to whole pixels; a size below one pixel makes
			// createBitmap throw, and the method then returns null.
			destinationBitmap = Bitmap.createBitmap((int)diagramBounds.width(), (int)diagramBounds.height(), Bitmap.Config.ARGB_8888);
			Canvas tmpCanvas = new Canvas(destinationBitmap);
			// Layout hints fill the bitmap red to show its area; otherwise it is cleared to
			// transparent before the gadget draws.
			if (Defines.cachedLayoutHints())
				tmpCanvas.drawColor(Color.RED);
			else
				tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			diagramGadget.draw(tmpCanvas);
		}
		catch (IllegalArgumentException outOfMemoryOrInvalidArgumentException)
		{
			outOfMemoryOrInvalidArgumentException.printStackTrace();
		}
		catch(OutOfMemoryError drawToBitmapException)
		{
			drawToBitmapException.printStackTrace();
		}
		// If drawing fails after the bitmap was created, that partly drawn bitmap is still
		// returned.
		return destinationBitmap;
	}
}

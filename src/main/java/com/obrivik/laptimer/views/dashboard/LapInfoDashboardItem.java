/*
 * Renders a dashboard overlay of up to three bold white text lines: lap and date information, then
 * driver and vehicle, then track name. The callbacks for lap change, overlay mode, GPS fix and
 * visibility update the instance fields, and each calls requestRedraw only when something actually
 * changed. measureContent and drawContent both rebuild the three strings through the same static
 * helpers, so the measured size always matches what gets drawn. The helpers read lap, track and
 * vehicle data from Globals and the driver from UserManager. getLapText also writes into two
 * static out_int holders that every instance shares.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.UserManager;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class LapInfoDashboardItem extends DashboardItem {
  /**
   * Out parameters that getLapText fills through trackdayIndexes; they are static and overwritten
   * on each call, so their values are only meaningful right after that call.
   */
  private static out_int  firstLapIndex = new out_int();
  private static out_int  lastLapIndex = new out_int();

  /**
   * Stays 0 until the first accepted GPS fix, and a value of 0 makes getLapText fall back to the
   * lap's own stored timestamp.
   */
  private long lastUpdateSeconds = 0;               // last time we updated, update at most every 5 seconds

  /**
   * 65535 marks "no lap" (and "no vehicle" below); starting there means the first
   * onTrackLapChanged with a real index reports a change and redraws.
   */
  int lapIndex = 65535;
  int vehicleIndex = 65535;
  DashboardOverlayMode  overlayType = DashboardOverlayMode.DashboardOverlayNone;
  Paint textPaint = new Paint();

  public LapInfoDashboardItem(GPSLibraryMedia.ResolutionType resolution, OverlayDetailsType details, DashboardGadget gadget) {
    super(resolution, details, R.drawable.dashboardlapinfotemplatefullhdvideo, gadget);

    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    textPaint.setTextSize(33);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(Color.WHITE);
    textPaint.setAntiAlias(true);

    requestRedraw();
  }

  @Override
  protected float[] measureContent() {
    // work out what we need to draw
    String trackString  = getTrackName(lapIndex);
    String driverString = getDriverAndVehicle(vehicleIndex);
    // The text depends on lastUpdateSeconds, visibility and overlay mode as well as the lap, which
    // is why those callbacks also request a redraw.
    String lapString    = getLapText(lapIndex, lastUpdateSeconds, visible, overlayType);

    float   width = 0;
    int     numLines = 0;

    // do we have laps to do?
    if (lapString != null) {
      numLines++;
      // Width is the widest present line; absent (null) lines add neither width nor height.
      width = Math.max(width, StringUtils.measureTextWidth(lapString, textPaint.getTypeface(), textPaint.getTextSize()));
    }

    // do we have a driver or vehicle?
    if (driverString != null) {
      numLines++;

      width = Math.max(width, StringUtils.measureTextWidth(driverString, textPaint.getTypeface(), textPaint.getTextSize()));
    }

    // do we have a track?
    if (trackString != null) {
      numLines++;

      width = Math.max(width, StringUtils.measureTextWidth(trackString, textPaint.getTypeface(), textPaint.getTextSize()));
    }

    // compute our content size
    sizeBuffer[0] = width + 15;
    // The 15 extra pixels match the x offset used in drawContent, and each line is 39.6 high; for
    // example two lines with a widest width of 200 give 215 by 79.2.
    sizeBuffer[1] = numLines * 39.600002f;

    if (Tracing.isClassEnabled(10))
      Tracing.TRACE(10, 4, String.format(Locale.ENGLISH, "LapInfoDashboardItem::sizeWanted (): %.0f/%.0f", sizeBuffer[0], sizeBuffer[1]));

    // all done!
    return sizeBuffer;
  }

  @Override
  public boolean onTrackLapChanged(int lapIndex, int vehicleIndex, int lapType) {
    boolean   changed = false;

    // has lap index changed?
    if (lapIndex != this.lapIndex) {
      this.lapIndex = lapIndex;
      changed = true;
    }

    // has vehicle changed?
    if (vehicleIndex != this.vehicleIndex) {
      this.vehicleIndex = vehicleIndex;
      changed = true;
    }

    // if something changed, redraw
    if (changed)
      requestRedraw();

    // all done
    return changed;
  }

  @Override
  public boolean onOverlayModeChanged(DashboardOverlayMode type) {
    boolean   changed = false;
    if (type != overlayType) {
      overlayType = type;
      changed = true;
    }

    if (changed)
      requestRedraw();

    return changed;
  }

  @Override
  public boolean onGpsFix(GPSFixType fix, boolean isInTunnel) {
    boolean result = false;
    // Throttles redraws to fixes more than 5 seconds past the last accepted one: after 100, a fix
    // at 105 is ignored but one at 106 is accepted.
    if (fix.recSeconds > lastUpdateSeconds + 5) {
      lastUpdateSeconds = fix.recSeconds;
      result = true;
    }

    if (result)
      requestRedraw();

    return result;
  }

  @Override
  public boolean onVisibilityChanged(boolean isVisible) {
    // Visibility matters because getLapText only adds the date and time while visible.
    if (visible != isVisible) {
      visible = isVisible;

      requestRedraw();

      return true;
    }

    return false;
  }

  @Override
  public void drawContent(Canvas canvas) {
    // defines
    final float LINE_OFFSET = 39.600002f;

    if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 0, "call to LapInfoDashboardItem::updateStatusLayerContextFromFrameData (.)");

    if (canvas != null) {
      Paint.FontMetrics   fm = textPaint.getFontMetrics();
      // Negating the ascent puts the first baseline low enough that the glyph tops start at y 0.
      float         y = -fm.ascent;

      // compute correct size etc.
      String        trackstring = getTrackName(lapIndex);
      String        drivestring = getDriverAndVehicle(vehicleIndex);
      String        lapString = getLapText(lapIndex, lastUpdateSeconds, visible, overlayType);

      // Lines are drawn in the same order they are counted in measureContent, and only present
      // lines advance y, so missing lines leave no gaps.
      if (lapString != null) {
        if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "drawing '" + lapString + "'");
        canvas.drawText(lapString, 15, y, textPaint);

        y += LINE_OFFSET;
      }

      if (drivestring != null) {
        if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "drawing '" + drivestring + "'");
        canvas.drawText(drivestring, 15, y, textPaint);

        y += LINE_OFFSET;
      }

      if (trackstring != null) {
        if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 4, "drawing '" + trackstring + "'");
        canvas.drawText(trackstring, 15, y, textPaint);
      }
    }

    if (Tracing.isClassEnabled(10)) Tracing.TRACE(10, 1, "LapInfoDashboardItem::updateStatusLayerContextFromFrameData () returns");
  }

  /**
   * With the 65535 sentinel the current track is used, otherwise the track stored for that lap; a
   * track of 0 yields null, which suppresses the track line.
   */
  public static String getTrackName(int lapIndex) {
    // initialize
    String trackstring = null;
    int track;

    // is it a valid lap?
    if (lapIndex == 65535)
      track = Globals.getLaps().getCurrentTrack();
    else
      track = Globals.getLaps().getTrackLapTime(lapIndex);

    // by default, we are not drawing a track
    if (track != 0)
      trackstring = Globals.getLaps().getTracknameFromTrack(track);

    return trackstring;
  }

  public static String getDriverAndVehicle(int vehicleIndex) {
    String result = null;
    // Both 0 and 65535 mean no vehicle; with neither driver nor vehicle the result stays null, and
    // no line is drawn.
    boolean needVehicle = (vehicleIndex != 0 && vehicleIndex != 65535);
    boolean needDriver  = UserManager.isDriverIDSet();

    if (needVehicle || needDriver) {
      String  name = "";

      if (needDriver)
        name = UserManager.getDriverID();

      // The separator is added only when both parts exist; for example, driver "Ann" with a
      // vehicle gives "Ann, " followed by the vehicle name.
      if (needDriver && needVehicle)
        name = name + ", ";

      if (needVehicle)
        name = name + Globals.getVehicles().getVehicleName((short)vehicleIndex);

      result = name;
    }

    // all done
    return result;
  }

  public static String getLapText(int lapIndex, long lastUpdateSeconds, boolean visible, DashboardOverlayMode overlayType) {
    String    lapstring = null;

    // date, time and lap information
    if (lapIndex != 65535) {
      long recSeconds = lastUpdateSeconds;

      if (visible) {
        // see what our timestamp is
        boolean useyear = true;
        // Without a GPS timestamp the lap's recorded time is shown, without the year; with a live
        // fix time the year is included.
        if (recSeconds == 0) {
          recSeconds = Globals.getLaps().getLapTime(lapIndex).dateAndTimeInSeconds;
          useyear = false;
        }

        // add date to line
        lapstring = StringUtils.dateStringLocalized(recSeconds, useyear, false);

        // in lapping overlay mode we also add the time
        if (overlayType == DashboardOverlayMode.DashboardOverlayLapping)
          lapstring += " " + StringUtils.timeStringFromSeconds(recSeconds, useyear, false);
      }

      // which lap is it?
      int trackDayLen = Globals.getLaps().trackdayIndexes(lapIndex, firstLapIndex, lastLapIndex);

      // only if we are lapping may we want to know the lap and track index
      if (overlayType == DashboardOverlayMode.DashboardOverlayLapping) {
        // The lap number is the position within the trackday: lap 12 with a first index of 10
        // shows as lap 3 of trackDayLen; a single-lap trackday shows no number.
        if (firstLapIndex.value != lastLapIndex.value) {
          // have a date string?
          if (lapstring != null)
            lapstring += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls___Lap___hu__hu), lapIndex - firstLapIndex.value + 1, trackDayLen);
          else
            lapstring = String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Lap___hu__hu), lapIndex - firstLapIndex.value + 1, trackDayLen);
        }
      }
      else {
        // Outside lapping mode the lap count is always appended, so any valid lap yields a
        // non-null string, even when the item is hidden.
        if (lapstring != null)
          lapstring += ", ";
        else
          lapstring = "";

        lapstring += String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls__hu_Laps), trackDayLen);
      }
    }

    // all done
    return lapstring;
  }
}

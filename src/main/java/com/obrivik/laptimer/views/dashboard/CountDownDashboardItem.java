/*
 * Dashboard item that shows a lap or sector countdown and then its result. onLapTimeUpdate stores
 * the tick at which the countdown ends, the time to show and the sector number; onTimeUpdate
 * stores the current tick. getStatus compares these on every call to choose between nothing, a
 * running countdown and the result banner. onTimeUpdate sets initialScale for each state and
 * requests a redraw when the result appears. measureContent sizes the item for the state,
 * drawContent paints the result banner, and drawLayered paints the countdown dial.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import java.util.Locale;

import unnamed.GeoFileUtils;

public class CountDownDashboardItem
    extends DashboardItem
{
  /**
   * Built once in the constructor; numberPaint and ringPaint carry scale-dependent sizes that
   * setScale refreshes.
   */
  Paint      textPaint;
  Paint      progressPaint;
  Paint      ringPaint;
  Paint      numberPaint;
  /**
   * measureContent returns this array itself, so each call overwrites what a caller got from the
   * previous call.
   */
  private float[]    sizeBuffer2 = new float[2];
  private RectF      statusRect = new RectF();
  private Path       progressPath = new Path();
  private RectF      progressRect = new RectF();
  private float[]    tickPoint = new float[2];


  /**
   *	countdown time shown as result
   */
  long				countDownTicksToShow = 2147483648L;
  /**
   *	time at which the countdown ends
   */
  long				countDownTicks = 2147483648L;
  /**
   *	0: lap
   *	1..: sectors
   */
  int sectorNumber = 0;
  /**
   * Latest current tick from onTimeUpdate, compared with countDownTicks by getStatus.
   */
  long				lapTicks100 = 2147483648L;

  @Override
  public boolean setScale(float newvalue)
  {
    // Only when the base class reports a changed scale are the number size and ring stroke
    // recomputed, with the same factors the constructor uses.
    boolean result = super.setScale(newvalue);

    if(result) {
      numberPaint.setTextSize(scale * 97.2f);
      ringPaint.setStrokeWidth(scale * 15.0f);
    }

    return result;
  }

  /**
   * Countdown length in ticks: 50 plus 1500 for the lap (sector 0), giving 1550, or plus 400 for
   * any sector, giving 450.
   */
  public static long getCountdownDuration(int sectorNumber_p) {
    return 50L /* 0.5f */ + (sectorNumber_p == 0 ? 15 : 4) * 100;
  }

  enum CountDownStatus{
    CountDownNone,
    CountDowning,
    CountDownShowResult
  }

  /**
   * The result stays up for 200 ticks past the countdown length: 1750 for the lap, 650 for a
   * sector.
   */
  public static long getResultDuration(int sectorNumber_p) {
    return getCountdownDuration(sectorNumber_p) + 200L;
  }

  private static String statusToString(CountDownStatus status_p){
    switch(status_p){
      case CountDownNone: return "CountDownNone";
      case CountDowning: return "CountDowning";
      case CountDownShowResult: return "CountDownShowResult";
    }
    return "Undefined";
  }

  /**
   * Derived from the stored ticks alone, so it can be called repeatedly. A valid end tick opens a
   * window from 1000 ticks before it to getResultDuration after it, both ends inclusive. For the
   * lap with an end tick of 5000: 3999 gives None, 4500 gives CountDowning, 5100 gives ShowResult
   * and 6751 gives None.
   */
  private CountDownStatus getStatus()
  {
    if(Timer.isValidTime(countDownTicks))
    {
      //	authorize precision of 10 s, worst case scenario
      if (countDownTicks - 1000  <= lapTicks100  &&
              lapTicks100            <= countDownTicks + getResultDuration(sectorNumber))
      {
        if (lapTicks100 >= countDownTicks)
        {
          // Without a valid time to show, the period after the end tick counts as None rather than
          // a result.
          if (Timer.isValidTime(countDownTicksToShow)) {
            return CountDownStatus.CountDownShowResult;
          }
          //else	continue
        } else {
          return CountDownStatus.CountDowning;
        }
      }
      //	else	continue
    }
    //	else	continue

    return CountDownStatus.CountDownNone;
  }

  public CountDownDashboardItem(GPSLibraryMedia.ResolutionType resolution,
                                OverlayDetailsType overlayDetails,
                                DashboardGadget gadget)
  {
    super(resolution, overlayDetails, 0, gadget);

    this.textPaint = new Paint();
    this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.textPaint.setTextSize(54.f);
    this.textPaint.setStyle(Paint.Style.FILL);
    this.textPaint.setColor(Color.WHITE);
    this.textPaint.setAntiAlias(true);

    this.progressPaint = new Paint();
    this.progressPaint.setStyle(Paint.Style.FILL);
    this.progressPaint.setColor(this.overlayTint);

    this.ringPaint = new Paint();
                // Half-transparent white stroke with round caps, used for the dial's hand.
                this.ringPaint.setColor(Color.argb(128, 255, 255, 255));
    this.ringPaint.setAntiAlias(true);
                this.ringPaint.setStrokeCap(Paint.Cap.ROUND);
    this.ringPaint.setStrokeWidth(scale * 15.f);

    this.numberPaint = new Paint();
    this.numberPaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.numberPaint.setTextSize(scale * 97.2f);
    this.numberPaint.setStyle(Paint.Style.FILL);
    this.numberPaint.setColor(Color.WHITE);
    this.numberPaint.setAntiAlias(true);
  }

  @Override
  public boolean onTimeUpdate(
          long currentTimePoint_p,
          long null_p
  ) {
    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 0, "call to CountDownDashboardItem::setWithTicksFrameData: (lapTime100: " + Timer.TicksToString(currentTimePoint_p, true, false) + ")");
    }

    boolean result = false;

    // An unchanged tick is skipped only while isReady() holds, and result stays false.
    if(this.lapTicks100 == currentTimePoint_p &&
            isReady()) {
      if (Tracing.isClassEnabled(10)) {
        Tracing.TRACE(10, 4, "skipping...");
      }
    } else {
      // Status is read before the new tick is stored, so that entering the result state can be
      // told apart from staying in it.
      CountDownStatus oldStatus = getStatus();

      if (Tracing.isClassEnabled(10)) {
        Tracing.TRACE(10, 4, "oldStatus is " + statusToString(oldStatus));
      }

      lapTicks100 = currentTimePoint_p;

      if (Tracing.isClassEnabled(10)) {
        Tracing.TRACE(10, 4, "status is " + CountDownDashboardItem.statusToString(getStatus()));
      }

      // Returns false in CountDownNone and true in both other states.
      switch(getStatus()){
        case CountDownNone:
          this.initialScale = this.emptyThreshold;
          break;

        case CountDowning:
          result = true;
          this.initialScale = this.defaultScale;
          break;

        case CountDownShowResult: {
          this.initialScale = this.emptyThreshold;

          // initialScale follows the time since the end tick. It grows linearly over the first 50
          // ticks, holds defaultScale until getCountdownDuration, then falls by up to 1 over the
          // last 200 ticks. For a sector, 25 ticks gives 0.5, 300 gives defaultScale and 550 gives
          // defaultScale minus 0.5. At exactly the end tick, or at getResultDuration, it stays at
          // emptyThreshold.
          if(lapTicks100 > countDownTicks) {
            long duration = lapTicks100 - countDownTicks;
            if (duration < 50L /* 0.5f */)
              this.initialScale = duration / 50.f; /* 0.5f */
            else if (duration < CountDownDashboardItem.getCountdownDuration(this.sectorNumber))
              this.initialScale = this.defaultScale;
            else if (duration < CountDownDashboardItem.getResultDuration(this.sectorNumber))
              this.initialScale = this.defaultScale -	(float)(duration -	CountDownDashboardItem.getCountdownDuration(this.sectorNumber)) /
                      (float)(	CountDownDashboardItem.getResultDuration(this.sectorNumber) -
                              CountDownDashboardItem.getCountdownDuration(this.sectorNumber));
          }

          // A redraw is requested on entering the result state, or whenever the base class is not
          // ready; after that, later ticks only update initialScale.
          if (oldStatus == CountDownStatus.CountDownShowResult &&
                  isReady()) {
            result = true;	//	no redraw request
          } else {

            this.requestRedraw();

            result = true;
          }
        }
        break;
      }
    }

    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 1, "CountDownDashboardItem::setWithTicksFrameData: () returns " + result);
    }
    return result;
  }

  /**
   * @return true if a countdown value changed
   */
  @Override
  public boolean onLapTimeUpdate(
          long countDownTicks_p,
          long countDownTicksToShow_p,
          int  secondaryIndex_p
  ){
    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 0, "call to CountDownDashboardItem::setCountdownTicks: (newCountDownTicks100: " + Timer.TicksToString(countDownTicks_p, true, false) + ", newCountDownTicksToShow100: " + Timer.TicksToString(countDownTicksToShow_p, true, false) + ", .)");
    }
    boolean result = false;

    // Only the two tick values count as a change. sectorNumber is overwritten on every call
    // without affecting the return value, yet it changes the durations and the label used
    // afterwards.
    if (this.countDownTicks != countDownTicks_p) {
      this.countDownTicks = countDownTicks_p;
      result = true;
    }

    if (this.countDownTicksToShow != countDownTicksToShow_p) {
      this.countDownTicksToShow = countDownTicksToShow_p;
      result = true;
    }

    this.sectorNumber = secondaryIndex_p;

    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 1, "CountDownDashboardItem::setCountdownTicks: () returns " + result);
    }
    return result;
  }

  @Override
  protected float[] measureContent()
  {
    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 0, "call to CountDownDashboardItem::sizeWanted: ()");
    }

    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 4, "status is " + CountDownDashboardItem.statusToString(getStatus()));
    }

    // No size in None, a 204 by 204 square for the dial while counting down, and for the result a
    // 204-tall banner. The banner's width is both text widths plus a 12 gap, 24 of padding and 60
    // more.
    switch(this.getStatus()){
      case CountDownNone:
        sizeBuffer2[1]= sizeBuffer2[ 0]= 0.0f;
        break;

      case CountDowning:
        this.sizeBuffer2[0]= this.sizeBuffer2[ 1]= 68.0f * 3.0f;
        break;

      case CountDownShowResult:
        String ticks = StringUtils.ticksString(this.countDownTicksToShow, true);
        String uax = getLabel();
        float textWidth100 =	StringUtils.measureTextWidth(ticks, textPaint.getTypeface(), textPaint.getTextSize()) + 4 * 3.0f +
                StringUtils.measureTextWidth(uax, textPaint.getTypeface(), textPaint.getTextSize());

        if (Tracing.isClassEnabled(10)) {
          Tracing.TRACE(10, 4, "textWidth from '" + ticks + "' and '" + uax + "' is: " + textWidth100);
        }

        sizeBuffer2[0]= textWidth100 + 2 * 4 * 3.0f + 20 * 3.0f;
        sizeBuffer2[1]= 68.0f * 3.0f;	//TODO: calculate height
        break;
    }

    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 1, "CountDownDashboardItem::sizeWanted: () returns " + sizeBuffer2[0] + "/" + sizeBuffer2[1]);
    }
    return sizeBuffer2;
  }

  private String getLabel() {
    // Sector 0 uses the lap string; any other number is formatted into the sector string with the
    // default locale.
    return sectorNumber == 0 ? StringUtils.LOCSTR(R.string.ls_Lap) : String.format(Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Sector___hu), sectorNumber);
  }

  @Override
  public void drawContent(Canvas canvas) {
    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 0, "call to CountDownDashboardItem::updateStatusLayerContextFromFrameData: (.)");
    }

    // Paints only in the result state and leaves the canvas untouched otherwise; the dial is drawn
    // in drawLayered.
    if(this.getStatus() == CountDownStatus.CountDownShowResult) {
      if (Tracing.isClassEnabled(10)) {
        Tracing.TRACE(10, 4, "updating status layer in status Result");
      }

      String ticks100 = StringUtils.ticksString(this.countDownTicksToShow, true);
      String label = getLabel();
      float padding100 = 8 * 3.f;

      //	clear the canvas in transparent
      canvas.drawColor(0, PorterDuff.Mode.CLEAR);//	Color.TRANSPARENT

      //	draw rect
      statusRect.left = 0;
      statusRect.top = 0;
      statusRect.right = scaledBounds.width();
      // The band is 78 tall; after the insets below, the rounded rectangle covers 6 to 72 and
      // reaches 10 past the right edge of scaledBounds.
      statusRect.bottom = statusRect.top + 26.0f * 3.f;
      //	decrement top/bottom
      statusRect.top += 2 * 3.f;
      statusRect.right += 10.0f;
      statusRect.bottom -= 2 * 3.f;
      drawRoundedRect(canvas, statusRect, this.backgroundPaint);

      // Baseline that centers the text in the 78 band: with ascent -50 and descent 12, yVal is 58,
      // so the glyphs span 8 to 70 around the middle at 39.
      float yVal = (this.textPaint.getFontMetrics().ascent + 26.0f * 3.f - this.textPaint.getFontMetrics().descent) / 2.f - this.textPaint.getFontMetrics().ascent;

      //	draw lap
      canvas.drawText(label, padding100, yVal, this.textPaint);

      //	draw time
      Paint linePaint = this.textPaint;

      float labelWidth100 = StringUtils.measureTextWidth(label, textPaint.getTypeface(), textPaint.getTextSize());
      // The time starts after the left padding, the label and a 12 gap, the same gap
      // measureContent adds.
      canvas.drawText(ticks100, labelWidth100 + padding100 + 4 * 3.f, yVal, linePaint);
    }
    else if (Tracing.isClassEnabled(10))
    {
      Tracing.TRACE(10, 4, "status layer unchanged for status None or CountDowning");
    }

    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 1, "CountDownDashboardItem::updateStatusLayerContextFromFrameData: () returns");
    }
  }

  @Override
  public void drawLayered(Canvas canvas, float topLeftX, float topLeftY) {
    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 0, "call to CountDownDashboardItem::drawLayeredToContext:atPosition: (., .)");
    }

    // The base class draws first, so the dial lies on top of its output.
    super.drawLayered(canvas, topLeftX, topLeftY);

    if(this.getStatus() == CountDownStatus.CountDowning) {
      // Remaining ticks are halved and wrapped at 100, so the pie cycles every 200 ticks. 500
      // remaining gives 50, and 150 gives 25; 1000 remaining gives 100, which skips the pie and
      // the hand.
      long percentage100 = (this.lapTicks100 < this.countDownTicks) ? 100 - ((this.countDownTicks - this.lapTicks100)/2 % 100) : 100;

      // The dial is centered in the scaled 204 square at the given top-left, with a wedge radius
      // of 90 times scale.
      float centerX = topLeftX + this.scale * 68.f * 3.f / 2.f;
      float centerY = topLeftY + this.scale * 68.f * 3.f / 2.f;

      if(percentage100 != 100) {
        progressPath.reset();
        progressRect.left = centerX - this.scale * 30.f * 3.f;
        progressRect.top = centerY - this.scale * 30.f * 3.f;
        progressRect.right = centerX + this.scale * 30.f * 3.f;
        progressRect.bottom = centerY + this.scale * 30.f * 3.f;
        progressPath.moveTo(centerX, centerY);
        double endRadian = (float) (percentage100 * 2.0 * Math.PI / 100.0);
        // Converted to degrees, the arc starts at 90 + 3.6 * percentage and ends at 270, and a
        // negative sweep is wrapped by adding 360. At 25 it starts at 180 and sweeps 90; at 75 it
        // starts at 360 and sweeps 270. Starting at the center and closing the path makes the arc
        // a filled wedge.
        float startAngle = (float) Units.radiansToDegrees(Math.PI / 2.0 + endRadian);
        float endAngle = (float) Units.radiansToDegrees(270.0 * Math.PI / 180.0);
        float swipeAngle = endAngle - startAngle;
          if (swipeAngle < 0) {
              swipeAngle += 360.0f;
          }

        progressPath.arcTo(progressRect, startAngle, swipeAngle);
        progressPath.close();
        canvas.drawPath(progressPath, progressPaint);

        //	draw hand
        GeoFileUtils.polarToXY(Math.PI + endRadian, this.scale * 30.f * 3.f, tickPoint);
        // The hand is a full diameter through the center: the polar point's offset is added at one
        // end and mirrored at the other, with its y part negated on the first end.
        canvas.drawLine(centerX + tickPoint[0], centerY - tickPoint[1], centerX - tickPoint[0], centerY + tickPoint[1], ringPaint);
      }

      //	draw numbers
      String ticks = String.valueOf((countDownTicks - lapTicks100)/100);
      // Remaining ticks divided by 100 with truncation, so 450 remaining shows 4. The text is
      // centered horizontally on the dial, and vertically in the scaled square by the same
      // baseline formula the result banner uses.
      canvas.drawText(ticks, centerX - StringUtils.measureTextWidth(ticks, numberPaint.getTypeface(), numberPaint.getTextSize()) / 2.0f, topLeftY + (scale * 68.0f * 3.f + numberPaint.getFontMetrics().ascent - numberPaint.getFontMetrics().descent) / 2.f - numberPaint.getFontMetrics().ascent, numberPaint);
    }

    if (Tracing.isClassEnabled(10)) {
      Tracing.TRACE(10, 1, "CountDownDashboardItem::drawLayeredToContext:atPosition: () returns");
    }
  }
}

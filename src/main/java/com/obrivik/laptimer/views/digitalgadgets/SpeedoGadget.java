/*
 * Round speedometer and tachometer drawn over a scaled plate drawable. The needle lives in a
 * HandLayerGadget created on the first layout. Dial positions are in tenths of a degree: 2400 is
 * the scale start and 4800 is its end. The long setter switches to rpm mode while rpm is nonzero,
 * unless settings are shown. It computes the needle target and hand value and invalidates only
 * when something drawn changed. onDraw paints the plate, title, a three-digit box with a source
 * label, then either green and red rpm arcs or a band between the needle target and the hand, and
 * finally nine scale labels. Tapping the settings icon flips back to the speed view; the snapshot
 * model needs two taps.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.model.Vehicles;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.gpslibrary.views.EventNotificationView;
import com.obrivik.laptimer.views.HandLayerGadget;
import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;
import unnamed.MainThreadUtils;

public class SpeedoGadget extends DigitalGadget implements HandLayerGadget.Delegate {
    @Override
    public void onValueChanged(int value) {

    }

    @Override
    public void onSettled() {
        // In the speed view onDraw reads the hand's current value for the band, so a redraw is
        // needed once the hand stops.
        if (settingsShown || !rpmMode)
            invalidate();
    }
    private boolean minSpeedActive;

    private HandLayerGadget handLayer;

    private boolean pendingRedraw=false;
    private int handWidth()
    {
        return (int)(getWidth()*(1.0/48.0));
    }
    private int innerRadius()
    {
        return (int)(getWidth()*0.075);
    }
    private int hubRadius()
    {
        return (int)(getWidth()*0.0375);
    }
    private int outerRadius()
    {
        return (int)(getWidth()*(100.0/240.0));
    }
    private int labelRadius()
    {
        return (int)(getWidth()*(88.0/240.0));
    }


    private int arcInnerRadius()
    {
        return innerRadius();
    }
    private int arcOuterRadius()
    {
        return (int)(getWidth()*(100.0/240.0));
    }
    private int centerX()
    {
        return (getRight()+getLeft())/2;
    }
    private int yOffset()
    {
        // yOffset and dialHeight depend on getScale, so centerY follows the cached plate scale,
        // not only the view height.
        return (int)(getScale()*DrawingUtils.dpToPx(147));
    }
    private int dialHeight()
    {
        return (int)(getScale()*DrawingUtils.dpToPx(244));
    }

    private int centerY()
    {
        return (getHeight()-dialHeight())/2+yOffset();
    }
    private double goodRpm;
    private double bestRpm;
    private double maxRpm;
    private boolean rpmMode;
    private boolean firstTapPending;
    /**
     * 0 means not yet computed; getScale fills it on first use.
     */
    private float scale=0;
    private Rect plateBounds=new Rect();
    private Paint arcPaint=new Paint();
    private Path scratchPath=new Path();
    private Paint textPaint=new Paint();
    private RectF handBounds=new RectF();
    private RectF outerArcRect=new RectF();
    private RectF innerArcRect=new RectF();
    private RectF outerWarnRect=new RectF();
    private RectF innerWarnRect=new RectF();
    private Paint labelPaint=new Paint();
    private int displayedSpeed,displayedRpm;
    private int speedSource;
    private int needleValue;
    private boolean settingsShown;
    private boolean humanEngine;
    public SpeedoGadget(Context context, AttributeSet set)
    {
        super(context,set);
        setBackgroundValue(Background.NoBackground);
        displayedSpeed=0;
        displayedRpm=0;
        speedSource=0;
        // 2400 is the zero position of the dial.
        needleValue =2400;
        settingsShown=false;
        setTitle(StringUtils.LOCSTR(R.string.ls_Speedometer));
        setHistoryType(FixTypes.GPSRecordDataType.GPSRecordDataGPSSpeed);
        setRpmMode(false);
        if (Defines.cachedSnapshotModel())
        {
            EventNotificationView n=EventNotificationView.createForGadget(3, this);
            n.setCurrentOredNotifications(384L);

        }
        else
        {
            EventNotificationView.createForGadget(3,this);
        }
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean shouldRelayout=false;
        // The layer is built once, with the centre and radii of the first layout; later size
        // changes do not rebuild it.
        if (handLayer==null)
        {
            float[] center=new float[]{centerX(),(centerY())};
            handLayer= new HandLayerGadget(getContext(),this,center, handWidth(), outerRadius(), innerRadius(), hubRadius(),true);
            handLayer.setDelegate(this);
            handLayer.setValue(2400, false);
            shouldRelayout=true;
        }
        super.onLayout(changed, l, t, r, b);
        // Asks for another layout 10 ms later, so a pass runs after the layer exists.
        if (shouldRelayout)
            MainThreadUtils.runOnMainThreadDelayed(new MainThreadUtils.MainThreadTask()
            {
                @Override
                public void execute() {
                    requestLayout();
                }
            },10);
    }

    private void setRpmMode(boolean value)
    {
        rpmMode=value;
        // Rpm was requested while settings are shown: the speed view is kept, and the settings
        // icon and listener stay so a tap can return to rpm.
        if (rpmMode && settingsShown)
        {
            rpmMode=false;
            setTitle(StringUtils.LOCSTR(R.string.ls_Speedometer));
            setHistoryType(FixTypes.GPSRecordDataType.GPSRecordDataNone);
            setDecorationIcon(R.drawable.setting);
            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    toggleSettings(v);
                }
            });
        }
        else if (rpmMode && !settingsShown)
        {
            if (humanEngine)
                setTitle(StringUtils.LOCSTR(R.string.ls_Cadence));
            else
                setTitle(StringUtils.LOCSTR(R.string.ls_Engine_RPM));
            setHistoryType(FixTypes.GPSRecordDataType.GPSRecordDataNone);
            setDecorationIcon(DrawingUtils.getDrawableCompat(this,R.drawable.setting));
            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    toggleSettings(v);
                }
            });
        }
        else
        {
            setTitle(StringUtils.LOCSTR(R.string.ls_Speedometer));
            setHistoryType(FixTypes.GPSRecordDataType.GPSRecordDataGPSSpeed);
            setDecorationIcon(null);
        }
    }

    private void toggleSettings(View v)
    {
        // In the snapshot model the first tap only arms firstTapPending; the second tap toggles
        // settings.
        if (Defines.cachedSnapshotModel())
        {
            if (!firstTapPending)
                firstTapPending=true;
            else
            {
                firstTapPending=false;
                settingsShown=!settingsShown;
                setRpmMode(rpmMode);
            }
        }
        else
        {
            settingsShown=!settingsShown;
            setRpmMode(rpmMode);
        }
        // Makes the next setter call non-animated, so the hand jumps after a mode change.
        pendingRedraw=true;
    }

    public boolean isRpmDisplayed()
    {
        return rpmMode && !settingsShown;
    }
    private void setHumanEngine(boolean value)
    {
        if (value!=humanEngine)
        {
            humanEngine=value;
            setRpmMode(rpmMode); // update title
        }

    }
    public void setRPMAndGoodRPMAndBestRPMAndMaxRPMAndSpeedAndMinMaxSpeedIsMinSpeedForceDisplayAnimated(int rpm,int  goodRpm,int  bestRpm,int  maxRpm,boolean humanEngine,int displayedRpm,int displayedSpeedSource,int speed,boolean isMinSpeed,boolean forceHand,boolean animated)
    {
        boolean forceRedraw=false;
        if (pendingRedraw)
        {
            pendingRedraw=false;
            animated=false;
        }
        // A nonzero rpm enters rpm mode unless settings are shown. An rpm of zero always leaves
        // it. forceHand makes the redraw check below fire.
        if (rpm>0 && !settingsShown && !rpmMode) // switch to rpm if obd connects
        {
            setRpmMode(true);
            forceHand=true;
        }
        else if (rpm>0 && settingsShown && rpmMode)
        {
            setRpmMode(false);
            forceHand=true;
        }

        else if (rpm==0 && rpmMode) // swtich out of rpm mode
        {
            setRpmMode(false);
            forceHand=true;

        }
        // While a first tap is pending, rpm and displayedRpm are halved and the min-speed flag
        // comes from comparing speed to the halved value.
        if (Defines.cachedSnapshotModel() && firstTapPending)
        {
            rpm/=2;
            displayedRpm/=2;
            if (speed>displayedRpm)
                isMinSpeed=true;
            else
                isMinSpeed=false;
        }

        // Tenths of a degree per tenth of a local unit. If maxLocalSpeed1 is 240, then 240/240 =
        // 1, so a speed of 1000 gives needle 3400, which is 100 degrees past zero.
        double degreesPerMS=(240.0/ Vehicles.maxLocalSpeed1(this.humanEngine));
        speed=Units.localSpeedFromSpeed(speed);
        int oldNeedleValue= needleValue;
        needleValue =(int)(speed*degreesPerMS+2400.0);
        if (needleValue !=oldNeedleValue)
        {
            if (!rpmMode || settingsShown)
                forceRedraw=true; // change speed reading
            // Rounds tenths to whole units: 1234 becomes 123 and 1235 becomes 124.
            this.displayedSpeed=(speed+5)/10;
        }
        else
            forceRedraw=forceHand;

        if (minSpeedActive!=isMinSpeed)
            forceRedraw=true;
        minSpeedActive=isMinSpeed;

        displayedRpm=Units.localSpeedFromSpeed(displayedRpm);
        int oldDisplayedRpm=this.displayedRpm;
        this.displayedRpm=(displayedRpm+5)/10;
        if (oldDisplayedRpm!=this.displayedRpm)
            forceRedraw=true;
        if (speedSource!=displayedSpeedSource)
            forceRedraw=true;
        speedSource=displayedSpeedSource;

        if (this.goodRpm!=goodRpm)
            forceRedraw=true;

        this.goodRpm=goodRpm;
        if (this.bestRpm!=bestRpm)
            forceRedraw=true;
        this.bestRpm=bestRpm;

        setHumanEngine(humanEngine);
        // Rounds the maximum up to a scale of 8000 steps, or 160 for a human engine. For example,
        // 6500 becomes 8000 and 9000 becomes 16000.
        double maxPossibleRpm=(int)(humanEngine ? Math.ceil(maxRpm/160.0)*160.0 :  Math.ceil(maxRpm/8000.0)*8000.0);
        if (maxPossibleRpm!=this.maxRpm)
            forceRedraw=true;
        this.maxRpm=(int) maxPossibleRpm;
        // In rpm mode the hand spans 2400 tenths over maxRpm: with maxRpm 8000, rpm 4000 gives
        // 1200 + 2400 = 3600. Otherwise the hand follows the rounded displayedRpm, scaled back to
        // tenths.
        double handAngle= rpmMode ? rpm *2400.0/ this.maxRpm : (this.displayedRpm *10)*degreesPerMS;
        int handRpm=(int)(handAngle+2400.0);



        // Before the first layout there is no layer, so only the stored fields update.
        if (handLayer!=null)
            handLayer.setValue(handRpm,animated);


        if (forceRedraw)
        {
            invalidate();
        }
    }

    private RectF drawScaleTick(int label,int angle,RectF bounds,Drawable background,Canvas canvas)
    {
        Point center=new Point(centerX(),centerY());
        return DrawingUtils.drawLabel(label, angle, bounds, background, labelRadius(), center, false, Typeface.DEFAULT, getBackgroundColor(), canvas);
    }


    // returns angle in radians
    private float angleForValue(int value,boolean vertical)
    {
        return vertical ? (float)Units.degreesToRadians(value/ maxRpm *240.0+240.0)  : (float)(-Units.degreesToRadians(value/ maxRpm *240.0+240.0)+Math.PI/2.0);
    }


    private float getScale()
    {
        if (scale==0)
        {
            Drawable background=DrawingUtils.getDrawableCompat(this, R.drawable.blackspeedoplate7);
            scale=(float)(getWidth()-(DrawingUtils.dpToPx(4)*2))/background.getIntrinsicWidth();
        }
        return scale;
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        Drawable background=DrawingUtils.getDrawableCompat(this, R.drawable.blackspeedoplate7);
        // The plate keeps its aspect ratio and is centred in the view.
        int width=(int)(background.getIntrinsicWidth()*getScale());
        int height=(int)(background.getIntrinsicHeight()*getScale());
        plateBounds.left=(getWidth()-width)/2;
        plateBounds.top=(getHeight()-height)/2;
        plateBounds.right=plateBounds.left+width;
        plateBounds.bottom=plateBounds.top+height;
        background.setBounds(plateBounds);
        background.draw(canvas);
        String unitStr=StringUtils.LOCSTR(Units.SpeedUnitStr());
        textPaint.reset();
        textPaint.setColor(getBackgroundColor());
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(titleSize);
        String titleStr=unitStr;
        if (rpmMode)
        {
            if (humanEngine)
                titleStr=StringUtils.LOCSTR(R.string.ls_1_min);
            else
                titleStr=StringUtils.LOCSTR(R.string.ls_1_min_x_1000);
        }

        canvas.drawText(titleStr,getWidth()/2-StringUtils.measureTextWidth(titleStr,Typeface.DEFAULT,titleSize)/2f,getHeight()/2-DrawingUtils.dpToPx(20),textPaint);


        // Places the three digit cells so the box starts 1.5 icon widths left of centre.
        int boxLeft=Math.round(getWidth()/2-DrawingUtils.getSmallIconSize()*1.5f-DrawingUtils.getTinyPadding());
        int boxTop=Math.round(getHeight()/2+ DrawingUtils.dpToPx(64)*getScale());


        // draw box title
        String sourceStr=null;
        // Source 1 shows CSC or OBD depending on engine type, and 2 shows GPS. Any other value has
        // no label, and the unit is centred on the box line.
        switch(speedSource)
        {
            case 1:
                sourceStr=humanEngine ? "CSC" : "OBD";
                break;

            case 2:
                sourceStr="GPS";
                break;
        }

        labelPaint.reset();
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(unitSize);
        labelPaint.setColor(getBackgroundColor());
        labelPaint.setTypeface(Typeface.DEFAULT);
        // Offset that puts the text's vertical centre on ypos.
        float  bottomOffset=(labelPaint.descent()-labelPaint.ascent())/2-labelPaint.descent();
        float leftPos=boxLeft+ DrawingUtils.getSmallIconSize()+ DrawingUtils.getTinyPadding()+DrawingUtils.getSmallIconSize()+DrawingUtils.getTinyPadding()+DrawingUtils.getSmallIconSize()+DrawingUtils.getTinyPadding()-DrawingUtils.dpToPx(5);
        float ypos=boxTop+DrawingUtils.getLargeIconSize()/2+bottomOffset;
        if (sourceStr!=null)
        {

            canvas.drawText(unitStr,leftPos,ypos+ unitSize /2f,labelPaint);
            canvas.drawText(sourceStr,leftPos,ypos- unitSize /2f,labelPaint);
        }
        else
            canvas.drawText(unitStr,leftPos,ypos,labelPaint);

        int digitLeft=boxLeft-DrawingUtils.dpToPx(4);
        int digitTop=boxTop;
        // Shows hundreds, tens and units only, so 1234 displays as 234.
        DrawingUtils.drawDigit(displayedRpm /100%10,digitLeft,digitTop,canvas,getContext());
        digitLeft+=DrawingUtils.getSmallIconSize()+DrawingUtils.getTinyPadding();
        DrawingUtils.drawDigit(displayedRpm /10%10,digitLeft,digitTop,canvas,getContext());
        digitLeft+=DrawingUtils.getSmallIconSize()+DrawingUtils.getTinyPadding();
        DrawingUtils.drawDigit(displayedRpm %10,digitLeft,digitTop,canvas,getContext());


        // Cleared each frame; only the speed label below fills it before the scale ticks receive
        // it.
        handBounds.setEmpty();
        if (rpmMode)
        {

            arcPaint.reset();
            arcPaint.setAntiAlias(true);
            arcPaint.setStyle(Paint.Style.FILL);
            arcPaint.setColor((getContext().getResources().getColor(R.color.ColorGreen) & 0xffffff) | 0xb2000000);

            float leftAngle, rightAngle;
            // The canvas angle is value/maxRpm·240 + 150 degrees. For goodRpm equal to half of
            // maxRpm this is 270, the top of the dial.
            leftAngle  = (float)Units.radiansToDegrees(-angleForValue(((int) goodRpm), false));
            rightAngle = (float)Units.radiansToDegrees(-angleForValue(((int) bestRpm), false));
            outerArcRect.set(centerX() - arcOuterRadius(), centerY() - arcOuterRadius(), centerX() + arcOuterRadius(), centerY() + arcOuterRadius());
            innerArcRect.set(centerX() - arcInnerRadius(), centerY() - arcInnerRadius(), centerX() + arcInnerRadius(), centerY() + arcInnerRadius());
            scratchPath.reset();
            scratchPath.arcTo(outerArcRect, leftAngle, rightAngle - leftAngle);
            // The outer arc, the reversed inner arc and close form an annular sector between the
            // two radii.
            scratchPath.arcTo(innerArcRect, rightAngle, leftAngle - rightAngle);
            scratchPath.close();
            canvas.drawPath(scratchPath, arcPaint);

            // The red band runs from bestRpm up to maxRpm.
            arcPaint.setColor((0xffffff & getContext().getResources().getColor(R.color.ColorRed)) | 0xb2000000);
            leftAngle = (float) Units.radiansToDegrees(-angleForValue(((int) maxRpm), false));
            scratchPath.reset();
            scratchPath.arcTo(outerArcRect, rightAngle, leftAngle - rightAngle);
            scratchPath.arcTo(innerArcRect, leftAngle, rightAngle - leftAngle);
            scratchPath.close();
            canvas.drawPath(scratchPath, arcPaint);

        }
        else //  speed gauge
        {
            int currentValue=handLayer.currentValue.value;
            if (needleValue !=2400 && ((minSpeedActive && Units.isAngleBetween(needleValue, 2400, currentValue)) || (!minSpeedActive && Units.isAngleBetween(this.needleValue, currentValue, 2400 - 1200))))
            {
                float handRotation,redRotation;
                if (minSpeedActive)
                {
                    // A dial value v maps to the canvas angle (v − 900)/10 degrees, so 2400 maps
                    // to 150 and 4800 to 390. The arc's start side is swapped with the min-speed
                    // mode.
                    handRotation = (float) Units.degreesToRadians((900 - needleValue)/ 10.0);
                    redRotation = (float) Units.degreesToRadians((900 - currentValue)/ 10.0);
                }
                else
                {
                    handRotation = (float) Units.degreesToRadians((900 - currentValue)/ 10.0);
                    redRotation = (float) Units.degreesToRadians((900 - needleValue)/ 10.0);
                }
                handRotation = (float) Units.radiansToDegrees(-handRotation);
                redRotation = (float) Units.radiansToDegrees(-redRotation);

               outerWarnRect.set(centerX()-outerRadius(), centerY()-outerRadius(), centerX()+outerRadius(), centerY()+outerRadius());
                innerWarnRect.set(centerX()-innerRadius(), centerY()-innerRadius(), centerX()+innerRadius(), centerY()+innerRadius());
                arcPaint.reset();
                arcPaint.setAntiAlias(true);
                arcPaint.setStyle(Paint.Style.FILL);
                arcPaint.setColor(0x4CFFFFFF);
                scratchPath.reset();
                scratchPath.arcTo(outerWarnRect, handRotation, redRotation-handRotation);
                scratchPath.arcTo(innerWarnRect, redRotation, handRotation-redRotation);
                scratchPath.close();
                canvas.drawPath(scratchPath, arcPaint);

               // The numeric speed label is drawn at the needle target only when the hand is not
               // within 100 tenths of it.
               if (!Units.isAngleBetween(currentValue, needleValue - 100, needleValue + 100))
                {

                    Drawable bg= minSpeedActive ?  DrawingUtils.getDrawableCompat(this,R.drawable.negativedegreebackground ) : DrawingUtils.getDrawableCompat(this,R.drawable.positivedegreebackground );
                    handBounds=drawScaleTick(displayedSpeed, needleValue, null, bg, canvas);
                }

            }
        }
        // Labels per 30-degree step. With maxRpm 8000 the labels run 0 to 8 in thousands; a human
        // engine with 160 steps by 20. For speed the step is the maximum divided by 8.
        int scaleStep = rpmMode ? (int) (humanEngine ? maxRpm / 8 : maxRpm / 8000.0) : Vehicles.maxLocalSpeed1(humanEngine) / 8;
        for (int i=2400,displayedValue=0;i<=4800;i+=300,displayedValue+=scaleStep)
        {
            drawScaleTick(displayedValue,i,handBounds,null,canvas);
        }
    }



}

/*
 * Digital speed readout. setSpeed formats the speed in nautic or land units, or as "-" without a
 * fix, and swaps the decoration icon when the fix source changes. Separately, updatePrecisionIcon
 * runs at construction and after every layout. When the gadget has no history type, no click
 * handler of its own and room for "000.0", it installs a click listener that toggles decimal
 * formatting. The precision icon and the fix-source icon share one decoration slot, so showIcon
 * and precisionMode decide which one is placed there.
 */
package com.obrivik.laptimer.views.digitalgadgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.obrivik.gpslibrary.model.FixTypes;
import com.obrivik.gpslibrary.utility.Units;
import com.obrivik.tripmaster.R;

import unnamed.DrawingUtils;

public class SpeedGadget extends DigitalGadget {
    private int fixSource;
    private boolean decimalMode;
    private boolean nautic;
    private boolean showIcon;

    public SpeedGadget setSpeed(int speed,int fixSource,boolean noFix,boolean flash)
    {
        flashing=flash;
        // The decimal toggle only affects land units; the nautic path always formats with false.
        String speedStr=noFix ? "-" : ( nautic ? Units.SpeedToNauticStr (speed, false) : Units.SpeedToStr (speed, decimalMode, false));
        String unitStr=nautic ? Units.NauticSpeedUnitStr() : Units.SpeedUnitStr();
        setValues(speedStr, unitStr);
        // fixSource starts at 0, so the first call with 1 or 2 sets an icon; any other value maps
        // to no icon.
        if (fixSource!=this.fixSource)
        {
            this.fixSource=fixSource;
            Drawable icon=null;
            switch(fixSource)
            {
                case 1:
                    icon= DrawingUtils.getDrawableCompat(this, R.drawable.obdicon);
                    break;
                case 2:
                    icon=DrawingUtils.getDrawableCompat(this, R.drawable.gpsicon);
                    break;
            }
            // With showIcon off, the source icon is placed only when the slot is empty. showIcon
            // then becomes true, so later source changes overwrite the slot directly.
            if (showIcon)
                setDecorationIcon(icon);
            else if (!hasDecorationIcon())
            {
                setDecorationIcon(icon);
                showIcon=true;
            }

        }
        return this;
    }

    /**
     * Only flips the flag and redraws; the speed string itself is reformatted by the next setSpeed
     * call.
     */
    protected void toggleDecimalMode()
    {
        decimalMode=!decimalMode;
        invalidate();
    }

    public SpeedGadget(Context context, AttributeSet set)
    {
        super(context,set);

        TypedArray a=getContext().obtainStyledAttributes(set, R.styleable.DigitalGadget);
        // Index 4 of the DigitalGadget attributes is the default decimal mode. Indices 1 and 0 of
        // the SpeedGadget attributes are the nautic and showIcon flags.
        decimalMode=a.getBoolean(4, false);
        a.recycle();
        a=getContext().obtainStyledAttributes(set, R.styleable.SpeedGadget);
        nautic=a.getBoolean(1, false);
        showIcon=a.getBoolean(0, false);
        fixSource=0;
        a.recycle();
        updatePrecisionIcon();
    }

    /**
     * True while this class's click listener and precision icon are installed.
     */
    private boolean precisionMode=false;


    private void updatePrecisionIcon()
    {
        // The precision toggle is offered only with no history type, no other click handler and
        // room for "000.0". A call while precision mode is on removes the listener and the icon
        // once the history type or the room no longer allows it.
        if (!precisionMode && historyType == FixTypes.GPSRecordDataType.GPSRecordDataNone && !hasClickHandler() && fitsValue("000.0"))
        {
            setOnClickListener(precisionClickListener);
            setDecorationIcon(R.drawable.precision);
            precisionMode=true;
        }
        else if (precisionMode && !(historyType == FixTypes.GPSRecordDataType.GPSRecordDataNone && fitsValue("000.0")))
        {
            setOnClickListener(null);
            setDecorationIcon(null);
            precisionMode=false;
        }
    }


    /**
     * Re-evaluated after each layout, so a change in whether "000.0" fits installs or removes the
     * toggle.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updatePrecisionIcon();
    }

    private OnClickListener precisionClickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleDecimalMode();
        }
    };

}

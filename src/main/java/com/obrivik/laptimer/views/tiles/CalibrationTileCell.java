/*
 * Keeps the calibration tile's subtitle in step with CalibrationAssistant. While the window is
 * visible, the cell listens on the shared GPSNotificationCenter for notification 8192, and each
 * matching event rebuilds the subtitle text. Registration follows window visibility, so a hidden
 * tile gets no callbacks.
 */
package com.obrivik.laptimer.views.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSNotificationCenter;
import com.obrivik.laptimer.activities.assistants.CalibrationAssistant;
import com.obrivik.tripmaster.R;

public class CalibrationTileCell extends TileCell implements GPSNotificationCenter.GPSNotificationListener {

    public CalibrationTileCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateSubtitle() {
        // Null is passed as the view, and the localized result becomes the subtitle; in this file
        // the subtitle text is set only here.
        final String subtitle = CalibrationAssistant.tileDescriptionForView(null, getContext());
        final TextView tv = findViewById(R.id.subtitleLabel);
        tv.setText(StringUtils.LOCSTR(subtitle));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            GPSNotificationCenter.sharedNotificationCenter().addListenerForNotification(8192L, this);
        } else {
            GPSNotificationCenter.sharedNotificationCenter().removeListenerForNotification(8192L, this);
        }
    }

    // GPSNotificationListener --------------------------------------------------------------------------------

    @Override
    public void onEvent(long e, Object param) {
        // 0x2000 is the same bit as the 8192 registered above, so only that notification triggers
        // a refresh.
        if ((e & 0x2000L) != 0L) {
            updateSubtitle();
        }
    }
}

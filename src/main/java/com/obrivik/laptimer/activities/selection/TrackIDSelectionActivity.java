/*
 * Lists track names passed in through intent extras. The arrays trackIDs, hasShapes and subtitles
 * are read by row position alongside those names, so they must line up with tracknames. mapIndex
 * turns a row into its track id. After super.onCreate, selectedIndex is set to 65535, which
 * replaces whatever the base class chose.
 */
package com.obrivik.laptimer.activities.selection;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.obrivik.tripmaster.R;

import java.util.Vector;

public class TrackIDSelectionActivity extends SelectionActivity
{
    /**
     * trackIds, subtitles and hasShapes stay null when there are no extras. Any call to
     * getItemIcon, getItemSubtitle or mapIndex then fails.
     */
    private int [] trackIds;
    private String []subtitles;
    private boolean [] hasShapes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle extras;
        Vector<String>names;

        if ((extras = getIntent().getExtras()) != null)
        {
            trackIds=extras.getIntArray("trackIDs");
            hasShapes = extras.getBooleanArray("hasShapes");
            subtitles=extras.getStringArray("subtitles");
            String[] tracknames = extras.getStringArray("tracknames");
            // This is read without a null check, so the "tracknames" extra has to be present
            // whenever extras exist.
            names = new Vector<>(tracknames.length);
            for(String trackname:tracknames)
                names.add(trackname);
            setItems(names, "Tracks", null);
        }

        super.onCreate(savedInstanceState);

        selectedIndex = 65535;
    }

    @Override
    protected Drawable getItemIcon(int index)
    {
        // The icon shows whether this track has a shape stored.
        if (hasShapes[index])
            return getResources().getDrawable(R.drawable.listiconshapewhite);
        else
            return getResources().getDrawable(R.drawable.listiconnoshape);
    }

    @Override
    protected String getItemSubtitle(int index)
    {
        return subtitles[index];
    }

    @Override
    protected int mapIndex(int index)
    {
        return trackIds[index];
    }
}

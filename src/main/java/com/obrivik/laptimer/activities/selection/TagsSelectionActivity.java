/*
 * Shows the lap tags from the laps model as a selection list with adding switched off, and tints
 * each row's icon with that tag's colour. It converts the selected rows to and from a 16-bit tag
 * mask and compares that mask with the stored default in Globals.getPrefs().currentTags.
 * makeDefault saves the mask as the default and loadDefault restores it, and both then re-run
 * updateDefaultButtons. Removing and renaming a tag change the laps model at once and report back
 * through the callback, with no dialog.
 */
package com.obrivik.laptimer.activities.selection;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.views.collections.TagsView;
import com.obrivik.laptimer.views.TableButtonGroup;
import com.obrivik.laptimer.views.cells.SubtitleCell;
import com.obrivik.tripmaster.R;

import java.util.Vector;

public class TagsSelectionActivity extends SelectionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int num;
        // The assignment inside the constructor call stores the tag count in num, which sizes the
        // vector and bounds the loop.
        Vector<String> names = new Vector<>((num = Globals.getLaps().getNumTags()));
        for (int n = 0; n < num; n++)
            names.add(Globals.getLaps().getTagName(n));
        // The items, the adding flag and the input settings are all set before super.onCreate is
        // called.
        setItems(names, "Tags", null);
        setAddable(false);
        inputType = 31;
        itemName = "Tag";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Drawable getItemIcon(int index) {
        return getResources().getDrawable(R.drawable.listicontag);
    }

    @Override
    protected void onBindCell(int index, SubtitleCell cell) {
        ImageView imageView;
        int tagcolorindex;

        imageView = cell.findViewById(R.id.imageView);
        tagcolorindex = Globals.getLaps().getTagColorIndex(index);
        // SRC_IN keeps the icon's shape (its alpha) and replaces its colour, so the one shared
        // listicontag drawable can show a different colour for each tag.
        imageView.setColorFilter(new PorterDuffColorFilter(TagsView.getBackgroundColor(tagcolorindex), PorterDuff.Mode.SRC_IN));
    }

    /**
     * Each selected index n sets bit n of the mask. Indexes of 16 and above are dropped, and a
     * null set gives 0. For example, {0, 3} gives binary 1001, which is 9.
     */
    public static int selectedIndexesToMask(SelectedIndexes indexes) {
        int mask = 0;
        if (indexes != null) {
            for (Integer n : indexes) {
                if (n < 16) {
                    mask |= (1 << n);
                }
            }
        }
        return mask;
    }

    /**
     * This reverses selectedIndexesToMask for bits 0 to 15, so a mask of 9 gives {0, 3}. Only
     * indexes below 16 survive a round trip.
     */
    public static SelectedIndexes maskToSelectedIndexes(int mask) {
        SelectedIndexes selectedIndexes = new SelectedIndexes();
        for (int n = 0; n < 16; n++) {
            if (Laps.isBitSet(n, mask))
                selectedIndexes.add(n);
        }
        return selectedIndexes;
    }

    // Shows the default buttons only while the selection differs from the stored default tags
    private void updateDefaultButtons() {
        TableButtonGroup tableButtonGroup;
        int mask;
        boolean diffmask;

        mask = selectedIndexesToMask(selectedIndexes);
        // The buttons are visible only while the current selection differs from the stored default
        // mask.
        diffmask = mask != Globals.getPrefs().currentTags;
        (tableButtonGroup = findViewById(R.id.tableButtonGroup)).setVisibility((diffmask ? View.VISIBLE : View.GONE));
    }

    @SuppressWarnings("UnusedParameters")
    public void makeDefault(View sender) {
        int mask;

        mask = selectedIndexesToMask(selectedIndexes);
        // After the mask is stored it equals currentTags, so the updateDefaultButtons call that
        // follows hides the buttons.
        Globals.getPrefs().setCurrentTags(mask);
        updateDefaultButtons();
    }

    @SuppressWarnings("UnusedParameters")
    public void loadDefault(View sender) {
        SelectedIndexes indexes;

        indexes = maskToSelectedIndexes(Globals.getPrefs().currentTags);
        // The default replaces the whole selection. The adapter is refreshed so the rows show it,
        // and the result is returned right away.
        selectedIndexes = indexes;
        refreshAdapter();
        updateDefaultButtons();
        returnResult();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateDefaultButtons();
    }

    @Override
    protected void returnResult() {
        // returnResult can follow a change in selection, so the button visibility is worked out
        // again afterwards.
        super.returnResult();
        updateDefaultButtons();
    }

    @Override
    protected void confirmRemove(int index, BooleanResultListener callback) {
        // The tag is removed at once with no confirmation, and success is reported.
        Globals.getLaps().removeTag(index);
        if (callback != null)
            callback.onResult(true);
    }

    @Override
    protected void promptForText(String title, int index, TextResultListener callback) {
        // No prompt is shown. The title becomes the new name, and the callback gets the name read
        // back from the model, which may differ from the text passed in.
        Globals.getLaps().changeTagName(index, title);
        if (callback != null)
            callback.onResult(Globals.getLaps().getTagName(index));
    }

    @Override
    protected String createItem(String title) {
        int index;

        if (title != null && title.length() > 0) {
            // A null or empty title gives null, and so does a return of 255 from addTagName.
            // Otherwise the stored name of the new tag is returned.
            if ((index = Globals.getLaps().addTagName(title)) != 255)
                return Globals.getLaps().getTagName(index);
            else return null;
        } else return null;
    }
}

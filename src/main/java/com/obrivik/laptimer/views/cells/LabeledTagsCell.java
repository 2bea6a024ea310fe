/*
 * Labeled row that shows an integer tag value in a TagsView; bind sets the name and disclosure
 * through LabeledCell, then hands the tags value unchanged to the view.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.util.AttributeSet;

import com.obrivik.gpslibrary.views.collections.TagsView;
import com.obrivik.tripmaster.R;

public class LabeledTagsCell extends LabeledCell {

    public void bind(String nameText, int tags, boolean visible) {
        super.setNameLabel(nameText, visible);

        TagsView tagsView = (TagsView) findViewById(R.id.valueTagsView);
        tagsView.setTags(tags);
    }

    public LabeledTagsCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}

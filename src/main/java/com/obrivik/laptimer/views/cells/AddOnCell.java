/*
 * Builds one row of an add-on list from the cell_addon layout. create inflates the layout and
 * hands every value to bind, which fills the title, source, image, certificate icon and
 * disclosure. The title is the localized name followed by a smaller, recolored subtitle built from
 * the sub-name and driving direction. The source subtitle and the image are shown or hidden by
 * whether those arguments are null, and the disclosure comes from the availability value through
 * the inherited Cell helpers.
 */
package com.obrivik.laptimer.views.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

import unnamed.AddOnItem;
import unnamed.ButtonLabel;

public class AddOnCell extends Cell {

    /**
     * No parent is given when inflating, so the caller must attach the returned cell to a
     * container; the cast requires the layout's root to be an AddOnCell.
     */
    public static AddOnCell create(Context context, Drawable image, String name, String subName, AddOnItem.DrivingDirection drivingDirection, String sourceName, int certificateStatus, AddOnItem.AddOnType addonType, AddOnItem.AddOnAvailability availability) {
        AddOnCell cell = (AddOnCell) LayoutInflater.from(context).inflate(R.layout.cell_addon, null);
        cell.bind(image, name, subName, drivingDirection, sourceName, certificateStatus, addonType, availability);
        return cell;
    }

    public void bind(Drawable image, String name, String subName, AddOnItem.DrivingDirection drivingDirection, String sourceName, int certificateStatus, AddOnItem.AddOnType addonType, AddOnItem.AddOnAvailability availability) {
        TextView nameLabel = (TextView) findViewById(R.id.titleLabel);
        final String nameStr = StringUtils.LOCSTR(name);
        String displayString = nameStr;

        String optionalSub = null;
        // Switching on an enum throws NullPointerException for null, so drivingDirection and
        // availability must be non-null. For either rotation direction a missing sub-name falls
        // back to the literal "Standard", so those rows always get a subtitle; any other direction
        // keeps subName, which may be null.
        switch (drivingDirection) {
            case DrivingDirectionClockwise:
            case DrivingDirectionCounterClockwise:
            {
                optionalSub = subName;
                if (optionalSub == null) {
                    optionalSub = "Standard";
                }
                break;
            }
            default: {
                optionalSub = subName;
                break;
            }
        }

        if (optionalSub != null) {
            // Puts a rotation arrow in front for the two directions, or a plain space for an
            // unknown one, and appends the localized configuration word; a direction not listed
            // here leaves optionalSub as it is. Example: name "Spa", clockwise, no sub-name gives
            // "Spa ↻ Standard " plus the configuration word.
            switch (drivingDirection) {
                case DrivingDirectionClockwise: {
                    optionalSub = " ↻ " + optionalSub + " " + StringUtils.LOCSTR(R.string.ls_Configuration);
                    break;
                }
                case DrivingDirectionCounterClockwise: {
                    optionalSub = " ↺ " + optionalSub + " " + StringUtils.LOCSTR(R.string.ls_Configuration);
                    break;
                }
                case DrivingDirectionUnknown: {
                    optionalSub = " " + optionalSub + " " + StringUtils.LOCSTR(R.string.ls_Configuration);
                    break;
                }
            }
            displayString += optionalSub;

            // All three spans run from the end of the localized name to the end of the text, so
            // only the appended subtitle is resized, recolored and set to normal style; measuring
            // nameStr rather than name keeps the start index matched to the text actually shown.
            SpannableString displayStringSpannable = new SpannableString(displayString);
            displayStringSpannable.setSpan(new AbsoluteSizeSpan((int) getContext().getResources().getDimension(R.dimen.CellSubtitleFontSize)), nameStr.length(), displayStringSpannable.length(), 0);
            displayStringSpannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.CellSubtitle)), nameStr.length(), displayStringSpannable.length(), 0);
            displayStringSpannable.setSpan(new StyleSpan(Typeface.NORMAL), nameStr.length(), displayStringSpannable.length(), 0);

            nameLabel.setText(displayStringSpannable, TextView.BufferType.SPANNABLE);
        } else {
            nameLabel.setText(displayString);
        }

        if (sourceName != null) {
            TextView sourceLabel = (TextView) findViewById(R.id.sourceLabel);
            sourceLabel.setText(StringUtils.LOCSTR(sourceName));
            findViewById(R.id.subtitleLayout).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.subtitleLayout).setVisibility(GONE);
        }

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        if (image != null) {
            imageView.setImageDrawable(image);
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }

        ImageView certificateImageView = (ImageView) findViewById(R.id.certificateImageView);
        // Statuses 1 and 2 each get their own icon; every other value, including 0 and negatives,
        // falls to the userdefined drawable.
        switch (certificateStatus) {
            case 1: {
                certificateImageView.setImageResource(R.drawable.laptimerauthority);
                break;
            }
            case 2: {
                certificateImageView.setImageResource(R.drawable.userauthority);
                break;
            }
            default: {
                certificateImageView.setImageResource(R.drawable.userdefined);
                break;
            }
        }

        ButtonLabel disclosure = null;
        // This switch has no default, so an availability not named here leaves disclosure null and
        // the disclosure is hidden below.
        switch (availability) {
            case AddOnAvailabilityFreeNotLoaded: {
                disclosure = new ButtonLabel(ButtonLabel.SmallButtonKind.SmallButtonLoad);
                break;
            }
            case AddOnAvailabilityAvailable:
            case AddOnAvailabilityAppStore:
            case AddOnAvailabilityAppStoreNotLoaded:
            case AddOnAvailabilityAppStoreFreeNotLoaded: {
                disclosure = new ButtonLabel(ButtonLabel.SmallButtonKind.SmallButtonView);
                break;
            }
            case AddOnAvailabilityFreeActive:
            case AddOnAvailabilityAppStoreActive:
            {
                disclosure = new ButtonLabel(ButtonLabel.SmallButtonKind.SmallButtonActive);
                break;
            }
            case AddOnAvailabilityInactive: {
                disclosure = new ButtonLabel(ButtonLabel.SmallButtonKind.SmallButtonInactive);
                break;
            }
            case AddOnAvailabilityJoin: {
                disclosure = new ButtonLabel(ButtonLabel.SmallButtonKind.SmallButtonJoin);
                break;
            }
        }

        // The visibility call must come first, because setDetailsDisclosure(ButtonLabel) copies
        // the current visibility of the disclosure views onto the label text; in the reverse order
        // the text would stay hidden.
        if (disclosure != null) {
            setDetailsDisclosureVisible(true);
            setDetailsDisclosure(disclosure);
        } else {
            setDetailsDisclosureVisible(false);
        }
    }


    public AddOnCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}

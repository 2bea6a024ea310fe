/*
 * Maps a small-button kind to a fixed text key once, when the object is constructed, and later
 * writes that key's localized form into a TextView in capital letters. The key is kept in the
 * single text field, so one label object can be applied to any number of views and gives the same
 * text each time.
 */
package unnamed;

import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;

public class ButtonLabel {
    public enum SmallButtonKind {
        SmallButtonUnknown,
        SmallButtonFree,
        SmallButtonBuy,
        SmallButtonActive,
        SmallButtonInactive,
        SmallButtonReload,
        SmallButtonLoad,
        SmallButtonView,
        SmallButtonGap,
        SmallButtonTime,
        SmallButtonBoth,
        SmallButtonOn,
        SmallButtonOff,
        SmallButtonAppStore,
        SmallButtonRequest,
        SmallButtonJoin,

    }
    private String text;

    /**
     * Each kind sets text to a key that StringUtils.LOCSTR resolves later, and SmallButtonReload
     * gets the same "Load" key as SmallButtonLoad. SmallButtonUnknown has no case of its own, so
     * it reaches default and text keeps its initial null.
     */
    private void applyButtonKind ( SmallButtonKind buttonKind ) {
        switch ( buttonKind ) {
            case SmallButtonActive:
                text = "Active";
                break;
            case SmallButtonInactive:
                text = "Inactive";
                break;
            case SmallButtonBuy:
                text = "Buy";
                break;
            case SmallButtonFree:
                text = "Free";
                break;
            case SmallButtonLoad:
                text = "Load";
                break;
            case SmallButtonReload:
                text = "Load"   ;
                break;
            case SmallButtonOn:
                text = "On"   ;
                break;
            case SmallButtonOff:
                text = "Off"   ;
                break;
            case SmallButtonView:
                text = "View";
                break;
            case SmallButtonGap:
                text = "kGapAbbreviated"   ;
                break;
            case SmallButtonTime:
                text = "kLapTimeShort"   ;
                break;
            case SmallButtonBoth:
                text = "Both"   ;
                break;
            case SmallButtonAppStore:
                text = "Store";
                break;
            case SmallButtonRequest:
                text = "Request";
                break;
            case SmallButtonJoin:
                text = "Join";
                break;
            default:
                break;
        }

    }

    public ButtonLabel( SmallButtonKind buttonKind ) {
        applyButtonKind ( buttonKind );
    }


    /**
     * The localized string is looked up when the label is applied, not when it is constructed.
     * Caps are forced on the view, so the text on screen is upper case whatever case the localized
     * string uses.
     */
    public void applyTo ( TextView buttonView ) {
        buttonView.setText( StringUtils.LOCSTR ( text ) );
        buttonView.setAllCaps( true );
    }

}

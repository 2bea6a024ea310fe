/*
 * Abstract dialog fragment that shows one text field with a title and help text. It reports the
 * entered text through onInputConfirmed, or calls onCancelled when the negative button is pressed.
 * All settings travel in the fragment's argument Bundle: configure creates it, the setters add to
 * it, and onCreateDialog reads it back. Because of that, configure must run before any setter and
 * before the dialog is shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.tripmaster.R;

public abstract class InputDialogFragment extends DialogFragment {

    protected   abstract void onInputConfirmed ( CharSequence input );
    protected  void onCancelled() {}

    public AutoCompleteTextView inputField;

    /**
     * The title, initial value and help text are localized when stored. A null value becomes an
     * empty string so the field starts blank, and the positive button defaults to the Save label.
     */
    public void configure ( String title, String value, String helpText ) {
        Bundle args = new Bundle ();
        if ( title != null) {
            args.putString( "title", StringUtils.LOCSTR( title) );
        }
        if ( value != null) {
            args.putString( "initialValue", StringUtils.LOCSTR( value ) );
        } else {
            args.putString("initialValue", "" );
        }
        if ( helpText != null) {
            args.putString( "help", StringUtils.LOCSTR( helpText) );
        }
        args.putInt( "positiveButton", R.string.ls_Save   );

        setArguments(args);
    }
    /**
     * These setters write into the Bundle created by configure, and calling configure again
     * replaces that Bundle.
     */
    public void setMaxTextLength( int maxTextLength ) {
        getArguments().putInt("maxTextLength", maxTextLength );
    }
    public void setNumTextLines (int numTextLines ) {
        getArguments().putInt("numTextLines", numTextLines );
    }

    public void setPositiveButtonLabel (  int positiveButtonLabelLSIndex ) {
        getArguments().putInt("positiveButton", positiveButtonLabelLSIndex );
    }

    /**
     * inputField is assigned in onCreateDialog, so this method works only after the dialog has
     * been created.
     */
    public void submitInput() {
        this.onInputConfirmed( inputField.getText() );

    }


    @Override
    public Dialog onCreateDialog( Bundle ignore  ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dlgView = inflater.inflate(R.layout.dialog_textfield, null);

        ((TextView)dlgView.findViewById( R.id.titleLabel )).setText( getArguments().getString( "title" , null ) );
        ((TextView)dlgView.findViewById( R.id.messageLabel )).setText( StringUtils.styledString( (getArguments().getString( "help", null )), StringUtils.TextMetaStyle.TileHelpTextMetaStyle  ) );

        inputField = (AutoCompleteTextView)dlgView.findViewById( R.id.valueEditText );

        // Zero, which is also the default when the value is unset, means no length filter is
        // applied and no fixed line count is set.
        int maxLength = getArguments().getInt( "maxTextLength", 0 );
        if ( maxLength > 0) {
            inputField.setFilters( new InputFilter[]{new InputFilter.LengthFilter( maxLength ) } );
        }
        int numLines = getArguments().getInt("numTextLines", 0 ) ;
        if (numLines > 0) {
            inputField.setLines( numLines );
        }

        inputField.setText( getArguments().getString( "initialValue" )  );
        builder.setView( dlgView );


        // The label is stored as a string resource index and is resolved here.
        builder.setPositiveButton( StringUtils.LOCSTR( getArguments().getInt( "positiveButton") ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int id ) {
                submitInput();
            }
        } );
        builder.setNegativeButton( StringUtils.LOCSTR( R.string.ls_Cancel ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onCancelled();
            }
        } ) ;


        return builder.create();
    } // onCreateDialog
}

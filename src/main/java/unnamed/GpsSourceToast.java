/*
 * Shows a long toast with an icon, a title and a description taken from a custom layout.
 * showGpsSource creates the toast, binds the inflated view, applies the gravity with BaseToast's
 * edge offsets, sets LENGTH_LONG and then shows it, so the view is in place before show runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrivik.tripmaster.R;

public class GpsSourceToast extends BaseToast {
    /**
     * iconId is a drawable resource id and gravity a Gravity value.
     */
    public static void showGpsSource(int iconId, String title, String description, int gravity, Context context) {
        GpsSourceToast gpsSourceToast = new GpsSourceToast(context);
        gpsSourceToast.bindContent(context.getResources().getDrawable(iconId), title, description, context);
        gpsSourceToast.setPosition(gravity);
        gpsSourceToast.setDuration(Toast.LENGTH_LONG);
        gpsSourceToast.show();
    }

    public GpsSourceToast(Context context) {
        super(context);
    }

    private void bindContent(Drawable drawable, String title, String description, Context context) {
        // The layout is inflated with a null root. setView then installs it as the toast's whole
        // content, and the three views are filled from the arguments.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_gpssourcepopup, null);
        ((TextView) view.findViewById(R.id.textLabel)).setText(title);
        ((TextView) view.findViewById(R.id.descriptionLabel)).setText(description);
        ((ImageView) view.findViewById(R.id.sourceImage)).setImageDrawable(drawable);
        setView(view);
    }
}

package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrivik.tripmaster.R;

public class GpsSourceToast extends BaseToast {
    /**
     * i is a drawable resource id, str the title, str2 the description and i2 a Gravity value.
     * Duration 1 is Toast.LENGTH_LONG.
     */
    public static void showGpsSource(int i, String str, String str2, int i2, Context context) {
        GpsSourceToast gpsSourceToast = new GpsSourceToast(context);
        gpsSourceToast.bindContent(context.getResources().getDrawable(i), str, str2, context);
        gpsSourceToast.setPosition(i2);
        gpsSourceToast.setDuration(1);
        gpsSourceToast.show();
    }

    public GpsSourceToast(Context context) {
        super(context);
    }

    private void bindContent(Drawable drawable, String str, String str2, Context context) {
        // Inflated without a parent, so the root's XML layout parameters are not applied.
        View inflate = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.toast_gpssourcepopup, null);
        ((TextView) inflate.findViewById(R.id.textLabel)).setText(str);
        ((TextView) inflate.findViewById(R.id.descriptionLabel)).setText(str2);
        ((ImageView) inflate.findViewById(R.id.sourceImage)).setImageDrawable(drawable);
        setView(inflate);
    }
}

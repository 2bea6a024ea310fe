/*
 * Opens a numeric edit screen for choosing a kart tag number within the Pozyx minimum and maximum
 * tag IDs, and applies a chosen number. The result comes back to the calling activity under
 * requestCode. setTagId stores the tag, turns on the MQTT sensors preference and restarts sensor
 * communication so that the new tag takes effect.
 */
package unnamed;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Pozyx;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.laptimer.activities.picker.LongValueEditActivity;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class KartTagHelper {



    public static void showTagIdDialog(FragmentActivity activity, int requestCode ) {
        Intent intent = new Intent (activity, LongValueEditActivity.class );
        intent.putExtra ("value", Pozyx.PozyxGetTagID() );
        intent.putExtra ("fraction", 1 );
        intent.putExtra("title","Kart Identification");
        intent.putExtra ("valueTitle","Number");
        intent.putExtra ("minValue", Pozyx.PozyxGetMinTagID() );
        intent.putExtra ("maxValue", Pozyx.PozyxGetMaxTagID() );
        // The help resource is a format string, and its placeholder is filled with the current
        // track name from Pozyx.
        intent.putExtra ("help", String.format( Locale.getDefault(), StringUtils.getFormattedResource(R.string.ls_Welcome_to___s___This_site_features__hl_Indoor_Positioning_System__hl____Each_kart_at_this_site_is_identified_by_a_tag_identifier__To_record_laps_for_this_kart__please_select_your__ui_kart_number__ui___For_any_questions__please_contact_your_organizer___To_change_the__ui_kart_number__ui__later__re_load_the_track_set_ ), Pozyx.PozyxGetTrackname() ) ) ;
        activity.startActivityForResult ( intent, requestCode );

    }
    public static void setTagId( long tagId ) {
        // The tag is saved and the sensors are enabled before the restart, so the restarted
        // communication uses both.
        if (Tracing.isClassEnabled( 53 )) Tracing.TRACE( 53, 4, "setting Pozyx tag to #" + tagId  );
        Pozyx.PozyxSetTagID (tagId );
        PoorMansPalmOS.PrefSetAppBooleanPreference ("kMQTTSensorsEnabled", true );
        Globals.getFixes().getSensors ().restartCommunication();

    }


}

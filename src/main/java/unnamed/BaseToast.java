package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class BaseToast extends Toast {
    public BaseToast(Context context) {
        super(context);
    }

    // Offsets the toast by 40 px away from any edge the gravity pins it to
    protected void setPosition(int gravity) {
        int yOffset = 0;
        int xOffset = (gravity & Gravity.LEFT) == 0 && (gravity & Gravity.RIGHT) == 0 ? 0 : 40;
        if ((gravity & Gravity.TOP) != 0 || (gravity & Gravity.BOTTOM) != 0) {
            yOffset = 40;
        }
        setGravity(gravity, xOffset, yOffset);
    }
}

package unnamed;

import android.content.Context;
import android.widget.Toast;

public class BaseToast extends Toast {
    public BaseToast(Context context) {
        super(context);
    }

    // Offsets the toast by 40 px away from any edge the gravity pins it to
    protected void setPosition(int i) {
        int i2 = 0;
        // 3, 5, 48 and 80 are the Gravity values LEFT, RIGHT, TOP and BOTTOM.
        int i3 = (i & 3) == 0 && (i & 5) == 0 ? 0 : 40;
        if ((i & 48) != 0 || (i & 80) != 0) {
            i2 = 40;
        }
        setGravity(i, i3, i2);
    }
}

package zz_n8probe;

import com.obrivik.laptimer.activities.LapTimerTiledActivity;
import com.obrivik.laptimer.activities.sportchrono.TimerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class N8ProbeTest {
    @Test
    public void probe() {
        Robolectric.buildActivity(LapTimerTiledActivity.class).setup();
        Robolectric.buildActivity(TimerActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }
}

package unnamed;

import android.graphics.Path;
import android.graphics.RectF;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.Laps;
import com.obrivik.gpslibrary.palmos.DateTimeType;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.laptimer.views.DiagramGadget;

import java.util.HashMap;
import java.util.Vector;

/**
 * Fills a diagram with one bar per lap of a track, in recording order. Bar i covers x from
 * i + 0.6 to i + 1.6, so a tap at x maps back to the bar (x - 0.6); y is the lap or sector time
 * in hundredths of a second.
 */
public class LapSequenceBuilder {
    private int track;
    private HashMap<Integer, Long> bestSectors = new HashMap<>();

    public LapSequenceBuilder(int track) {
        this.track = track;
    }

    // sector 0 is the complete lap, sectors 1.. are counted as in Laps.getLapSectorTime
    private long timeOf(int lap, int sector) {
        if (sector == 0) {
            return Globals.getLaps().getLapTime(lap).lapTime100;
        }
        return Globals.getLaps().getLapSectorTime(lap, (short) sector);
    }

    /**
     * Period modes: 0 all laps, 1 the season (calendar year) of the reference lap, 2 the best lap
     * of each day, 3 the day of the reference lap. The reference lap is lapIndex, or with 65535
     * the last lap of the track. vehicleIndex 0 takes the laps of every vehicle. Returns the lap
     * index of each bar.
     */
    public Vector fillDiagram(DiagramGadget diagram, int lapIndex, short sectorIndex, int vehicleIndex, int periodMode, boolean focusTimeDelta, boolean highlightSectors, boolean simplified) {
        Laps laps = Globals.getLaps();
        int count = laps.getNumLapTimesFromTrack(track);
        if (lapIndex == 65535 && count > 0) {
            lapIndex = laps.getLapTimeIndexFromRelativeIndex(track, count - 1);
        }
        Laps.LapTimeType reference = (lapIndex == 65535) ? null : laps.getLapTime(lapIndex);

        Vector<Integer> result = new Vector<>();
        Vector<Long> times = new Vector<>();
        long lastDay = -1;
        for (int i = 0; i < count; i++) {
            int lap = laps.getLapTimeIndexFromRelativeIndex(track, i);
            Laps.LapTimeType lapTime = laps.getLapTime(lap);
            long time = (lapTime == null) ? 0 : timeOf(lap, sectorIndex);
            if (time <= 0 || (vehicleIndex != 0 && lapTime.vehicleIndex != vehicleIndex)) {
                continue;
            }
            long day = PoorMansPalmOS.TimNormSecondsToDay(lapTime.dateAndTimeInSeconds);
            if (reference != null && periodMode == 1
                    && DateTimeType.fromSeconds(lapTime.dateAndTimeInSeconds).year != DateTimeType.fromSeconds(reference.dateAndTimeInSeconds).year) {
                continue;
            }
            if (reference != null && periodMode == 3 && day != PoorMansPalmOS.TimNormSecondsToDay(reference.dateAndTimeInSeconds)) {
                continue;
            }
            if (periodMode == 2 && day == lastDay) {
                // keep only the best lap of the day
                if (time < times.lastElement()) {
                    result.set(result.size() - 1, lap);
                    times.set(times.size() - 1, time);
                }
                continue;
            }
            lastDay = day;
            result.add(lap);
            times.add(time);
        }

        long best = Long.MAX_VALUE;
        for (long time : times) {
            best = Math.min(best, time);
        }

        bestSectors.clear();
        diagram.clearDrawItems();
        diagram.clearMarkers();
        diagram.includeOrigin = true;
        diagram.dominantPrecision = DiagramGadget.AxisPrecision.kTicksAxisPrecision;
        diagram.title = simplified ? null : laps.getTracknameFromTrack(track);

        for (int i = 0; i < result.size(); i++) {
            int lap = result.get(i);
            long time = times.get(i);
            float left = i + 0.7f;
            float right = i + 1.5f;
            DiagramGadget.ColorStyle style = (time == best) ? DiagramGadget.ColorStyle.FastestColorStyle
                    : (lap == lapIndex) ? DiagramGadget.ColorStyle.SelectionColorStyle : DiagramGadget.ColorStyle.StandardColorStyle;
            int sectors = laps.getLapTime(lap).intermediateTimes.numIntermediates + 1;
            if (focusTimeDelta) {
                // only the difference to the best time is drawn
                addBar(diagram, left, right, 0, time - best, style);
            } else if (highlightSectors && sectorIndex == 0 && sectors > 1) {
                // the lap bar is stacked from its sectors; a sector that no other lap beats is
                // drawn as fastest
                long bottom = 0;
                for (int sector = 1; sector <= sectors; sector++) {
                    long sectorTime = timeOf(lap, sector);
                    addBar(diagram, left, right, bottom, bottom + sectorTime, sectorTime == bestSector(result, sector) ? DiagramGadget.ColorStyle.FastestColorStyle
                            : (sector % 2 == 1) ? DiagramGadget.ColorStyle.StandardColorStyle : DiagramGadget.ColorStyle.SecondStandardColorStyle);
                    bottom += sectorTime;
                }
            } else {
                addBar(diagram, left, right, 0, time, style);
            }
        }
        diagram.resetZoom();
        diagram.invalidate();
        return result;
    }

    private long bestSector(Vector<Integer> laps, int sector) {
        Long best = bestSectors.get(sector);
        if (best == null) {
            best = Long.MAX_VALUE;
            for (int lap : laps) {
                long time = timeOf(lap, sector);
                if (time > 0) {
                    best = Math.min(best, time);
                }
            }
            bestSectors.put(sector, best);
        }
        return best;
    }

    private static void addBar(DiagramGadget diagram, float left, float right, float bottom, float top, DiagramGadget.ColorStyle style) {
        Path path = new Path();
        path.addRect(new RectF(left, top, right, bottom), Path.Direction.CW);
        diagram.addDrawItem(diagram.new PathItem(path, DiagramGadget.DrawingStyle.FillDrawingStyle, style, true));
    }
}

/*
 * Keeps a small set of video thumbnails and draws them as a row, aligned right or left, or as a
 * column stacked from the bottom up. Each thumbnail is a map of string fields, and storeThumbnail
 * adds new entries or refreshes existing ones. Type 0 entries are timed by their frame ticks
 * against the value last passed to onTimeUpdate; every other type is timed by the system clock,
 * from when it first appeared and when it was last updated. computeVisibleRatio turns either kind
 * of timing into a phase and a visible ratio, which measureContent and drawContent use to size
 * thumbnails and slide them in and out. Two timers serve the clock-timed entries: a fast one
 * redraws during fades and a slow one removes expired entries, and each timer stops itself once it
 * has no work left.
 */
package com.obrivik.laptimer.views.dashboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.media.GPSLibraryMedia;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.gpslibrary.utility.UpdateCounter;
import com.obrivik.tripmaster.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import unnamed.CountdownTimer;
import unnamed.UrlConstants;
import unnamed.LapTimerMediaManager;

public class ThumbnailRowDashboardItem extends DashboardItem {
    /**
     * Phases that computeVisibleRatio assigns to a thumbnail. NotYetVisible entries are left out
     * of measurement, AnimatingIn and AnimatingOut keep redraws going, and Expired entries are
     * removed by expireThumbnails.
     */
    public enum ThumbnailPhase {
        ThumbnailPhaseUnknown,
        ThumbnailPhaseNotYetVisible,
        ThumbnailPhaseAnimatingIn,
        ThumbnailPhaseNotAnimating,
        ThumbnailPhaseAnimatingOut,
        ThumbnailPhaseExpired
    }
    /** Non Static Inner Class **/
    class PhaseHolder {
        public ThumbnailPhase phase = ThumbnailPhase.ThumbnailPhaseUnknown;
    }

    /**
     * Each caller of computeVisibleRatio has its own holder. The phase a loop reads right after a
     * call therefore comes from its own call and not from a timer callback or another measuring
     * pass.
     */
    private PhaseHolder scratchState = new PhaseHolder();
    private PhaseHolder animationState = new PhaseHolder();
    private PhaseHolder expiryState = new PhaseHolder();
    private PhaseHolder wantsState = new PhaseHolder();

    private CountdownTimer animationTimer;
    private CountdownTimer expiryTimer;
    /**
     * Set whenever a fade, a new entry or a size change makes the whole layer stale. It forces
     * drawContent to repaint every thumbnail, and drawContent clears it at the end.
     */
    private boolean allDirty;
    private RectF statusRect = new RectF();
    private RectF thumbnailRect = new RectF();
    private RectF clipRect = new RectF();
    private RectF rowClipRect = new RectF();
    /**
     * Holds the thumbnail maps in insertion order, which is also the order they are laid out.
     * storeThumbnail adds an entry only when no entry has the same KEY, so keys are unique here.
     */
    private Vector thumbnails = new Vector(3);
    /**
     * Reused scratch list, so expired entries can be removed after the loop that found them.
     * Removing them inside the for-each would throw ConcurrentModificationException.
     */
    private Vector expiredThumbnails = new Vector(3);
    /**
     * Frame time last passed to onTimeUpdate. Frame-timed entries stay NotYetVisible, and
     * onMessageReceived refuses requests, until Timer.isValidTime accepts this value.
     */
    private long lastSetTicks = 2147483648L;
    // 65535 marks a missing lap index
    private int currentLapIndex = 65535;

    /**
     * Chooses between row geometry (270-high slots, widths summed) and column geometry (150-high
     * slots, widest width wins). It is read in every sizing and drawing method.
     */
    protected boolean horizontalLayout = true;
    private Paint textPaint;
    private Paint backgroundPaint2;
    private Paint imagePaint;
    private Paint overlayPaint;

    /**
     * Creates whichever timer is missing, so one call restarts both after either has stopped. Each
     * timer's onTick routes back into this item: every 20 ticks for animation and every 980 for
     * expiry.
     */
    private void startAnimationTimers() {
        if (animationTimer == null) {
            animationTimer = new CountdownTimer(20L, null, true) {
                @Override
                public void onTick(Object object) {
                    updateAnimationTimer(this);
                }
            };
        }
        if (expiryTimer == null) {
            expiryTimer = new CountdownTimer(980L, null, true) {
                @Override
                public void onTick(Object object) {
                    expireThumbnails(this);
                }
            };
        }
    }

    /**
     * Fast tick while fades run. It marks everything dirty and asks for a redraw, then checks only
     * the clock-timed entries; if none of them is fading in or out, it invalidates itself and
     * clears the field so startAnimationTimers can make a new one.
     */
    private void updateAnimationTimer(CountdownTimer countdownTimer) {
        allDirty = true;
        requestRedraw();
        // For on-screen resolutions the hosting view must also be invalidated for the redraw to
        // show.
        if (GPSLibraryMedia.isOnScreenType(resolution))
            gadget.invalidate();
        boolean animating = false;
        for (Object obj : thumbnails) {
            Map thumbnail = (Map)obj;
            if (thumbnail.get("THUMBNAILSYSTEMTICKS") != null) {
                computeVisibleRatio(thumbnail, animationState);
                if (animationState.phase == ThumbnailPhase.ThumbnailPhaseAnimatingIn ||
                        animationState.phase == ThumbnailPhase.ThumbnailPhaseAnimatingOut) {
                    animating = true;
                }
            }
        }
        if (!animating && animationTimer != null) {
            animationTimer.invalidate();
            animationTimer = null;
        }
    }

    /**
     * Sorts every entry by phase and removes the Expired ones, releasing their update counters
     * first. It returns true if any entry was removed; onTimeUpdate uses this as its change flag.
     * The expiry timer stops once no clock-timed entry is left that could still expire.
     */
    private boolean expireThumbnails(CountdownTimer countdownTimer) {
        expiredThumbnails.clear();
        boolean thumbnailsMayExpireInTheFuture = false;
        boolean expiring = false;
        for (Object obj : thumbnails) {
            Map thumbnail = (Map)obj;
            computeVisibleRatio(thumbnail, expiryState);
            switch (expiryState.phase) {
                // A clock-timed entry found mid fade-out with no animation timer running would
                // jump straight to gone. Its last-update time is moved back to just past
                // animationDelayMilliseconds, so the fade restarts near ratio 1 (about 1 - 1/50)
                // and the fast timer animates it.
                case ThumbnailPhaseAnimatingOut: {
                    if (thumbnail.get("THUMBNAILSYSTEMTICKS") != null) {
                        thumbnailsMayExpireInTheFuture = true;
                        if (animationTimer == null) {
                            thumbnail.put("THUMBNAILSYSTEMTICKS", (Timer.CurrentTicks() - UrlConstants.animationDelayMilliseconds - 1L));
                            startAnimationTimers();
                        }
                    }
                    break;
                }
                case ThumbnailPhaseExpired: {
                    expiring = true;
                    expiredThumbnails.add(thumbnail);
                    break;
                }
                // Clock-timed entries that are visible or fading in can still expire later, so the
                // expiry timer keeps running. Frame-timed entries never keep it alive.
                default: {
                    if (thumbnail.get("THUMBNAILSYSTEMTICKS") != null) {
                        thumbnailsMayExpireInTheFuture = true;
                    }
                    break;
                }
            }
        }
        if (expiredThumbnails.size() > 0) {
            for (Object obj : expiredThumbnails) {
                Map thumbnail = (Map)obj;
                UpdateCounter updateCounter = (UpdateCounter)thumbnail.get("UPDATECOUNTER");
                if (updateCounter != null) {
                    updateCounter.releasePeer();
                }
                thumbnails.remove(thumbnail);
            }
        }
        if (!thumbnailsMayExpireInTheFuture && expiryTimer != null) {
            expiryTimer.invalidate();
            expiryTimer = null;
        }
        return expiring;
    }

    /**
     * Sets up the paints: white italic 33-size text for captions, a fully transparent fill painted
     * behind each slot, a plain paint for bitmaps, and a half-alpha grey for the caption and rate
     * bars.
     */
    public ThumbnailRowDashboardItem(GPSLibraryMedia.ResolutionType resolutionType, OverlayDetailsType overlayDetailsType, DashboardGadget gadget) {
        super(resolutionType, overlayDetailsType, 0, gadget);

        textPaint = new Paint();
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        textPaint.setTextSize(33);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xffffffff);
        textPaint.setAntiAlias(true);
        backgroundPaint2 = new Paint();
        backgroundPaint2.setColor(Color.TRANSPARENT);
        backgroundPaint2.setStyle(Paint.Style.FILL);
        imagePaint = new Paint();
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.argb(0x80, 0x80, 0x80, 0x80));
        overlayPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Stops both timers before detaching, so no tick can call requestRedraw or gadget.invalidate
     * on an item that is no longer attached.
     */
    @Override
    void detachGadget() {
        if (animationTimer != null) {
            animationTimer.invalidate();
            animationTimer = null;
        }
        if (expiryTimer != null) {
            expiryTimer.invalidate();
            expiryTimer = null;
        }
        super.detachGadget();
    }

    @Override
    protected void finalize() throws Throwable {
        if (thumbnails != null) {
            for (Object obj : thumbnails) {
                Map dictionary = (Map)obj;
                UpdateCounter updateCounter = (UpdateCounter)dictionary.get("UPDATECOUNTER");
                if (updateCounter != null) {
                    updateCounter.releasePeer();
                }
            }
        }
        super.finalize();
    }
    
    /**
     * Width of a thumbnail scaled to the slot height. In a row, a 320x240 bitmap gives 320/240*270
     * = 360. In a column the aspect ratio is stretched by 1.3/0.6, so 320*1.3/(240*0.6)*150 ≈
     * 433.3. A bitmap of zero height gives 0, and callers treat that as nothing to lay out.
     */
    private float scaledWidth(Bitmap bitmap) {
        if (bitmap.getHeight() > 0) {
            float adjustedAspectRatio = 0.0f;
            float thumbnailHeight = 0.0f;
            if (horizontalLayout) {
                adjustedAspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
                thumbnailHeight = 270.0f;
            }
            else {
                adjustedAspectRatio = (float)bitmap.getWidth() * 1.3f / ((float)bitmap.getHeight() * 0.6f);
                thumbnailHeight = 150.0f;
            }
            return adjustedAspectRatio * thumbnailHeight;
        }
        return 0.0f;
    }
    
    /**
     * The slot height depends only on the layout; the bitmap is not used.
     */
    private float slotSize(Bitmap bitmap) {
        return horizontalLayout ? 270.0f : 150.0f;
    }

    /**
     * Returns how much of a thumbnail shows, from 0 to 1, and writes its phase into phaseHolder
     * when one is given. drawContent passes null because it needs only the ratio. Frame-timed
     * entries are compared against lastSetTicks, and clock-timed entries against the current
     * system ticks.
     */
    private float computeVisibleRatio(Map object, PhaseHolder phaseHolder) {
        ThumbnailPhase phase = ThumbnailPhase.ThumbnailPhaseUnknown;
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 0, "call to ThumbnailRowDashboardItem::thumbnailVisibleRatio:phase: (key = '" + object.get("KEY") + "', .)");
        }
        float visibleRatio = 0.0f;
        Object obj = object.get("THUMBNAILSYSTEMTICKS");
        // Entries with system ticks, from live or placeholder sources, are timed by the wall clock
        // and not by frame time. They fade in over the first 50 ticks after they first appear.
        // They stay fully visible until animationDelayMilliseconds have passed since their last
        // update, then fade out over 50 more ticks and expire.
        if (obj != null) {
            // Only storeThumbnail sets this field, together with THUMBNAILSYSTEMTICKS for non-zero
            // types. For example, an entry that appeared 20 ticks ago shows at 20/50 = 0.4.
            long thumbnailAppearedTicks = (Long)object.get("THUMBNAILFORKEYAPPEAREDSYSTEMTICKS");
            if (Timer.TimePassedSince(thumbnailAppearedTicks) < 50L) {
                visibleRatio = Timer.TimePassedSince(thumbnailAppearedTicks) / 50.0f;
                phase = ThumbnailPhase.ThumbnailPhaseAnimatingIn;
            }
            else {
                // Ticks since the last refresh. With a delay D, a gap of D + 20 gives 1 - 20/50 =
                // 0.6 during the fade-out.
                long thumbnailExpiredTicks = Timer.TimePassedSince((Long)object.get("THUMBNAILSYSTEMTICKS"));
                if (thumbnailExpiredTicks > UrlConstants.animationDelayMilliseconds) {
                    if (thumbnailExpiredTicks > UrlConstants.animationDelayMilliseconds + 50L) {
                        phase = ThumbnailPhase.ThumbnailPhaseExpired;
                    }
                    else {
                        visibleRatio = 1.0f - (thumbnailExpiredTicks - UrlConstants.animationDelayMilliseconds) / 50.0f;
                        phase = ThumbnailPhase.ThumbnailPhaseAnimatingOut;
                    }
                }
                else {
                    phase = ThumbnailPhase.ThumbnailPhaseNotAnimating;
                    visibleRatio = 1.0f;
                }
            }
        }
        else {
            // Frame-timed path. Every type 0 entry gets THUMBNAILTICKSFROMSTART when it is stored,
            // so this unboxing depends on entries only ever coming from storeThumbnail.
            long thumbnailFrameTicks = (Long)object.get("THUMBNAILTICKSFROMSTART");

            int indexOfLapForThumbnail = 65535;
            obj = object.get("THUMBNAILLAPINDEX");
            if (obj != null) {
                indexOfLapForThumbnail = (Integer)obj;
            }
            if (!Timer.isValidTime(lastSetTicks)) {
                phase = ThumbnailPhase.ThumbnailPhaseNotYetVisible;
            } else {
                // When the thumbnail's lap and the current lap differ, the frame ticks are shifted
                // by a lap time so both are compared in the same lap's terms. The current lap's
                // time is added when the thumbnail belongs to a later lap, and the thumbnail lap's
                // time is subtracted when it belongs to an earlier one.
                if (indexOfLapForThumbnail != 65535 &&
                        currentLapIndex != 65535) {
                    if (currentLapIndex < indexOfLapForThumbnail) {
                        thumbnailFrameTicks += Globals.getLaps().getLapTimeTime(currentLapIndex);
                    } else if (currentLapIndex > indexOfLapForThumbnail) {
                        thumbnailFrameTicks -= Globals.getLaps().getLapTimeTime(indexOfLapForThumbnail);
                    }
                }
                long tickDelta = thumbnailFrameTicks - lastSetTicks;
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4, "lastSetTicks = " + lastSetTicks + ", ticksOfFrame = " + thumbnailFrameTicks + ", delta = " + tickDelta);
                }

                // Within 3 ticks the thumbnail counts as current and is fully shown. With
                // lastSetTicks 1000: frame 1030 fades in at 1 - (30 - 15)/35 ≈ 0.571; frame 1010
                // shows fully while fading in; frame 1060 is not yet visible; frame 970 fades out
                // at 0.571; frame 940 has expired.
                if (Math.abs(tickDelta) > 3) {
                    if (thumbnailFrameTicks > lastSetTicks + 50L) {
                        phase = ThumbnailPhase.ThumbnailPhaseNotYetVisible;
                    }
                    else if (thumbnailFrameTicks > lastSetTicks) {
                        visibleRatio = ((float)tickDelta < 15.000001f ? 1.0f : 1.0f - ((float)tickDelta - 15.000001f) / 35.0f);
                        phase = ThumbnailPhase.ThumbnailPhaseAnimatingIn;
                    }
                    else if (thumbnailFrameTicks + 50L < lastSetTicks) {
                        phase = ThumbnailPhase.ThumbnailPhaseExpired;
                    } else {
                        float pastDelta = lastSetTicks - thumbnailFrameTicks;
                        visibleRatio = (pastDelta < 15.000001f ? 1.0f : 1.0f - (pastDelta - 15.000001f) / 35.0f);
                        phase = ThumbnailPhase.ThumbnailPhaseAnimatingOut;
                    }
                } else {
                    phase = ThumbnailPhase.ThumbnailPhaseNotAnimating;
                    visibleRatio = 1.0f;
                }
            }
        }
        if (phaseHolder != null) {
            phaseHolder.phase = phase;
            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 4, "phase identified = " + phase);
            }
        }
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 1, "ThumbnailRowDashboardItem::thumbnailVisibleRatio:phase: () returns " + visibleRatio);
        }
        return visibleRatio;
    }
    
    /**
     * Total width of the entries that are not NotYetVisible, at full scale and ignoring the
     * visible ratio. Two 360-wide thumbnails in a row give 360 + 10 + 360 = 730; a column takes
     * the widest one. Each call overwrites scratchState.
     */
    private float rowWidth() {
        float aggregatedWidth = 0.0f;
        for (Object object : thumbnails) {
            Map dictionary = (Map)object;
            computeVisibleRatio(dictionary, scratchState);
            if (scratchState.phase != ThumbnailPhase.ThumbnailPhaseNotYetVisible) {
                Bitmap bitmap = (Bitmap)dictionary.get("THUMBNAIL");
                float scaledWidth = scaledWidth(bitmap);
                if (horizontalLayout) {
                    // Zero-width bitmaps neither add width nor add a gap, so gaps of 10 are placed
                    // only between counted thumbnails.
                    if (scaledWidth > 0.0f) {
                        if (aggregatedWidth > 0.0f) {
                            aggregatedWidth += 10.0f;
                        }
                        aggregatedWidth += scaledWidth;
                    }
                }
                else {
                    aggregatedWidth = Math.max(aggregatedWidth, scaledWidth);
                }
            }
        }
        return aggregatedWidth;
    }
    
    /**
     * A row is 270 high as soon as one entry counts. A column starts at 162 for the first counted
     * entry and adds 150 + 10 for each further one, so three entries give 162 + 160 + 160 = 482.
     */
    private float columnHeight() {
        float aggregatedHeight = 0.0f;
        for (Object object : thumbnails) {
            Map dictionary = (Map)object;
            computeVisibleRatio(dictionary, scratchState);
            if (scratchState.phase != ThumbnailPhase.ThumbnailPhaseNotYetVisible) {
                if (horizontalLayout) {
                    aggregatedHeight = 270.0f;
                }
                else {
                    if (aggregatedHeight == 0.0f) {
                        aggregatedHeight = 162.0f;
                    }
                    else {
                        aggregatedHeight += 150.0f + 10.0f;
                    }
                }
            }
        }
        return aggregatedHeight;
    }

    @Override
    protected float[] measureContent() {
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 0, "call to ThumbnailRowDashboardItem::sizeWanted ()");
        }
        float rowWidth = rowWidth();
        float columnHeight = columnHeight();
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 4, "row width is " + rowWidth + " and column height is " + columnHeight);
        }
        cachedSize[0] = 0.0f;
        cachedSize[1] = 0.0f;
        if (rowWidth > 0.0f && columnHeight > 0.0f) {
            cachedSize[0] = rowWidth;
            cachedSize[1] = columnHeight;
        }
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 1, "ThumbnailRowDashboardItem::sizeWanted () returns " + cachedSize[0] + "/" + cachedSize[1]);
        }
        return cachedSize;
    }

    @Override
    public boolean onTrackLapChanged(int lapIndex, int vehicleIndex, int lapType) {
        currentLapIndex = lapIndex;
        return false;
    }

    @Override
    public boolean onTimeUpdate(long ticks, long distanceFromStart10) {
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 0, "call to ThumbnailRowDashboardItem::setWithTicksFrameData:andDistance (lapTime100 = " + ticks + ", .)");
        }
        boolean hasChanged = false;
        if (ticks != lastSetTicks) {
            lastSetTicks = ticks;
            hasChanged = expireThumbnails(null);

            boolean requiresAnimation = false;
            for (Object object : thumbnails) {
                Map dictionary = (Map)object;
                if (dictionary.get("THUMBNAILSYSTEMTICKS") == null) {
                    computeVisibleRatio(dictionary, wantsState);
                    if (wantsState.phase == ThumbnailPhase.ThumbnailPhaseAnimatingIn ||
                            wantsState.phase == ThumbnailPhase.ThumbnailPhaseAnimatingOut) {
                        requiresAnimation = true;
                    }
                }
            }
            if (requiresAnimation) {
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4, "requiresAnimation = true");
                }
                allDirty = true;
                requestRedraw();
                hasChanged = true;
            }
        }
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 1, "ThumbnailRowDashboardItem::setWithTicksFrameData:andDistance () returns " + hasChanged);
        }
        return hasChanged;
    }

    @Override
    public boolean onMessageReceived(long requestedTicks, String thumbnailKey) {
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 0, "call to ThumbnailRowDashboardItem::wantsThumbnailForTicks (thumbnailTicks: " + requestedTicks + ", key: '" + thumbnailKey + "')");
        }
        boolean wantsThumbnail = false;
        if (Timer.isValidTime(lastSetTicks) && Timer.isValidTime(requestedTicks)) {
            boolean passesEntryTest = (requestedTicks > (lastSetTicks - 50L) && requestedTicks < (lastSetTicks + 50L));
            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 4, "test if thumbnailTicks is around lastSetTicks100: " + lastSetTicks + " is " + passesEntryTest);
            }
            if (passesEntryTest) {
                Map existing = null;
                for (Object object : thumbnails) {
                    Map dictionary = (Map)object;
                    // Unlike storeThumbnail, this reads THUMBNAILTICKSFROMSTART from the match, a
                    // field that only type 0 entries have.
                    if (dictionary.get("KEY").equals(thumbnailKey)) {
                        existing = dictionary;
                    }
                }
                if (existing == null) {
                    wantsThumbnail = true;
                } else {
                    if (((Long)existing.get("THUMBNAILTICKSFROMSTART")).longValue() != requestedTicks) {
                        wantsThumbnail = true;
                    }
                    if (!wantsThumbnail && Tracing.isClassEnabled(10)) {
                        Tracing.TRACE(10, 4, "skipping duplicate...");
                    }
                }
            }
        } else {
            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 4, "either thumbnailTicks or lastSetTicks is invalid");
            }
        }
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 1, "ThumbnailRowDashboardItem::wantsThumbnailForTicks () returns " + wantsThumbnail);
        }
        return wantsThumbnail;
    }

    @Override
    public boolean onSnapshotReady(Bitmap bitmap, long ticksOfFrame, int indexOfLap,
                                   int thumbnailType, String title, String key,
                                   View view) {
        // Snapshots whose key LapTimerMediaManager identifies as a rear-view mirror name are
        // refused and never stored; all others go to storeThumbnail.
        return LapTimerMediaManager.isRearViewMirrorName(key) == false &&
                storeThumbnail(bitmap, ticksOfFrame, indexOfLap, thumbnailType, title, key, view);
    }

    /**
     * Adds a thumbnail for a new key, or refreshes the entry that has that key, then requests a
     * redraw. It always returns true. Type 0 stores frame timing (THUMBNAILTICKSFROMSTART and an
     * optional lap index); other types store system-tick timing and start the timers.
     */
    public boolean storeThumbnail(Bitmap bitmap, long ticksOfFrame, int indexOfLap, int thumbnailType, String title, String key, View view) {
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 0, "call to ThumbnailRowDashboardItem::setThumbnail:forTicks:withTitle:andKey:forGadget: (., thumbnailTicks = " +
                    ticksOfFrame + ", type = '" + (thumbnailType == 0 ? "Video" : (thumbnailType == 1 ? "LiveVideo" : "Placeholder")) +
                    "', key = '" + key + "', .)");
        }
        boolean isNewThumbnail = false;
        Map existing = null;
        for (Object object : thumbnails) {
            Map dictionary = (Map)object;
            if (dictionary.get("KEY").equals(key)) {
                existing = dictionary;
            }
        }
        if (existing == null) {
            Map thumbnail = null;
            if (thumbnailType != 0) {
                isNewThumbnail = true;

                UpdateCounter updateCounter = null;
                // An update counter is attached only when Defines.DEBUG_LEVEL() is 3. Its rate
                // appears in the drawn overlay, and it must later be released through releasePeer.
                if (Defines.DEBUG_LEVEL() == 3) {
                    updateCounter = new UpdateCounter();
                }
                thumbnail = new HashMap();
                thumbnail.put("KEY", key);
                thumbnail.put("THUMBNAIL", bitmap);
                thumbnail.put("THUMBNAILFORKEYAPPEAREDSYSTEMTICKS", Timer.CurrentTicks());
                thumbnail.put("THUMBNAILSYSTEMTICKS", Timer.CurrentTicks());
                thumbnail.put("THUMBNAILTYPE", thumbnailType);
                if (Defines.DEBUG_LEVEL() == 3) {
                    thumbnail.put("UPDATECOUNTER", updateCounter);
                }
                thumbnail.put("TITLE", title);
            }
            else {
                thumbnail = new HashMap();
                thumbnail.put("KEY", key);
                thumbnail.put("THUMBNAIL", bitmap);
                thumbnail.put("THUMBNAILTICKSFROMSTART", ticksOfFrame);
                thumbnail.put("THUMBNAILTYPE", thumbnailType);
                thumbnail.put("TITLE", title);

                // The lap index is kept only when it is not the missing-lap marker, so
                // computeVisibleRatio treats an absent field the same as 65535.
                if (indexOfLap != 65535) {
                    thumbnail.put("THUMBNAILLAPINDEX", indexOfLap);
                }
            }
            thumbnails.add(thumbnail);
            allDirty = true;
            if (Tracing.isClassEnabled(10)) {
                Tracing.TRACE(10, 4, "new thumbnail, status layer set 'all dirty'");
            }
            if (isNewThumbnail) {
                startAnimationTimers();
            }
        }
        else {
            // The old size is read before the bitmap is replaced, to decide between repainting
            // only this slot and relaying out everything.
            Bitmap existingThumbnail = (Bitmap)existing.get("THUMBNAIL");
            float previousWidth = existingThumbnail.getWidth();
            float previousHeight = existingThumbnail.getHeight();
            existing.put("THUMBNAIL", bitmap);
            existing.put("THUMBNAILTYPE", thumbnailType);

            // A null title keeps the old caption, unlike a new entry, which stores the title as
            // given.
            if (title != null) {
                existing.put("TITLE", title);
            }
            if (thumbnailType != 0) {
                // Refreshing the last-update time of a clock-timed entry postpones its fade-out by
                // another animationDelayMilliseconds, and the counter records this update for the
                // Hz display.
                existing.put("THUMBNAILSYSTEMTICKS", Timer.CurrentTicks());
                UpdateCounter updateCounter = (UpdateCounter)existing.get("UPDATECOUNTER");
                if (updateCounter != null) {
                    updateCounter.progressUpdateRate();
                }
            }
            else {
                existing.put("THUMBNAILTICKSFROMSTART", ticksOfFrame);
                if (indexOfLap != 65535) {
                    existing.put("THUMBNAILLAPINDEX", indexOfLap);
                }
            }
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            // Same dimensions means the layout is unchanged, so only this entry is flagged DIRTY
            // for drawContent. Any size change moves its neighbours, so allDirty is set.
            if (width == previousWidth && height == previousHeight) {
                existing.put("DIRTY", true);
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4, "thumbnail set dirty");
                }
            }
            else {
                allDirty = true;
                if (Tracing.isClassEnabled(10)) {
                    Tracing.TRACE(10, 4, "changed thumbnail size, status layer set 'all dirty'");
                }
            }
        }
        requestRedraw();
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 1, "ThumbnailRowDashboardItem::setThumbnail:forTicks:withTitle:andKey:forGadget: () returns " + true);
        }
        return true;
    }
    
    /**
     * True when either gravity is West. A row then starts from the left and grows to the right,
     * instead of being right-aligned.
     */
    protected boolean isWestGravity() {
        return verticalGravity == DashboardItemGravity.DashboardItemGravityWest || horizontalGravity == DashboardItemGravity.DashboardItemGravityWest;
    }

    @Override
    public boolean isInteractive() {
        // Interactive only once ready and after drawContent has painted every pending change,
        // which clears allDirty.
        return isReady() && !allDirty;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void drawContent(Canvas g) {
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 0, "call to ThumbnailRowDashboardItem::updateStatusLayerContextFromFrameData: (.)");
        }
        if (g != null) {
            float aggregatedWidth = 0.0f;
            float aggregatedHeight = 0.0f;
            for (Object object : thumbnails) {
                Map dictionary = (Map)object;
                Bitmap bitmap = (Bitmap)dictionary.get("THUMBNAIL");
                float width = scaledWidth(bitmap);
                float height = slotSize(bitmap);
                if (horizontalLayout) {
                    // Fading in a row shrinks the slot's width, so neighbours slide as a thumbnail
                    // grows or shrinks.
                    width *= computeVisibleRatio(dictionary, null);
                    if (width > 0.0f) {
                        if (aggregatedWidth > 0) {
                            aggregatedWidth += 10.0f;
                        }
                        aggregatedWidth += width;
                        aggregatedHeight = height;
                    }
                }
                else {
                    // In a column the fade shrinks the slot's height instead.
                    height *= computeVisibleRatio(dictionary, null);
                    if (height > 0.0f) {
                        aggregatedWidth = Math.max(aggregatedWidth, width);
                        if (aggregatedHeight > 0.0f) {
                            aggregatedHeight = height + 6.0f + 6.0f;
                        } else {
                            aggregatedHeight += height + 10;
                        }
                    }
                }
            }
            float plotStart = 0.0f;
            if (horizontalLayout) {
                // A right-aligned row starts at the item width minus the visible total, then moves
                // right.
                if (!isWestGravity()) {
                    plotStart = scaledBounds.width() - aggregatedWidth;
                } else {
                    // A west row starts at its total width and moves left; each entry first steps
                    // back by its own width, then by the 10 gap.
                    plotStart = aggregatedWidth;
                }
            } else {
                // A column is built upward from 6 above the bottom edge.
                plotStart = scaledBounds.height() - 6.0f;
            }
            for (Object object : thumbnails) {
                Map dictionary = (Map)object;
                Bitmap bitmap = (Bitmap)dictionary.get("THUMBNAIL");
                float width = scaledWidth(bitmap);
                float height = slotSize(bitmap);
                if (horizontalLayout) {
                    width *= computeVisibleRatio(dictionary, null);
                }
                if (!horizontalLayout) {
                    height *= computeVisibleRatio(dictionary, null);
                }
                // Slots faded to zero width are skipped. In a column, though, the width does not
                // depend on the ratio, so this test only removes zero-width bitmaps there.
                if (width > 0.0) {
                    if (horizontalLayout && isWestGravity()) {
                        plotStart = plotStart - width;
                    }
                    if (allDirty || dictionary.get("DIRTY") != null) {
                        // Cleared as it is painted, so a single-entry change is drawn once.
                        dictionary.remove("DIRTY");

                        if (horizontalLayout) {
                            // The background rectangle reaches 10 past the visible width to cover
                            // the gap. The clip then limits drawing to the visible part while the
                            // bitmap is drawn at its full scaled width, so a fading thumbnail is
                            // revealed partly, not squeezed.
                            thumbnailRect.set(plotStart, 0.0f, plotStart + width + 10, 270.0f);

                            g.drawRect(thumbnailRect, backgroundPaint2);
                            g.save();
                            clipRect.set(plotStart, 0.0f, plotStart + width, 270.f);
                            g.clipRect(clipRect);
                            thumbnailRect.right = thumbnailRect.left + scaledWidth(bitmap);
                            g.drawBitmap(bitmap, null, thumbnailRect, imagePaint);
                            // A caption bar 40.5 high along the bottom of the 270 slot. Drawing
                            // text at top minus ascent, which is negative, puts the text's top at
                            // the bar's top edge.
                            statusRect.set(plotStart, 229.5f, scaledWidth(bitmap) + plotStart, 270.f);

                            String status = (String)dictionary.get("TITLE");
                            g.drawRect(statusRect, overlayPaint);
                            textPaint.setTextAlign(Paint.Align.CENTER);
                            g.drawText(status, statusRect.centerX(), statusRect.top - textPaint.getFontMetrics().ascent, textPaint);

                            int thumbnailType = (Integer)dictionary.get("THUMBNAILTYPE");

                            String renderRate = null;
                            if (thumbnailType == 1) {
                                renderRate = StringUtils.LOCSTR(R.string.ls_Live);
                            }
                            UpdateCounter updateCounter = (UpdateCounter)dictionary.get("UPDATECOUNTER");
                            if (updateCounter != null) {
                                if (renderRate != null) {
                                    // Adding 5 before dividing rounds the tenths value: 127
                                    // becomes 132 / 10 = 13 Hz.
                                    renderRate = renderRate + " @ " + (updateCounter.updatesPerSecond10() + 5) / 10 + " Hz";
                                }
                                else {
                                    renderRate = ((updateCounter.updatesPerSecond10() + 5) / 10) + " Hz";
                                }
                            }
                            if (renderRate != null) {
                                statusRect.set(plotStart, 0.0f, scaledWidth(bitmap) + plotStart, 40.5f);
                                g.drawRect(statusRect, overlayPaint);

                                textPaint.setTextAlign(Paint.Align.LEFT);
                                g.drawText(renderRate, statusRect.left + 10.0f, statusRect.top - textPaint.getFontMetrics().ascent, textPaint);
                            }
                            g.restore();
                        }
                        else {
                            // The row band is as wide as the item and as tall as the entry's faded
                            // height, and it clips the image.
                            rowClipRect.set(0.0f, plotStart - height, scaledBounds.right, plotStart);
                            g.drawRect(rowClipRect, backgroundPaint2);

                            // Image height that keeps the column's 1.3 horizontal stretch. A
                            // 320x240 bitmap at width 433.3 gives 433.3 * 240 / 416 = 250. The
                            // rectangle centres the image horizontally and vertically on the band,
                            // so the clip crops it evenly top and bottom.
                            float displayHeight = width * ((float)bitmap.getHeight() / (1.3f * (float)bitmap.getWidth()));
                            thumbnailRect.set((scaledBounds.width() - width) / 2, plotStart - height - (displayHeight - height) / 2,
                                    (scaledBounds.width() - width) / 2 + width, plotStart - height - (displayHeight - height) / 2 + displayHeight);

                            g.save();
                            g.clipRect(rowClipRect);
                            g.drawBitmap(bitmap, null, thumbnailRect, imagePaint);
                            g.restore();
                        }
                    }
                    if (horizontalLayout) {
                        if (!isWestGravity()) {
                            plotStart += width + 10.0f;
                        } else {
                            plotStart = plotStart - 10;
                        }
                    }
                    else {
                        // Moves up by this entry's faded height plus a 10 gap for the next entry.
                        plotStart = plotStart - height - 10;
                    }
                }
            }
            // Everything dirty has now been painted. This also lets isInteractive report true
            // again.
            allDirty = false;
        }
        if (Tracing.isClassEnabled(10)) {
            Tracing.TRACE(10, 1, "ThumbnailRowDashboardItem::updateStatusLayerContextFromFrameData: () returns");
        }
    }
}

/*
 * Turns a GPS fix into display values: a label, a detail text, a type code that getTypeName()
 * names, a satellite count and a level, plus a separate icon number from fixIcon(). When
 * Defines.cachedSnapshotModel() is true, both updateFrom and fixIcon ignore the fix and use fixed
 * sample values from GpsTestConstants. Otherwise they branch on fix.positioning. When no real
 * satellite count is known, they estimate one from fix.accuracy10, where a lower value gives a
 * higher count. fromFix builds a blank instance and fills it through updateFrom, so both ways of
 * getting a FixStatus give the same field values.
 */
package unnamed;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.GPSFixType;
import com.obrivik.gpslibrary.model.Sensors;
import com.obrivik.tripmaster.R;

import java.util.Locale;

public class FixStatus
{
    public String label;	// label of to be used in display
    /**
     * Short fix-dimension text from the string resources, "-" without a usable fix, or null until
     * updateFrom runs.
     */
    public String detail;
    public int level;		// suggested level indication
    public int type;        // internal type, see getTypeName ()
    /**
     * Real count from the fix when known, else the estimate from accuracy10; 0 when there is no
     * fix.
     */
    public short satelliteCount;
    /**
     * Read from the sensors on each valid fix, forced true in snapshot mode and false without a
     * fix.
     */
    public boolean receiverBusy;

    public FixStatus (String label, int type, short satelliteCount, int level) {
        this.label = label;
        this.detail = null;
        this.type = type;
        this.satelliteCount = satelliteCount;
        this.level = level;
        this.receiverBusy = false;
    }

    /**
     * Leaves every field at its Java default; fromFix uses the four-argument constructor instead.
     */
    public FixStatus () {
    }

    /**
     * Type codes outside 1 to 4, including the 0 that updateFrom uses for no fix or unknown
     * positioning, give "-".
     */
    public String getTypeName () {
        String name = "-";
        switch (type) {
            case 1:
                name = "Cell";
                break;
            case 2:
                name = "GPS";
                break;
            case 3:
                name = "NMEA";
                break;
            case 4:
                name = "Indoor";
                break;
        }
        return name;
    }

    /**
     * Returns 0 when there is no fix, 4 for an unrecognised positioning value, fix.getQuality()
     * when the fix reports satellites, and otherwise 1, 2 or 3. Outside snapshot mode fix must be
     * non-null, because fix.satellites is read before hasFix().
     */
    public static int fixIcon (GPSFixType fix) {
        int icon = 0;
        if (Defines.cachedSnapshotModel ()) {
            icon = GpsTestConstants.sampleCountY;
        } else {
            // Only the fix's own satellite count decides here; unlike updateFrom, the sensors'
            // satellite status is not consulted.
            boolean satellitesStatus = fix.satellites > 0;
            if (fix.hasFix ()) {
                switch (fix.positioning) {
                    case 0:
                        icon = 1;
                        break;
                    case 1:
                        if (satellitesStatus) {
                            icon = fix.getQuality();
                        } else {
                            icon = 1;
                        }
                        break;
                    case 2:
                    case 4:
                        if (satellitesStatus) {
                            icon = fix.getQuality();
                        } else {
                            // Same accuracy ladder as updateFrom, e.g. accuracy10 = 450 is not
                            // below 400 but is below 500, giving 5, which the line after the
                            // ladder turns into icon 2.
                            int satelliteCount;
                            if (fix.accuracy10 < 100) { // absolutely precise
                                satelliteCount = 10;
                            } else if (fix.accuracy10 < 150) { // borderline
                                satelliteCount = 9;
                            } else if (fix.accuracy10 < 200) { // fine
                                satelliteCount = 8;
                            } else if (fix.accuracy10 < 300) { // ok
                                satelliteCount = 7;
                            } else if (fix.accuracy10 < 400) { // minimum
                                satelliteCount = 6;
                            } else if (fix.accuracy10 < 500) { // kinda bad
                                satelliteCount = 5;
                            } else if (fix.accuracy10 < 600) {
                                satelliteCount = 4;
                            } else if (fix.accuracy10 < 750) { // worse
                                satelliteCount = 3;
                            } else if (fix.accuracy10 < 1000) { // bad
                                satelliteCount = 2;
                            } else { // undefined
                                satelliteCount = 1;
                            }
                            // Under 4 gives 1, 4 to 6 gives 2, 7 and above gives 3, matching the
                            // non-NMEA levels in updateFrom.
                            icon = satelliteCount >= 4 ? (satelliteCount < 7 ? 2 : 3) : 1;
                        }
                        break;
                    default:
                        icon = 4;
                        break;
                }
            }
        }
        return icon;
    }


    /**
     * Never returns null. A null fix (none came yet) gets the "No Fix" label as updateFrom(null) sets it.
     */
    public static FixStatus fromFix (GPSFixType fix) {
        FixStatus ref = new FixStatus (null, 0, (short) 0, 0);
        ref.updateFrom(fix);
        return ref;
    }

    /**
     * Every branch assigns all six fields, so a reused instance keeps nothing from the previous
     * fix. A null fix, or one where hasFix() is false, lands in the last branch with level 0.
     */
    public void updateFrom (GPSFixType fix) {
        if (Defines.cachedSnapshotModel ()) {
            receiverBusy = true;
            detail = GpsTestConstants.sampleFixType;
            label = GpsTestConstants.sampleSatelliteSummary;
            satelliteCount = GpsTestConstants.sampleCountAc;
            type = GpsTestConstants.sampleCountV;
            level = GpsTestConstants.sampleCountY;
        } else if (fix != null && fix.hasFix()) {
            // Sensor capabilities shape the result: NMEA support picks the NMEA label variants and
            // makes fix.getQuality() the level, and satellite status decides whether
            // fix.satellites is shown in the label.
            Sensors sensors = Globals.getFixes().getSensors ();
            boolean useNMEA = sensors.sensorSupportsNMEA ();
            boolean satellitesStatus = sensors.hasSatellitesStatus ();
            receiverBusy = sensors.getReceiverBusy ();
            switch (fix.positioning) {
                case 2:
                case 4:
                    // Estimate only when the sensors report no satellite status and the fix
                    // carries no count. For example, accuracy10 = 250 fails the first four tests
                    // but is below 300, so the count becomes 7.
                    if (!satellitesStatus && fix.satellites <= 0) {
                        // "guess-estimate" satellites
                        if (fix.accuracy10 < 100) { // absolutely precise
                            satelliteCount = 10;
                        } else if (fix.accuracy10 < 150) { // borderline
                            satelliteCount = 9;
                        } else if (fix.accuracy10 < 200) { // fine
                            satelliteCount = 8;
                        } else if (fix.accuracy10 < 300) { // ok
                            satelliteCount = 7;
                        } else if (fix.accuracy10 < 400) { // minimum
                            satelliteCount = 6;
                        } else if (fix.accuracy10 < 500) { // kinda bad
                            satelliteCount = 5;
                        } else if (fix.accuracy10 < 600) {
                            satelliteCount = 4;
                        } else if (fix.accuracy10 < 750) { // worse
                            satelliteCount = 3;
                        } else if (fix.accuracy10 < 1000) { // bad
                            satelliteCount = 2;
                        } else { // undefined
                            satelliteCount = 1;
                        }
                    } else {
                        // know real satellites
                        satelliteCount = fix.satellites;
                    }
                    if (useNMEA) {
                        // A differential value of 2 selects the alternative 3D resource string.
                        if (fix.differential == 2) {
                            detail = StringUtils.LOCSTR (R.string.ls_3D_);
                        } else {
                            detail = StringUtils.LOCSTR (R.string.ls_3D);
                        }
                        if (!satellitesStatus && fix.satellites <= 0) {
                            // Formats are applied with Locale.ENGLISH, so numbers do not follow
                            // the device locale; the satellite variant prints fix.satellites, not
                            // the estimate.
                            label = String.format (Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls____GPS__NMEA_), detail);
                        } else {
                            label = String.format (Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__hu_Satellites_____GPS__NMEA_), fix.satellites, detail);
                        }
                        type = 3; // NMEA
                        level = fix.getQuality();
                    } else {
                        // Without NMEA, positioning 2 is reported as GPS and positioning 4 as the
                        // 2D indoor type, while with NMEA both get the 3D NMEA wording.
                        if (fix.positioning == 2) {
                            if (fix.differential == 2) {
                                detail = StringUtils.LOCSTR (R.string.ls_3D_);
                            } else {
                                detail = StringUtils.LOCSTR (R.string.ls_3D);
                            }
                            if (!satellitesStatus && fix.satellites <= 0) {
                                label = String.format (Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls____GPS), detail);
                            } else {
                                label = String.format (Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__hu_Satellites_____GPS), fix.satellites, detail);
                            }
                            type = 2; // GPS
                        } else {
                            detail = StringUtils.LOCSTR (R.string.ls_2D);
                            label = StringUtils.LOCSTR (R.string.ls_2D_Indoor);
                            type = 4; // Indoor
                        }
                        // Level follows the count, real or estimated: the estimate 7 gives level
                        // 3, and 5 gives level 2.
                        if (satelliteCount < 4) {
                            level = 1;
                        } else if (satelliteCount < 7) {
                            level = 2;
                        } else {
                            level = 3;
                        }
                    }
                    break;
                case 1:
                    detail = StringUtils.LOCSTR (R.string.ls_2D);
                    if (useNMEA) {
                        if (!satellitesStatus && fix.satellites <= 0) {
                            label = StringUtils.LOCSTR (R.string.ls_2D_GPS__NMEA_);
                        } else {
                            label = String.format (Locale.ENGLISH, StringUtils.getFormattedResource(R.string.ls__hu_Satellites__2D_GPS__NMEA_), fix.satellites);
                        }
                        type = 3; // NMEA
                        level = fix.getQuality();
                    } else {
                        // Without NMEA, a positioning-1 fix gets the Cell/WLAN label with the
                        // lowest level, 1.
                        label = StringUtils.LOCSTR (R.string.ls_2D_Cell_WLAN);
                        type = 1; // Cell
                        level = 1;
                    }

                    // This estimate has only three steps, so a precise fix without satellite data
                    // tops out at 3, e.g. accuracy10 = 50 gives 3.
                    if (!satellitesStatus && fix.satellites <= 0) {
                        // "guess-estimate" satellites
                        if (fix.accuracy10 < 750) { // worse
                            satelliteCount = 3;
                        } else if (fix.accuracy10 < 1000) { // bad
                            satelliteCount = 2;
                        } else { // undefined
                            satelliteCount = 1;
                        }
                    } else { // know real satellites
                        satelliteCount = fix.satellites;
                    }
                    break;
                // Reached only when hasFix() was true, yet it shows acquiring or no fix, with
                // level 1 rather than the 0 of the no-fix branch.
                case 0:
                    detail = "-";
                    if (useNMEA) {
                        label = StringUtils.LOCSTR (R.string.ls_Acquiring_Satellites);
                    } else
                    {
                        label = StringUtils.LOCSTR (R.string.ls_No_Fix);
                    }
                    satelliteCount = 0;
                    level = 1;
                    type = 0; // none
                    break;
                // Unrecognised positioning values get the Unknown label and level 4, the same
                // value fixIcon returns for them.
                default:
                    detail = "-";
                    label = StringUtils.LOCSTR (R.string.ls_Unknown);
                    type = 0;
                    satelliteCount = 0;
                    level = 4;
                    break;
            }
        } else {
            receiverBusy = false;
            detail = "-";
            label = StringUtils.LOCSTR (R.string.ls_No_Fix);
            type = 0;
            satelliteCount = 0;
            level = 0;
        }
    }
}

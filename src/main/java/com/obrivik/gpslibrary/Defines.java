/*
 * Holds the per-build product configuration as static fields. During class initialization a native
 * call returns a product id, which is stored once in buildProduct and used to derive the final
 * isProduct* flags. The static block then fills the mutable fields from the one branch matching
 * that id, or takes its final else for an unknown id. After the branches, a shared step fills the
 * lap and session wording when no branch set it, and a last check logs when challenges are counted
 * without a deep-link host. Field initializers and the static block run in source order, so every
 * field declared with a value above the block already holds it when the block runs. The cached*
 * methods query three more native switches later and lazily.
 */
package com.obrivik.gpslibrary;

import android.util.Log;

public class Defines {
    /**
     * None of these three is touched by the static block, so they keep these starting values
     * unless other code reassigns them; as mutable statics, any such write applies to the whole
     * process.
     */
    public static String senderId = "YOUR_SENDER_ID";
    public static boolean allowsMockLocations = false;
    public static boolean allowsBackgroundMode = false;
    
    public static native int BUILDPRODUCT();
    /**
     * Unlike the three private natives further down, nothing here caches DEBUG_LEVEL or
     * DEBUG_INDICATOR_IMAGE, so each call reaches native code again; BUILDPRODUCT is read only
     * once, through buildProduct.
     */
    public static native int DEBUG_LEVEL();
    public static native String DEBUG_INDICATOR_IMAGE();
    /**
     * Class initialization calls BUILDPRODUCT here, so the native code implementing it must
     * already be loaded before Defines is first touched; otherwise the UnsatisfiedLinkError aborts
     * initialization and later uses of Defines fail with NoClassDefFoundError. This line must stay
     * above the flags that read buildProduct, since static initializers run in textual order.
     */
    private static final int buildProduct=BUILDPRODUCT();
    /**
     * Each flag is computed once from an exact id match and never recomputed; for id 17,
     * isProductEighteenOrSeventeen is true while isProductEighteen stays false. Ids 5, 6, 7, 8 and
     * 15 can set flags here, but the static block has no branch for them and sends them to its
     * final else.
     */
    public static final boolean isProductEighteen = buildProduct==18;
    public static final boolean isProductEighteenOrSeventeen = isProductEighteen || buildProduct == 17;
    public static final boolean isProductTwentyTwo = buildProduct==22;
    public static final boolean isProductFiveOrSix = buildProduct==5 || buildProduct==6;
    public static final boolean isProductEleven = buildProduct==11;
    public static final boolean isProductFifteen = buildProduct==15;
    public static final boolean isProductSevenOrEight = buildProduct==7 || buildProduct==8;
    public static final boolean isProductTwentyOne = buildProduct==21;
    
    /**
     * Each branch sets it to 0, 1 or 2; in products 1 to 3 it equals the number of leading edition
     * names left blank, e.g. product 3 sets 2 and blanks the first two names. An unknown id leaves
     * it 0 and all three names null.
     */
    public static int editionIndex=0;
    public static String rookieEditionName;
    public static String petrolheadEditionName;
    public static String grandPrixEditionName;
    
    /**
     * Assigned once in every branch; the final else sets it to null explicitly, so for an
     * unrecognised build it is null.
     */
    public static String publicKey;

    /**
     * Branches assign appName before displayName because most of them build displayName by
     * concatenating a prefix with appName; product 22 assigns a literal equal to appName instead.
     */
    public static String appName;
    public static String displayName; //name of the app
    public static String infoTitle; //title on the info
    /**
     * Products 10 and 11 never assign it, and neither does an unknown id, so it stays null for
     * them; the closing check of the static block reads it.
     */
    public static String deepLinkHost;

    /**
     * Only product 1 sets secondaryIconResource, and only products 1 and 2 set
     * tertiaryIconResource, so every other product keeps 0 in those fields.
     */
    public static int iconResource;
    public static int secondaryIconResource;
    public static int tertiaryIconResource;
    
    /**
     * The limits and thresholds from here on are plain numbers chosen per branch, often 0 or 9999;
     * any of them a branch skips keeps 0, as distanceThreshold does in product 3.
     */
    public static int maxLapCount;
    public static int gpsTimeoutSeconds;
    public static int gpsRefreshSeconds;
    public static int sensorIntervalSeconds;
    public static int obdTimeoutSeconds;

    public static int maxSpeedLimit;
    public static int minSpeedLimit;
    
    public static int speedAlertThreshold;
    public static int rpmAlertThreshold;
    public static int temperatureAlertThreshold;
    public static int batteryAlertThreshold;
    public static int signalAlertThreshold;
    public static int fuelAlertThreshold;
    public static int accuracyThreshold;
    public static int challengeCount;
    public static int headingThreshold;
    public static int pitThreshold;
    public static int altitudeThreshold;
    public static int lapDistanceThreshold;
    public static int distanceThreshold;
    public static int timeThreshold;

    /**
     * Both arrays are built inside a branch from the threshold values held at that moment; the
     * ints are copied in, so reassigning a threshold later leaves the arrays unchanged. Only
     * products 1 and 2 put entries in them, every other known product sets both empty, and an
     * unknown id leaves both null.
     */
    public static int[] baseAlertIds;
    public static int[] allAlertIds;
    
    /**
     * Every shown branch sets 0, which selects the lap wording after the branches; an unknown id
     * also ends at 0 because that is the int default.
     */
    public static int lapMode;
    
    /**
     * Every branch assigns each of these flags and licenseTier, so their values come entirely from
     * the matched product; an unknown id leaves every flag false and licenseTier 0.
     */
    public static boolean allowsLapRecording;
    public static boolean allowsSessionSharing;
    public static boolean supportsWidgets;
    public static boolean supportsAudioCues;
    public static boolean supportsMapView;
    public static boolean supportsCloudSync;
    public static boolean supportsExport;
    public static boolean supportsSensors;
    public static boolean supportsChallenges;
    public static boolean supportsDeepLinks;
    public static boolean supportsTrips;
    public static boolean supportsLeaderboards;
    public static boolean supportsNotifications;
    public static boolean supportsVoiceFeedback;
    public static boolean supportsOfflineMode;
    public static boolean supportsAds;
    public static boolean isRestricted;
    public static int licenseTier;
    public static boolean supportsRecording;
    
    public static boolean supportsScripting;
    public static boolean supportsTestMode;
    public static boolean supportsSnapshots;
    public static boolean supportsExperimental;
    /**
     * Assigned only by products 17 and 18, both 8, and by product 22, which uses 9; all others
     * keep 0.
     */
    public static int sportId;
    
    /**
     * Product 21 assigns all six strings directly; for every other product they stay null until
     * the step after the branches fills them from lapMode.
     */
    public static String lapKey;
    public static String lapKeyPlural;
    public static String lapTitle;
    public static String lapTitlePlural;
    public static String sessionTitle;
    public static String sessionTitlePlural;

    /**
     * No product branch assigns these, so every product keeps the Java default (0, false or null).
     */
    public static boolean competitionViewsEnabled;
    public static boolean pushEnabled;
    public static boolean navigationHoverEnabled;
    public static boolean pozyxSupported;
    public static boolean noVehicleSensors;
    public static boolean reducedSensorSet;
    public static boolean useWaypoints;
    public static boolean nauticMode;
    public static boolean driverIDRequired;
    public static boolean isOnlineClient;
    public static boolean plainListBackground;
    public static boolean statusGadgetEnabled;
    public static boolean loopRecordingEnabled;
    public static boolean sensorCalibrationEnabled;
    public static boolean multiCamRemote;
    public static int operatingMode;
    public static String lappingMessage;
    public static String recordingTitle;
    public static String LOG_TAG;
    /**
     * Add-on product ids passed to AddOnsManager. No product branch gives them, so they start as
     * -1, an id that no build includes: each stays unavailable until its purchase is added.
     */
    public static int productTrim = -1;
    public static int productOnline = -1;
    public static int productTrip = -1;
    public static int productSatellites = -1;
    public static int productTimer = -1;
    public static int productClassic = -1;
    public static int productRacers = -1;
    public static int productSpeedo = -1;
    public static int productVideo = -1;
    public static int productEngine = -1;
    public static int productPerformance = -1;
    public static int productTires = -1;
    public static int productMultiCam = -1;
    public static int productSensors = -1;
    public static int productAnalytics = -1;
    public static int firstExtraProduct = -1;
    public static String firstExtraProductName;
    public static int secondExtraProduct = -1;
    public static String secondExtraProductName;
    public static int videoAddOn = -1;
    public static int SatellitesEnabled = -1;
    public static int kProductMultiOBDRequests = -1;
    /**
     * Every vehicle class bit set, for Vehicles.vehiclesTypesForClasses.
     */
    public static final int VEHICLE_CLASS_ALL = 0xFFFF;

    /**
     * Returns the flag the static block set: true for products 1, 2, 3 and 22, false for every
     * other product and for an unknown id.
     */
    public static boolean isScriptingEnabled() {
        return Defines.supportsScripting;
    }

    /**
     * Read only through the cached* methods below: the first call asks native code and later calls
     * reuse the stored answer.
     */
    private static native boolean useAllScriptedSensors();
    private static native boolean showLayoutHints();
    private static native boolean useSnapshotModel();

    /**
     * The Resolved flag is kept apart because false is a valid native answer; with only the
     * Enabled flag, a false result could not be told from not-yet-asked and the native call would
     * repeat on every call.
     */
    private static boolean allScriptedSensorsEnabled, allScriptedSensorsResolved;
    /**
     * Resolved is set only after the native result is stored, so if the native call throws,
     * nothing is cached and the next call asks native code again.
     */
    public static boolean cachedAllScriptedSensors() {
        if (!Defines.allScriptedSensorsResolved) {
            Defines.allScriptedSensorsEnabled=useAllScriptedSensors();
            Defines.allScriptedSensorsResolved=true;
        }
        return Defines.allScriptedSensorsEnabled;
    }

    /**
     * Same lazy pattern as cachedAllScriptedSensors, here for showLayoutHints.
     */
    private static boolean layoutHintsEnabled, layoutHintsResolved;
    public static boolean cachedLayoutHints() {
        if (!Defines.layoutHintsResolved) {
            Defines.layoutHintsEnabled=showLayoutHints();
            Defines.layoutHintsResolved=true;
        }
        return Defines.layoutHintsEnabled;
    }

    /**
     * Same lazy pattern as cachedAllScriptedSensors, here for useSnapshotModel.
     */
    private static boolean snapshotModelEnabled, snapshotModelResolved;
    public static boolean cachedSnapshotModel() {
        if (!Defines.snapshotModelResolved) {
            Defines.snapshotModelEnabled =useSnapshotModel();
            Defines.snapshotModelResolved =true;
        }
        return Defines.snapshotModelEnabled;
    }
    
    
    static {
        // Exactly one branch runs, chosen by buildProduct; a branch sets its product's values, and
        // any field it omits keeps its Java default or the value declared above.
        if (buildProduct==1) {
            // Product 1 offers edition index 0 and gives all three edition names text.
            editionIndex=0;
            rookieEditionName = "Rookie Edition";
            petrolheadEditionName = "Petrolhead Edition";
            grandPrixEditionName = "Grand Prix Edition";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzXVHVJFxfo4kjPJwU7eakZnTpaVSIVci5vgQFLeDPZ9NbNvNOJn0p02VMHSvs5S2cNFsHiWlDYToXjnDcbbKjb9/F33Oyz9kySZLqQrZLIeId3gQ00EQuJlxpzyDhKUecz/QSY/x5jeJp76jHUJ3bueASLxtZj//JyG7amVSzHdqiEBCfLhf6V0QGLPWXrRIGpDLqWLQPIFRWcioDNPxkAaAd7c1vaXQgjayr9gm+B7WUm4b6FIeDl0jn5YZw/LvVgn5W8WZz76SX5IRM6Leq1/ssQVsP8OWTxaCTHdXm0sXGIB5XzgGsQTVfSHoxQQ8q1YyJ+s2CAZKofBMKGuapQIDAQAB";
            appName = "LapTimer";
            // Depends on appName from the line above; reversing the two assignments would
            // concatenate the prefix with null.
            displayName = "Paddock's " + appName;
            infoTitle = "LapTimer Info";
            deepLinkHost = "laptimer";
            iconResource = 89;
            secondaryIconResource = 189;
            tertiaryIconResource = 289;

            // obdTimeoutSeconds, challengeCount and pitThreshold are 0 in this product, and the
            // zero obdTimeoutSeconds still goes into both alert arrays below.
            maxLapCount = 9999;
            gpsTimeoutSeconds = 59;
            gpsRefreshSeconds = 61;
            sensorIntervalSeconds = 62;
            obdTimeoutSeconds = 0;
            maxSpeedLimit = 9999;
            minSpeedLimit = 9999;
            speedAlertThreshold = 67;
            rpmAlertThreshold = 69;
            temperatureAlertThreshold = 74;
            batteryAlertThreshold = 80;
            signalAlertThreshold = 81;
            fuelAlertThreshold = 87;
            accuracyThreshold=94;
            challengeCount = 0;
            headingThreshold = 84;
            pitThreshold = 0;
            altitudeThreshold = 93;
            lapDistanceThreshold = 99;
            distanceThreshold = 70;
            timeThreshold = 78;

            // Captures current values: baseAlertIds becomes {59, 61, 62, 0, 67, 69, 74}, seven
            // entries, and allAlertIds repeats those and adds seven more for 14 in all, leaving
            // out maxLapCount, both speed limits, challengeCount, pitThreshold, distanceThreshold
            // and timeThreshold.
            baseAlertIds = new int[]{gpsTimeoutSeconds,gpsRefreshSeconds,sensorIntervalSeconds,obdTimeoutSeconds,speedAlertThreshold,rpmAlertThreshold,temperatureAlertThreshold};
            allAlertIds = new int[]{gpsTimeoutSeconds,gpsRefreshSeconds,sensorIntervalSeconds,obdTimeoutSeconds,speedAlertThreshold,rpmAlertThreshold,temperatureAlertThreshold,batteryAlertThreshold,signalAlertThreshold,fuelAlertThreshold,accuracyThreshold,headingThreshold,altitudeThreshold,lapDistanceThreshold};
            lapMode = 0;
            allowsLapRecording = false;
            allowsSessionSharing = true;
            supportsWidgets = true;
            supportsAudioCues = false;
            supportsMapView = true;
            supportsCloudSync = true;
            supportsExport = false;
            supportsSensors = true;
            supportsChallenges = true;
            supportsDeepLinks = true;
            supportsTrips = false;
            supportsLeaderboards = true;
            supportsNotifications = true;
            supportsVoiceFeedback = true;
            supportsOfflineMode = true;
            supportsAds = true;
            isRestricted = false;
            licenseTier = 1;
            supportsRecording = true;
            supportsScripting = true;
            supportsTestMode = false;
            supportsSnapshots = true;
            supportsExperimental = false;
        } else if (buildProduct==2) {
            // Product 2 uses edition index 1 and blanks only the first edition name.
            editionIndex=1;
            rookieEditionName = "";
            petrolheadEditionName = "Petrolhead Edition";
            grandPrixEditionName = "Grand Prix Edition";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkHgm4KkCDTIJRFab7849GVD26vUo2yUQDVVCF6wJ/8ouX+1//agrlALlyAY4ARMuAlUN4p9Ed0lFODkTJo3/ZS/v9RihXqc1kgOXS1j5W1lWYhEDQCSBlykd2ZIemMkBNCwqoP1GcdZD+8O9vMIew7rL4X/vewQ5PXNqxBg0v5hNaeP3ImRS93vgFZUPmnSRHp6DV4OhULFqROi0I+GDudkX2lbNx0AxnAv5sTcrbcvmox6K2RDaYJgHkb5y2poKMpCX+RMEly2Sm6PilSd+UH5CDqmd/vff9VYlxUYSijmPSxfTYz8KNIO7zjZMoQ8aWp7uzzqDfDqctv+fjzVqowIDAQAB";
            appName = "LapTimer";
            displayName = "Paddock's " + appName;
            infoTitle = "LapTimer Info";
            deepLinkHost = "laptimer";
            // No secondaryIconResource assignment here, so it stays 0 for this product.
            iconResource = 90;
            tertiaryIconResource = 190;

            maxLapCount = 9999;
            // The first seven thresholds are 0 in this product, and none of them enters the alert
            // arrays below.
            gpsTimeoutSeconds = 0;
            gpsRefreshSeconds = 0;
            sensorIntervalSeconds = 0;
            obdTimeoutSeconds = 0;
            maxSpeedLimit = 9999;
            minSpeedLimit = 9999;
            speedAlertThreshold = 0;
            rpmAlertThreshold = 0;
            temperatureAlertThreshold = 0;
            batteryAlertThreshold = 80;
            signalAlertThreshold = 81;
            fuelAlertThreshold = 87;
            accuracyThreshold=94;
            challengeCount = 0;
            headingThreshold = 84;
            pitThreshold = 0;
            altitudeThreshold = 93;
            lapDistanceThreshold = 99;
            distanceThreshold = 0;
            timeThreshold = 79;

            baseAlertIds = new int[]{};
            // Holds only the second half of product 1's list, so it becomes {80, 81, 87, 94, 84,
            // 93, 99} while baseAlertIds stays empty.
            allAlertIds = new int[]{batteryAlertThreshold,signalAlertThreshold,fuelAlertThreshold,accuracyThreshold,headingThreshold,altitudeThreshold,lapDistanceThreshold};
            lapMode = 0;
            allowsLapRecording = false;
            allowsSessionSharing = true;
            supportsWidgets = true;
            supportsAudioCues = false;
            supportsMapView = true;
            supportsCloudSync = true;
            supportsExport = false;
            supportsSensors = true;
            supportsChallenges = true;
            supportsDeepLinks = true;
            supportsTrips = false;
            supportsLeaderboards = true;
            supportsNotifications = true;
            supportsVoiceFeedback = true;
            supportsOfflineMode = true;
            supportsAds = true;
            isRestricted = false;
            licenseTier = 1;
            supportsRecording = true;
            supportsScripting = true;
            supportsTestMode = false;
            supportsSnapshots = true;
            supportsExperimental = false;
        } else if (buildProduct==3) {
            // Product 3 uses edition index 2, so only the third edition name has text.
            editionIndex=2;
            rookieEditionName = "";
            petrolheadEditionName = "";
            grandPrixEditionName = "Grand Prix Edition";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAojnSTiWONCyTH8BaBdVZ5b9fPn1ATnwr6nJNmrxw+JXsrAJNTAvmQHMvUxXcjtp5viWd6eMeFvEGsKS/wVRuCi5ag1guS2lKtf/MYfxmUg0lwSh3zJC/Oz0LCFBDZlVzVUX9kJlg/hjy5TbqC1sbItoEegxQee75/JjJPIUGjhdxOKxJLB0fLXgP0gagt9BEm8a9hcSRUyNb5XTW3SEM2QO1JYoWrAWnnUbE/xqYZOKMMRbqJ5QWRRhksLi2DHDHvhRH/larkp0sCta2jxLaazKSZx2WZC80r+Ec54fhXHS1McR2RDoULa02o1yfkAsNBEd/IsVK46RUvFIX4wjuTwIDAQAB";
            appName = "LapTimer";
            displayName = "Paddock's " + appName;
            infoTitle = "LapTimer Info";
            deepLinkHost = "laptimer";
            iconResource = 91;

            maxLapCount = 9999;
            gpsTimeoutSeconds = 0;
            gpsRefreshSeconds = 0;
            sensorIntervalSeconds = 0;
            obdTimeoutSeconds = 0;
            maxSpeedLimit = 9999;
            minSpeedLimit = 9999;
            speedAlertThreshold = 0;
            rpmAlertThreshold = 0;
            temperatureAlertThreshold = 0;
            batteryAlertThreshold = 0;
            signalAlertThreshold = 0;
            fuelAlertThreshold = 0;
            accuracyThreshold=0;
            challengeCount = 0;
            headingThreshold = 0;
            pitThreshold = 0;
            altitudeThreshold = 0;
            lapDistanceThreshold = 0;
            // distanceThreshold gets no assignment in this branch, so it keeps its default 0 like
            // the zeros around it.
            timeThreshold = 0;

            baseAlertIds = new int[]{};
            allAlertIds = new int[]{};
            lapMode = 0;
            allowsLapRecording = false;
            allowsSessionSharing = true;
            supportsWidgets = true;
            supportsAudioCues = false;
            supportsMapView = true;
            supportsCloudSync = true;
            supportsExport = false;
            supportsSensors = true;
            supportsChallenges = true;
            supportsDeepLinks = true;
            supportsTrips = false;
            supportsLeaderboards = true;
            supportsNotifications = true;
            supportsVoiceFeedback = true;
            supportsOfflineMode = true;
            supportsAds = true;
            isRestricted = false;
            licenseTier = 1;
            supportsRecording = true;
            supportsScripting = true;
            supportsTestMode = false;
            supportsSnapshots = true;
            supportsExperimental = false;
        } else if (buildProduct==17) {
            // Products 17 and 18 assign the same values except publicKey, appName and
            // iconResource, which is 93 here and 97 in product 18; both ids make
            // isProductEighteenOrSeventeen true.
            editionIndex=1;
            rookieEditionName = "";
            petrolheadEditionName = "";
            grandPrixEditionName = "";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvkb60ZwnkCJbH/ZqiMrrslj3T9DqVU/uBEs5Rg3tN6RIVL9Gfhu7z64/z0ghggcWZonhRR6AJmlAW9EwLYsVwBdKR9wsmqpzHz+ov9sPq03Tzg0YchvSKl8Ta3ZV7mQtdGBxsE5BS8luvSpBUrrMvmAXWVgtkw8w3IILoyw10ogTH1E/j+k/MCMs9KmVI3KOtkx9wTiVs+bOA+67BB4sFqW20mHs78FPLjDYFuBIA5MaNdUA3aVGgrL33eaNzA4yhByZJ1nMfpdYIkn2WhXs0mCiKG405YptekkM1RdU+57irXrSUqCZcUy/NQyZ5mOv6kAlwgmSlk8UwsOCyOUiOwIDAQAB";
            appName = "Lap Timer";
            displayName = "TYRECO " + appName;
            infoTitle = "Lap Timer Info";
            deepLinkHost = "laptimer";
            sportId = 8;
            iconResource = 93;

            maxLapCount = 9999;
            gpsTimeoutSeconds = 0;
            gpsRefreshSeconds = 9999;
            sensorIntervalSeconds = 0;
            obdTimeoutSeconds = 0;
            maxSpeedLimit = 9999;
            minSpeedLimit = 9999;
            speedAlertThreshold = 0;
            rpmAlertThreshold = 0;
            temperatureAlertThreshold = 0;
            batteryAlertThreshold = 9999;
            signalAlertThreshold = 0;
            fuelAlertThreshold = 0;
            accuracyThreshold=0;
            challengeCount = 0;
            headingThreshold = 9999;
            pitThreshold = 0;
            altitudeThreshold = 9999;
            lapDistanceThreshold = 9999;
            distanceThreshold = 0;
            timeThreshold = 9999;

            baseAlertIds = new int[]{};
            allAlertIds = new int[]{};
            lapMode = 0;
            allowsLapRecording = false;
            allowsSessionSharing = true;
            supportsWidgets = true;
            supportsAudioCues = false;
            supportsMapView = true;
            supportsCloudSync = true;
            supportsExport = false;
            supportsSensors = true;
            supportsChallenges = false;
            supportsDeepLinks = false;
            supportsTrips = false;
            supportsLeaderboards = false;
            supportsNotifications = true;
            supportsVoiceFeedback = true;
            supportsOfflineMode = true;
            supportsAds = true;
            isRestricted = false;
            licenseTier = 1;
            supportsRecording = true;
            supportsScripting = false;
            supportsTestMode = false;
            supportsSnapshots = true;
            supportsExperimental = false;
        } else if (buildProduct==18) {  // Eighteen.
            // Matches product 17 apart from publicKey, appName and iconResource.
            editionIndex=1;
            rookieEditionName = "";
            petrolheadEditionName = "";
            grandPrixEditionName = "";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArTaKpJdt7QrUq16iBL8dIT3iM0PhLMxuUwTjC3QLtFBngLni24YIPWAU0UeQkabpag7t2jceWu6KEEKfwb2VFHeBOac87JJvrYwJQzdzgPxG7VGrsJq5Jisx5p1XdbeacY4Gvdx0eoF9AFYil8y74cVV+qILKUkWVz4YIYQw4mhfytMeCk1PTkci2WZAC6HUK/xKlhzpcj3GKq1DD0r/UBd0qFBnMvQMFbL7dZtkDF/O9AmRVb5CoL/WwPXVJUx0S4f2CEJwAi4IBNKFzodjoyhCTHD2YIo+LBgcdHjS95yqOREcWd/dQ5VNufLmuIKudJAXN35lGv6i+qfuMIxS4QIDAQAB";
            appName = "Moto Lap Timer";
            displayName = "TYRECO " + appName;
            infoTitle = "Lap Timer Info";
            deepLinkHost = "laptimer";
            sportId = 8;
            iconResource = 97;

            maxLapCount = 9999;
            gpsTimeoutSeconds = 0;
            gpsRefreshSeconds = 9999;
            sensorIntervalSeconds = 0;
            obdTimeoutSeconds = 0;
            maxSpeedLimit = 9999;
            minSpeedLimit = 9999;
            speedAlertThreshold = 0;
            rpmAlertThreshold = 0;
            temperatureAlertThreshold = 0;
            batteryAlertThreshold = 9999;
            signalAlertThreshold = 0;
            fuelAlertThreshold = 0;
            accuracyThreshold=0;
            challengeCount = 0;
            headingThreshold = 9999;
            pitThreshold = 0;
            altitudeThreshold = 9999;
            lapDistanceThreshold = 9999;
            distanceThreshold = 0;
            timeThreshold = 9999;

            baseAlertIds = new int[]{};
            allAlertIds = new int[]{};
            lapMode = 0;
            allowsLapRecording = false;
            allowsSessionSharing = true;
            supportsWidgets = true;
            supportsAudioCues = false;
            supportsMapView = true;
            supportsCloudSync = true;
            supportsExport = false;
            supportsSensors = true;
            supportsChallenges = false;
            supportsDeepLinks = false;
            supportsTrips = false;
            supportsLeaderboards = false;
            supportsNotifications = true;
            supportsVoiceFeedback = true;
            supportsOfflineMode = true;
            supportsAds = true;
            isRestricted = false;
            licenseTier = 1;
            supportsRecording = true;
            supportsScripting = false;
            supportsTestMode = false;
            supportsSnapshots = true;
            supportsExperimental = false;
        } else if (buildProduct==11) {  // Dyno
            // Unlike products 1 to 3, 17 and 18, this branch leaves deepLinkHost and sportId
            // unassigned, turns off session sharing, cloud sync, offline mode and snapshots, and
            // sets isRestricted.
            editionIndex=1;
            rookieEditionName = "";
            petrolheadEditionName = "";
            grandPrixEditionName = "";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhaadbXmnO2mc2J+aPbnX+cJ/dqlPBa0TZjXp7qF8plVJLPpGA05QcaCLlBtzZY2YOyYp+lFj3bz2CsbyR4nK9fHjNdvf5lnW9GBelJvkrr9ydrbk8PjG85qPcxR/2Nm/RyU2GMxGkoEZOixUceLtuLfHHu5OsPlljIzmOTtzZwP3ZJSR1S0LmALexOTguL8dSOF79vRJmSWb23n4C/JyMfwBIx5055Mw0WgA+vt9afTlCr4Lh5z9KIyvcAB7RmHgIweSpBXCKc0IGUWbecjtKj+mDZhFdz3AqOrokfJWcMG99Z6GoU6fM0p+lpImf46fa66/gsWaOKD5RAcpk/jgzwIDAQAB";
            appName = "Dyno";
            displayName = "Paddock's " + appName;
            infoTitle = "Dyno Info";
            iconResource = 27;

            maxLapCount = 9999;
            gpsTimeoutSeconds = 9999;
            gpsRefreshSeconds = 9999;
            sensorIntervalSeconds = 9999;
            obdTimeoutSeconds = 9999;
            maxSpeedLimit = 9999;
            minSpeedLimit = 9999;
            speedAlertThreshold = 9999;
            rpmAlertThreshold = 0;
            temperatureAlertThreshold = 9999;
            batteryAlertThreshold = 9999;
            signalAlertThreshold = 0;
            fuelAlertThreshold = 0;
            accuracyThreshold=9999;
            challengeCount = 9999;
            headingThreshold = 9999;
            pitThreshold = 0;
            altitudeThreshold = 0;
            lapDistanceThreshold = 9999;
            distanceThreshold = 0;
            timeThreshold = 9999;

            baseAlertIds = new int[]{};
            allAlertIds = new int[]{};
            lapMode = 0;
            allowsLapRecording = false;
            allowsSessionSharing = false;
            supportsWidgets = true;
            supportsAudioCues = false;
            supportsMapView = true;
            supportsCloudSync = false;
            supportsExport = false;
            supportsSensors = true;
            supportsChallenges = false;
            supportsDeepLinks = false;
            supportsTrips = false;
            supportsLeaderboards = false;
            supportsNotifications = true;
            supportsVoiceFeedback = true;
            supportsOfflineMode = false;
            supportsAds = true;
            isRestricted = true;
            licenseTier = 1;
            supportsRecording = true;
            supportsScripting = false;
            supportsTestMode = false;
            supportsSnapshots = false;
            supportsExperimental = false;
        } else if (buildProduct==10) {  // GPS/OBD Buddy
            // The only branch with allowsLapRecording true and supportsWidgets false; it shares
            // licenseTier 4 with product 21, and every supports* flag except ads and recording is
            // false.
            editionIndex=0;
            rookieEditionName = "";
            petrolheadEditionName = "";
            grandPrixEditionName = "";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjz4To7+G8ffHjxtCRjLAj1AnsR4cJrwfAK2WQk15AkfKsnaPZPvAnCz4QJGiqXAT7Dvg+wxXHbKMPjVdSdRedT+UyfESXaMriqFiiUk6SdSd+GbVxOOi0wkHWpdUeuHB6R+NflAksYsbz3Wjv/GwFlC4kkY6iZvhxFgFxjVn/Lsu6z09ty1kJDyrrASUcGPAQLDVrFxL3dqieE1juDZw4ff7Os6psnMXmi7/95uvUMhogu3mD5Tlt7DIAr4d65QbYezCfHxDggI2wg6GPi4NjBOZVLBdfI8m1vfmhrCXH89ImTRmGZuDvCAKjGegEAen34zYuy3Y+Hlm5qI8JCS8tQIDAQAB";
            appName = "GPS/OBD Buddy";
            displayName = "Paddock's " + appName;
            infoTitle = "GPS/OBD Buddy Info";
            iconResource = 28;

            maxLapCount = 9999;
            gpsTimeoutSeconds = 9999;
            gpsRefreshSeconds = 0;
            sensorIntervalSeconds = 66;
            obdTimeoutSeconds = 9999;
            maxSpeedLimit = 9999;
            minSpeedLimit = 9999;
            speedAlertThreshold = 9999;
            rpmAlertThreshold = 9999;
            temperatureAlertThreshold = 9999;
            batteryAlertThreshold = 9999;
            signalAlertThreshold = 0;
            fuelAlertThreshold = 9999;
            accuracyThreshold=9999;
            challengeCount = 9999;
            headingThreshold = 25;
            pitThreshold = 9999;
            altitudeThreshold = 9999;
            lapDistanceThreshold = 99;
            distanceThreshold = 9999;
            timeThreshold = 9999;

            baseAlertIds = new int[]{};
            allAlertIds = new int[]{};
            lapMode = 0;
            allowsLapRecording = true;
            allowsSessionSharing = false;
            supportsWidgets = false;
            supportsAudioCues = false;
            supportsMapView = false;
            supportsCloudSync = false;
            supportsExport = false;
            supportsSensors = false;
            supportsChallenges = false;
            supportsDeepLinks = false;
            supportsTrips = false;
            supportsLeaderboards = false;
            supportsNotifications = false;
            supportsVoiceFeedback = false;
            supportsOfflineMode = false;
            supportsAds = true;
            isRestricted = false;
            licenseTier = 4;
            supportsRecording = true;
            supportsScripting = false;
            supportsTestMode = false;
            supportsSnapshots = false;
            supportsExperimental = false;
        } else if (buildProduct==21) {  // Biker
            // Product 21 is the only branch that assigns the lap and session wording itself.
            editionIndex=0;
            rookieEditionName = "";
            petrolheadEditionName = "";
            grandPrixEditionName = "";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5bmsT5M+Xr0CZyiGBXsYY67ff4hFY9JxEFIkIgx3I+Xum+Wb5D8nDaZcU/TPUL4XQR8EIleF0Bv+UfjRhWibG1is50hK4ZWe7FNRXEmOok1FngIlA3iqj0Fcg3LZW+V/ovGCpZBt65KxWsjvRMRyV98t9acEWPW4YDqrbKeJA6KnRqTdevF1PDzEiIKEZXvwEkcTkz0V4oFs0SddEGOAgp3rZFchOFio4WHry9xCsUg1KZ6YiKDypje68xBwHST6iAxLGA4IiH7Uqmtor64uZo0MQjrLtxd7/uHJTpEMXXSwyp5rYWV0Ldf0GLBBbC+GV7uYW0OzaCSocK4D3aBaXQIDAQAB";
            appName = "Biker";
            displayName = "Paddock's " + appName;
            infoTitle = "Biker Info";
            deepLinkHost = "biker";
            iconResource = 98;

            maxLapCount = 9999;
            gpsTimeoutSeconds = 9999;
            gpsRefreshSeconds = 9999;
            sensorIntervalSeconds = 9999;
            obdTimeoutSeconds = 9999;
            maxSpeedLimit = 9999;
            minSpeedLimit = 9999;
            speedAlertThreshold = 9999;
            rpmAlertThreshold = 0;
            temperatureAlertThreshold = 0;
            batteryAlertThreshold = 0;
            signalAlertThreshold = 0;
            fuelAlertThreshold = 0;
            accuracyThreshold=9999;
            challengeCount = 0;
            headingThreshold = 0;
            pitThreshold = 0;
            altitudeThreshold = 9999;
            lapDistanceThreshold = 9999;
            distanceThreshold = 9999;
            timeThreshold = 9999;

            baseAlertIds = new int[]{};
            allAlertIds = new int[]{};
            lapMode = 0;
            // Set here so that the step after the branches skips this product: it pairs recording
            // wording with a Track session title, which no lapMode value there produces, since
            // mode 1 gives Group.
            lapKey = "recording";
            lapKeyPlural = "recordings";
            lapTitle = "Recording";
            lapTitlePlural = "Recordings";
            sessionTitle = "Track";
            sessionTitlePlural = "Tracks";
            allowsLapRecording = false;
            allowsSessionSharing = true;
            supportsWidgets = true;
            supportsAudioCues = false;
            supportsMapView = true;
            supportsCloudSync = true;
            supportsExport = false;
            supportsSensors = false;
            supportsChallenges = true;
            supportsDeepLinks = true;
            supportsTrips = false;
            supportsLeaderboards = true;
            supportsNotifications = true;
            supportsVoiceFeedback = false;
            supportsOfflineMode = true;
            supportsAds = true;
            isRestricted = true;
            licenseTier = 4;
            supportsRecording = true;
            supportsScripting = false;
            supportsTestMode = false;
            supportsSnapshots = true;
            supportsExperimental = false;
        } else if (buildProduct==22) {
            // Product 22 assigns displayName as a literal equal to appName rather than a prefixed
            // concatenation.
            editionIndex=1;
            rookieEditionName = "";
            petrolheadEditionName = "";
            grandPrixEditionName = "";
            publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiNtpStC3SY9uO18G08pk+beOiOar/8GX0K0IzAlwOwgUGD3xlAh6e7EnbyTygPEpZiK/i9dKFCD9mPVsKYBa8E+s50bHJmJH/VxUOSqCGNzu3v4OnGetVH4ALeDznEdCC+cjMnVDrqod77y2zaaRtsk2yC1WzEJYVPqrcG+E1L8ntVTmJRTJOQcn9hGlgS8dCmV7Iqe0vpNZV2TRFYFXhz/dH/vQgIjmwZv07yOlUaDIzZCiIM4Hs1nSbc3mD45sL5pNcpm52ncm0TAiqM3OsiA4o/4/fEX1VsJx+q4wTLuSZyrxOs59lotUXp0n1vNCpJXnXlhtna2OPXF/sfBSsQIDAQAB";
            appName = "Go-Kart Racing Club";
            displayName = "Go-Kart Racing Club";
            infoTitle = "Go-Kart Racing Club Info";
            deepLinkHost = "laptimer";
            sportId = 9;
            iconResource = 11;

            maxLapCount = 9999;
            gpsTimeoutSeconds = 0;
            gpsRefreshSeconds = 9999;
            sensorIntervalSeconds = 9999;
            obdTimeoutSeconds = 0;
            // This is the only branch that sets both speed limits to 0; every other known product
            // uses 9999.
            maxSpeedLimit = 0;
            minSpeedLimit = 0;
            speedAlertThreshold = 0;
            rpmAlertThreshold = 0;
            temperatureAlertThreshold = 0;
            batteryAlertThreshold = 9999;
            signalAlertThreshold = 0;
            fuelAlertThreshold = 0;
            accuracyThreshold=0;
            challengeCount = 0;
            headingThreshold = 0;
            pitThreshold = 0;
            altitudeThreshold = 9999;
            lapDistanceThreshold = 9999;
            distanceThreshold = 0;
            timeThreshold = 9999;

            baseAlertIds = new int[]{};
            allAlertIds = new int[]{};
            lapMode = 0;
            allowsLapRecording = false;
            allowsSessionSharing = true;
            supportsWidgets = true;
            supportsAudioCues = false;
            supportsMapView = true;
            supportsCloudSync = true;
            supportsExport = false;
            supportsSensors = true;
            supportsChallenges = false;
            supportsDeepLinks = false;
            supportsTrips = false;
            supportsLeaderboards = true;
            supportsNotifications = true;
            supportsVoiceFeedback = true;
            supportsOfflineMode = true;
            supportsAds = true;
            isRestricted = true;
            licenseTier = 1;
            supportsRecording = true;
            supportsScripting = true;
            // Product 22 is the only branch that turns supportsTestMode on.
            supportsTestMode = true;
            supportsSnapshots = false;
            supportsExperimental = false;
        } else {
            // For an unrecognised id only publicKey is assigned, so every other field keeps its
            // default; the log call reports the id without stopping class initialization, and the
            // wording step below still runs.
            publicKey = null;
            Log.e("ERROR", "Undefined Build Product");
        }
            
        // Fallback for branches that left lapKey null, so the wording is chosen from lapMode.
        // Every shown branch except product 21 ends here with lapMode 0, and so does an unknown
        // id, giving lap/laps with Track/Tracks.
        if (lapKey==null) {
            if (lapMode== 0) {
                lapKey = "lap";
                lapKeyPlural = "laps";
                lapTitle = "Lap";
                lapTitlePlural = "Laps";
                sessionTitle = "Track";
                sessionTitlePlural = "Tracks";
            }
            else if (lapMode== 1) {
                // Modes 1 and 2 share the Group session wording and differ only in the words for a
                // single item.
                lapKey = "recording";
                lapKeyPlural = "recordings";
                lapTitle = "Recording";
                lapTitlePlural = "Recordings";
                sessionTitle = "Group";
                sessionTitlePlural = "Groups";
            } else if (lapMode== 2) {
                lapKey = "trip";
                lapKeyPlural = "trips";
                lapTitle = "Trip";
                lapTitlePlural = "Trips";
                sessionTitle = "Group";
                sessionTitlePlural = "Groups";
            }
            else {
                // Any lapMode outside 0 to 2 leaves all six strings null; the only effect here is
                // the log entry.
                Log.e("ERROR","LAPINMODEL is not defined");
            }
        }
        
        //if challenges are enabled there needs to be a deep link host
        if (Defines.challengeCount != 0 && Defines.deepLinkHost == null) {
            // Only logged: class initialization continues and deepLinkHost stays null. For product
            // 1 challengeCount is 0, so the condition is false at its first operand and
            // deepLinkHost is never read.
            Log.e("ERROR","Products supporting challenges need deep link support too!");
        }
        
    }
}

/*
 * Java face of a native client/server connection. Request methods are native and take a listener
 * interface whose onReceive signature lists the fields of the reply. Other natives register for
 * notifications, groups and tracks, send challenges or lap times, or report queue, network and
 * online-position state. Instances wrap an existing peer through CClass, because the only
 * constructor is protected.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.jnipeer.CClass;
import com.obrivik.gpslibrary.primitives.out_boolean;
import com.obrivik.gpslibrary.primitives.out_int;
import com.obrivik.gpslibrary.primitives.out_long;
import com.obrivik.gpslibrary.primitives.out_string;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.gpslibrary.utility.UUID128;

public class ClientServer extends CClass {
  protected ClientServer (long peer, boolean _retained) {
    super (peer, _retained);
  }
  /**
   * Public, static and not final, so any code can change the protocol version for every instance;
   * it starts at 7.
   */
  public static int protocolVersion = 0x07; // protocol version

  /**
   * Every request method here that takes a listener takes it as its last argument.
   */
  public interface UserDetailsReceivedListener {
    void onReceive (int csTag, UUID128 userUDID, String userName, String userStatus, String userVehicle, byte[] imageData);
  }
  public native void requestUserDetails (int userID, UUID128 userUDID, MD5Type avatarUDID, UserDetailsReceivedListener whenReceived);

  public interface TracksReceivedListener {
    void onReceive (int csTag, int trackID, boolean hasShape, int driverNum, String trackName);
  }
  public native void requestTracks (boolean byUDID, TracksReceivedListener whenReceived);
  public interface GroupListReceivedListener {
    void onReceive (int event, int groupID, int groupType, long groupCode, boolean wantsGroups);
  }
  public native void requestGroupList (GroupListReceivedListener whenReceived);
  public interface GroupDetailsReceivedListener {
    void onReceive (int csTag, int groupID, int groupType, long listCode);
  }
  public native void requestGroupDetails (int groupID, MD5Type hashValue, GroupDetailsReceivedListener whenReceived);
  public interface NotificationReceivedListener {
    void onReceive (int notificationType, String message, String URL);
  }
  /**
   * Notifications are registered with a byte array and a message ID; this method takes no
   * listener.
   */
  public native void registerForNotifications (byte[] notificationCenterString, int messageID);
  public native void registerForGroupsAndTracks (int[] groupIDs);
  public native void unregisterGroupsAndTracks ();
  public native void registerForTrack (int track);
  public interface VehicleReceivedListener {
    void onReceive (int stage, String data);
  }
  public native void requestVehicle (int forUserID, VehicleReceivedListener whenReceived);
  public interface TrackShapeReceivedListener {
    void onReceive (int csTag, int trackLength, GPSCoordinateType vertex);
  }
  public native void requestTrackShape (int forTrackID, TrackShapeReceivedListener whenReceived);
  public interface HallOfFameReceivedListener {
    void onReceive (int rank, int userID, String userName, long mark, long speed, long distance, String vehicleName, long date);
  }
  /**
   * Besides trackID, the filters are a result cap, a minimum rank and four boolean flags.
   */
  public native void requestHallOfFameForTrack (int trackID, int maxResults, int minRank, boolean onlyOfRequester, boolean onlyOfFriends, boolean includeGroups, boolean onlyWithMark, HallOfFameReceivedListener whenReceived);
  public native void sendTimeLappedAfterTheFact (int userID, int trackID, long lapTime, long lapDistance, long date);

  public interface ChallengesReceivedListener {
    void onReceive (int csTag, int trackID, int challengeID, long lapTime, long ownerCode, long challengeCode, boolean isPrivate, String ownerName, String trackName);
  }
  public native void requestChallenges (int[] openCommErrors, ChallengesReceivedListener whenReceived);
  public native  void deleteChallenge (int forChallengeID, long occurred);

  public interface ChallengeReceivedListener {
    void onReceive (int csTag, String fileNameOrMessage);
  }
  public native void loadChallenge (int fromUserID, long occurred, ChallengeReceivedListener whenReceived);

  public native void sendChallenge (int challengeID, int challengeType, String screenName, long mark100, boolean accepted);
  public native void updateUserCredentials ();

  /**
   * Static, so field names can be had without a connection instance.
   */
  public static native String VehicleCompletionFieldName (int forField);
  public interface VehicleFieldCompletionsReceivedListener {
    void onReceive (int stage, int field, String value, int count);
  }
  public native void requestVehicleFields (int recordID, int vehicleID, String make, String model, String engine, String grip, String modifications, VehicleFieldCompletionsReceivedListener whenReceived);

  public interface VehicleCertificationReceivedListener {
    void onReceive (int csTag, int vehicleID, boolean vehicleIDOriginalContributor);
  }
  public native void certifyVehicle (int certificateID, String MAC, String challenge, VehicleCertificationReceivedListener whenReceived);
  public native int numQueuedMessages ();
  public native int getNumOnlinePositions ();
  /**
   * Returns nothing; the name and time come back through the out_string and out_long holders.
   */
  public native void getOnlineTimeLapped (int index, out_string name, out_long time);
  public native int getNumOnlineTimesLapped ();
  /**
   * Results come back through the caller-supplied UUID128, out_string, GPSCoordinateType and
   * out_int rather than through a return value.
   */
  public native void getOnlinePosition (int index, UUID128 UUID, out_string name, GPSCoordinateType pos, out_int mph100);
  public native String getServerStatus ();
  public native boolean isMyPosition (int index);
  public native boolean isMyTimeLapped (int index);
  public native String getClientVolume (boolean reset);
  public native String getClientLoad (boolean reset);
  public native void sendAlertOnTrackForPosition (GPSCoordinateType position);

  public native int getNetworkStatus ();
  /**
   * The only static native among the state queries, so it can be called without an instance.
   */
  public native static boolean isOffline ();
  /**
   * The certification flag comes back through the out_boolean holder, beside the returned UUID128.
   */
  public native UUID128 getMyCertifiedUDID (out_boolean certified);

}

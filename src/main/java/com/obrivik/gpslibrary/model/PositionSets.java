/*
 * Gives Java access to a native table of position sets, each addressed by index, through JNI calls
 * for group details, status, nicknames and cached PNG checks. Three static helpers classify IDs by
 * numeric range alone, without calling native code. defaultGroupType is fixed from Defines.lapMode
 * when the class loads.
 */
package com.obrivik.gpslibrary.model;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.utility.MD5Type;
import com.obrivik.gpslibrary.utility.UUID128;

public class PositionSets extends Table {

  /**
   * Mutable static shared by all instances, starting at 0. No code in this class reads or writes
   * it.
   */
  public static int currentGroupIndex = 0;
  
  protected PositionSets(long nativePeer, boolean shouldAutoDeletePeer) {
    super(nativePeer, shouldAutoDeletePeer);
  }
  
  public native boolean canChangeGroup(int positionSetIndex);
  
  public interface ComplyToEUGDPRListener {
    void onCompletion(boolean downloaded);
  }
  /**
   * Completion is reported through the listener with a downloaded flag, not through a return
   * value.
   */
  public native void complyToEUGDPR(ComplyToEUGDPRListener complyToEUGDPRListener);
  
  public native void deleteTemporaryAndDeleted();
  public native String getGroupDescription(int positionSetIndex);
  public native String getGroupName(int positionSetIndex);
  public native int getGroupOrTrackID(int positionSetIndex);
  public native String getGroupOwner(int positionSetIndex);
  public native int getGroupPolicy(int positionSetIndex);
  public native String getNickname(int positionSetIndex);
  public native int getNumPositionSets();
  public native int getPositionSetIndexForGroupOrTrackID(int groupOrTrackIDordinal);
  public native int getPositionSetStatus(int positionSetIndex);
  public native int getPositionSetType(int positionSetIndex);
  public native boolean hasGroupPNGLoaded(int positionSetIndex, MD5Type md5ptr);
  public native boolean hasUserPNGLoaded(UUID128 userID, MD5Type md5ptr);
  public native boolean isGroupSet(int positionSetIndex);
  public native String pngPathForGroup(int tid);
  public native String pngPathForUser(UUID128 userId);
  public native void refreshGroupDetails(int groupID);
  public native void setNickname(int positionSetIndex, String nickname);
  public native void setPositionSetStatus(int positionSetIndex, int status);
  public native int validateGroupPrerequisits(int setIndex);
  
  /**
   * Computed once at class initialization: 2 when Defines.lapMode equals 2, otherwise 1.
   */
  public static final int defaultGroupType = Defines.lapMode != 2 ? 1 : 2;
  
  /**
   * These are half-open ranges. 4050 passes isGroupId and isPositionSetId but not
   * isPendingGroupId. 4150 passes isPendingGroupId and isPositionSetId only. 4500 passes only
   * isPositionSetId, and 5000 fails all three.
   */
  public static boolean isGroupId(int positionSetIndex) { return positionSetIndex >= 4000 && positionSetIndex < 4100; }
  public static boolean isPendingGroupId(int indexToCheck) { return indexToCheck >= 4100 && indexToCheck < 4200; }
  public static boolean isPositionSetId(int indexToCheck) { return indexToCheck >= 4000 && indexToCheck < 5000; }
}

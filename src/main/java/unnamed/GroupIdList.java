/*
 * Keeps an ordered vector of integer group IDs with no duplicates, where addGroupId keeps the
 * value 65535 as the last entry. reloadGroupIds rebuilds the list from the global position sets,
 * taking each set of type 4 whose status is not 4. It then appends 65535, even when the globals
 * are not initialized.
 */
package unnamed;

import android.util.Log;

import com.obrivik.gpslibrary.Globals;
import com.obrivik.gpslibrary.model.PositionSets;

import java.util.Vector;

public class GroupIdList {
    private Vector groupIds;

    public static GroupIdList create (){
        GroupIdList result = new GroupIdList();
        result.reloadGroupIds();
        return result;
    }

    public void reloadGroupIds(){
        clearGroupIds();
        if( Globals.globalsInitialized() ){
            PositionSets positionSets = Globals.getLaps().getPositionSets();
            int n = positionSets.getNumPositionSets();
            for( int i = 0; i < n; ++i ){
                if( positionSets.getPositionSetType(i) == 4 ){
                    int psetStatus = positionSets.getPositionSetStatus(i);
                    if( psetStatus != 4 ){
                        addGroupId(positionSets.getGroupOrTrackID(i));
                    }
                }
            }
        }
        addGroupId(65535);
    }

    public Vector getGroupIds() {
        return groupIds;
    }

    public int indexOfGroupId (int groupID){
        int result = groupIds.indexOf(groupID);
        // A missing ID maps to index 0 and an error log, so callers cannot tell it apart from a
        // real first entry.
        if( result == -1 ){
            result = 0;
            Log.e("ERROR","indexOfGroupID () failed to get an index");
        }
        return result;
    }

    public void clearGroupIds(){
        // Reuses the existing vector, so a reference obtained from getGroupIds stays valid and now
        // sees an empty list.
        if( groupIds != null ){
            groupIds.clear();
        }
        else {
            groupIds = new Vector(10);
        }
    }

    public int addGroupId( int groupId ){
        Integer integerID = groupId;
        if( groupIds.contains(integerID) == false ){
            if( groupId == 65535 ){
                groupIds.add(integerID);
            }
            else {
                // For example, adding 9 to [7, 65535] gives [7, 9, 65535]. When the list does not
                // end in 65535, the ID is simply appended.
                if( groupIds.size() > 0 && ((Integer)groupIds.lastElement()).intValue() == 65535 ){/*put in before last element*/
                    groupIds.insertElementAt(integerID,groupIds.size()-1);
                }
                else {
                    groupIds.add(integerID);
                }
            }
        }
        // Returns the ID's index; for a duplicate this is its existing position.
        return indexOfGroupId(groupId);
    }

    public void removeGroupId (int groupID){
        Integer groupIDInteger = groupID;
        groupIds.removeElement(groupIDInteger);
    }


    public GroupIdList(){
        clearGroupIds();
    }
}

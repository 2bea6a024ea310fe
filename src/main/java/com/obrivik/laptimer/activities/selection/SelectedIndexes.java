/*
 * A hash set of row indexes that can be passed through an Intent or Bundle. SelectionActivity
 * reads it from the "selectedIndexes" extra to turn on multi-selection and writes a mapped copy
 * back under the same key as its result. The parcel holds the count followed by each index, in the
 * set's iteration order, so insertion order is not kept.
 */
package com.obrivik.laptimer.activities.selection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Iterator;

public class SelectedIndexes extends HashSet<Integer> implements Parcelable {

	/**
	 * Android finds this static CREATOR field by reflection to rebuild the set from a parcel.
	 */
	public static final Parcelable.Creator<SelectedIndexes> CREATOR = new Parcelable.Creator<SelectedIndexes>() {

		@Override
		public SelectedIndexes createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public SelectedIndexes[] newArray(int size) {
			return createArray(size);
		}

		// Reads the leading count, then that many ints.
		public SelectedIndexes readFromParcel(Parcel in) {
			SelectedIndexes ret = new SelectedIndexes();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// Each int is boxed into the set; any repeated value would collapse into one
				// entry.
				Integer index = in.readInt();
				ret.add(index);
			}
			return ret;
		}

		public SelectedIndexes[] createArray(int size) {
			// The array's slots start as null and are filled by the caller.
			return new SelectedIndexes[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0 is the correct flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		// Writes the size, then each index as an int.
		dst.writeInt(this.size());
		Iterator iter = this.iterator();
		while(iter.hasNext()) {
			Integer index = (Integer)iter.next();
			dst.writeInt(index);
		}
	}

}

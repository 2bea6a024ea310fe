/*
 * Holds an array of integer indices addressing an item through several levels, such as section
 * then row. It is built by constructors or factories, extended by appendIndex, and read through
 * getSection, getRow and itemAt. A path whose array is null counts as having no indices.
 * appendIndex, withRowChange and the copy constructor return new objects, while fromIndices keeps
 * the caller's array.
 */
package unnamed;

import android.util.Log;

import java.util.Arrays;

// An index path for addressing a numbered index down into multiple levels
public class IndexPath {
	// Small helper getter to avoid reading past the end of the indices
	public int itemAt(int level) {
		// Reading past the end, or reading with no array, returns Integer.MAX_VALUE instead of
		// throwing. For example, getRow on a single-level path gives MAX_VALUE.
		if (indices == null || level >= indices.length) {
			return Integer.MAX_VALUE;
		} else {
			return indices[level];
		}
	}

	private int[] indices;

	public IndexPath() {
	}

	// a single index, down into one level
	public IndexPath(int singleIndex) {
		this();
		indices = new int[1];
		indices[0] = singleIndex;
	}

	public IndexPath appendIndex(int newIndex) {
		// Builds a new path one longer; this path is not changed.
		int[] newIndices = new int[getLength() + 1];
		for (int i = 0; i < getLength(); ++i) {
			newIndices[i] = indices[i];
		}
		newIndices[getLength()] = newIndex;
		IndexPath result = new IndexPath();
		result.indices = newIndices;
		return result;
	}

	public int getLength() {
		return (indices == null) ? 0 : indices.length;
	}

	public int[] getIndices() { return indices; }

	public static IndexPath fromIndices(int[] newIndexValues) {
		IndexPath newPath = new IndexPath();
		// Stores the given array itself, so later changes to that array show up in the path.
		newPath.indices = newIndexValues;
		return newPath;
	}

	// copy constructor
	public IndexPath(IndexPath other) {
		this();
		if (other.indices != null) {
			indices = new int[other.indices.length];
			for (int i = 0; i < other.indices.length; ++i) {
				indices[i] = other.indices[i];
			}
		}
	}

	// return a copy of this indexpath, with the row (n-1) plus (or minus)
	// the change value passed in
	public IndexPath withRowChange(int change) {
		// Only two-level paths are changed; any other shape is logged and copied unchanged.
		if (indices != null && indices.length == 2) {
			IndexPath newPath = new IndexPath(this);
			// Clamps the row at zero. For example, row 2 with change -5 sets change to -2, giving
			// row 0.
			if (indices[1] + change < 0) {
				// adjust to not go below zero
				change = -indices[1];
			}
			newPath.indices[1] += change;
			return newPath;
		} else {
			Log.e("ERROR", "indexPathWithRowChange applied to invalid IndexPath");
			return new IndexPath(this);
		}
	}

	public int getSection() {
		return itemAt(0);
	}

	public int getRow() {
		return itemAt(1);
	}

	public boolean hasIndices() {
		return indices != null;
	}

	public boolean isSingleLevel() {
		return indices != null && indices.length == 1;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof IndexPath) {
			IndexPath path = (IndexPath) obj;
			// Arrays.equals treats two null arrays as equal, so two empty paths are equal.
			return java.util.Arrays.equals(path.indices, indices);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(indices);
	}

	@Override
	public String toString() {
		StringBuilder indexPathString = new StringBuilder();
		indexPathString.append("IndexPath (");
		if (indices != null && indices.length >= 1) {
			indexPathString.append(indices[0]);
			for (int i = 1; i < indices.length; ++i) {
				// For example, {1, 3} prints as "IndexPath (1 - 3)".
				indexPathString.append(" - ").append(indices[i]);
			}
		}
		indexPathString.append(")");
		return indexPathString.toString();
	}

	public static IndexPath ofRowAndSection(int row, int section) {
		IndexPath result = new IndexPath();
		result.indices = new int[2];
		// The section is stored first and the row second, which is the reverse of the argument
		// order.
		result.indices[0] = section;
		result.indices[1] = row;
		return result;
	}

	public static IndexPath ofSingleRow(int row) {
		return new IndexPath(row);
	}
}

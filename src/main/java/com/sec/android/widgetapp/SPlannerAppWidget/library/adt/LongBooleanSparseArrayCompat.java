/*
 * Stores a Boolean flag for each long key in an Android LongSparseArray, which keeps keys in
 * ascending order, so callers can set, read and remove flags and collect the keys whose flag is
 * true in that order.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.adt;

import android.util.LongSparseArray;

import java.util.ArrayList;

public class LongBooleanSparseArrayCompat {

	private LongSparseArray<Boolean> mDataSet;

	public LongBooleanSparseArrayCompat() {
		mDataSet = new LongSparseArray<Boolean>(10);
	}

	public ArrayList<Long> getKeyAryListOfTrueValue() {
		ArrayList<Long> ary = new ArrayList<Long>();
		int count = size();

		for (int i = 0; i < count; i++) {
			// Unboxes each stored value, so every entry put through add must be a non-null
			// Boolean.
			if (mDataSet.valueAt(i)) {
				ary.add(mDataSet.keyAt(i));
			}
		}
		return ary;
	}

	public long[] getKeyAryOfTrueValue() {
		ArrayList<Long> ary = getKeyAryListOfTrueValue();
		long[] ids = null;

		if (ary == null) {
			return null;
		} else {
			ids = new long[ary.size()];

			for (int i = 0, count = ary.size(); i < count; i++) {
				ids[i] = ary.get(i);
			}

			return ids;
		}
	}

	public void clear() {
		mDataSet.clear();
	}

	public boolean isEmpty() {
		return mDataSet.size() == 0;
	};

	public void add(long position, Boolean data) {
		mDataSet.put(position, data);
	}

	public void remove(long position) {
		mDataSet.remove(position);
	}

	public int size() {
		return mDataSet == null ? 0 : mDataSet.size();
	}

	public boolean containValueBy(long id) {
		if (mDataSet != null) {
			return mDataSet.get(id, false);
		}
		return false;
	}

	public boolean getValue(long id) {
		// Yields false both for an absent key and for a key whose stored value is null.
		return mDataSet.get(id) == null ? false : mDataSet.get(id);
	}

	public int getCntOfTrueValue() {
        // Counts the true keys: flags {5:true, 9:false, 12:true} give [5, 12] and a count of 2.
        long[] longList=getKeyAryOfTrueValue();
        return longList == null ? 0:longList.length;
	}

	@Override
	public String toString() {
		return getKeyAryListOfTrueValue().toString();
	}
}

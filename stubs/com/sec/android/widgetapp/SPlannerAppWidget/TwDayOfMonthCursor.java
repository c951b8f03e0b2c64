/*
 * Stand-in for the vendor framework's month grid cursor: android.util.DayOfMonthCursor with the day
 * columns moved to 1..7, column 0 being the week-number column (its day is the row's first day, it is
 * never within the month). Moving the selection by row and column tells the listener. Cells dated
 * outside 1902-01-01..2036-12-31, the calendar's range, are not valid.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.util.DayOfMonthCursor;

public class TwDayOfMonthCursor {
    private static final int FIRST_DATE = 19020101, LAST_DATE = 20361231;

    public interface OnCursorMoveListener {
        void onCusorMoved();
    }

    private final DayOfMonthCursor mCursor;
    private OnCursorMoveListener mListener;

    /** month0 may run past 0..11 (it carries into the year); weekStartDay is Calendar.SUNDAY..SATURDAY. */
    public TwDayOfMonthCursor(int year, int month0, int dayOfMonth, int weekStartDay) {
        mCursor = new DayOfMonthCursor(year, month0, dayOfMonth, weekStartDay);
    }

    public void setOnCursorMoveListener(OnCursorMoveListener listener) {
        mListener = listener;
    }

    public int getYear() {
        return mCursor.getYear();
    }

    public int getMonth() {
        return mCursor.getMonth();
    }

    public int getNumberOfDaysInMonth() {
        return mCursor.getNumberOfDaysInMonth();
    }

    public int getRowOf(int day) {
        return mCursor.getRowOf(day);
    }

    public int getColumnOf(int day) {
        return mCursor.getColumnOf(day) + 1;
    }

    public int getDayAt(int row, int column) {
        return mCursor.getDayAt(row, Math.max(column, 1) - 1);
    }

    public boolean isWithinCurrentMonth(int row, int column) {
        return column >= 1 && mCursor.isWithinCurrentMonth(row, column - 1);
    }

    public boolean isSelected(int row, int column) {
        return mCursor.isSelected(row, column - 1);
    }

    public int getSelectedRow() {
        return mCursor.getSelectedRow();
    }

    public int getSelectedColumn() {
        return mCursor.getSelectedColumn() + 1;
    }

    public void setSelectedRowColumn(int row, int column) {
        mCursor.setSelectedRowColumn(row, column - 1);
        if (mListener != null) {
            mListener.onCusorMoved();
        }
    }

    public int getSelectedDayOfMonth() {
        return mCursor.getSelectedDayOfMonth();
    }

    public void setSelectedDayOfMonth(int dayOfMonth) {
        mCursor.setSelectedDayOfMonth(dayOfMonth);
    }

    /** -1, 0 or 1: the selected cell lies in the previous, this or the next month. */
    public int getSelectedMonthOffset() {
        return mCursor.getSelectedMonthOffset();
    }

    public boolean isValid(int row, int column) {
        if (row < 0 || row > 5 || column < 0 || column > 7) {
            return false;
        }
        int month = getMonth();
        if (!isWithinCurrentMonth(row, Math.max(column, 1))) {
            month += row == 0 ? -1 : 1;
        }
        int year = getYear() + Math.floorDiv(month, 12);
        int date = year * 10000 + (Math.floorMod(month, 12) + 1) * 100 + getDayAt(row, column);
        return date >= FIRST_DATE && date <= LAST_DATE;
    }
}

package com.sec.android.widgetapp.SPlannerAppWidget;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWindow;

import java.util.HashMap;
import java.util.Vector;

/**
 * Merges an event cursor and a task cursor into one sequence ordered by time. Each position's
 * source cursor and row is worked out once, on first visit, and then kept in stack.
 */
public class AgendaCursor extends AbstractWindowedCursor {
	/** The cursor that is actually used to drive the AgendaCursor */
    private Cursor mCursor;
    
	private Cursor mEvent;
	private Cursor mTask;
	/** A vector stored the cursor's status */
	private Vector<String> stack = new Vector<String>();
	private int mCount = 0;
	private int mTaskCount = 0;
	private int mCalendarCount = 0;
	/** The count of model not inited in stack */
	private int mInitRemained = 0;
	/** The timestamp of the next(includes current) task and event to be yielded */
	private long mNextTask = 0, mNextEvent = 0;
	/** The custom columns used to reside the real index in the original cursor */
	public static final Integer ID = Integer.valueOf(1000), BEGIN = Integer
			.valueOf(1001), END = Integer.valueOf(1002), TITLE = Integer
			.valueOf(1003);

	public AgendaCursor() {
		super();
		// Each value is { event column, task column }. isTask() picks element 1.
		maps.put(ID, new Integer[] { 0, 0 });
		maps.put(BEGIN, new Integer[] { 7, 10 });
		maps.put(END, new Integer[] { 8, 10 });
		maps.put(TITLE, new Integer[] { 1, 31 });
		maps.put(1007, new Integer[] { 4, 39 });
	}
	
	/**
	 * Used to hold the Cursor for calendar delegated to this AgendaCursor
	 * @param cursor
	 */
	public void setCalendarCursor(Cursor cursor) {
		if (cursor != null) {
			mPos = 0;
			mEvent = cursor;
			mEvent.moveToFirst();
			mCalendarCount = cursor.getCount();
			mCount = mCalendarCount + mTaskCount;
			// Positions interleave both sources, so adding either cursor clears the whole cache.
			stack.removeAllElements();
			stack.setSize(mCount);
			mInitRemained = mCount;
			if (mTask != null)
				mTask.moveToFirst();
			findNextCursor();
		}
	}

	/**
	 * Used to hold the Cursor for task delegated to this AgendaCursor
	 * @param cursor
	 */
	public void setTaskCursor(Cursor cursor) {
		if (cursor != null) {
			mPos = 0;
			mTask = cursor;
			mTask.moveToFirst();
			mTaskCount = cursor.getCount();
			mCount = mCalendarCount + mTaskCount;
			stack.removeAllElements();
			stack.setSize(mCount);
			mInitRemained = mCount;
			if (mEvent != null)
				mEvent.moveToFirst();
			findNextCursor();
		}
	}

	/** Store the map between custom column and real index in the event and task cursors */
	private HashMap<Integer, Integer[]> maps = new HashMap<Integer, Integer[]>();
	
	/**
	 * Used to translate custom columns to real index in original cursor
	 * @param idx The custom columns defined in this class
	 * @return The index correspond to task or event cursor, or -1 for an error
	 */
	private int getIndex(int idx) {
		int ret = -1;
		try {
			// An unmapped column makes maps.get return null, which throws. The throw ends as -1,
			// so callers fall back to the raw column index.
			ret = maps.get(idx)[isTask() ? 1 : 0];
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * For the next item is from the other cursor, you'd better see this Cursor
	 * as a 2-valued state machine to avoid future error
	 * @return
	 */
	public boolean isTask() {
		return mCursor == mTask;
	}

	// ====================Overrided Methods=========================//

	public void moveToBeforeFirst() {
		mPos = -1;
	}

	private void findNextCursor() {
		if(mTask == null && mEvent == null) { // do nothing when no cursor has set
			
		}else {
			if (mCount == 0 || (mTaskCount == 0 && mEvent != null)) {
				mCursor = mEvent;
			} else if (mCalendarCount == 0 && mTask != null) {
				mCursor = mTask;
			} else {
				if(mTask != null) 	mNextTask = mTask.getLong(mTask.getColumnIndex("utc_due_date"));
				if(mEvent != null) 	mNextEvent = mEvent.getLong(7);
				// The earlier time goes first. On equal times the event is chosen, because the
				// task is picked only when strictly earlier.
				if (mNextEvent > mNextTask) // end as soon as possible
					mCursor = mTask;
				else
					mCursor = mEvent;
				// Right after both cursors move to first, this sum is 0.
				mPos = mTask.getPosition() + mEvent.getPosition();
			}
		}
	}

	@Override
	public int getColumnIndex(String columnName) {
		return (mCursor == null) ? -1 : mCursor.getColumnIndex(columnName);
	}

	@Override
	protected void checkPosition() {
		// Positions -1 and getCount() are the before-first and after-last slots.
		if (-1 == mPos || getCount() == mPos)
			throw new CursorIndexOutOfBoundsException(mPos, getCount());
	}

	/**
	 * Values are read straight from the delegate cursors, so the window is never filled.
	 */
	@Override
	public void fillWindow(int position, CursorWindow window) {
		// Do nothing
	}

	@Override
	public int getInt(int columnIndex) {
		checkPosition();
		int index = getIndex(columnIndex);
		return mCursor.getInt((index != -1) ? index : columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		checkPosition();
		int index = getIndex(columnIndex);
		return mCursor.getLong((index != -1) ? index : columnIndex);
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// Once every position is cached, any move is replayed from stack rather than stepped
		// through the two cursors.
		if (mInitRemained == 0) {
			findCursor(newPosition);
			return true;
		}
		int gap = newPosition - oldPosition;
		int move = Math.abs(gap);
		int count = move;
		if(newPosition==0){
			moveToFirstOrLast(true);
			findNextCursor();
		    pushToStack(newPosition);
		}else{
			if (mTaskCount == 0 || mCalendarCount == 0) {
				mCursor = (mTaskCount == 0) ? mEvent : mTask;
			    mCursor.moveToPosition(mCursor.getPosition() + gap);
			    pushToStack(newPosition);
			} else {
				for (int i = 0; i < move; i++) {
					if ((gap > 0 && mCursor.isAfterLast())
							|| (gap < 0 && mCursor.isBeforeFirst())) {
						mCursor = getNextCursor();
						if (mCursor != null)
							mCursor.moveToPosition((gap > 0) ? (count - 1 + mCursor
									.getPosition()) : (-count + 1 + mCursor
									.getPosition()));
						pushToStack(newPosition);
						return true;
					}
		
					mCursor.getPosition();
					if (gap > 0) {
						mCursor.moveToNext();
					} else {
						mCursor.moveToPrevious();
					}
					count--;// 用count倒数来作为新的cursor的新位置
					// Setting an exhausted side to MAX_VALUE or MIN_VALUE makes every later
					// comparison prefer the other cursor.
					if (mCursor.isAfterLast() || mCursor.isBeforeFirst()) {
						// 避免下次move忽略这个线索
						if (isTask())
							mNextTask = (mCursor.isAfterLast()) ? Long.MAX_VALUE : Long.MIN_VALUE;
						else
							mNextEvent = (mCursor.isAfterLast()) ? Long.MAX_VALUE : Long.MIN_VALUE;
						// 切换到另一个Cursor，保持FIFO
						mCursor = getNextCursor();
						pushToStack(newPosition);
						return true;
					}
					
					if (isTask())
						mNextTask = mCursor.getLong(mCursor.getColumnIndex("utc_due_date"));
					else
						mNextEvent = mCursor.getLong(7);
					
					//if item time is greater, set cursor to greater cursor and sync
					if ((gap > 0 && 
						((mCursor == mTask && mNextTask > mNextEvent) || 
						 (mCursor == mEvent && mNextTask < mNextEvent))) || 
						(gap < 0 && 
						((mCursor == mTask && mNextTask < mNextEvent)|| 
						 (mCursor == mEvent && mNextTask > mNextEvent)))) {
						mCursor = getNextCursor();
					}
				}
				pushToStack(newPosition);
			}
		}
		return true;
	}

	@Override
	public void close() {
		super.close();
		if (mEvent != null)
			mEvent.close();
		if (mTask != null)
			mTask.close();
	}
	
	private boolean moveToFirstOrLast(boolean bFirst) {
		boolean bRst = false;
		if (mEvent != null) {
			if (bFirst)
				bRst = mEvent.moveToFirst();
			else
				bRst = mEvent.moveToLast();
		}
		if (mTask != null) {
			if (bFirst)
				bRst = mTask.moveToFirst();
			else
				bRst = mTask.moveToLast();
		}
		
		return bRst;
	}

	// =========================Utils=========================//

	/**
	 * 
	 * @return The cursor can be moved and is not the current cursor object.
	 */
	private Cursor getNextCursor() {
		// Returns the cursor other than mCursor, the only set one if just one exists, or null when
		// there are no rows.
		return (mCount == 0) ? null : (mTask == null) ? mEvent
				: (mEvent == null) ? mTask : (mCursor == mTask) ? mEvent
						: mTask;
	}
	

	private void pushToStack(int pos) {

		// Only the first visit to an in-range position is recorded. Later visits leave the entry
		// as it is.
		if (mInitRemained == 0 || pos < 0 || pos >= mCount)
			return;
		if (stack.get(pos) == null) {
			String is_done = "1";
			if(isTask()){
				// For tasks, a zero in column 10 marks the entry not done. Events are always "1".
				Long done_time = mCursor.getLong(10);
				if(done_time == null || done_time == 0){
					is_done = "0";
				}
			}
			// Entry format is "source:row:done". For example, "1:3:0" is task row 3, not done.
			stack.set(pos, ((isTask()) ? 1 : 0) + ":"
					+ mCursor.getPosition()+ ":"+is_done);
			mInitRemained--;
		}
	}

	private void findCursor(int pos) {
		String[] description = stack.get(pos).split(":");
		mCursor = (1 == Integer.parseInt(description[0])) ? mTask : mEvent;
		mCursor.moveToPosition(Integer.parseInt(description[1]));
	}

	// ===========================Gets=============================//
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public String getString(int columnIndex) {
		checkPosition();
		int index = getIndex(columnIndex);
		return mCursor.getString((index != -1) ? index : columnIndex);
	}

	@Override
	public boolean isNull(int columnIndex) {
		checkPosition();
		int index = getIndex(columnIndex);
		return mCursor.isNull((index != -1) ? index : columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		return ((mCursor == null) ? null : mCursor.getColumnNames());
	}

	@Override
	public boolean isClosed() {
		// Reports closed only when every cursor that has been set is closed.
		return (mTask == null || (mTask != null && mTask.isClosed())) && (mEvent == null || (mEvent != null && mEvent.isClosed()));
	}

}

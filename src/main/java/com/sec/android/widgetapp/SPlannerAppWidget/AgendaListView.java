/*
 * Shows an agenda list whose rows come from an AgendaWindowAdapter built in init, and turns a row
 * tap into an intent that opens the calendar app's task or event detail screen. goTo and the
 * hide-declined and notification setters pass their values straight to that adapter. A selection
 * shift keeps the first visible row at the same pixel offset. Instance state saves the adapter's
 * all-checked, before-today and per-id check flags in a SavedCheckState parcel and writes them
 * back into the adapter on restore.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

public class AgendaListView extends ListView implements AdapterView.OnItemClickListener {
    private Activity mAgendaActivity;
    AgendaWindowAdapter mWindowAdapter;
    public View mNoEventContainer;


    public AgendaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The context must be the hosting SPlannerAppWidgetActivity, because it is cast to Activity
     * for starting intents and to that class for the adapter; inflating this view in any other
     * context throws ClassCastException.
     */
    public void init(Context context) {
        mAgendaActivity = (Activity)context;
        setOnItemClickListener(this);
        setDividerHeight(1);
        setItemsCanFocus(false);
        setCacheColorHint(Color.TRANSPARENT);

        mWindowAdapter = new AgendaWindowAdapter((SPlannerAppWidgetActivity) context, this);
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength(14);
    }

    public void setNoEventContainer(View v) {
        mNoEventContainer = v;
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The tapped position is resolved through the adapter, which is handed a fresh DayAdapterInfo;
     * that info's cursor is then passed on with the event. A null event makes viewDetailItem do
     * nothing.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

    	AgendaWindowAdapter.DayAdapterInfo info =
                new AgendaWindowAdapter.DayAdapterInfo(mAgendaActivity);

        AgendaWindowAdapter.EventInfo event =
            mWindowAdapter.getEventByPosition(position, info, true);

        viewDetailItem(event, info.cursor);
        }

    public void viewDetailItem(AgendaWindowAdapter.EventInfo event,
    		AgendaCursor agendaCursor) {
    	// Tasks open with a URI on the synced-tasks table. Events open with a CalendarContract
    	// event URI plus beginTime and endTime extras, so the detail screen shows this occurrence.
    	// Both intents target the calendar app by explicit class name and start in a new task with
    	// the top cleared.
    	if (event != null) {
    		if (event.isTask) {
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setClassName("com.android.calendar",
    	                "com.android.calendar.task.TaskInfoActivity");
    			Uri uri = ContentUris.withAppendedId(Utils.SYNCHED_TASKS_CONTENT_URI, event.id);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    			mAgendaActivity.startActivity(intent);
    		} else {
    			Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id);
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			intent.setClassName("com.android.calendar",
    	                "com.android.calendar.EventInfoActivity");
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    		               | Intent.FLAG_ACTIVITY_CLEAR_TOP
                           | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    	        intent.putExtra("beginTime", event.begin);
    	        intent.putExtra("endTime", event.end);
    			mAgendaActivity.startActivity(intent);
    		}
        }
    }

    public void goTo(Time time, boolean forced) {
        mWindowAdapter.refresh(time, forced);
    }

    /**
     * Walks the children in layout order and returns the first whose locally visible rectangle has
     * a top of zero or more; it returns null when the list has no children.
     */
    public View getFirstVisibleView() {
        Rect r = new Rect();
        View v;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            v = getChildAt(i);
            v.getLocalVisibleRect(r);
            if (r.top >= 0)
                return v;
        }

        return null;
    }

    /**
     * Moves the first visible row by offset, then, when a row is selected, moves the selection by
     * the same offset again, aligned to the top.
     */
    public void shiftSelection(int offset) {
        shiftPosition(offset);
        int position = getSelectedItemPosition();
        if (position != INVALID_POSITION) {
            setSelectionFromTop(position + offset, 0);
        }
    }

    /**
     * Keeps the partial scroll of the first visible row. If 10 pixels of it are hidden above the
     * list, its visible top is 10, so it is placed at position+offset with y of -10 and stays 10
     * pixels clipped. With no children, the current selection, if there is one, is moved instead.
     */
    private void shiftPosition(int offset) {
        View child = getFirstVisibleView();
        if (child != null) {
            Rect r = new Rect();
            child.getLocalVisibleRect(r);
            int position = getPositionForView(child);
            setSelectionFromTop(position + offset, r.top > 0?-r.top:r.top);
        }else if(getSelectedItemPosition() >= 0){
            setSelection(getSelectedItemPosition() + offset);
        }
    }

    public void setHideDeclinedEvents(boolean hideDeclinedEvents) {
        mWindowAdapter.setHideDeclinedEvents(hideDeclinedEvents);
    }

	public void setNotificationMoment(boolean notificationMoment) {
		mWindowAdapter.setNotificationMoment(notificationMoment);
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clip the children to the bounds of this view
        Path path = new Path();
        // Radii of 0 make the round rect a plain rectangle covering the view's bounds.
        path.addRoundRect(
                new RectF(0, 0, this.getWidth(), this.getHeight()),
                0, 0, Path.Direction.CCW);
        // Save and restore bracket the clip so it does not carry over into later drawing on the
        // canvas. A clipPath failure is only printed, and the children are then drawn unclipped.
        canvas.save();
        try {
            canvas.clipPath(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // The booleans are stored as 1 or 0 because SavedCheckState holds them as ints.
        int tempAllChecked = mWindowAdapter.getAllChecked() ? 1 : 0;
        int tempBeforeTodayChecked = mWindowAdapter.getBeforeTodayChecked() ? 1 : 0;
        HashMap<Long, Boolean> tempCheckMaps = mWindowAdapter.getCheckIds();
        return new SavedCheckState(superState, tempAllChecked,
                tempBeforeTodayChecked, tempCheckMaps);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedCheckState built by onSaveInstanceState. A null map leaves the
        // adapter's current check ids untouched.
        SavedCheckState ss = (SavedCheckState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        mWindowAdapter.mAllChecked = ss.allChecked == 1;
        mWindowAdapter.mBeforeTodayChecked = ss.beforeTodayChecked == 1;
        if (ss.checkedIds != null) {
            mWindowAdapter.setCheckIds (ss.checkedIds);
        }
    }

    static class SavedCheckState extends BaseSavedState {
        int allChecked;
        int beforeTodayChecked;
        HashMap<Long, Boolean> checkedIds;

        SavedCheckState(Parcelable superState, int allChecked,
                int beforeTodayChecked, HashMap<Long, Boolean> ids) {
            super(superState);
            this.allChecked = allChecked;
            this.beforeTodayChecked = beforeTodayChecked;
            checkedIds = ids;
        }

        /**
         * Fields are read in the same order writeToParcel writes them: super state, allChecked,
         * beforeTodayChecked, then the map. Changing one side without the other misreads the
         * parcel.
         */
        private SavedCheckState(Parcel in) {
            super(in);
            allChecked = in.readInt();
            beforeTodayChecked = in.readInt();
            checkedIds = in.readHashMap(null);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(allChecked);
            out.writeInt(beforeTodayChecked);
            out.writeMap(checkedIds);
        }

        @Override
        public String toString() {
            return "ListView.SavedState{"
            + Integer.toHexString(System.identityHashCode(this))
            + "}";
        }

        /**
         * The framework uses this creator to rebuild the saved state from a parcel, through the
         * private Parcel constructor.
         */
        public static final Parcelable.Creator<SavedCheckState> CREATOR
                = new Parcelable.Creator<SavedCheckState>() {
            public SavedCheckState createFromParcel(Parcel in) {
                return new SavedCheckState(in);
            }

            public SavedCheckState[] newArray(int size) {
                return new SavedCheckState[size];
            }
        };
    }
}

/*
 * Builds the agenda screen inside the given activity. It inflates the layout, picks a light or
 * dark background, attaches the list's own adapter, and wires the new-event, refresh and go-today
 * buttons and the empty-view tap. setEventList reads the hide-declined and notification
 * preferences, pushes them into the list and reloads it around the current time. It runs at
 * creation, on onRefresh, and on onResume only when the hide-contact preference has changed.
 * onPause stops the adapter's image loader, and onDestroy drops the button listeners and closes
 * the adapter.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import android.app.Activity;
import android.content.ContentResolver;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class AgendaTheme implements ActivityWidgetTheme {
    private Activity mActivity;
    private AgendaListView mAgendaListView;
    private Button mNewEvent;
    private Button mGoToday;
    private Button mRefresh;
    private Time mTime;
    private TextView mNoEvent;
    private LinearLayout mMain;
    private String mThemeName;
    private boolean oldContactHide;
    /**
     * Returns false, so touches are never consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
    private ContainerView mNoEventView;
    Utils.AccountQueryHandler mAccountHandler;

    public AgendaTheme(Activity activity, String themeName) {
        mActivity = activity;
        mThemeName = themeName;
        init(activity);
    }

    private void init(Activity activity) {
        activity.setContentView(R.layout.agenda_theme);
        mMain = (LinearLayout) activity.findViewById(R.id.main);
        // Only the exact name "Agenda" gets the light background; any other name gets the dark
        // one, and a null name throws NullPointerException.
        if(mThemeName.equals("Agenda")) {
            mMain.setBackgroundResource(R.drawable.theme_agenda_background);
        }else{
            mMain.setBackgroundResource(R.drawable.theme_agenda_background_dark);
        }
        mAgendaListView = (AgendaListView) activity.findViewById(R.id.agenda_list);
        // The adapter is the one AgendaListView created in its own init, so the list is not
        // connected to it until this call.
        mAgendaListView.setAdapter(mAgendaListView.mWindowAdapter);
        mAgendaListView.setNoEventContainer(activity.findViewById(R.id.no_event_container));
        mAgendaListView.setFocusable(false);
        ContentResolver resolver = mActivity.getContentResolver();
        mAccountHandler = new Utils.AccountQueryHandler(resolver);

		// The three buttons are found through the activity after setContentView, so the ids must
		// exist in agenda_theme.
		mNewEvent = (Button) mActivity.findViewById(R.id.new_event);
        mRefresh = (Button) mActivity.findViewById(R.id.refresh);
        mGoToday = (Button) mActivity.findViewById(R.id.go_today);

        mNewEvent.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
                Time t = new Time();
                t.setToNow();
                Utils.launchEditEvent(mActivity, t);
            }
        });

        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.startCalendarMetafeedSync(mActivity, mAccountHandler);
            }
        });


        mGoToday.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
                // Jumps to the first row after any header views. It does not look up today's date
                // in the list.
                mAgendaListView.setSelectionAfterHeaderView();
            }
        });
        mNoEventView = (ContainerView) activity.findViewById(R.id.no_event_container);
        mNoEventView.setOnSingleTapUpListener(new ContainerView.onSingleTapUpListener() {
             @Override
             public void onSingleTapUp() {
                 Time t = new Time();
                 t.setToNow();
                 Utils.launchEditEvent(mActivity, t);
             }
         });
        mNoEvent = (TextView) activity.findViewById(R.id.no_event);

        // In Korean the parenthesized hint goes on its own line; in other languages it follows on
        // the same line after a space.
        if(Locale.getDefault().getLanguage().equals("ko")) {
            mNoEvent.setText(activity.getResources().getString(
                    R.string.no_event)+"\n ("+
                    activity.getResources().getString(
                    R.string.month_no_event)+")");
        } else {
            mNoEvent.setText(activity.getResources().getString(
                    R.string.no_event)+" ("+
                    activity.getResources().getString(
                    R.string.month_no_event)+")");
        }

        // This value is kept so onResume can tell whether the preference changed while the screen
        // was paused, and reload only then.
        oldContactHide = Utils.getCalendarPreferenceHideContactEvent(mActivity);

        setEventList();
    }

    @Override
    public void onPause() {
        mAgendaListView.mWindowAdapter.stopImageLoaderThread();
    }

    @Override
    public void onResume() {
        boolean contactHide = Utils.getCalendarPreferenceHideContactEvent(mActivity) ;
        if(oldContactHide != contactHide) {
            oldContactHide = contactHide;
            setEventList();
        }
    }

    @Override
    public void onRefresh() {
        setEventList();
    }

    @Override
    public void reloadCurrentDayEvents() {
    }

    private void setEventList() {
        boolean hideDeclinedEvents = Utils.getCalendarPreferenceHideDeclined(mActivity);
		boolean notificationMoment = Utils.getCalendarPreferenceNotificationMoment(mActivity);
        mTime = new Time();
        mTime.setToNow();
        mAgendaListView.setHideDeclinedEvents(hideDeclinedEvents);
		mAgendaListView.setNotificationMoment(notificationMoment);
        // The setters run before goTo, so the adapter already holds the new filter values when it
        // is refreshed to the current time, unforced.
        mAgendaListView.goTo(mTime, false);

    }

    @Override
    public void onDestroy() {
        releaseOnClickListener();
        mAgendaListView.mWindowAdapter.close();
    }

    public void releaseOnClickListener() {
        mNewEvent.setOnClickListener(null);
        mGoToday.setOnClickListener(null);
        mRefresh.setOnClickListener(null);
    }

}

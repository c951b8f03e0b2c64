/*
 * Callers queue a request with loadEventsInBackground, and the worker thread waits on the queue
 * for it. The worker takes the request together with the current generation number, queries the
 * instances provider outside the lock, and posts the delivery to mHandler. The delivery fills the
 * caller's list and runs onLoaded only if the generation has not changed since. mQueue is also the
 * monitor that guards mWorker and mGeneration; clear and stopBackgroundThread raise the generation
 * so an in-flight load is thrown away.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.sec.android.widgetapp.SPlannerAppWidget.R;
import com.sec.android.widgetapp.SPlannerAppWidget.io.EventHandler;
import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.preference.SPlannerPreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads event instances on one worker thread and hands them back on the thread that built the
 * loader. Requests may be queued before the worker starts; a newer request replaces the queued
 * ones, whose cancel callbacks are posted.
 */
public class EventLoader {
    private static final String TAG = "EventLoader";
    /**
     * Queried once per distinct sticker id in each load to look up its sticker_group.
     */
    private static final Uri STICKERS_URI = Uri.parse("content://com.android.calendar/stickers");
    /**
     * Instances come back ordered by begin, then end, then title, and the list keeps that order.
     */
    private static final String SORT_ORDER = "begin, end, title";

    private final Context mContext;
    /**
     * Bound to the looper of the thread that constructs the loader; deliveries and cancel
     * callbacks run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * After loadEventsInBackground it holds at most one request. It is also the lock and
     * wait/notify monitor for the worker, mWorker and mGeneration.
     */
    private final ArrayList<LoadRequest> mQueue = new ArrayList<LoadRequest>();
    /**
     * Null while no worker is running.
     */
    private Worker mWorker;
    /** Raised by clear and stop: results of an older generation are not delivered. */
    private int mGeneration;

    private static class LoadRequest {
        int numDays;
        ArrayList<Event> events;
        int startDay;
        Runnable onLoaded;
        Runnable onCancelled;
    }

    public EventLoader(Context context) {
        mContext = context;
    }

    /**
     * Starts the worker unless one is running.
     */
    public void startBackgroundThread() {
        // The check and the start share the lock, so two concurrent callers cannot start two
        // workers.
        synchronized (mQueue) {
            if (mWorker != null) {
                return;
            }
            mWorker = new Worker();
            mWorker.start();
        }
    }

    /**
     * Stops the worker; queued requests and undelivered results are dropped.
     */
    public void stopBackgroundThread() {
        synchronized (mQueue) {
            if (mWorker != null) {
                // The worker notices this only on its next pass through the lock; the notifyAll in
                // clear() below wakes it if it is waiting.
                mWorker.mStopped = true;
                // A new worker may be started at once while the old one finishes a load; that
                // load's result is dropped because clear() raises the generation.
                mWorker = null;
            }
            clear();
        }
    }

    /**
     * Drops queued requests and undelivered results. The loader stays usable.
     */
    public void clear() {
        synchronized (mQueue) {
            // Requests dropped here get no onCancelled; only loadEventsInBackground posts those.
            mQueue.clear();
            // Example: a worker took a request at generation 3, clear() makes it 4, and the posted
            // delivery sees 3 != 4 and leaves the caller's list untouched.
            mGeneration++;
            mQueue.notifyAll();
        }
    }

    /**
     * Fills events with the instances of numDays days from the Julian day startDay, then runs
     * onLoaded on the loader's thread.
     */
    public void loadEventsInBackground(int numDays, ArrayList<Event> events, int startDay,
            Runnable onLoaded, Runnable onCancelled) {
        LoadRequest request = new LoadRequest();
        request.numDays = numDays;
        request.events = events;
        request.startDay = startDay;
        request.onLoaded = onLoaded;
        request.onCancelled = onCancelled;
        synchronized (mQueue) {
            // Only requests still waiting are cancelled; one the worker has already taken runs to
            // delivery. Callbacks are posted rather than run while the lock is held.
            for (LoadRequest old : mQueue) {
                if (old.onCancelled != null) {
                    mHandler.post(old.onCancelled);
                }
            }
            mQueue.clear();
            mQueue.add(request);
            mQueue.notifyAll();
        }
    }

    /**
     * Named after TAG; ActivityWidgetExample.settle() looks for a thread with that name to decide
     * whether loading is still busy.
     */
    private class Worker extends Thread {
        volatile boolean mStopped;

        Worker() {
            super(TAG);
        }

        @Override
        public void run() {
            while (true) {
                final LoadRequest request;
                final int generation;
                synchronized (mQueue) {
                    // The loop re-checks after every wakeup, so spurious wakeups and notifications
                    // that leave the queue empty only send it back to waiting.
                    while (mQueue.isEmpty() && !mStopped) {
                        try {
                            mQueue.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the worker for good; mWorker still refers to it
                            // until stopBackgroundThread.
                            return;
                        }
                    }
                    if (mStopped) {
                        return;
                    }
                    request = mQueue.remove(0);
                    // Read under the same lock as the removal, so a clear() at any later point
                    // makes this request stale.
                    generation = mGeneration;
                }
                // Runs without the lock, so new requests can be queued or replace others while the
                // provider is queried.
                final ArrayList<Event> loaded = load(request);
                mHandler.post(new Runnable() {
                    public void run() {
                        synchronized (mQueue) {
                            if (generation != mGeneration) {
                                return;
                            }
                        }
                        // The caller's list is changed only on the handler thread, and its whole
                        // content is replaced by the new result.
                        request.events.clear();
                        request.events.addAll(loaded);
                        if (request.onLoaded != null) {
                            request.onLoaded.run();
                        }
                    }
                });
            }
        }
    }

    private ArrayList<Event> load(LoadRequest request) {
        ArrayList<Event> events = new ArrayList<Event>();
        // Reloads the preferences so that hideDeclinedEvent reflects the current setting.
        SPlannerPreferenceManager.fetchEntirePreference(mContext);
        ContentResolver resolver = mContext.getContentResolver();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, request.startDay);
        // The day range is inclusive: startDay 2460000 with numDays 7 queries days 2460000 through
        // 2460006.
        ContentUris.appendId(builder, request.startDay + request.numDays - 1);
        String where = null;
        if (SPlannerPreferenceManager.hideDeclinedEvent()) {
            where = CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!="
                    + CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        }
        where = Utils.getHideContactEventSelection(mContext, where);
        Cursor cursor = Utils.instancesQuery(builder, resolver, EventHandler.EVENT_PROJECTION, where,
                null, SORT_ORDER);
        // With no cursor, an empty list is delivered and onLoaded still runs.
        if (cursor == null) {
            return events;
        }
        // Per-load cache, so each distinct sticker id costs one stickers query however many events
        // share it.
        HashMap<Long, Long> stickerGroups = new HashMap<Long, Long>();
        try {
            while (cursor.moveToNext()) {
                Event e = new Event();
                // A column missing from the projection throws IllegalArgumentException; the
                // finally block still closes the cursor.
                e.id = cursor.getLong(cursor.getColumnIndexOrThrow("event_id"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                // Both null and empty titles get the no-title label.
                e.title = TextUtils.isEmpty(title) ? mContext.getString(R.string.no_title_label) : title;
                e.allDay = cursor.getInt(cursor.getColumnIndexOrThrow("allDay")) != 0;
                e.color = cursor.getInt(cursor.getColumnIndexOrThrow("displayColor"));
                e.startMillis = cursor.getLong(cursor.getColumnIndexOrThrow("begin"));
                e.endMillis = cursor.getLong(cursor.getColumnIndexOrThrow("end"));
                e.startDay = cursor.getInt(cursor.getColumnIndexOrThrow("startDay"));
                e.endDay = cursor.getInt(cursor.getColumnIndexOrThrow("endDay"));
                e.hasAlarm = cursor.getInt(cursor.getColumnIndexOrThrow("hasAlarm")) != 0;
                e.selfAttendeeStatus = cursor.getInt(cursor.getColumnIndexOrThrow("selfAttendeeStatus"));
                e.timezone = cursor.getString(cursor.getColumnIndexOrThrow("eventTimezone"));
                e.accountType = cursor.getString(cursor.getColumnIndexOrThrow("account_type"));
                e.stickerType = cursor.getLong(cursor.getColumnIndexOrThrow("sticker_type"));
                if (EventHandler.hasSticker(e)) {
                    if (!stickerGroups.containsKey(e.stickerType)) {
                        stickerGroups.put(e.stickerType, queryStickerGroup(resolver, e.stickerType));
                    }
                    // Never null here, because queryStickerGroup returns 0 rather than null when
                    // there is no row.
                    e.stickerGroup = stickerGroups.get(e.stickerType);
                }
                events.add(e);
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * 0 when the sticker row is missing.
     */
    private static long queryStickerGroup(ContentResolver resolver, long stickerType) {
        Cursor cursor = resolver.query(STICKERS_URI, new String[] { "sticker_group" }, "_id=?",
                new String[] { String.valueOf(stickerType) }, null);
        if (cursor == null) {
            return 0;
        }
        try {
            // Takes the first matching row only, or 0 when none matches.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}

package com.sec.android.widgetapp.SPlannerAppWidget.io;

import com.sec.android.widgetapp.SPlannerAppWidget.io.model.Event;
import com.sec.android.widgetapp.SPlannerAppWidget.utils.Utils;

/**
 * The Instances columns the widgets read, and the questions they ask of an Event.
 */
public class EventHandler {
    /**
     * The last column, dispAllday, is 1 for all-day events and for events of 24 hours or more;
     * selections may name it.
     */
    public static final String[] EVENT_PROJECTION = {
            "event_id",
            "title",
            "allDay",
            "displayColor",
            "begin",
            "end",
            "startDay",
            "endDay",
            "hasAlarm",
            "selfAttendeeStatus",
            "eventTimezone",
            "account_type",
            "sticker_type",
            "(allDay=1 OR end-begin>=86400000) AS dispAllday"
    };

    private static final long BACKGROUND_STICKER_GROUP = 10;

    public static boolean isFacebook(Event event) {
        return Utils.IAccountTypeConstants.ACCOUNT_TYPE_FACEBOOK.equals(event.accountType)
                || Utils.IAccountTypeConstants.ICSUP_ACCOUNT_TYPE_FACEBOOK.equals(event.accountType);
    }

    public static boolean hasSticker(Event event) {
        return event.stickerType > 0;
    }

    public static boolean isBackgroundSticker(Event event) {
        return event.stickerGroup == BACKGROUND_STICKER_GROUP;
    }
}

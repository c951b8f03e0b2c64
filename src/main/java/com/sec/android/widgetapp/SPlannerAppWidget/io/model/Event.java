package com.sec.android.widgetapp.SPlannerAppWidget.io.model;

/**
 * One event instance as the widgets draw it, filled by EventLoader from a row of
 * EventHandler.EVENT_PROJECTION. Days are Julian days, times epoch milliseconds.
 */
public class Event {
    public long id;
    public int color;
    public CharSequence title;
    public boolean allDay;
    public int startDay;
    public int endDay;
    public long startMillis;
    public long endMillis;
    public boolean hasAlarm;
    public int selfAttendeeStatus;
    /** Row id in the stickers table; 0 or below means no sticker. */
    public long stickerType;
    /** 1-based sticker group; EventHandler.isBackgroundSticker tells the background group. */
    public long stickerGroup;
    public String timezone;
    /** Account type of the event's calendar, read by EventHandler.isFacebook. */
    public String accountType;
}

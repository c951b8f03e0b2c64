/*
 * Holds string constants that name the tables and columns of extra calendar storage, plus defaults
 * for the local calendar. Each nested class groups one table's TABLE name with its column names,
 * and those implementing BaseColumns also inherit the standard _ID and _COUNT column names. Many
 * tables share the "event_id" column name, so their rows can be matched to an event by the same
 * key. There are no methods or mutable fields; apart from the color, every field is a compile-time
 * constant.
 */
package com.android.calendar;

import android.graphics.Color;
import android.provider.BaseColumns;

public final class CalendarContractSec {

    /**
     * Rows tie a photo value to an event through EVENT_ID.
     */
    public static final class Facebooks implements BaseColumns {
        public static final String PHOTO = "photo";
        public static final String EVENT_ID = "event_id";
        public static final String TABLE = "Facebooks";
    }

    /**
     * Both FILEPATH and IMAGEPATH are stored, so one note row can point at two separate files.
     */
    public static final class Notes implements BaseColumns {
        public static final String EVENT_ID = "event_id";
        public static final String EVENT_TYPE = "event_type";
        public static final String FILEPATH = "filepath";
        public static final String IMAGEPATH = "imagepath";
        public static final String DATE = "date";
        public static final String PAGE_NO = "page_no";
        public static final String LOCKED = "locked";
        public static final String TABLE = "Notes";
    }

    public static final class Images implements BaseColumns {
        public static final String EVENT_ID = "event_id";
        public static final String EVENT_TYPE = "event_type";
        public static final String FILEPATH = "filepath";
        public static final String TABLE = "Images";
    }

    public static final class Maps implements BaseColumns {
        public static final String MAP = "map";
        public static final String EVENT_ID = "event_id";
        public static final String TABLE = "Maps";
    }

    /**
     * Keyed by DATE and MEMO_ID rather than EVENT_ID, unlike the other per-event tables here.
     */
    public static final class QSMemos implements BaseColumns {
        public static final String DATE = "date";
        public static final String MEMO_ID = "memo_id";
        public static final String MEMO_TEXT = "memo_text";
        public static final String TABLE = "QSMemos";
    }

    public static final class Memos implements BaseColumns {
        public static final String EVENT_ID = "event_id";
        public static final String EVENT_TYPE = "event_type";
        public static final String MEMO_ID = "memo_id";
        public static final String TABLE = "Memos";
    }

    public static final class Stickers implements BaseColumns {
        public static final String STICKERGROUP = "sticker_group";
        public static final String NAME = "sticker_name";
        public static final String FILEPATH = "filepath";
        public static final String DOWNLOADED = "downloaded";
        public static final String RECENTLY = "recently";
        /**
         * Column names are matched exactly, so the camel-case "packageId" must not be written as
         * "package_id".
         */
        public static final String PACKAGEID = "packageId";

        public static final String[] STICKER_GROUPS = {
                "Event", "Highlight", "Activity", "Emotion", "Food", "Leisure",
                "Nature", "Objects", "People", "Background", "Anniversary", "Emphasize", "Life",
                "Person"
        };
        public static final String[] STICKER_GROUPS_UPG = {
                "Event", "Highlight", "Todo", "Appointment", "SportsLeisure",
                "Common", "Activity", "Emotion", "Food", "Leisure",
                "Nature", "Objects", "People", "Background"
        };
        public static final String TABLE = "Stickers";
    }

    /**
     * Has no TABLE constant, so these names are used as extra columns on a table named elsewhere.
     */
    public static class EventsSec {
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String CONTACT_EVENT_TYPE = "contactEventType";
        public static final String FACEBOOK_OWNER = "facebook_owner";
        public static final String FACEBOOK_SERVICE_PROVIDER = "facebook_service_provider";
        public static final String FACEBOOK_PHOTO_URL = "facebook_photo_url";
        public static final String FACEBOOK_MEM_COUNT = "facebook_mem_count";
        public static final String FACEBOOK_HOSTNAME = "facebook_hostname";
        public static final String FACEBOOK_SCHEDULE_ID = "facebook_schedule_id";
        public static final String FACEBOOK_POST_TIME = "facebook_post_time";
        public static final String FACEBOOK_EVENT_TYPE = "facebook_event_type";
        public static final String CONTACT_ID = "contact_id";
        public static final String CONTACT_DATA_ID = "contact_data_id";
        public static final String CONTACT_ACCOUNT_TYPE = "contact_account_type";
        public static final String AVAILABILITY_STATUS = "availabilityStatus";
        /**
         * The stored name is "sticker_ename", not Stickers.NAME's "sticker_name", so the two
         * constants are not interchangeable.
         */
        public static final String STICKER_NAME = "sticker_ename";
        public static final String STICKER_TYPE = "sticker_type";
    }

    public static class CalendarsSec {
        public static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";
        public static final String MY_CALENDAR = "My calendar";
        /**
         * Color.rgb sets alpha to 0xFF, so this is 0xFF04B5FF. Because it is a method call and not
         * a constant expression, the value is set when the class loads and is not inlined into
         * callers.
         */
        public static final int MY_CALENDAR_COLOR = Color.rgb(0x04, 0xb5, 0xff);
        /**
         * As a compile-time int constant this is copied into calling classes, so changing it means
         * recompiling them.
         */
        public static final int MY_CALENDAR_ID = 1;
    }

}

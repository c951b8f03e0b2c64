/*
 * Seeds two calendar rows for account a, one for b and a task account for b, then starts the
 * calendar metafeed sync through the account query handler. It waits for the asynchronous queries
 * to reach b's sync statuses and checks the refresh toast. Each account and authority pair that
 * has data must get exactly one manual request, and a must get no tasks sync.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

import static com.sec.android.widgetapp.SPlannerAppWidget.CalendarTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    @Test
    public void oneManualSyncPerCalendarAndTaskAccount() {
        Context context = RuntimeEnvironment.getApplication();
        calendarProvider();
        insert("calendars", "account_name", "a@example.com", "account_type", "com.google");
        insert("calendars", "account_name", "b@example.com", "account_type", "com.android.exchange");
        // A duplicate of the first row; it must still lead to a single calendar sync for a.
        insert("calendars", "account_name", "a@example.com", "account_type", "com.google");
        insert("TasksAccounts", "_sync_account", "b@example.com", "_sync_account_type", "com.android.exchange");
        Account a = new Account("a@example.com", "com.google");
        Account b = new Account("b@example.com", "com.android.exchange");

        Utils.startCalendarMetafeedSync(context, new Utils.AccountQueryHandler(context.getContentResolver()));
        // The sync requests are issued from asynchronous query callbacks, so the test polls until
        // b's two statuses exist.
        waitFor(() -> ShadowContentResolver.getStatus(b, "com.android.calendar") != null
                && ShadowContentResolver.getStatus(b, "tasks") != null);

        assertEquals(context.getString(R.string.refresh), ShadowToast.getTextOfLatestToast());
        for (ShadowContentResolver.Status status : new ShadowContentResolver.Status[] {
                ShadowContentResolver.getStatus(a, "com.android.calendar"),
                ShadowContentResolver.getStatus(b, "com.android.calendar"),
                ShadowContentResolver.getStatus(b, "tasks") }) {
            // Exactly one request each, which also shows that the duplicate calendar row for a was
            // collapsed.
            assertEquals(1, status.syncRequests);
            assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        }
        // There is no TasksAccounts row for a, so no tasks status is ever created for it.
        assertEquals(null, ShadowContentResolver.getStatus(a, "tasks"));
    }
}

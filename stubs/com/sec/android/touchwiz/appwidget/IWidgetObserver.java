/*
 * Stand-in for the vendor launcher's widget observer: the launcher tells an activity widget that its
 * page was hidden or shown again.
 */
package com.sec.android.touchwiz.appwidget;

public interface IWidgetObserver {
    void fireOnPause();

    void fireOnResume();
}

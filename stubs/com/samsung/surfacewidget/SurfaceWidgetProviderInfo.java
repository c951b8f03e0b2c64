/*
 * Stand-in for the launcher surface-widget framework's provider info: what the launcher knows of one
 * placed widget instance, here only its theme name.
 */
package com.samsung.surfacewidget;

public class SurfaceWidgetProviderInfo {
    private final String mThemeName;

    public SurfaceWidgetProviderInfo(String themeName) {
        mThemeName = themeName;
    }

    public String getThemeName() {
        return mThemeName;
    }
}

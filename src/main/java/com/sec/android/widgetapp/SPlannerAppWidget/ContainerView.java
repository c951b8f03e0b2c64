package com.sec.android.widgetapp.SPlannerAppWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The empty-list area of the Agenda and Days themes: a single tap on it is handed to its listener,
 * which opens the event editor.
 */
public class ContainerView extends LinearLayout {

    public interface onSingleTapUpListener {
        void onSingleTapUp();
    }

    private onSingleTapUpListener mListener;
    private final GestureDetector mGestureDetector;

    public ContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Accepting the down is what lets the rest of the gesture reach this view.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null) {
                    mListener.onSingleTapUp();
                }
                return true;
            }
        });
    }

    public void setOnSingleTapUpListener(onSingleTapUpListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}

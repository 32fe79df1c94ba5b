/*
 * Registers itself as its own SeekBar listener and passes events on to one
 * OnProgressChangedListener, giving the integer progress as the float value too. When the thumb is
 * released, getProgressOnActionUp runs first and then getProgressOnFinally with fromUser set to
 * true. Changes made in code only reach onProgressChanged.
 */
package com.example.hc01;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar whose progress is the temperature in degrees. It reports moves, the release of the
 * thumb, and the value it finally rests on.
 */
public class SignSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnProgressChangedListener {
        void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private OnProgressChangedListener mListener;

    public SignSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If the change listener is replaced from outside, events are no longer passed on.
        setOnSeekBarChangeListener(this);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With no listener set, changes are dropped.
        if (mListener != null)
            mListener.onProgressChanged(this, progress, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mListener != null) {
            mListener.getProgressOnActionUp(this, getProgress(), getProgress());
            mListener.getProgressOnFinally(this, getProgress(), getProgress(), true);
        }
    }
}

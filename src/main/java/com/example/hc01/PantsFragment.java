/*
 * Controls a two-heater panel with two heater toggles, six timer toggles, temperature and timer
 * enable toggles and a seek bar for the target temperature. User taps become messages posted to
 * MainActivity, and device state coming back is applied to the widgets. Every programmatic widget
 * change runs with updateBusy set, so the checked-change and seek bar listeners ignore it. A user
 * touch sets touchBusy, which a 200 ms Handler tick clears about two seconds later; meanwhile
 * updateState drops incoming state so it cannot overwrite the user's input. The heater bits also
 * start and stop animations in a MultiGradual view.
 */
package com.example.hc01;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;

/**
 * Serves as the checked-change listener for all ten toggle buttons; onCheckedChanged tells them
 * apart by view id.
 */
public class PantsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = PantsFragment.class.getSimpleName();
    private Context mContext;
    private MainActivity mainActivity;

    ToggleButton btHeat1, btHeat2;
    ToggleButton btTime1, btTime2, btTime3, btTime4, btTime5, btTime6;
    ToggleButton ibtTempEn, ibtTimeEn;
    TextView tvTempSelected;
    ImageView ivTempRect;
    SignSeekBar seekBar;
    MultiGradual mgPants;
    private Handler RefreshHandler;

    /**
     * Bit 0x01 is heater 1 and bit 0x02 is heater 2. setHeaterSingle never lets a user tap clear
     * the last bit, but updateHeater stores whatever mask it is given, including 0 at start.
     */
    private int heatMask = 0;

    /**
     * Indexed by the heater id passed to setHeaterSingle: id 0 selects 0x01 for btHeat1 and id 1
     * selects 0x02 for btHeat2.
     */
    final static int[] heatMaskTbl = {
        0x01, 0x02, 0x04, 0x08
    };

    /**
     * While false, releasing the seek bar posts nothing, and setTemperatureEnable or
     * updateTemperature keep the seek bar and heater buttons disabled.
     */
    private boolean tempEnable = false;
    private boolean timeEnable = false;
    /**
     * Values sent with MSG_PANTS_SET_TIME, indexed by the selected time button: 15, 30, 45, 60, 90
     * and 120 in decimal.
     */
    final int timeValuesTbl[] =
            { 0x0f, 0x1e, 0x2d, 0x3c, 0x5a, 0x78 };

    /**
     * Index 0..5 into timeValuesTbl and into btTime1..btTime6.
     */
    private int timeSelected = 0;
    /**
     * Last device temperature shown in the activity; the temperature-enable tap reuses it to
     * redraw the reading at once.
     */
    private int tempDeviceCurr = 35;

    /**
     * Runs on the Handler every 200 ms, driving both the touch countdown and the MultiGradual
     * animation frames.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs even while the fragment is hidden, so a touch window still expires.
            touchTickHandler();
            if( isVisible() ) {
                mgPants.refreshRunnable();
            }
            // Re-posting itself keeps the tick going until onDestroyView removes the callback.
            RefreshHandler.postDelayed( this, 200 );
        }
    };

    /**
     * The values go into plain fields, not the arguments Bundle; onAttach sets mainActivity again
     * from the host context.
     */
    public static PantsFragment newInstance(MainActivity mainActivity, Context mContext) {
        PantsFragment pf = new PantsFragment();
        pf.mainActivity = mainActivity;
        pf.mContext = mContext;
        return pf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, otherwise this cast throws ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pants, container, false);

        btHeat1 = view.findViewById(R.id.btHeat1);
        btHeat1.setOnCheckedChangeListener(this);
        btHeat2 = view.findViewById(R.id.btHeat2);
        btHeat2.setOnCheckedChangeListener(this);

        btTime1 = view.findViewById(R.id.btTime1);
        btTime1.setOnCheckedChangeListener(this);
        btTime2 = view.findViewById(R.id.btTime2);
        btTime2.setOnCheckedChangeListener(this);
        btTime3 = view.findViewById(R.id.btTime3);
        btTime3.setOnCheckedChangeListener(this);
        btTime4 = view.findViewById(R.id.btTime4);
        btTime4.setOnCheckedChangeListener(this);
        btTime5 = view.findViewById(R.id.btTime5);
        btTime5.setOnCheckedChangeListener(this);
        btTime6 = view.findViewById(R.id.btTime6);
        btTime6.setOnCheckedChangeListener(this);

        ibtTempEn = view.findViewById(R.id.ibtTempEn);
        ibtTempEn.setOnCheckedChangeListener(this);
        ibtTimeEn = view.findViewById(R.id.ibtTimeEn);
        ibtTimeEn.setOnCheckedChangeListener(this);

        tvTempSelected = view.findViewById(R.id.tv_tempSelected);
        ivTempRect = view.findViewById(R.id.ivTempRect);

        seekBar = view.findViewById(R.id.seekBar);
        seekBar.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Programmatic moves run with updateBusy set and don't count as a touch, but the
                // label follows every change either way.
                if( !updateBusy ) {
                    resetTouchTick();
                }
                updateTempString();
            }

            @Override
            public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
                if( !updateBusy ) {
                    resetTouchTick();
                    updateTempString();
                    // Posts only while temperature is enabled, so the first argument is then
                    // always 1 and the second is the released progress as the target, e.g. 60 for
                    // a release at 60.
                    if( tempEnable ) {
                        mainActivity.postMessage(MainActivity.MSG_PANTS_SET_TEMP,
                                tempEnable ? 1 : 0 /*switchOn or Off*/, progress /*Temperature*/, null);
                    }
                }
            }

            @Override
            public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
                    resetTouchTick();
                }
                // Returning false leaves the event to the seek bar's own handling; this only marks
                // a touch at finger down.
                return false;
            }
        });

        // Three images placed by fractional coordinates; setAnimate later starts and stops
        // animation indexes 0 to 2.
        mgPants = view.findViewById(R.id.mg_pants);
        mgPants.addImage(0.1f, 0.02f, 0.8f, 0.25f, R.drawable.pant_h1);
        mgPants.addImage(0.025f, 0.44f, 0.44f, 0.25f, R.drawable.pant_h2);
        mgPants.addImage(0.525f, 0.44f, 0.44f, 0.25f, R.drawable.pant_h3);

        // Created with no Looper argument, so it binds to the thread running onCreateView and the
        // tick runs there.
        RefreshHandler = new Handler();
        RefreshHandler.postDelayed( refreshRunnable, 200 );

        // Starts with heaters off, temperature disabled at 35, timer off on slot 0 and the device
        // reading hidden. These calls hold updateBusy, so the listeners registered above post
        // nothing.
        updateHeater( 0, true );
        updateAnimates(false, heatMask);
        updateTemperature(false, 35, true);
        updateTime(false, 0, true);
        updateCurrentTemperature(false, 35);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Without this the runnable would keep rescheduling itself and refreshing mgPants after
        // the view is gone.
        RefreshHandler.removeCallbacks(refreshRunnable);
        super.onDestroyView();
    }

    /**
     * Position 1 (heater bit 0x01) starts or stops animations 1 and 2 together, using the state of
     * animation 1 as the guard; position 2 (bit 0x02) drives animation 0. Any other position does
     * nothing.
     */
    private void setAnimate( int position, boolean enable ) {
        switch( position ) {
            case 1:
                if( enable ) {
                    if (!mgPants.isAnimateStart(1)) {
                        mgPants.startAnimate(1);
                        mgPants.startAnimate(2);
                    }
                } else {
                    if (mgPants.isAnimateStart(1)) {
                        mgPants.stopAnimate(1);
                        mgPants.stopAnimate(2);
                    }
                }
                break;
            case 2:
                if( enable ) {
                    if (!mgPants.isAnimateStart(0)) {
                        mgPants.startAnimate(0);
                    }
                } else {
                    if (mgPants.isAnimateStart(0)) {
                        mgPants.stopAnimate(0);
                    }
                }
                break;
        }

    }

    /**
     * Shows the seek bar progress as whole degrees, e.g. progress 65 gives "65℃".
     */
    public void updateTempString() {
        String tempStr = String.format("%d℃", seekBar.getProgress());
        tvTempSelected.setText(tempStr);
    }

    /**
     * A plain flag, not a counter: each widget-changing method sets it true and then false, so a
     * nested call that clears it also ends suppression for its caller.
     */
    private boolean updateBusy = false;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Programmatic setChecked calls land here while updateBusy is set and are dropped, which
        // keeps SetTime and setHeaterSingle from re-entering themselves.
        if( updateBusy ) {
            return;
        }
        // Any user tap counts as a touch and holds off remote state for about two seconds.
        resetTouchTick();
        int id = buttonView.getId();
        switch( id ) {
            case R.id.btHeat1:
                setHeaterSingle(0, isChecked);
                break;
            case R.id.btHeat2:
                setHeaterSingle(1, isChecked);
                break;
            case R.id.btTime1:
                SetTime( timeEnable, 0);
                break;
            case R.id.btTime2:
                SetTime( timeEnable, 1);
                break;
            case R.id.btTime3:
                SetTime( timeEnable, 2);
                break;
            case R.id.btTime4:
                SetTime( timeEnable, 3);
                break;
            case R.id.btTime5:
                SetTime( timeEnable, 4);
                break;
            case R.id.btTime6:
                SetTime( timeEnable, 5);
                break;
            case R.id.ibtTempEn:
                // Turning temperature on starts at 65 with both heaters (0x03). Turning it off
                // puts the seek bar at 35, switches timing off on slot 0 and keeps the heater
                // mask. The full state then goes out in a single MSG_PANTS_SET_ALL message.
                int temp = 35;
                if( isChecked ) {
                    temp = 65;
                    heatMask = 0x03;
                } else {
                    timeEnable = false;
                    timeSelected = 0;
                    updateTime( timeEnable, timeSelected, true);
                }
                // The buttons follow heatMask, but when temperature is turned off updateAnimates
                // stops both animations even though the mask is kept.
                updateHeater( heatMask, true );
                updateAnimates( isChecked, heatMask );
                setTemperatureEnable( isChecked );
                // Uses tempDeviceCurr, the last reading seen, because no fresh device value is at
                // hand.
                updateCurrentTemperature(isChecked, tempDeviceCurr);
                // With updateBusy set, this move neither restarts the countdown nor posts
                // MSG_PANTS_SET_TEMP.
                setSeekBarEnable(temp);
                // timeSet carries the table value, not the slot index, e.g. slot 0 gives 0x0f.
                DEVICE_STATE state = new DEVICE_STATE();
                state.tempEn = isChecked;
                state.tempSet = temp;
                state.timeEn = timeEnable;
                state.timeSet = timeValuesTbl[timeSelected];
                state.heaterMask = heatMask;
                mainActivity.postMessage(MainActivity.MSG_PANTS_SET_ALL, 0, 0, state);
                break;
            // Enabling the timer always restarts on slot 0; disabling keeps the slot, and SetTime
            // then unchecks all six buttons and posts off with that slot's value.
            case R.id.ibtTimeEn:
                timeEnable = isChecked;
                if( timeEnable ) {
                    timeSelected = 0;
                }
                // setTimeButtonsEnable does not set updateBusy itself, so the caller wraps it.
                updateBusy = true;
                setTimeButtonsEnable( isChecked );
                updateBusy = false;
                SetTime( timeEnable, timeSelected);
                break;
        }
    }

    /**
     * Syncs both heater buttons and animations to bits 0x01 and 0x02 of the given mask, calling
     * setChecked only when a button differs. Higher bits are stored but not read here.
     */
    public void updateHeater( int heatMask, boolean update ) {
        this.heatMask = heatMask;
        updateBusy = true;
        if( (this.heatMask & 0x01) == 0x01) {
            if( !btHeat1.isChecked() ) {
                btHeat1.setChecked(true);
            }
            setAnimate(1, true);
        } else {
            if( btHeat1.isChecked() ) {
                btHeat1.setChecked(false);
            }
            setAnimate(1, false);
        }
        if( (this.heatMask & 0x02) == 0x02) {
            if( !btHeat2.isChecked() ) {
                btHeat2.setChecked(true);
            }
            setAnimate(2, true);
        } else {
            if( btHeat2.isChecked() ) {
                btHeat2.setChecked(false);
            }
            setAnimate(2, false);
        }
        updateBusy = false;
    }

    /**
     * Keeps at least one heater bit set. Example: mask 0x03 with heater 1 unchecked gives 0x02,
     * which is stored and posted with MSG_PANTS_SET_HEATER. Mask 0x02 with heater 1 unchecked
     * gives 0x00, so the mask stays, the button is re-checked and nothing is posted.
     */
    public void setHeaterSingle( int id, boolean isChecked ) {
        updateBusy = true;
        int heaterMask = this.heatMask;
        if( isChecked ) {
            heaterMask |= heatMaskTbl[id];
        } else {
            heaterMask &= ~heatMaskTbl[id];
        }
        if( heaterMask > 0 ) {
            this.heatMask = heaterMask;
            // Only the tapped heater's button and animation are redrawn, read back from the stored
            // bit.
            switch (id) {
                case 0:
                    if ((this.heatMask & heatMaskTbl[id]) == heatMaskTbl[id]) {
                        btHeat1.setChecked(true);
                        setAnimate(1, true);
                    } else {
                        btHeat1.setChecked(false);
                        setAnimate(1, false);
                    }
                    break;
                case 1:
                    if ((this.heatMask & heatMaskTbl[id]) == heatMaskTbl[id]) {
                        btHeat2.setChecked(true);
                        setAnimate(2, true);
                    } else {
                        btHeat2.setChecked(false);
                        setAnimate(2, false);
                    }
                    break;
            }
            // The new mask goes as the first argument, e.g. 0x02 after heater 1 is cleared from
            // 0x03.
            mainActivity.postMessage(MainActivity.MSG_PANTS_SET_HEATER, heaterMask, 0, null );
        } else {
            // At least one heater stays on: re-check the button that was cleared
            switch( id ) {
                case 0:
                    btHeat1.setChecked(true);
                    break;
                case 1:
                    btHeat2.setChecked(true);
                    break;
            }
        }
        updateBusy = false;
    }

    /**
     * With isChecked false both animations stop whatever the mask, so animations run only while
     * temperature is enabled and the matching bit is set.
     */
    private void updateAnimates( boolean isChecked, int heatMask ) {
        updateBusy = true;
        if( isChecked ) {
            if( (heatMask & 0x01) == 0x01 ) {
                setAnimate( 1, true );
            } else {
                setAnimate( 1, false );
            }
            if( (heatMask & 0x02) == 0x02 ) {
                setAnimate( 2, true );
            } else {
                setAnimate( 2, false );
            }
        } else {
            setAnimate( 1, false );
            setAnimate( 2, false );
        }
        updateBusy = false;
    }

    /**
     * Checks only the button at id and clears the rest, so the time buttons act as a single
     * choice. Tapping the checked button again re-checks it. Posts MSG_PANTS_SET_TIME with the on
     * flag and the table value for id. An id outside 0..5 leaves the buttons unchanged and then
     * throws at the table lookup.
     */
    private void SetTime(boolean isChecked, int id) {
        updateBusy = true;
        timeSelected = id;
        switch( id ) {
            case 0:
                if( isChecked ) {
                    btTime1.setChecked(true);
                } else {
                    btTime1.setChecked(false);
                }
                btTime2.setChecked(false);
                btTime3.setChecked(false);
                btTime4.setChecked(false);
                btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 1:
                btTime1.setChecked(false);
                if( isChecked ) {
                    btTime2.setChecked(true);
                } else {
                    btTime2.setChecked(false);
                }
                btTime3.setChecked(false);
                btTime4.setChecked(false);
                btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 2:
                btTime1.setChecked(false);
                btTime2.setChecked(false);
                if( isChecked ) {
                    btTime3.setChecked(true);
                } else {
                    btTime3.setChecked(false);
                }
                btTime4.setChecked(false);
                btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 3:
                btTime1.setChecked(false);
                btTime2.setChecked(false);
                btTime3.setChecked(false);
                if( isChecked ) {
                    btTime4.setChecked(true);
                } else {
                    btTime4.setChecked(false);
                }
                btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 4:
                btTime1.setChecked(false);
                btTime2.setChecked(false);
                btTime3.setChecked(false);
                btTime4.setChecked(false);
                if( isChecked ) {
                    btTime5.setChecked(true);
                } else {
                    btTime5.setChecked(false);
                }
                btTime6.setChecked(false);
                break;
            case 5:
                btTime1.setChecked(false);
                btTime2.setChecked(false);
                btTime3.setChecked(false);
                btTime4.setChecked(false);
                btTime5.setChecked(false);
                if( isChecked ) {
                    btTime6.setChecked(true);
                } else {
                    btTime6.setChecked(false);
                }
                break;
        }
        // updateBusy is cleared before posting. The message goes out on every call, even when no
        // button changed state.
        updateBusy = false;
        mainActivity.postMessage(MainActivity.MSG_PANTS_SET_TIME, isChecked?1:0, timeValuesTbl[id], null);
    }

    /**
     * Changes only the buttons whose enabled state differs. It leaves checked state alone and does
     * not touch updateBusy.
     */
    private void setTimeButtonsEnable( boolean isChecked ) {
        if (btTime1.isEnabled() != isChecked) {
            btTime1.setEnabled(isChecked);
        }
        if (btTime2.isEnabled() != isChecked) {
            btTime2.setEnabled(isChecked);
        }
        if (btTime3.isEnabled() != isChecked) {
            btTime3.setEnabled(isChecked);
        }
        if (btTime4.isEnabled() != isChecked) {
            btTime4.setEnabled(isChecked);
        }
        if (btTime5.isEnabled() != isChecked) {
            btTime5.setEnabled(isChecked);
        }
        if (btTime6.isEnabled() != isChecked) {
            btTime6.setEnabled(isChecked);
        }
    }

    /**
     * Applies timer state from the device or at start without posting anything. Unlike SetTime it
     * checks the slot button even when the timer is off, so the chosen slot stays visible on the
     * disabled buttons. An id outside 0..5 changes only the enabled state and timeSelected;
     * updateState passes only 0..5.
     */
    public void updateTime( boolean isChecked, int id, boolean update ) {
        updateBusy = true;
        timeEnable = isChecked;
        // Setting the toggle here is ignored by onCheckedChanged because updateBusy is set, so the
        // timer-enable branch does not run.
        if( ibtTimeEn.isChecked() != timeEnable ) {
            ibtTimeEn.setChecked(timeEnable);
        }
        setTimeButtonsEnable( timeEnable );

        timeSelected = id;
        switch( id ) {
            case 0:
                if( !btTime1.isChecked() ) {
                    btTime1.setChecked(true);
                }
                if( btTime2.isChecked() ) {
                    btTime2.setChecked(false);
                }
                if( btTime3.isChecked() ) {
                    btTime3.setChecked(false);
                }
                if( btTime4.isChecked() ) {
                    btTime4.setChecked(false);
                }
                if( btTime5.isChecked() ) {
                    btTime5.setChecked(false);
                }
                if( btTime6.isChecked() ) {
                    btTime6.setChecked(false);
                }
                break;
            case 1:
                if( !btTime2.isChecked() ) {
                    btTime2.setChecked(true);
                }
                if( btTime1.isChecked() ) {
                    btTime1.setChecked(false);
                }
                if( btTime3.isChecked() ) {
                    btTime3.setChecked(false);
                }
                if( btTime4.isChecked() ) {
                    btTime4.setChecked(false);
                }
                if( btTime5.isChecked() ) {
                    btTime5.setChecked(false);
                }
                if( btTime6.isChecked() ) {
                    btTime6.setChecked(false);
                }
                break;
            case 2:
                if( !btTime3.isChecked() ) {
                    btTime3.setChecked(true);
                }
                if( btTime1.isChecked() ) {
                    btTime1.setChecked(false);
                }
                if( btTime2.isChecked() ) {
                    btTime2.setChecked(false);
                }
                if( btTime4.isChecked() ) {
                    btTime4.setChecked(false);
                }
                if( btTime5.isChecked() ) {
                    btTime5.setChecked(false);
                }
                if( btTime6.isChecked() ) {
                    btTime6.setChecked(false);
                }
                break;
            case 3:
                if( !btTime4.isChecked() ) {
                    btTime4.setChecked(true);
                }
                if( btTime1.isChecked() ) {
                    btTime1.setChecked(false);
                }
                if( btTime2.isChecked() ) {
                    btTime2.setChecked(false);
                }
                if( btTime3.isChecked() ) {
                    btTime3.setChecked(false);
                }
                if( btTime5.isChecked() ) {
                    btTime5.setChecked(false);
                }
                if( btTime6.isChecked() ) {
                    btTime6.setChecked(false);
                }
                break;
            case 4:
                if( !btTime5.isChecked() ) {
                    btTime5.setChecked(true);
                }
                if( btTime1.isChecked() ) {
                    btTime1.setChecked(false);
                }
                if( btTime2.isChecked() ) {
                    btTime2.setChecked(false);
                }
                if( btTime3.isChecked() ) {
                    btTime3.setChecked(false);
                }
                if( btTime4.isChecked() ) {
                    btTime4.setChecked(false);
                }
                if( btTime6.isChecked() ) {
                    btTime6.setChecked(false);
                }
                break;
            case 5:
                if( !btTime6.isChecked() ) {
                    btTime6.setChecked(true);
                }
                if( btTime1.isChecked() ) {
                    btTime1.setChecked(false);
                }
                if( btTime2.isChecked() ) {
                    btTime2.setChecked(false);
                }
                if( btTime3.isChecked() ) {
                    btTime3.setChecked(false);
                }
                if( btTime4.isChecked() ) {
                    btTime4.setChecked(false);
                }
                if( btTime5.isChecked() ) {
                    btTime5.setChecked(false);
                }
                break;
        }
        updateBusy = false;
    }

    /**
     * Turning off hides the temperature frame and label and disables the seek bar, both heaters
     * and the timer toggle. ibtTempEn itself stays enabled so the user can turn it back on. Each
     * view is changed only when it differs.
     */
    private void setTempButtonsEnable( boolean en ) {
        updateBusy = true;
        if( ibtTempEn.isChecked() != en ) {
            ibtTempEn.setChecked(en);
        }
        if( ibtTimeEn.isEnabled() != en ) {
            ibtTimeEn.setEnabled(en);
        }
        int visibility = en ? View.VISIBLE : View.INVISIBLE;
        if( ivTempRect.getVisibility() != visibility ) {
            ivTempRect.setVisibility(visibility);
        }
        if( tvTempSelected.getVisibility() != visibility ) {
            tvTempSelected.setVisibility(visibility);
        }
        if( seekBar.isEnabled() != en ) {
            seekBar.setEnabled(en);
        }
        if( btHeat1.isEnabled() != en ) {
            btHeat1.setEnabled(en);
        }
        if( btHeat2.isEnabled() != en ) {
            btHeat2.setEnabled(en);
        }
        updateBusy = false;
    }

    /**
     * Touches the same views as setTempButtonsEnable but sets them unconditionally and also stores
     * tempEnable, which gates MSG_PANTS_SET_TEMP on seek bar release.
     */
    private void setTemperatureEnable ( boolean tempEnable ){
        updateBusy = true;
        this.tempEnable = tempEnable;
        ibtTempEn.setChecked(this.tempEnable);
        ibtTimeEn.setEnabled(this.tempEnable);
        ivTempRect.setVisibility( this.tempEnable? View.VISIBLE : View.INVISIBLE );
        tvTempSelected.setVisibility(this.tempEnable ? View.VISIBLE : View.INVISIBLE);
        seekBar.setEnabled(this.tempEnable);
        btHeat1.setEnabled(this.tempEnable);
        btHeat2.setEnabled(this.tempEnable);
        updateBusy = false;
    }

    /**
     * Only moves the seek bar; updateBusy keeps the move from counting as a touch.
     */
    private void setSeekBarEnable( int temp ) {
        updateBusy = true;
        seekBar.setProgress( temp );
        updateBusy = false;
    }

    /**
     * Applies temperature state from the device or at start. While touchBusy is set the bar stays
     * where the user put it; otherwise update true forces setProgress even when the value is
     * unchanged.
     */
    private void updateTemperature( boolean enable, int temp, boolean update ) {
        updateBusy = true;
        if( !touchBusy ) {
            if( seekBar.getProgress() != temp || update ) {
                seekBar.setProgress(temp);
            }
        }
        // Stored before setTempButtonsEnable, which reads the field for the remaining views.
        this.tempEnable = enable;
        if( seekBar.isEnabled() != this.tempEnable ) {
            seekBar.setEnabled(this.tempEnable);
        }
        setTempButtonsEnable( tempEnable );
        updateBusy = false;
    }

    /**
     * Writes the device reading into the activity's ivTempIcon and tvTempDevice, but only while
     * navigation page 1 is shown; on any other page nothing changes, not even tempDeviceCurr.
     */
    private void updateCurrentTemperature( boolean isEnable, int tempCurr ) {
        if( mainActivity.getNavigationPageIndex() != 1 ) {
            return;
        }
        if( isEnable ) {
            if( mainActivity.ivTempIcon.getVisibility() != View.VISIBLE ) {
                mainActivity.ivTempIcon.setVisibility(View.VISIBLE);
            }
            // Updated only on the enabled path, so a hidden reading keeps the last shown value,
            // e.g. 38 stays 38.
            tempDeviceCurr = tempCurr;
            String currStr = String.format("%d℃", tempCurr);
            // setText runs only when the text would change, e.g. a reading of 38 gives "38℃" once.
            if( !mainActivity.tvTempDevice.getText().toString().equalsIgnoreCase(currStr) ) {
                mainActivity.tvTempDevice.setText(currStr);
            }
            if( mainActivity.tvTempDevice.getVisibility() != View.VISIBLE ) {
                mainActivity.tvTempDevice.setVisibility(View.VISIBLE);
            }
        } else {
            if( mainActivity.ivTempIcon.getVisibility() != View.INVISIBLE ) {
                mainActivity.ivTempIcon.setVisibility(View.INVISIBLE);
            }
            if( mainActivity.tvTempDevice.getVisibility() != View.INVISIBLE ) {
                mainActivity.tvTempDevice.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Hands the state object to the activity as MSG_PANTS_UPDATE_STATE, with update encoded as 1
     * or 0 in the first argument.
     */
    public void updateStatesRemote( DEVICE_STATE state, boolean update ) {
        mainActivity.sendMessage( MainActivity.MSG_PANTS_UPDATE_STATE, update ? 1 : 0, 0, state );
    }

    /**
     * Incoming bytes are dropped while the fragment is hidden; otherwise BleWarmer decodes data
     * and len into a DEVICE_STATE.
     */
    public void updateStates( byte[] data, byte len ) {
        if( !isVisible() ) {
            return;
        }
        // The decoded state is not applied here. It goes back through the activity as
        // MSG_PANTS_UPDATE_STATE with update false.
        DEVICE_STATE state = BleWarmer.getStateFromBytes( data, len );
        updateStatesRemote( state, false );
    }

    /**
     * Pushes a DEVICE_STATE into the widgets without posting any set message.
     */
    public void updateState( DEVICE_STATE state, boolean update ) {
        // The cached fields are reset before the visibility check, so this happens even when the
        // widgets are not refreshed or state is null.
        if( update ) {
            heatMask = 0;
            tempEnable = false;
            timeEnable = false;
            timeSelected = 0;
        }
        if( !isVisible() ) {
            return;
        }
        if( state != null ) {
            Log.e(TAG, "updateState, touchBusy:"+touchBusy);
            // A touch in the last two seconds wins over device state; the whole update is skipped,
            // not merged.
            if( touchBusy ) {
                return;
            }
            Log.e(TAG, "update do");
            // Keeps only the two heater bits and writes the result back into the caller's state
            // object.
            state.heaterMask &= 0x03;
            updateHeater(state.heaterMask, update );
            updateTemperature(state.tempEn, state.tempSet, update );
            // The table is ascending, so binary search maps a time value to its slot, e.g. 0x3c
            // (60) gives 3. A value not in the table, e.g. 50, returns -4 and is clamped to slot
            // 0.
            updateTime(state.timeEn, Math.max(0, Arrays.binarySearch(timeValuesTbl, state.timeSet)), update );
            // The device reading is shown or hidden by tempEn, the same flag that enables the
            // temperature controls.
            updateCurrentTemperature(state.tempEn, state.tempCurr);
        }
    }

    /**
     * Ticks of 200 ms left before touchBusy clears.
     */
    private int touchTick = 0;
    /**
     * While true, updateState ignores device state and updateTemperature leaves the seek bar
     * alone.
     */
    private boolean touchBusy = false;

    /**
     * Each touch restarts the window: 10 ticks count down to 0 in 2 s and the next tick clears
     * touchBusy, about 2.2 s after the last touch.
     */
    public void resetTouchTick() {
        touchBusy = true;
        touchTick = 10;
    }
    /**
     * Called once per refreshRunnable tick; once touchBusy is false it does nothing until the next
     * resetTouchTick.
     */
    public void touchTickHandler() {
        if( touchBusy ) {
            if( touchTick > 0 ) {
                touchTick--;
            } else {
                touchBusy = false;
            }
        }
    }
}

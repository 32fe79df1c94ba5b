/*
 * Runs the clothes heater screen: two heater toggles, six time presets, switches that enable
 * temperature and timer, a seek bar for the set temperature, and mgGradual2, a layered image whose
 * animations follow the heaters. User actions arrive in onCheckedChanged and the seek bar
 * listener, change local state and widgets, then post MSG_CLOTHES_* messages to MainActivity.
 * updateStates parses device bytes and forwards them through updateStatesRemote, while updateState
 * applies a DEVICE_STATE to the widgets. updateBusy is held around every programmatic widget
 * change so the listeners ignore it, and touchBusy, set on user input and cleared by the 200 ms
 * refreshRunnable, makes incoming device state skip the controls while the user is acting. The
 * view-based update methods dereference widgets found in onCreateView, so they need the view to
 * exist first.
 */
package com.example.hc01;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
 * One onCheckedChanged callback serves every toggle button, and it dispatches on the view id.
 */
public class ClothesFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set by newInstance and again in onAttach. onCreateView already dereferences it through
     * updateCurrentTemperature, so it must be set before the view is built.
     */
    private MainActivity mainActivity;
    private Context mContext;
    /**
     * Created in onCreateView and used to repost refreshRunnable every 200 ms until onDestroyView
     * removes it.
     */
    private Handler RefreshHandler;


    //UI Control Variables
    SignSeekBar seekBar;
    MultiGradual mgGradual2;
    TextView tvTempSelected;
    ToggleButton btHeat1, btHeat2, btTime1, btTime2, btTime3, btTime4, btTime5, btTime6, ibtTimeEn, ibtTempEn;
    ImageView ivTempRect;

    /* Heater Values */
    static final int[] heatMaskTbl = new int[] { 0x01, 0x02, 0x04, 0x08 };
    /**
     * Bit 0x01 is heater 1 and bit 0x02 is heater 2; incoming state is masked to 0x03 in
     * updateState, so only these two bits are applied.
     */
    private int heatMask = 0;

    /* Temperature Values */
    private boolean tempEnable = false;

    /* Time Values */
    private boolean timeEnable = false;
    /**
     * Index into timeValuesTbl, kept in the range 0 to 5 by every caller shown.
     */
    private int timeSelected = 0;

    /**
     * Last device temperature shown in MainActivity's header; it is reused when the temperature
     * switch is turned on, before the next device report arrives.
     */
    private int tempDeviceCurr = 35;

    /* Guards against feedback from programmatic UI changes and recent user touches */
    private boolean updateBusy = false;
    private boolean touchBusy = false;
    /**
     * Countdown in refreshRunnable ticks. resetTouchTick sets it to 10, and touchTickHandler
     * clears touchBusy on the eleventh tick, about 2.0 to 2.2 seconds after the last touch.
     */
    private int touchTick = 0;

    /**
     * Must stay sorted ascending, because updateState maps a received time value to an index with
     * Arrays.binarySearch.
     */
    final int[] timeValuesTbl = {15, 30, 45, 60, 90, 120};


    public ClothesFragment() {
        // Required empty public constructor
    }

    /**
     * Sets the fields directly rather than through an arguments Bundle. onAttach later replaces
     * mainActivity with the attaching context.
     */
    public static ClothesFragment newInstance(MainActivity mainActivity, Context mContext) {
        ClothesFragment fragment = new ClothesFragment();
        fragment.mainActivity = mainActivity;
        fragment.mContext = mContext;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_clothes, container, false);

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
        // onProgressChanged also fires for setProgress calls made by code. Only calls made outside
        // updateBusy count as a touch, but the label is refreshed in both cases.
        seekBar.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                if(!updateBusy) {
                    resetTouchTick();
                }
                updateTempString();
            }

            @Override
            public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {
                // The set temperature is sent only when the finger lifts, and only while the
                // temperature switch is on, so arg1 is always 1 here and arg2 carries the
                // progress.
                if(!updateBusy) {
                    resetTouchTick();
                    updateTempString();
                    if(tempEnable)
                        mainActivity.postMessage(MainActivity.MSG_CLOTHES_SET_TEMP, (tempEnable?1:0), progress, null);    //Temperature changed
                }
            }

            @Override
            public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
        // Returning false leaves the event to the seek bar itself. The press only starts the touch
        // hold, so device reports do not move the thumb while it is being dragged.
        seekBar.setOnTouchListener((view1, motionEvent) -> {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                resetTouchTick();
            }

            return false;
        });

        mgGradual2 = view.findViewById(R.id.mg_clothes2);
        // The trailing numbers are the indices later passed to mgGradual2. Image 0 is shown with
        // any heater; heater 1 drives animations 1 and 2 with image 4, and heater 2 drives
        // animation 3 with image 5.
        mgGradual2.addImage(0, 0, 1, 1, R.drawable.clothes_mid);  //0
        mgGradual2.addImage(0.2f, 0.15f, 0.6f, 0.28f, R.drawable.clothes_h1);  //1 Top
        mgGradual2.addImage(0.22f, 0.36f, 0.58f, 0.36f, R.drawable.clothes_h2);  //2 Mid
        mgGradual2.addImage(0.2f, 0.66f, 0.6f, 0.25f, R.drawable.clothes_h1);  //3 Bottom
        mgGradual2.addImage(0.27f, 0.18f, 0.46f, 0.5f, R.drawable.clothes_top_1);  //4
        mgGradual2.addImage(0.27f, 0.7f, 0.46f, 0.18f, R.drawable.clothes_top_2);  //5


        // Created on the thread running onCreateView, so refreshRunnable and its widget access run
        // on that thread.
        RefreshHandler = new Handler();
        RefreshHandler.postDelayed(refreshRunnable, 200);

        // Starting state: no heaters, temperature and timer off, set temperature 35, first time
        // preset, header temperature hidden.
        updateHeater(0,true);
        updateAnimates(false, heatMask);
        updateTemperature(false, 35, true);
        updateTime(false,0, true);
        updateCurrentTemperature(false, 35);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Without this, the runnable would keep reposting itself and touching mgGradual2 after the
        // view is gone.
        RefreshHandler.removeCallbacks(refreshRunnable);
        super.onDestroyView();
    }

    /**
     * Selector 1 drives heater 1's layers (animations 1 and 2, image 4), and selector 2 drives
     * heater 2's layers (animation 3, image 5). Any other selector does nothing. The
     * isAnimateStart checks keep repeated calls from restarting a running animation.
     */
    private void setAnimate(int selector, boolean animateEn) {
        switch (selector) {
            default:
                break;
            case 1:
                if(animateEn) {
                    if(!mgGradual2.isAnimateStart(1)) {
                        mgGradual2.startAnimate(1);
                        mgGradual2.startAnimate(2);
                        mgGradual2.showImage(4);
                    }
                }
                else {
                    if(mgGradual2.isAnimateStart(1)) {
                        mgGradual2.stopAnimate(1);
                        mgGradual2.stopAnimate(2);
                        mgGradual2.hideImage(4);
                    }
                }
                break;
            case 2:
                if(animateEn) {
                    if(!mgGradual2.isAnimateStart(3)) {
                        mgGradual2.startAnimate(3);
                        mgGradual2.showImage(5);
                    }
                }
                else {
                    if(mgGradual2.isAnimateStart(3)) {
                        mgGradual2.stopAnimate(3);
                        mgGradual2.hideImage(5);
                    }
                }
                break;
        }
    }

    public void updateTempString() {
        // Example: progress 65 gives the label "65℃".
        int temp = seekBar.getProgress();
        String tempStr = String.format("%d℃", temp);
        tvTempSelected.setText(tempStr);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
        // Changes made by code under updateBusy return here, so setChecked calls in the update
        // methods do not post messages back to MainActivity.
        if(updateBusy) return;
        int id = compoundButton.getId();

        resetTouchTick();

        /* Setup heaters and time */
        switch (id) {
            default: break;
            case R.id.btHeat1:
                // Index 0 is heater 1 and index 1 is heater 2, matching heatMaskTbl.
                setHeaterSingle(0, enable);
                return;
            case R.id.btHeat2:
                setHeaterSingle(1, enable);
                return;
            case R.id.btTime1:
                // The chosen button's checked state comes from timeEnable, not from its new state.
                // With the timer on, clicking an already checked preset therefore leaves it
                // checked, which makes the six buttons act as a radio group.
                SetTime(timeEnable, 0);
                return;
            case R.id.btTime2:
                SetTime(timeEnable, 1);
                return;
            case R.id.btTime3:
                SetTime(timeEnable, 2);
                return;
            case R.id.btTime4:
                SetTime(timeEnable, 3);
                return;
            case R.id.btTime5:
                SetTime(timeEnable, 4);
                return;
            case R.id.btTime6:
                SetTime(timeEnable, 5);
                return;
        }

        switch (id) {
            default: break;
            case R.id.ibtTempEn:
            {
                int tempSet;
                /* Setup Temperature */
                if (enable) {
                    // Turning temperature on always selects both heaters and a set temperature of
                    // 65. Turning it off keeps the heater mask, sets 35 and resets the timer to
                    // off at index 0.
                    heatMask = 3;
                    tempSet = 65;

                } else {
                    tempSet = 35;
                    timeEnable = false;
                    timeSelected = 0;
                    updateTime(timeEnable, timeSelected, true);
                }
                // The widgets are redrawn before the state is sent. updateAnimates with enable
                // false hides image 0 and stops every animation whatever the mask.
                updateHeater(heatMask, true);
                updateAnimates(enable, heatMask);
                setTemperatureEnable(enable);
                updateCurrentTemperature(enable, tempDeviceCurr);
                setSeekBarEnable(tempSet);

                // The whole state is sent in one message. Example: timer off at index 0 sends
                // timeSet 15 and timeEn false.
                DEVICE_STATE state = new DEVICE_STATE();
                state.tempEn = enable;
                state.tempSet = tempSet;
                state.timeEn = timeEnable;
                state.timeSet = timeValuesTbl[timeSelected];
                state.heaterMask = heatMask;

                mainActivity.postMessage(MainActivity.MSG_CLOTHES_SET_ALL, 0, 0, state);    //Set states
                return;
            }
            case R.id.ibtTimeEn:
                // Turning the timer on always restarts at index 0 (15). Turning it off keeps the
                // previous index, and SetTime then unchecks that button.
                timeEnable = enable;
                if(timeEnable) timeSelected = 0;

                updateBusy = true;
                setTimeButtonsEnable(enable);
                updateBusy = false;
                // SetTime re-checks the presets and posts MSG_CLOTHES_SET_TIME with the timer flag
                // and the table value.
                SetTime(timeEnable, timeSelected);
                return;
        }
    }

    /* Update heater state */
    public void updateHeater(int mask, boolean isRespond) {
        // Each button and animation is changed only when it differs from the mask, and updateBusy
        // keeps onCheckedChanged from reacting. Example: mask 2 unchecks btHeat1, stops heater 1's
        // layers, checks btHeat2 and starts animation 3.
        heatMask = mask;
        updateBusy = true;
        if(heatMask > 0) {
            if(!mgGradual2.isImageVisible(0)) {
                mgGradual2.showImage(0);
            }
        }
        else {
            if(mgGradual2.isImageVisible(0)) {
                mgGradual2.hideImage(0);
            }
        }

        if((heatMask & 0x01) == 0x01) {
            if(!btHeat1.isChecked()) btHeat1.setChecked(true);
            setAnimate(1, true);
        } else {
            if(btHeat1.isChecked()) btHeat1.setChecked(false);
            setAnimate(1, false);
        }
        if((heatMask & 0x02) == 0x02) {
            if(!btHeat2.isChecked()) btHeat2.setChecked(true);
            setAnimate(2, true);
        } else {
            if(btHeat2.isChecked()) btHeat2.setChecked(false);
            setAnimate(2, false);
        }

        updateBusy = false;
    }

    /**
     * Applies one heater toggle to heatMask. Example: mask 3 with heater 1 turned off gives 3 & ~1
     * = 2, which is stored and posted. Mask 1 with heater 1 turned off gives 0, which is rejected.
     */
    public void setHeaterSingle(int index, boolean enable) {
        int newMask;

        updateBusy = true;

        if(enable)
            newMask = heatMask | heatMaskTbl[index];
        else
            newMask = heatMask & (~heatMaskTbl[index]);

        if(newMask > 0) {
            heatMask = newMask;
            switch(index) {
                default: break;
                case 0:
                    if((heatMask & heatMaskTbl[index]) == heatMaskTbl[index]) {
                        btHeat1.setChecked(true);
                        setAnimate(1, true);
                    }
                    else {
                        btHeat1.setChecked(false);
                        setAnimate(1, false);
                    }
                    break;
                case 1:
                    if((heatMask & heatMaskTbl[index]) == heatMaskTbl[index]) {
                        btHeat2.setChecked(true);
                        setAnimate(2, true);
                    }
                    else {
                        btHeat2.setChecked(false);
                        setAnimate(2, false);
                    }
                    break;
            }
            // The new mask is sent as arg1.
            mainActivity.postMessage(MainActivity.MSG_CLOTHES_SET_HEATER, newMask, 0, null);    //Heater changed
        }
        else {
            /* At least one heater must stay on */
            switch (index) {
                default: break;
                case 0:
                    // The user's click has already unchecked the button, so it is checked again.
                    // updateBusy stops that change from coming back through onCheckedChanged, and
                    // nothing is posted.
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
     * The parameters shadow the fields of the same name, so the caller's values, not the stored
     * ones, decide the display. Image 0 is forced visible only when tempEnable is true.
     */
    private void updateAnimates(boolean tempEnable, int heatMask) {
        updateBusy = true;
        if(tempEnable) {
            mgGradual2.showImage(0);
            if((heatMask & 0x01) == 0x01) setAnimate(1, true);
            else setAnimate(1, false);
            if((heatMask & 0x02) == 0x02) setAnimate(2, true);
            else setAnimate(2, false);
            if((heatMask & 0x04) == 0x04) setAnimate(3, true);
            else setAnimate(3, false);
            if((heatMask & 0x08) == 0x08) setAnimate(4, true);
            else setAnimate(4, false);
        }
        else {
            mgGradual2.hideImage(0);
            setAnimate(1, false);
            setAnimate(2, false);
            setAnimate(3, false);
            setAnimate(4, false);
        }
        updateBusy = false;
    }

    /**
     * timeIndex must be 0 to 5, because it indexes timeValuesTbl when posting. The chosen button
     * follows timeEn and the other five are always unchecked.
     */
    private void SetTime(boolean timeEn, int timeIndex) {
        updateBusy = true;
        timeSelected = timeIndex;
        switch (timeIndex) {
            default: break;
            case 0:
                if(timeEn) btTime1.setChecked(true);
                else btTime1.setChecked(false);
                btTime2.setChecked(false);
                btTime3.setChecked(false);
                btTime4.setChecked(false);
                btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 1:
                btTime1.setChecked(false);
                if(timeEn) btTime2.setChecked(true);
                else btTime2.setChecked(false);
                btTime3.setChecked(false);
                btTime4.setChecked(false);
                btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 2:
                btTime1.setChecked(false);
                btTime2.setChecked(false);
                if(timeEn) btTime3.setChecked(true);
                else btTime3.setChecked(false);
                btTime4.setChecked(false);
                btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 3:
                btTime1.setChecked(false);
                btTime2.setChecked(false);
                btTime3.setChecked(false);
                if(timeEn) btTime4.setChecked(true);
                else btTime4.setChecked(false);
                btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 4:
                btTime1.setChecked(false);
                btTime2.setChecked(false);
                btTime3.setChecked(false);
                btTime4.setChecked(false);
                if(timeEn) btTime5.setChecked(true);
                else btTime5.setChecked(false);
                btTime6.setChecked(false);
                break;
            case 5:
                btTime1.setChecked(false);
                btTime2.setChecked(false);
                btTime3.setChecked(false);
                btTime4.setChecked(false);
                btTime5.setChecked(false);
                if(timeEn) btTime6.setChecked(true);
                else btTime6.setChecked(false);
                break;
        }
        updateBusy = false;

        // Posted after updateBusy is cleared. Example: index 3 with the timer on sends arg1 1 and
        // arg2 60.
        mainActivity.postMessage(MainActivity.MSG_CLOTHES_SET_TIME, timeEn?1:0, timeValuesTbl[timeIndex], null);    //Time changed
    }

    /**
     * Each button is touched only when its enabled state differs.
     */
    private void setTimeButtonsEnable(boolean enable) {
        if(btTime1.isEnabled() != enable) btTime1.setEnabled(enable);
        if(btTime2.isEnabled() != enable) btTime2.setEnabled(enable);
        if(btTime3.isEnabled() != enable) btTime3.setEnabled(enable);
        if(btTime4.isEnabled() != enable) btTime4.setEnabled(enable);
        if(btTime5.isEnabled() != enable) btTime5.setEnabled(enable);
        if(btTime6.isEnabled() != enable) btTime6.setEnabled(enable);
    }

    /**
     * Mirrors a timer state without posting anything. Unlike SetTime, it checks the preset at
     * timeIndex even when the timer is off, while the buttons are disabled.
     */
    public void updateTime(boolean timeEnable, int timeIndex, boolean isRespond) {
        updateBusy = true;
        this.timeEnable = timeEnable;
        if(ibtTimeEn.isChecked() != timeEnable)
            ibtTimeEn.setChecked(timeEnable);
        setTimeButtonsEnable(timeEnable);

        this.timeSelected = timeIndex;

        switch (timeIndex) {
            default: break;
            case 0:
                if(!btTime1.isChecked()) btTime1.setChecked(true);
                if(btTime2.isChecked()) btTime2.setChecked(false);
                if(btTime3.isChecked()) btTime3.setChecked(false);
                if(btTime4.isChecked()) btTime4.setChecked(false);
                if(btTime5.isChecked()) btTime5.setChecked(false);
                if(btTime6.isChecked()) btTime6.setChecked(false);
                break;

            case 1:
                if(btTime1.isChecked()) btTime1.setChecked(false);
                if(!btTime2.isChecked()) btTime2.setChecked(true);
                if(btTime3.isChecked()) btTime3.setChecked(false);
                if(btTime4.isChecked()) btTime4.setChecked(false);
                if(btTime5.isChecked()) btTime5.setChecked(false);
                if(btTime6.isChecked()) btTime6.setChecked(false);
                break;

            case 2:
                if(btTime1.isChecked()) btTime1.setChecked(false);
                if(btTime2.isChecked()) btTime2.setChecked(false);
                if(!btTime3.isChecked()) btTime3.setChecked(true);
                if(btTime4.isChecked()) btTime4.setChecked(false);
                if(btTime5.isChecked()) btTime5.setChecked(false);
                if(btTime6.isChecked()) btTime6.setChecked(false);
                break;

            case 3:
                if(btTime1.isChecked()) btTime1.setChecked(false);
                if(btTime2.isChecked()) btTime2.setChecked(false);
                if(btTime3.isChecked()) btTime3.setChecked(false);
                if(!btTime4.isChecked()) btTime4.setChecked(true);
                if(btTime5.isChecked()) btTime5.setChecked(false);
                if(btTime6.isChecked()) btTime6.setChecked(false);
                break;

            case 4:
                if(btTime1.isChecked()) btTime1.setChecked(false);
                if(btTime2.isChecked()) btTime2.setChecked(false);
                if(btTime3.isChecked()) btTime3.setChecked(false);
                if(btTime4.isChecked()) btTime4.setChecked(false);
                if(!btTime5.isChecked()) btTime5.setChecked(true);
                if(btTime6.isChecked()) btTime6.setChecked(false);
                break;

            case 5:
                if(btTime1.isChecked()) btTime1.setChecked(false);
                if(btTime2.isChecked()) btTime2.setChecked(false);
                if(btTime3.isChecked()) btTime3.setChecked(false);
                if(btTime4.isChecked()) btTime4.setChecked(false);
                if(btTime5.isChecked()) btTime5.setChecked(false);
                if(!btTime6.isChecked()) btTime6.setChecked(true);
                break;
        }

        updateBusy = false;
    }

    /**
     * Has the same visible effect as setTemperatureEnable, but changes only widgets that differ
     * and leaves the tempEnable field to the caller.
     */
    private void setTempButtonsEnable(boolean enable) {
        updateBusy = true;
        if(ibtTempEn.isChecked() != enable)
            ibtTempEn.setChecked(enable);
        if(ibtTimeEn.isEnabled() != enable)
            ibtTimeEn.setEnabled(enable);
        int visibility = enable?View.VISIBLE:View.INVISIBLE;
        if(ivTempRect.getVisibility() != visibility)
            ivTempRect.setVisibility(visibility);
        if(tvTempSelected.getVisibility() != visibility)
            tvTempSelected.setVisibility(visibility);
        if(seekBar.isEnabled() != enable)
            seekBar.setEnabled(enable);
        if(btHeat1.isEnabled() != enable)
            btHeat1.setEnabled(enable);
        if(btHeat2.isEnabled() != enable)
            btHeat2.setEnabled(enable);
        updateBusy = false;
    }

    /**
     * Used on the user's own toggle. It sets tempEnable and writes every widget unconditionally.
     */
    private void setTemperatureEnable(boolean enable) {
        updateBusy = true;
        tempEnable = enable;
        ibtTempEn.setChecked(tempEnable);
        ibtTimeEn.setEnabled(tempEnable);
        ivTempRect.setVisibility(tempEnable?View.VISIBLE:View.INVISIBLE);
        tvTempSelected.setVisibility(tempEnable?View.VISIBLE:View.INVISIBLE);
        seekBar.setEnabled(tempEnable);
        btHeat1.setEnabled(tempEnable);
        btHeat2.setEnabled(tempEnable);
        updateBusy = false;
    }

    private void setSeekBarEnable(int seekVal) {
        updateBusy = true;
        // updateBusy stops the listener from treating this as a touch. The listener still
        // refreshes the label.
        seekBar.setProgress(seekVal);
        updateBusy = false;
    }

    private void updateTemperature(boolean enable, int tempSet, boolean isRespond) {
        updateBusy = true;

        // While the user is touching, the slider keeps the finger's value, so a device echo cannot
        // jump the thumb. The enable state below is still applied.
        if(!touchBusy) {
            // isRespond forces the write even when the progress already equals tempSet.
            if((seekBar.getProgress() != tempSet) || isRespond) {
                seekBar.setProgress(tempSet);
            }
        }

        this.tempEnable = enable;

        if(seekBar.isEnabled() != tempEnable)
            seekBar.setEnabled(tempEnable);

        setTempButtonsEnable(tempEnable);
        updateBusy = false;
    }

    private void updateCurrentTemperature(boolean enable, int current) {
        // These header views belong to MainActivity and are changed only while page index 1 is
        // shown. On other pages tempDeviceCurr is not updated either.
        if(mainActivity.getNavigationPageIndex() != 1) return;

        if(enable) {
            if(mainActivity.ivTempIcon.getVisibility() != View.VISIBLE)
                mainActivity.ivTempIcon.setVisibility(View.VISIBLE);
            tempDeviceCurr = current;
            String str = String.format("%d℃", current);
            // The text is compared first, so an unchanged reading does not reset the view.
            if(!mainActivity.tvTempDevice.getText().toString().equalsIgnoreCase(str))
                mainActivity.tvTempDevice.setText(str);
            if(mainActivity.tvTempDevice.getVisibility() != View.VISIBLE)
                mainActivity.tvTempDevice.setVisibility(View.VISIBLE);
        }
        else {
            if(mainActivity.ivTempIcon.getVisibility() != View.INVISIBLE)
                mainActivity.ivTempIcon.setVisibility(View.INVISIBLE);
            if(mainActivity.tvTempDevice.getVisibility() != View.INVISIBLE)
                mainActivity.tvTempDevice.setVisibility(View.INVISIBLE);
        }
    }

    public void updateStatesRemote(DEVICE_STATE state, boolean isRespond) {
        // Uses sendMessage rather than postMessage and passes the isRespond flag as arg1 with the
        // parsed state attached.
        mainActivity.sendMessage(MainActivity.MSG_CLOTHES_UPDATE_STATE, isRespond ? 1 : 0, 0, state);    //Update remote states
    }

    /* Update heater and temperature states */
    public void updateStates(byte[] receivedData, byte len) {
        // Reports that arrive while the fragment is hidden are dropped before parsing.
        if(!isVisible()) return;
        // BleWarmer.getStateFromBytes builds the DEVICE_STATE from the received bytes and their
        // length.
        DEVICE_STATE state = BleWarmer.getStateFromBytes(receivedData, len);

        updateStatesRemote(state, false);
    }

    public void updateState(DEVICE_STATE state, boolean update) {

        // When update is true the local fields are cleared even if the fragment is hidden, so a
        // later toggle starts from a cleared state.
        if(update) {
            heatMask = 0;
            tempEnable = false;
            timeEnable = false;
            timeSelected = 0;
        }

        if(!isVisible()) return;    //Only update UI if visible.
        if(state != null) {
            if(touchBusy) return;

            // This changes the caller's DEVICE_STATE object in place.
            state.heaterMask &= 0x03;    //Filter heater states

            /* Update heater state */
            updateHeater(state.heaterMask, update);
            updateTemperature(state.tempEn, state.tempSet, update);
            // binarySearch returns a negative number for a value not in the table, which is
            // clamped to index 0. Example: 60 gives 3, while 50 gives -4, which becomes 0.
            updateTime(state.timeEn, Math.max(0, Arrays.binarySearch(timeValuesTbl, state.timeSet)), update);
            updateCurrentTemperature(state.tempEn, state.tempCurr);
        }
    }

    /**
     * Every 200 ms: counts down the touch hold, refreshes mgGradual2 only while visible, then
     * schedules itself again.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            touchTickHandler();
            if(isVisible())
                mgGradual2.refreshRunnable();
            RefreshHandler.postDelayed(this, 200);
        }
    };

    public void resetTouchTick() {
        touchBusy = true;
        // Ten ticks of the 200 ms loop, roughly two seconds of hold after the latest touch.
        touchTick = 10;
    }

    public void touchTickHandler() {
        // Example from tick 10: ten runs decrement it to 0, and the eleventh run clears touchBusy.
        if (!touchBusy) return;
        if (touchTick > 0) {
            touchTick--;
            return;
        }
        touchBusy = false;
    }

}

/*
 * Stand-in for the phone and the finger, for the start command and the tests: it gives
 * Robolectric's phone BLE, Bluetooth, location and the permissions (or leaves them out), puts the
 * garment stand-ins in range, starts MainActivity, and turns typed commands into taps, swipes,
 * seek-bar moves, answers to system prompts and passing time. After each command it describes
 * what the screen shows.
 */
package com.example.hc01.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.hc01.MainActivity;
import com.example.hc01.MultiGradual;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    public final List<WarmerUnit> units = new ArrayList<>();
    public MainActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    /** System prompts the app has opened and nobody has answered yet, oldest first. */
    private final ArrayDeque<Object> prompts = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest seenRequest;

    public Phone(boolean ble, boolean adapter, boolean bluetoothOn, boolean permissions, boolean locationOn) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        ShadowBluetoothAdapter.setIsBluetoothSupported(adapter);
        if (adapter) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
            units.add(new WarmerUnit("C4:00:00:00:00:01", "WARMER CLOTHES", 0xf201));
            units.add(new WarmerUnit("C4:00:00:00:00:02", "WARMER PANTS", 0xf202));
        }
        if (permissions)
            shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(locationOn);
    }

    public Phone() {
        this(true, true, true, true, true);
    }

    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Closes the app as a person would, its stored data kept, and opens it again. */
    public void reopen() {
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
        prompts.clear();
        open();
    }

    /** A setting changes (dark mode, language, font size) and the system recreates the screen. */
    public void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    public boolean ended() {
        return activity.isFinishing() || activity.isDestroyed();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // As the system does, an activity that has finished is destroyed.
        if (activity.isFinishing() && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            // A permission request is answered below, through onRequestPermissionsResult.
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()))
                prompts.add(started);
        }
        if (shadow.getLastRequestedPermission() != seenRequest) {
            seenRequest = shadow.getLastRequestedPermission();
            prompts.add(seenRequest);
        }
    }

    public void waitSeconds(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        idle();
    }

    /** Answers the oldest open system prompt. */
    public String answer(boolean allow) {
        Object prompt = prompts.poll();
        if (prompt instanceof ShadowActivity.IntentForResult) {
            ShadowActivity.IntentForResult started = (ShadowActivity.IntentForResult) prompt;
            // Any prompt other than the Bluetooth enable request is taken for a location prompt,
            // so allowing it turns location on whatever the intent asked. A real system screen
            // changes only what it is for.
            if (allow && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction()))
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            else if (allow)
                shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
            shadowOf(activity).receiveResult(started.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if (prompt instanceof ShadowActivity.PermissionsRequest) {
            ShadowActivity.PermissionsRequest request = (ShadowActivity.PermissionsRequest) prompt;
            int[] results = new int[request.requestedPermissions.length];
            // Every requested permission gets the same answer, while the real dialog can grant
            // some permission groups and deny others.
            for (int i = 0; i < results.length; i++)
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allow)
                shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else {
            return "no prompt is open";
        }
        idle();
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context context = dialogs.get(i).getContext();
            while (context instanceof ContextWrapper && context != activity)
                context = ((ContextWrapper) context).getBaseContext();
            if (dialogs.get(i).isShowing() && context == activity)
                roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The shown view with that id name, top window first, or null. */
    public View find(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        for (View root : roots()) {
            View view = find(root, id);
            if (view != null)
                return view;
        }
        return null;
    }

    private static View find(View view, int id) {
        if (!view.isShown())
            return null;
        if (view.getId() == id)
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private View need(String idName) {
        View view = find(idName);
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        return view;
    }

    /**
     * A finger does nothing on an absent or disabled view, but this throws for both. It also calls
     * performClick directly, so the view's touch handling and pressed state are never exercised.
     */
    public void tap(String idName) {
        View view = need(idName);
        if (!view.isEnabled())
            throw new IllegalArgumentException(idName + " is disabled");
        view.performClick();
        idle();
    }

    /** Taps cell or row position of a grid or list, by the grid's or list's id name. */
    public void tapItem(String listIdName, int position) {
        // The click goes straight to performItemClick with the position also given as the row id,
        // where a real tap passes the adapter's getItemId for that position. A position outside
        // the adapter throws instead of missing.
        AdapterView<?> list = (AdapterView<?>) need(listIdName);
        if (position < 0 || position >= list.getCount())
            throw new IllegalArgumentException(listIdName + " has no item " + position);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes a row of the remembered-devices list left or right. */
    public void swipe(int position, boolean left) {
        AbsListView list = (AbsListView) need("list_device_connected");
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null)
            throw new IllegalArgumentException("no row " + position);
        float y = row.getTop() + row.getHeight() / 2f;
        float from = list.getWidth() * (left ? 0.8f : 0.2f);
        float to = list.getWidth() * (left ? 0.2f : 0.8f);
        touch(list, MotionEvent.ACTION_DOWN, from, y);
        // A single MOVE jumps the whole distance, with all three events taken at the current
        // uptime, where a real finger sends many MOVE events spread over time.
        touch(list, MotionEvent.ACTION_MOVE, to, y);
        touch(list, MotionEvent.ACTION_UP, to, y);
        idle();
    }

    /** Puts a finger on the seek bar where value lies, and lifts it there. */
    public void seek(int value) {
        SeekBar bar = (SeekBar) need("seekBar");
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** The text of the shown view with that id name, or null when none is shown. */
    public String text(String idName) {
        View view = find(idName);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    public boolean checked(String idName) {
        return ((CompoundButton) need(idName)).isChecked();
    }

    /** Opens the device list of a home cell, waits for the scan and taps the found row. */
    public void connect(int cell, int row) {
        tapItem("gv_device", cell);
        waitSeconds(1.5);
        tapItem("list_device_unconnected", row);
        waitSeconds(1);
    }

    public void screenshot(String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View root : roots()) {
            if (root != decor) {
                canvas.save();
                canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the screen shows: each window's shown texts, controls, lists and open prompts. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (ended())
            return "(the app has ended)\n";
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            out.append(i == roots.size() - 1 ? "screen:\n" : "dialog:\n");
            describe(roots.get(i), out);
        }
        for (Object prompt : prompts) {
            // Every permission request is shown as a nearby-devices question whatever permissions
            // it names, unlike the real dialog, whose text follows the permission group.
            out.append("system prompt: ").append(prompt instanceof ShadowActivity.PermissionsRequest
                    ? "allow scanning for nearby devices?"
                    : ((ShadowActivity.IntentForResult) prompt).intent.getAction()).append(" (allow/deny)\n");
        }
        return out.toString();
    }

    private String name(View view) {
        return view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "";
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        String state = view.isEnabled() ? "" : ", disabled";
        if (view instanceof BottomNavigationView) {
            Menu menu = ((BottomNavigationView) view).getMenu();
            out.append("  navigation:");
            for (int i = 0; i < menu.size(); i++) {
                out.append(menu.getItem(i).isChecked() ? " [" : " ").append(menu.getItem(i).getTitle())
                        .append(menu.getItem(i).isChecked() ? "]" : "");
            }
            out.append('\n');
            return;
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            out.append("  ").append(name(view)).append(list.getCount() == 0 ? ": empty\n" : ":\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                describe(list.getChildAt(i), row);
                out.append("    ").append(list.getFirstVisiblePosition() + i).append(":")
                        .append(row.toString().replace("\n", "").replaceAll(" +", " ")).append('\n');
            }
            return;
        }
        if (view instanceof CompoundButton) {
            out.append("  [").append(((CompoundButton) view).isChecked() ? "x" : " ").append("] ")
                    .append(name(view)).append(" \"").append(((TextView) view).getText()).append("\"").append(state).append('\n');
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0)
                out.append("  ").append(name(view).isEmpty() ? "" : name(view) + ": ")
                        .append(((TextView) view).getText()).append('\n');
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            out.append("  ").append(name(view)).append(" at ").append(bar.getProgress()).append(" (")
                    .append(bar.getMin()).append("..").append(bar.getMax()).append(")").append(state).append('\n');
        } else if (view instanceof ImageButton) {
            out.append("  (").append(name(view)).append(" button)\n");
        } else if (view instanceof ProgressBar) {
            out.append("  (busy)\n");
        } else if (view instanceof MultiGradual) {
            MultiGradual picture = (MultiGradual) view;
            StringBuilder pulsing = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                if (picture.isAnimateStart(i))
                    pulsing.append(' ').append(i);
            }
            out.append("  picture: heating zones pulsing:").append(pulsing.length() == 0 ? " none" : pulsing).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

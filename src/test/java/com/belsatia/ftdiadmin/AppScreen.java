package com.belsatia.ftdiadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ftdi.j2xx.FT_Device;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Launches MainActivity as the app does and lets a test use the screen as a person would, with
 * the stand-in device answering what the test tells it to.
 */
abstract class AppScreen {
    /**
     * Set fresh by launch before each test; close tears the activity down.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainPrefFragment fragment;
    FT_Device device;

    @Before
    public void launch() {
        // Static state outlives a test in the same JVM.
        Common.mProgressDialog = null;
        Arrays.fill(Common.mCheckRcvFlg, false);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast assumes MainActivity puts a MainPrefFragment in android.R.id.content.
        fragment = (MainPrefFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The test plays the device through the very handle the app opened, so it sees every write
        // and answers on the same port.
        device = fragment.m_FtdiMgr.ftDev;
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass in short steps, running the main looper along, until cond holds. */
    void await(String what, BooleanSupplier cond) {
        // Lets real time pass as well as looper time, so work that waits on either can finish; 12
        // seconds bounds a hang.
        long end = System.currentTimeMillis() + 12000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the app's next write to the device and returns it. */
    String sent() {
        StringBuilder out = new StringBuilder();
        // Returns as soon as any bytes are there, so a write that lands in two pieces can come
        // back cut short. takeWritten clears what it hands over, so each call sees only newer
        // writes.
        await("a write to the device", () -> out.append(device.takeWritten()).length() > 0);
        return out.toString();
    }

    /** Waits for the app's next write, checks it, then lets the device answer. */
    void exchange(String expected, String reply) {
        assertEquals(expected, sent());
        device.deviceSends(reply);
    }

    /** Clicks a preference in the list, as a tap does. */
    void click(String key) {
        Preference pref = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Identity comparison: the adapter lists the same Preference objects findPreference
            // returns.
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Types a value into a text preference's dialog and presses OK. */
    void enter(String key, String value) {
        click(key);
        EditTextPreference pref = (EditTextPreference) fragment.findPreference(key);
        pref.getEditText().setText(value);
        press(pref.getDialog(), Dialog.BUTTON_POSITIVE);
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    void press(Dialog d, int which) {
        // Only framework and AppCompat alerts are handled; any other Dialog fails the cast.
        Button b = d instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    /** Presses OK on the alert or dialog now showing. */
    void ok() {
        press(dialog(), Dialog.BUTTON_POSITIVE);
    }

    /** Waits for an alert with this message. */
    void awaitAlert(String text) {
        // The message view is checked first because the latest dialog may be a custom one without
        // android.R.id.message, where message() would throw.
        await("alert " + text, () -> dialog() != null && dialog().isShowing()
                && dialog().findViewById(android.R.id.message) != null && message(dialog()).equals(text));
    }

    void awaitAlert(int messageId) {
        awaitAlert(activity.getString(messageId));
    }

    String summary(String key) {
        CharSequence s = fragment.findPreference(key).getSummary();
        return s == null ? null : s.toString();
    }
}

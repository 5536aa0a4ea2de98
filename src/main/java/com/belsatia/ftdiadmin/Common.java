/*
 * Holds app-wide static constants and helpers: text command formats for a serial protocol, serial
 * port settings, a parallel pair of key and flag arrays for received fields, and UI helpers. The
 * toast and alert helpers post to the activity's UI thread. The progress dialog pair shares one
 * dialog that closeProgressDialog must clear before showProgressDialog will create another.
 */
package com.belsatia.ftdiadmin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class Common {

    /**
     * Shared by all callers; null means no dialog is held, and only then does showProgressDialog
     * create one.
     */
    static ProgressDialog mProgressDialog;
    public static final boolean ICT_TEST_MODE = false;
    public static String[] ICT_TEST_MODE_CATEGORY_KEY = {"setRemoteModeCategorykey", "sensortestcategorykey"};
    public static String[] ICT_TEST_MODE_KEY = {"securityKey", "securityTimeKey", "fire1Key", "fire2Key", "smpkevaporKey", "antKey"};

    /**
     * The templates use %s placeholders. Those ending in a newline are whole commands; those
     * without hold only key=value fields joined by ampersands.
     */
    public static class Protocol{
        public static final String SEND_SETSTART_MSG = "SETSTART C=%s&G=%s&D=%s&T=%s&SC=%s\n";
        public static final String SEND_SETCH_MSG = "SET C=%s\n";
        public static final String SEND_SAVE_MSG = "SAVE\n";
        public static final String SEND_SET_MSG = "G=%s&D=%s&C=%s&P=%s&R=%s";
        public static final String SEND_GET_MSG = "GET\n";
        public static final String SEND_SEN_MSG = "SENTEST C=%s&G=%s&D=%s\n";
        public static final String SEND_RECV_MSG = "RECVTEST C=%s&G=%s&D=%s\n";
        public static final String SEND_EXIT_MSG = "EXIT\n";
        public static final String SEND_SET1_MSG = "BD=%s&FPD=%s&SS=%s&FDP=%s&WI=%s";
        public static final String SEND_SET2_MSG = "MS=%s&AS=%s&TE=%s&ANT=%s";
        public static final String SEND_SET3_MSG = "SAI=%s";
        public static final String SEND_SET4_MSG = "CPR=%s&BDM=%s&NWR=%s&CF=%s&SM=%s&UD=%s";
        public static final String SEND_GET1_MSG = "GET1\n";
        public static final String SEND_GET2_MSG = "GET2\n";
        public static final String SEND_GET3_MSG = "GET3\n";
        public static final String SEND_GET4_MSG = "GET4\n";
        public static final String SEND_SET5_MSG = "SNP=%s";
        public static final String SEND_GET5_MSG = "GET5\n";

        public static final int MAX_SEND_PACKET_BYTE = 30;

        public static final String RECEIVE_SET_MSG = "SETOK";
        public static final String RECEIVE_GET_MSG = "Ok";
        public static final String RECEIVE_ERROR_MSG= "INVALID";
        public static final String RECEIVE_SEN_MSG = "SENTEST";
        public static final String RECEIVE_RECV_MSG = "RECVTEST";

        public static final String GET_INVALID  = "get invalid";
        public static final String GET1_INVALID = "get1 invalid";
        public static final String GET2_INVALID = "get2 invalid";
        public static final String GET3_INVALID = "get3 invalid";
        public static final String GET4_INVALID = "get4 invalid";
        public static final String GET5_INVALID = "get5 invalid";
        public static final String GET4_YES_KFI_NO = "get4 yes kfi no";

        /**
         * These separators match the templates above: & splits a message into fields and = splits
         * a field into key and value, e.g. G=1&D=2 gives G/1 and D/2.
         */
        public static final String SPLIT_MAIN_SPECIAL = "&";
        public static final String SPLIT_SUB_SPECIAL  = "=";
    }

    /**
     * Parallel arrays of nine entries each: the flag at index i belongs to the key at index i, so
     * a new key needs a flag at the same position.
     */
    public static final String[] mCheckRcvStr = {"SAI", "CPR", "BDM", "NWR", "CF", "SM", "UD", "KFI", "SNP"};
    public static boolean[] mCheckRcvFlg = {false, false, false, false, false, false, false, false, false};

    public static class MyFtdi {
        /**
         * These are mutable statics, so a change here is seen by every later reader.
         */
        public static int BAUD_RATE = 115200;
        public static byte DATA_BIT = 8;
        public static byte STOP_BIT = 1;
        public static byte PARITY = 0;
        public static byte FLOWCONTROL = 0;
        public static int PORT = 0;
    }

    public static void showToastMessage(final Activity activity, final String message, final int duration){
        // Posting to the UI thread lets callers on background threads use this.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    public static void showAlert(final Activity activity, final String title, final String msg, final String btn1, final String btn2,
                                 final DialogInterface.OnClickListener btn1listener, final DialogInterface.OnClickListener btn2listener){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(title);
                alert.setMessage(msg);
                // btn2 becomes the positive button and btn1 the negative one; a null or empty
                // label leaves that button out, so both may be absent.
                if(btn2!=null && !btn2.isEmpty()){
                    alert.setPositiveButton(btn2, btn2listener);
                }

                if(btn1!=null && !btn1.isEmpty()){
                    alert.setNegativeButton(btn1, btn1listener);
                }
                alert.create().show();
            }
        });
    }



    public static void showProgressDialog(Context context, String title, String msg){
        // If a dialog is already held, this does nothing and the new title and message are
        // ignored; the dialog is indeterminate and not cancelable. Unlike the other helpers, it
        // does not post to the UI thread.
        if(mProgressDialog==null){
            mProgressDialog = ProgressDialog.show(context, title, msg, true, false);
        }
    }

    public static void closeProgressDialog(){
        if(mProgressDialog!=null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        // Reset even when the dialog was no longer showing, so the next showProgressDialog creates
        // a fresh one.
        mProgressDialog = null;
    }
}

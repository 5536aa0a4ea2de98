/*
 * Drives a USB serial device through the D2xx library: it opens a port, sets the UART parameters,
 * writes text commands and turns the replies into callback values and alert dialogs. Incoming
 * bytes pass from ReadThread, which copies whatever the device has queued into a 65536-byte ring
 * buffer, to HandlerThread, which every 300 ms drains up to 10240 bytes through readData and posts
 * a copy to the handler. The handler splits each chunk into lines and, keyed by m_SendType, sends
 * the next command with sendData or ends the exchange with alertSuccess or alertError. The ring
 * buffer's count and indices are guarded by the instance lock, while the send state fields are
 * read and written by the polling thread, the handler and a timer thread. A caller constructs the
 * manager, calls onStart or onResume to connect, and calls onDestroy to stop both threads.
 */
package com.belsatia.ftdiadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FtdiManager {
    //======================================== send status type values ========================================
    public static final int SEND_NONE_TYPE = 0;
    /**
     * Codes held in m_SendType that record which command was last written, so the handler knows
     * how to read the reply. The read chain runs GET, GET1, GET2, GET3, GET4, GET5, and the
     * numeric range 13 to 15 (GET3 to GET5) is tested directly at timeout and after parsing.
     */
    public static final int SEND_GET_TYPE = 1;
    public static final int SEND_SET_TYPE = 2;
    public static final int SEND_TRANSMITTER_TYPE = 3;
    public static final int SEND_RECEIVER_TYPE = 4;
    public static final int SEND_GET1_TYPE = 5;
    public static final int SEND_GET2_TYPE = 6;
    public static final int SEND_SETCH_TYPE = 7;
    public static final int SEND_SETTINGREMOTE_TYPE = 8;
    public static final int SEND_RELEASEREMOTE_TYPE = 9;
    public static final int SEND_SECURITYTIME_TYPE = 10;
    public static final int SEND_TEMPALARM_TYPE = 11;
    public static final int SEND_BATTERYALARM_TYPE = 12;
    public static final int SEND_GET3_TYPE = 13;
    public static final int SEND_GET4_TYPE = 14;
    public static final int SEND_GET5_TYPE = 15;
    /**
     * Written after the last queued set command; its set acknowledgement ends a write with the
     * export alert.
     */
    public static final int SEND_SAVE_TYPE = 99;

    //======================================== initialize class variables =======================================
    public static D2xxManager ftD2xx = null;
    Activity m_Activity;
    MainPrefFragment m_MainPrefFragment;
    private Callback m_callback = null;

    FT_Device ftDev;
    ReadThread readThread;
    /**
     * Type of the last written command; alertError and the wireless-test OK button reset it to
     * SEND_NONE_TYPE.
     */
    int m_SendType;
    /**
     * -9999L marks that no reply is being timed; any other value is the millisecond start of the
     * current wait.
     */
    long mSendStartTime;

    int m_BaudRate;
    byte m_StopBit;
    byte m_DataBit;
    byte m_Parity;
    byte m_FlowControl;

    /**
     * Passed to setFlowControl as the software flow-control characters.
     */
    final byte XON = (byte)0x11;
    final byte XOFF = (byte)0x13;
    /**
     * Size of the receive ring buffer; ReadThread pauses while fewer than 8192 bytes of it are
     * free.
     */
    final int MAX_NUM_BYTES = 65536;
    /**
     * Largest number of bytes one poll takes out of the ring buffer, and the size of the char
     * buffer the handler converts into.
     */
    final int UI_READ_BUFFER_SIZE = 10240;

    final int UPDATE_CONTENT = 0;

    /**
     * iTotalBytes counts unread bytes in the ring; iReadIndex is moved only by readData, and
     * ReadThread keeps its own write index.
     */
    int iTotalBytes;
    int iReadIndex;
    int totalReceiveDataBytes = 0;
    int totalUpdateDataBytes = 0;

    /**
     * -1 means no device has been counted; disconnectFunction and an empty device list both reset
     * it.
     */
    int DevCount = -1;
    int currentPortIndex = -1;
    int portIndex = -1;
    String uartSettings = "";
    boolean uart_configured = false;

    boolean bReadTheadEnable = false;
    boolean bHandlerTheadEnable = false;

    /**
     * 7500 ms without a reply ends the wait.
     */
    final int TIMEOUT_DELAY = 1000 * 7 + 500;
    /**
     * Pause before each write after the first, so commands are not sent back to back.
     */
    final int SEND_DELAY = 800;

    /**
     * Interval between polls of the ring buffer.
     */
    final int READDATA_DELAY = 300;

    final int ALERT_TYPE_NONE = 0;
    final int ALERT_TYPE_ERROR = 1;
    final int ALERT_TYPE_IMPORT = 2;
    final int ALERT_TYPE_EXPORT = 3;
    final int ALERT_TYPE_SETCH = 4;
    /**
     * While this is anything other than ALERT_TYPE_NONE, the success paths show no further alert;
     * closing a dialog resets it.
     */
    int m_AlertType = ALERT_TYPE_NONE;

    final int ERROR_TYPE_INVALID = 1;
    final int ERROR_TYPE_PARSER = 2;
    final int ERROR_TYPE_TIMEOUT = 3;

    /**
     * Set when a write or a GET acknowledgement starts a wait, cleared once data arrives or the
     * wait ends.
     */
    boolean mSendTimeoutCheck = false;

    /**
     * Nothing in this class clears it, so once set by the first sendData, every later sendData
     * sleeps for SEND_DELAY first.
     */
    public boolean mSendSleepFlg = false;

    /**
     * Queue of set commands, taken from the front each time a set acknowledgement arrives while
     * m_SendType is SEND_SET_TYPE; when it is empty, the save command follows.
     */
    public List<String> m_MsgList = new ArrayList<>();

    HandlerThread handlerThread;

    /**
     * Gets the D2xx manager, stores the serial parameters, allocates the buffers and starts the
     * polling thread; it opens no port.
     */
    public FtdiManager(Activity activity, int baud, byte dataBits, byte stopBits, byte parity, byte flowControl, MainPrefFragment mainPrefFragment) {
        m_Activity = activity;
        m_MainPrefFragment = mainPrefFragment;

        try {
            ftD2xx = D2xxManager.getInstance(activity);
        } catch (D2xxManager.D2xxException ex) {
            Log.e("FTDI_HT", "getInstance fail!!");
        }

        m_BaudRate = baud;
        m_StopBit = stopBits;
        m_DataBit = dataBits;
        m_Parity = parity;
        m_FlowControl = flowControl;

        // The port comes from Common.MyFtdi.PORT; connectFunction resets it to 0 if it is beyond
        // the device count.
        portIndex = Common.MyFtdi.PORT;

        readBuffer = new byte[UI_READ_BUFFER_SIZE];
        readBufferToChar = new char[UI_READ_BUFFER_SIZE];
        readDataBuffer = new byte[MAX_NUM_BYTES];

        actualNumBytes = 0;

        // Must be true before the thread starts, or its loop exits at once.
        bHandlerTheadEnable = true;

        handlerThread = new HandlerThread(handler);
        handlerThread.start();
    }

    public void setCallback(Callback callback) {
        m_callback = callback;
    }

    /**
     * Enumerates and connects on every start, even if a port is already open; connectFunction then
     * only shows a toast.
     */
    public void onStart() {
        connectDeviceCheck();
    }

    public void onResume() {
        // Reconnects only when nothing is open, so resuming keeps an existing session.
        if (ftDev == null || ftDev.isOpen() == false) {
            connectDeviceCheck();
        }
    }

    public void onDestroy() {
        // Clearing the flag and waiting for the polling thread lets it exit before the buffers it
        // reads are set to null. Updates it has already posted are dropped.
        bHandlerTheadEnable = false;
        // Clears the read flag so ReadThread leaves its loop, then closes the device.
        disconnectFunction();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        handler.removeMessages(UPDATE_CONTENT);

        readThread = null;
        handlerThread = null;
        readBuffer = null;
        readBufferToChar = null;
        readDataBuffer = null;
        onAlertCloseListener = null;

        System.gc();
    }

    /**
     * Nothing is opened when no device is listed; the UART is set up only after openByIndex
     * returned a device.
     */
    public void connectDeviceCheck() {
        createDeviceList();

        if(DevCount > 0) {
            connectFunction();
            if (ftDev != null) {
                setConfig(m_BaudRate, m_DataBit, m_StopBit, m_Parity, m_FlowControl);
            }
        }
    }

    public void connectFunction() {
        // Clamps an index beyond the device list to the first port; with one device and portIndex
        // 1, 2 > 1, so port 0 is used.
        if(portIndex+1 > DevCount) {
            portIndex = 0;
        }

        // Keeps an open port as it is instead of opening it again.
        if (currentPortIndex == portIndex
                && ftDev != null
                && true == ftDev.isOpen()) {

            Common.showToastMessage(m_Activity, "Port(" + portIndex + ") is already opened.",Toast.LENGTH_SHORT);
            return;
        }

        // Stops the running ReadThread before ftDev is replaced; the 50 ms sleep gives its 10 ms
        // loop time to see the cleared flag.
        if( true == bReadTheadEnable ) {
            bReadTheadEnable = false;

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        ftDev = ftD2xx.openByIndex(m_Activity, portIndex);
        // A newly opened device counts as unconfigured until setConfig finishes.
        uart_configured = false;

        if (null == ftDev) {
            Common.showToastMessage(m_Activity, "Open port(" + portIndex + ") NG!", Toast.LENGTH_LONG);
            return;
        }

        if (true == ftDev.isOpen()) {
            currentPortIndex = portIndex;

            // ReadThread sets the flag itself in run, so here it is still false after the stop
            // above and a new reader is started.
            if (!bReadTheadEnable) {
                readThread = new ReadThread(handler);
                readThread.start();
            }
        } else {
            Common.showToastMessage(m_Activity, "Open port(" + portIndex + ") NG!", Toast.LENGTH_LONG);
        }
    }

    public void disconnectFunction() {
        // Resets the count and current index so the next connect enumerates again and does not
        // take the port as already open.
        DevCount = -1;
        currentPortIndex = -1;
        bReadTheadEnable = false;

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(ftDev != null) {
            if(true == ftDev.isOpen()) {
                ftDev.close();
            }
        }
    }

    /**
     * Keeps DevCount positive only while the library lists devices; an empty list also forgets the
     * current port.
     */
    public void createDeviceList() {
        int tempDevCount = ftD2xx.createDeviceInfoList(m_Activity);

        if (tempDevCount > 0) {
            if (DevCount != tempDevCount) {
                DevCount = tempDevCount;
            }
        } else {
            DevCount = -1;
            currentPortIndex = -1;
        }
    }

    /**
     * Converts the stored settings to the values the library takes; unknown inputs fall back to 8
     * data bits, one stop bit, no parity and no flow control.
     */
    void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        int dataBit = 8;
        int stopBit = 0;
        int parity1 = 0;
        short flowCtrl = 0;

        // configure our connection
        ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);

        ftDev.setBaudRate(baud);

        switch (dataBits) {
            case 7:
                dataBit = 7;
                break;
            case 8:
                dataBit = 8;
                break;
            default:
                dataBit = 8;
                break;
        }

        // One stop bit is passed as 0 and two as 2, so stopBits 2 sends 2 and stopBits 1 or any
        // other value sends 0.
        switch (stopBits) {
            case 1:
                stopBit = 0;
                break;
            case 2:
                stopBit = 2;
                break;
            default:
                stopBit = 0;
                break;
        }

        // Parity codes 0 to 4 pass through unchanged; anything else becomes 0.
        switch (parity) {
            case 0:
                parity1 = 0;
                break;
            case 1:
                parity1 = 1;
                break;
            case 2:
                parity1 = 2;
                break;
            case 3:
                parity1 = 3;
                break;
            case 4:
                parity1 = 4;
                break;
            default:
                parity1 = 0;
                break;
        }

        ftDev.setDataCharacteristics((byte) dataBit, (byte) stopBit, (byte) parity1);

        switch (flowControl) {
            case 0:
                flowCtrl = D2xxManager.FT_FLOW_NONE;
                break;
            case 1:
                flowCtrl = D2xxManager.FT_FLOW_RTS_CTS;
                break;
            case 2:
                flowCtrl = D2xxManager.FT_FLOW_DTR_DSR;
                break;
            case 3:
                flowCtrl = D2xxManager.FT_FLOW_XON_XOFF;
                break;
            default:
                flowCtrl = D2xxManager.FT_FLOW_NONE;
                break;
        }

        ftDev.setFlowControl(flowCtrl, XON, XOFF);

        // The summary is built from the stored fields, not from the arguments; connectDeviceCheck
        // passes those same fields.
        setUARTInfoString();

        Common.showToastMessage(m_Activity, uartSettings, Toast.LENGTH_LONG);
        uart_configured = true;
    }

    void setUARTInfoString() {
        String parityString = new String();
        String flowString = new String();

        switch (m_Parity) {
            case 0:
                parityString = "None";
                break;
            case 1:
                parityString = "Odd";
                break;
            case 2:
                parityString = "Even";
                break;
            case 3:
                parityString = "Mark";
                break;
            case 4:
                parityString = "Space";
                break;
            default:
                parityString = "None";
                break;
        }

        switch (m_FlowControl) {
            case 0:
                flowString = "None";
                break;
            case 1:
                flowString = "CTS/RTS";
                break;
            case 2:
                flowString = "DTR/DSR";
                break;
            case 3:
                flowString = "XOFF/XON";
                break;
            default:
                flowString = "None";
                break;
        }

        // With portIndex 0, 9600 baud, 1 stop bit, 8 data bits, parity 0 and flow control 1 this
        // reads "Port 0; UART Setting  -  Baudrate:9600  StopBit:1  DataBit:8  Parity:None
        // FlowControl:CTS/RTS".
        uartSettings = "Port " + portIndex + "; " + "UART Setting  -  Baudrate:" + m_BaudRate + "  StopBit:" + m_StopBit + "  DataBit:" + m_DataBit + "  Parity:" + parityString + "  FlowControl:" + flowString;
    }

    /**
     * Writes one command and starts a reply wait; the delay runs on the calling thread, which for
     * chained commands is the handler's thread.
     */
    void sendData(String str, int type) {
        // The first call only sets the flag, so it is written at once.
        if (mSendSleepFlg) {
            try {
                Thread.sleep(SEND_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else mSendSleepFlg = true;

        LogUtils.d("dhkim", "ftDev.write!!! | str = " + str + " | type = " + type );
        // When the device is closed, the send type and the timeout stay as they were, and no
        // progress dialog is shown.
        if (ftDev == null || !ftDev.isOpen()) {
            Common.showToastMessage(m_Activity, "Device not open!", Toast.LENGTH_SHORT);
            return;
        }

        // Recorded before the write, so a reply that arrives quickly is matched to this command.
        m_SendType = type;

        Resources _res = m_Activity.getResources();
        Common.showProgressDialog(m_Activity, _res.getString(R.string.progress_send_title), _res.getString(R.string.progress_send_desc));

        ftDev.write(str.getBytes());
        // A new exchange starts with no alert shown, so the success paths may alert again.
        m_AlertType = ALERT_TYPE_NONE;
        // Starting the clock after the write means the 7.5 s is counted from when the bytes were
        // sent.
        mSendStartTime = System.currentTimeMillis();
        mSendTimeoutCheck = true;
    }

    byte[] readBuffer;
    char[] readBufferToChar;
    byte[] readDataBuffer;
    /**
     * Byte count of the last readData call; HandlerThread reads it right after the call on the
     * same thread.
     */
    int actualNumBytes = 0;

    // Copies up to numBytes from the receive ring buffer into buffer; returns 0 on success, 1 when nothing is available
    // It holds the same lock as ReadThread's update of the count and indices.
    synchronized byte readData(int numBytes, byte[] buffer ) {
        int count = 0;
        byte intstatus = 0x00;		//success = 0x00;  fail = 0x01

        // A non-positive request takes nothing and reports failure, like an empty ring.
        if(numBytes < 1) {
            actualNumBytes = 0;
            return 1;	//fail
        }

        if(iTotalBytes == 0) {
            actualNumBytes = 0;
            return 1;	//fail
        }

        // A request for 10240 bytes with 300 unread copies 300 and leaves iTotalBytes at 0.
        if(numBytes > iTotalBytes) {
            numBytes = iTotalBytes;
        }

        iTotalBytes = iTotalBytes - numBytes;

        actualNumBytes = numBytes;

        // The read index wraps at the ring size, so after index 65535 it reads from 0.
        for (count = 0; count < numBytes; count++) {
            buffer[count] = readDataBuffer[iReadIndex]; //copy to read buffer
            iReadIndex++;
            iReadIndex %= MAX_NUM_BYTES;
        }

        return intstatus;
    }

    /**
     * Only the export and set-channel types show the completion dialog, but every type is recorded
     * as the alert state and the fragment's preferences are enabled again.
     */
    void alertSuccess(int type) {
        Resources _res = m_Activity.getResources();
        switch (type) {
            case ALERT_TYPE_EXPORT:
            case ALERT_TYPE_SETCH:
                Common.showAlert(m_Activity, _res.getString(R.string.dialog_settingcomplete_title), _res.getString(R.string.dialog_settingcomplete_desc),
                        _res.getString(R.string.xml_ok), null, onAlertCloseListener, null);
                break;
            case ALERT_TYPE_NONE:
            default:
                break;
        }
        m_AlertType = type;
        m_MainPrefFragment.setPreferenceEnableETC();
    }

    /**
     * Besides the dialog, it drops the callback so later GET replies are ignored, and resets the
     * send type; an unknown error code shows nothing but still sets the error state.
     */
    void alertError(int errortyp) {
        Resources _res = m_Activity.getResources();
        switch(errortyp) {
            case ERROR_TYPE_INVALID:
                Common.showAlert(m_Activity, _res.getString(R.string.xml_error), _res.getString(R.string.xml_ftdi_error_invalid),
                        _res.getString(R.string.xml_ok), null, onAlertCloseListener, null);
                break;
            case ERROR_TYPE_PARSER:
                Common.showAlert(m_Activity, _res.getString(R.string.xml_error), _res.getString(R.string.xml_ftdi_error_parser),
                        _res.getString(R.string.xml_ok), null, onAlertCloseListener, null);
                break;
            case ERROR_TYPE_TIMEOUT:
                Common.showAlert(m_Activity, _res.getString(R.string.xml_error), _res.getString(R.string.xml_ftdi_error_timeout),
                        _res.getString(R.string.xml_ok), null, onAlertCloseListener, null);
                break;
        }

        m_callback = null;
        m_AlertType = ALERT_TYPE_ERROR;
        m_SendType = SEND_NONE_TYPE;
    }

    /**
     * Closing any alert allows the next one to be shown.
     */
    DialogInterface.OnClickListener onAlertCloseListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            m_AlertType = ALERT_TYPE_NONE;
        }
    };

    /**
     * Handles a chunk carrying the error marker. In the read chain, an error marks the current
     * value invalid and asks for the next one; after GET4 both GET4 and GET5 are marked invalid
     * and the chain ends.
     */
    void receiveErrProcess(String receivestr) {
        Common.closeProgressDialog();
        switch(m_SendType) {
            case SEND_GET_TYPE:
                LogUtils.d("dhkim", "INVALID err1");
                alertError(ERROR_TYPE_INVALID);
                break;
            case SEND_GET1_TYPE:
                m_callback.setDataValue(Common.Protocol.GET1_INVALID);
                sendData(Common.Protocol.SEND_GET2_MSG, SEND_GET2_TYPE);
                break;
            case SEND_GET2_TYPE:
                m_callback.setDataValue(Common.Protocol.GET2_INVALID);
                sendData(Common.Protocol.SEND_GET3_MSG, SEND_GET3_TYPE);
                break;
            case SEND_GET3_TYPE:
                m_callback.setDataValue(Common.Protocol.GET3_INVALID);
                sendData(Common.Protocol.SEND_GET4_MSG, SEND_GET4_TYPE);
                break;
            case SEND_GET4_TYPE:
                m_callback.setDataValue(Common.Protocol.GET4_INVALID);
                m_callback.setDataValue(Common.Protocol.GET5_INVALID);
                m_callback = null;
                alertSuccess(ALERT_TYPE_SETCH);
                break;
            case SEND_GET5_TYPE:
                m_callback.setDataValue(Common.Protocol.GET5_INVALID);
                m_callback = null;
                alertSuccess(ALERT_TYPE_SETCH);
                break;
            case SEND_RELEASEREMOTE_TYPE:
                // A release reply that also holds the set acknowledgement counts as success;
                // either way the send type and the timeout are cleared.
                if (m_AlertType == ALERT_TYPE_NONE) {
                    if (receivestr.contains(Common.Protocol.RECEIVE_SET_MSG))
                        alertSuccess(ALERT_TYPE_EXPORT);
                    else alertError(ERROR_TYPE_INVALID);
                    m_SendType = SEND_NONE_TYPE;
                    mSendTimeoutCheck = false;
                    mSendStartTime = -9999L;
                }
                break;
            default:
                // Any other send type gets the invalid alert, unless an alert is already up.
                if (m_AlertType == ALERT_TYPE_NONE) {
                    LogUtils.d("dhkim", "INVALID err2");
                    alertError(ERROR_TYPE_INVALID);
                }
                break;
        }
    }

    /**
     * Producer side of the receive path: it polls the device queue every 10 ms and appends the
     * bytes to the ring buffer, keeping its own write index.
     */
    class ReadThread extends Thread {
        final int USB_DATA_BUFFER = 8192;
        Handler mHandler;

        ReadThread(Handler h) {
            mHandler = h;
            // Highest priority, so the device queue is emptied ahead of other work.
            this.setPriority(MAX_PRIORITY);
        }

        @Override
        public void run() {
            byte[] usbdata = new byte[USB_DATA_BUFFER];
            int readcount = 0;
            int iWriteIndex = 0;

            // The flag is raised here, not by the starter, and lowering it elsewhere ends the
            // loop.
            bReadTheadEnable = true;

            while(true == bReadTheadEnable) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // wait until the ring buffer has room for a full USB read
                while(iTotalBytes >= MAX_NUM_BYTES-USB_DATA_BUFFER) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Number of bytes waiting in the device's receive queue.
                readcount = ftDev.getQueueStatus();
                if(readcount > 0) {
                    // One read never takes more than the local buffer holds; the rest is read on a
                    // later pass.
                    if(readcount > USB_DATA_BUFFER) {
                        readcount = USB_DATA_BUFFER;
                    }

                    ftDev.read(usbdata,readcount);
                    totalReceiveDataBytes += readcount;

                    // Holds the same lock as readData, so the count is never seen halfway through
                    // an update.
                    synchronized (FtdiManager.this) {
                        for(int count=0; count<readcount; count++) {
                            readDataBuffer[iWriteIndex] = usbdata[count];
                            iWriteIndex++;
                            iWriteIndex %= MAX_NUM_BYTES;
                        }

                        // The count comes from the two indices: with write index 100 and read
                        // index 65000 it is 65536 - 65000 + 100 = 636. The wait above keeps fewer
                        // than 57344 unread bytes before a read of at most 8192, so the write
                        // index never laps the read index.
                        if(iWriteIndex >= iReadIndex) {
                            iTotalBytes = iWriteIndex - iReadIndex;
                        } else {
                            iTotalBytes = MAX_NUM_BYTES - iReadIndex + iWriteIndex;
                        }
                    }
                }
            }
        }
    }

    /**
     * Consumer side of the receive path: every 300 ms it drains the ring, posts the bytes to the
     * handler and enforces the reply timeout.
     */
    class HandlerThread extends Thread {
        Handler mHandler;
        HandlerThread(Handler h) {
            mHandler = h;
        }
        public void run() {
            while(bHandlerTheadEnable) {

                Message msg;

                try {
                    Thread.sleep(READDATA_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Any data at all counts as a reply and stops the timeout.
                if(readData(UI_READ_BUFFER_SIZE, readBuffer) == 0x00) {
                    mSendTimeoutCheck = false;
                    mSendStartTime = -9999L;
                    // The copy is cut to the bytes actually read, so the handler never sees old
                    // data left in readBuffer.
                    msg = mHandler.obtainMessage(UPDATE_CONTENT, Arrays.copyOf(readBuffer, actualNumBytes));
                    mHandler.sendMessage(msg);
                }

                if (mSendTimeoutCheck && mSendStartTime != -9999L) {
                    long _nowtime = System.currentTimeMillis();
                    if ((_nowtime - mSendStartTime) >= TIMEOUT_DELAY) {
                        Common.closeProgressDialog();
                        // A timeout while waiting for GET3, GET4 or GET5 ends the chain as a
                        // success; every other type reports a timeout error.
                        if (m_SendType >= SEND_GET3_TYPE && m_SendType <= SEND_GET5_TYPE) {
                            alertSuccessProcess();
                        } else {
                            alertError(ERROR_TYPE_TIMEOUT);
                        }
                        mSendTimeoutCheck = false;
                        mSendStartTime = -9999L;
                    }
                }
            }
        }
    }

    /**
     * Shows the set-channel completion 3 s later on a timer thread and cancels that timer after
     * one run.
     */
    void timerSetChAlert() {
        final Timer _timer = new Timer();
        TimerTask _task = new TimerTask() {
            @Override
            public void run() {
                Common.closeProgressDialog();
                // Skipped if another alert already appeared during the delay.
                if (m_AlertType == ALERT_TYPE_NONE) alertSuccess(ALERT_TYPE_SETCH);
                _timer.cancel();
            }
        };
        _timer.schedule(_task, 3000);
        System.gc();
    }

    /**
     * A Handler built without a Looper uses the Looper of the constructing thread, so messages are
     * handled there.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            LogUtils.d("dhkim", "response msg = " + msg.what);
            switch (msg.what) {
                case  UPDATE_CONTENT:
                    // The poll hands over its own copy, because the next poll reuses readBuffer and
                    // actualNumBytes.
                    byte[] _data = (byte[]) msg.obj;
                    // An empty copy holds nothing to parse.
                    if(_data.length <= 0) {
                        return;
                    }

                    // After alertError or the end of a chain the callback is null, so late replies
                    // to GET commands are dropped here.
                    if ((m_SendType == SEND_GET_TYPE || m_SendType == SEND_GET1_TYPE || m_SendType == SEND_GET2_TYPE || m_SendType == SEND_GET3_TYPE || m_SendType == SEND_GET4_TYPE || m_SendType == SEND_GET5_TYPE)
                            && m_callback == null) {
                        return;
                    }

                    totalUpdateDataBytes += _data.length;

                    for(int j = 0; j < _data.length; j++) {
                        readBufferToChar[j] = (char)_data[j];
                    }

                    String _str = String.copyValueOf(readBufferToChar, 0, _data.length);
                    LogUtils.d("dhkim", "get receive str = " + _str);
                    LogUtils.d("dhkim", "m_SendType = " + m_SendType);

                    // The error marker is checked on the whole chunk before any line, so such a
                    // chunk is never parsed as data.
                    if(_str.contains(Common.Protocol.RECEIVE_ERROR_MSG)) {
                        receiveErrProcess(_str);
                        return;
                    }

                    String[] _arraystr;
                    boolean _parsingflg = false;
                    boolean _endflg = true;

                    // Each poll's bytes are parsed on their own, so a reply split across two polls
                    // is read as two chunks.
                    _arraystr = _str.split("\n");

                    for (int i = 0; i < _arraystr.length; i++) {
                        LogUtils.d("dhkim", "ftdiManager par arraystr[" + i + "] = " + _arraystr[i].trim());
                        if (_arraystr[i].isEmpty()) continue;

                        // In set mode each acknowledgement sends the next queued command, and the
                        // save command once the queue is empty; an acknowledgement to save or
                        // release ends the write with the export alert.
                        if (_arraystr[i].contains(Common.Protocol.RECEIVE_SET_MSG)) {
                            if (m_SendType == SEND_SET_TYPE) {
                                if (m_MsgList.size() > 0) {
                                    sendData(m_MsgList.get(0), SEND_SET_TYPE);
                                    m_MsgList.remove(0);
                                } else sendData(Common.Protocol.SEND_SAVE_MSG, SEND_SAVE_TYPE);
                            } else if (m_SendType == SEND_SAVE_TYPE || m_SendType == SEND_RELEASEREMOTE_TYPE) {
                                Common.closeProgressDialog();
                                if (m_AlertType == ALERT_TYPE_NONE) {
                                    alertSuccess(ALERT_TYPE_EXPORT);
                                    mSendStartTime = -9999L;
                                    mSendTimeoutCheck = false;
                                }
                            }
                            continue;
                        }

                        // A wireless-test result opens its dialog and ends parsing of this chunk.
                        if (_arraystr[i].contains(Common.Protocol.RECEIVE_SEN_MSG)) {
                            createWiresstestDialog(WIRESSTEST_DIAOG_SEN, getWiressTestParserString(_arraystr[i]));
                            return;
                        }

                        if (_arraystr[i].contains(Common.Protocol.RECEIVE_RECV_MSG)) {
                            createWiresstestDialog(WIRESSTEST_DIAOG_RECV, getWiressTestParserString(_arraystr[i]));
                            return;
                        }

                        if (_arraystr[i].contains(Common.Protocol.RECEIVE_GET_MSG)) {
                            // A set-channel acknowledgement hands the alert to the 3 s timer; a
                            // remote-setting acknowledgement completes at once.
                            if (m_SendType == SEND_SETCH_TYPE) {
                                timerSetChAlert();
                                return;
                            } else if (m_SendType == SEND_SETTINGREMOTE_TYPE) {
                                Common.closeProgressDialog();
                                if (m_AlertType == ALERT_TYPE_NONE) {
                                    alertSuccess(ALERT_TYPE_SETCH);
                                }
                                mSendStartTime = -9999L;
                                mSendTimeoutCheck = false;
                                return;
                            } else {
                                // For other commands the acknowledgement restarts the 7.5 s wait,
                                // because data lines are still to follow.
                                mSendStartTime = System.currentTimeMillis();
                                mSendTimeoutCheck = true;
                            }
                        } else if ((_arraystr[i].contains(Common.Protocol.SPLIT_SUB_SPECIAL) || _arraystr[i].contains(Common.Protocol.SPLIT_MAIN_SPECIAL))) {
                            // Each data line goes trimmed to the callback before the chain moves
                            // on to its next command.
                            m_callback.setDataValue(_arraystr[i].trim());

                            switch (m_SendType) {
                                case SEND_GET_TYPE:
                                    sendData(Common.Protocol.SEND_GET1_MSG, SEND_GET1_TYPE);
                                    break;
                                case SEND_GET1_TYPE:
                                    sendData(Common.Protocol.SEND_GET2_MSG, SEND_GET2_TYPE);
                                    break;
                                case SEND_GET2_TYPE:
                                    sendData(Common.Protocol.SEND_GET3_MSG, SEND_GET3_TYPE);
                                    break;
                                // GET3 continues to GET4 only when the line has the first check
                                // string; otherwise _endflg stays true and the check after the
                                // loop ends the chain.
                                case SEND_GET3_TYPE:
                                    _parsingflg = true;
                                    if (_arraystr[i].contains(Common.mCheckRcvStr[0])) {
                                        sendData(Common.Protocol.SEND_GET4_MSG, SEND_GET4_TYPE);
                                        _endflg = false;
                                    }
                                    break;
                                case SEND_GET4_TYPE:
                                    _parsingflg = true;
                                    // GET4 continues to GET5 only when the line has the eighth
                                    // check string.
                                    if (_arraystr[i].contains(Common.mCheckRcvStr[7])) {
                                        _endflg = false;
                                        sendData(Common.Protocol.SEND_GET5_MSG, SEND_GET5_TYPE);
                                    }
                                    break;
                                case SEND_GET5_TYPE:
                                    alertSuccessProcess();
                                    break;
                            }
                        }
                    }

                    // Example: a GET3 data line without the check string leaves _parsingflg true
                    // and _endflg true, so the chain ends here with the set-channel alert.
                    if ((m_SendType >= SEND_GET3_TYPE && m_SendType <= SEND_GET5_TYPE) && _parsingflg && _endflg) {
                        alertSuccessProcess();
                    }

                    break;
            }
        }
    };

    /**
     * Ends the read chain: it drops the callback so later replies are ignored, closes the progress
     * dialog, shows the completion alert and stops the timeout.
     */
    void alertSuccessProcess() {
        m_callback = null;
        Common.closeProgressDialog();
        alertSuccess(ALERT_TYPE_SETCH);
        mSendStartTime = -9999L;
        mSendTimeoutCheck = false;
    }

    /**
     * Returns the fail text when the line has FAIL, and otherwise the second whitespace-separated
     * word of a line with OK; a line "a b c" gives "b", and two spaces in a row give an empty
     * word.
     */
    private String getWiressTestParserString(String str) {
        String _retmsg = "";
        if (str.contains("FAIL")) {
            _retmsg = m_Activity.getResources().getString(R.string.wiresstest_fail);
        } else if (str.contains("OK")) {
            String[] _parstr = str.split("\\s");
            if (_parstr.length > 1)
                _retmsg = _parstr[1];
        }

        return _retmsg;
    }

    /**
     * The builder stays non-null while a test dialog is open; mSenShown is the dialog on screen
     * now.
     */
    AlertDialog.Builder mSenDialog = null;
    AlertDialog mSenShown = null;
    final int WIRESSTEST_DIAOG_SEN = 0;
    final int WIRESSTEST_DIAOG_RECV = 1;
    /**
     * One builder is kept while the test dialog is open. A later result replaces the shown dialog
     * with one built from it, until OK clears it.
     */
    private void createWiresstestDialog(int kind, String msgstr) {
        Common.closeProgressDialog();
        if (mSenDialog == null) {
            mSenDialog = new AlertDialog.Builder(m_Activity);
            mSenDialog.setCancelable(false);
            setWiresstestDialogMsg(kind, msgstr);
            mSenDialog.setNegativeButton(m_Activity.getResources().getString(R.string.xml_ok), onWiresstestListener);
            mSenShown = mSenDialog.show();
        } else {
            setWiresstestDialogMsg(kind, msgstr);
            // The old dialog is dismissed before the rebuilt one is shown, so only one test dialog
            // stays open.
            mSenShown.dismiss();
            mSenShown = mSenDialog.show();
        }
    }

    /**
     * Sets the title and fills the chosen message template with the parsed value; an unknown kind
     * keeps the previous message.
     */
    private void setWiresstestDialogMsg(int kind, String msgstr) {
        Resources _res = m_Activity.getResources();
        mSenDialog.setTitle(_res.getString(R.string.mainpref_wiresstest_title));
        switch (kind) {
            case WIRESSTEST_DIAOG_SEN:
                mSenDialog.setMessage(String.format(_res.getString(R.string.mainpref_wiresstest_sen_msg), msgstr));
                break;
            case WIRESSTEST_DIAOG_RECV:
                mSenDialog.setMessage(String.format(_res.getString(R.string.mainpref_wiresstest_recv_msg), msgstr));
                break;
        }
    }

    /**
     * Clears the builder so the next test result builds a new dialog, and resets the send state.
     */
    DialogInterface.OnClickListener onWiresstestListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            m_AlertType = ALERT_TYPE_NONE;
            m_SendType = SEND_NONE_TYPE;
            mSenDialog = null;
        }
    };

    /**
     * Receives each parsed data line and the invalid markers of the read chain.
     */
    interface Callback {
        void setDataValue(String value);
    }
}

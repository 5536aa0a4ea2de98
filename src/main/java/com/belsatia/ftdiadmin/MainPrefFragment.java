/*
 * Builds a settings screen that reads and writes a device's configuration over a serial link
 * driven by FtdiManager, which is opened in onCreate with the baud, data, stop, parity and flow
 * settings from Common.MyFtdi. Tapping a button-style preference first stores a DIALOG_*_TYPE in
 * m_SettingAlertType and then opens a custom dialog or a Common.showAlert prompt. The shared OK
 * listener reads that type, validates the input and copies it into the string fields. It then
 * either only refreshes a summary, or calls sendFtdiMsg, which fills FtdiManager.m_MsgList with
 * protocol text and sends the first entry. Device replies arrive in getDataValueCallback, which
 * splits them into key/value items, writes them back into the fields and preferences, and records
 * in Common.mCheckRcvFlg which optional keys were present; setPreferenceEnableETC turns those
 * flags into the enabled state of nine optional preferences.
 */
package com.belsatia.ftdiadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * setActivity has to be called before the fragment reaches onCreate, because onCreate and every
 * dialog builder use m_Activity directly for resources, the package manager and the layout
 * inflater.
 */
public class MainPrefFragment extends PreferenceFragment {

    /**
     * Inclusive bounds: onEditTextListener accepts 0 through 254 and rejects anything else, so 254
     * is stored and 255 is refused with a toast. The same pair fills the %d placeholders of the
     * device-number summary text.
     */
    final int DEVICENO_MAX_VALUE = 254;
    final int DEVICENO_MIN_VALUE = 0;
    /**
     * Inclusive channel range used by onEditTextListener, by the channel summary, and by the hint
     * in the remote-setting dialog; 1 and 999 are accepted, while 0 and 1000 are rejected.
     */
    final int CHANNELNO_MIN_VALUE = 1;
    final int CHANNELNO_MAX_VALUE = 999;

    /**
     * Each key is looked up with findPreference, so it has to equal the key of a preference
     * declared in R.xml.fragment_mainpref. The same constants are compared against
     * preference.getKey() in the click and change listeners.
     */
    final String KEY_VERINFO = "verinfoKey";
    final String KEY_GETSEND = "getsendKey";

    final String KEY_GROUPID = "groupidKey";
    final String KEY_DEVICENO = "devicenoKey";
    final String KEY_CHANNELNO = "channelnoKey";
    final String KEY_RFPOWER = "rfpowerKey";
    final String KEY_REPEATER = "repeaterKey";
    final String KEY_SETSEND = "setsendKey";

    final String KEY_TRANSMITTER = "transmitterKey";
    final String KEY_RECEIVER = "receiverKey";
    final String KEY_SETCHANNEL = "setChannelKey";
    final String KEY_SECURITY = "securityKey";
    final String KEY_SECURITYTIME = "securityTimeKey";
    final String KEY_FIRE1 = "fire1Key";
    final String KEY_BLACKOUT = "blackoutKey";
    final String KEY_FIRE2 = "fire2Key";
    final String KEY_SMOKEVAPOR = "smpkevaporKey";
    final String KEY_TEMPALARM = "tempalarmKey";
    final String KEY_BATTERYALARM = "batteryalarmKey";
    final String KEY_ANT = "antKey";

    final String KEY_SETTINGREMOTE = "settingRemoteKey";
    final String KEY_RELEASEREMOTE = "releaseRemoteKey";

    /**
     * Stays null until setActivity runs; used for the version lookup, the progress dialog, every
     * AlertDialog.Builder, toasts and runOnUiThread.
     */
    Activity m_Activity = null;

    /**
     * Created and started in onCreate and destroyed then nulled in onDestroy. sendFtdiMsg uses its
     * public m_MsgList as the outgoing queue and its mSendSleepFlg before each send.
     */
    FtdiManager m_FtdiMgr = null;

    /**
     * The derived constant is 168 * 60 * 60 = 604800 seconds. The OK listener rejects a
     * battery-alarm or analog-interval entry whose getTotalSec exceeds it: 168 h 0 min is
     * accepted, while 168 h 1 min (604860 s) reopens the dialog.
     */
    final int BATTERYALARM_MAXTIMEHOUR = 168;
    final int BATTERYALARM_MAXTIMESEC = BATTERYALARM_MAXTIMEHOUR * 60 * 60;

    /**
     * Text shown in the set-channel dialog's initial field. setPreferenceInit writes it back into
     * m_setchannelInit on every call.
     */
    public final String SETCHANNELINIT_CH = "26";
    /**
     * Passed as a string index to setPreferenceSummary, which parses it and calls
     * setValueIndex(4), so the fire list starts on its fifth entry.
     */
    public final String FIRE1LIST_INIT = "4";

    final String KEY_ANALOGINTERVAL = "analogalarmKey";
    final String KEY_CTRLPTRETY = "ptctlackKey";
    final String KEY_BELLDEMO = "belldemoKey";
    final String KEY_NOWKUPRESET = "nowkupresetKey";
    final String KEY_CLASSIFTFIRE = "classifyKey";
    final String KEY_SNIFFMODE = "sniffmodeKey";
    final String KEY_USINGDERG = "usingdergKey";
    final String KEY_KFI = "kfiKey";
    final String KEY_SNIFFPERIOD = "sniffperiodKey";

/////// 강제적인 값들
    final int START_DELAY = 10500;
    final int SETCHANNEL_KIND_INIT = 0;
    final int SETCHANNEL_KIND_NEW = 1;

    /**
     * -1 means no channel choice has been confirmed yet. The dialog maps -1 to the initial-channel
     * radio button, setPreferenceSummary leaves the summary text as passed, and the remote-setting
     * OK branch turns -1 into a null channel, which is reported as a missing-input error.
     */
    int m_setchannelKind = -1;

    final int TEMPALARM_KIND_NONE = 0;
    final int TEMPALARM_KIND_LOW = 1;
    final int TEMPALARM_KIND_HIGH = 2;
    final int TEMPALARM_KIND_USE = 3;

    /**
     * Set from the first token of a "te" reply or from the temperature dialog's radio group. It is
     * sent as the first field of the TE segment and chooses which summary string describes the
     * alarm.
     */
    int m_tempalarmKind = TEMPALARM_KIND_NONE;

    final int SNIFFMODE_ALL = 0;
    final int SNIFFMODE_NO = 1;
    final int SNIFFMODE_SYNCTIME = 2;

    /**
     * The numeric value is sent as-is in the "&SM=" segment and set from an "sm" reply, so the
     * three constants have to match the numbers the device uses.
     */
    int m_SniffModeKind = SNIFFMODE_ALL;

    /**
     * These are the possible values of m_SettingAlertType. sendFtdiMsg also passes the value as
     * the second argument of FtdiManager.sendData.
     */
    public static final int DIALOG_NONE_TYPE = 0;

    public static final int DIALOG_GET_TYPE = 1;
    public static final int DIALOG_SET_TYPE = 2;
    public static final int DIALOG_TRANSMITTER_TYPE = 3;
    public static final int DIALOG_RECEIVER_TYPE = 4;
    public static final int DIALOG_GET1_TYPE = 5;
    public static final int DIALOG_GET2_TYPE = 6;
    public static final int DIALOG_SETCH_TYPE = 7;
    public static final int DIALOG_SETTINGREMOTE_TYPE = 8;
    public static final int DIALOG_RELEASEREMOTE_TYPE = 9;
    public static final int DIALOG_SECURITYTIME_TYPE = 10;
    public static final int DIALOG_TEMPALARM_TYPE = 11;
    public static final int DIALOG_BATTERYALARM_TYPE = 12;
    public static final int DIALOG_ANALOGINTERVAL_TYPE = 13;
    public static final int DIALOG_SNIFFMODE_TYPE = 14;
    public static final int DIALOG_SNIFFPERIOD_TYPE = 15;

    /**
     * Written by onButtonListener before any dialog opens. It is read by the OK listener, by
     * createDialogBatteryalarm to choose which pair of fields to prefill, and by sendFtdiMsg.
     * sendFtdiMsg resets it to DIALOG_NONE_TYPE after queuing, except when the
     * group/device/channel check returns early.
     */
    int m_SettingAlertType;

    /**
     * References cached by setView so that the reply callback, setPreferenceEnableETC and
     * sendFtdiMsg can update or read the same preference objects without looking them up again.
     */
    Preference m_SetchannelPre;
    Preference m_SecuritytimePre;
    Preference m_TempalarmPre;
    Preference m_BatteryalarmPre;
    Preference m_SettingremotePre;
    Preference m_ReleaseremotePre;
    Preference m_AnalogalarmPre;
    SwitchPreference m_CtrlptretyPre;
    SwitchPreference m_BelldemoPre;
    SwitchPreference m_NowkupresetPre;
    SwitchPreference m_ClassifyfirePre;
    Preference m_SniffmodePre;
    SwitchPreference m_UsingdergPre;
    SwitchPreference m_KfiPre;
    Preference m_SniffPeriodPre;

    EditTextPreference m_GroupidEditText;
    EditTextPreference m_DevicenoEditText;
    EditTextPreference m_ChannelnoEditText;
    EditTextPreference m_RfpowerEditText;
    SwitchPreference m_RepeaterSwitch;

    SwitchPreference m_SecuritySwitch;
    SwitchPreference m_BlackoutSwitch;

    SwitchPreference m_Fire2Switch;
    SwitchPreference m_SmokevaporSwitch;
    SwitchPreference m_AntSwitch;

    ListPreference m_Fire1List;

    ////////////////////////////
    String m_setchannelInit;
    /**
     * Dialog-backed values kept as text. They prefill the dialogs, fill the summary format
     * strings, and are trimmed and formatted into the outgoing set message; setPreferenceInit
     * resets them to "0".
     */
    String m_securitytimeStart;
    String m_securitytimeEnd;
    String m_tempalarmLowtemp;
    String m_tempalarmHightemp;
    String m_batteryalarmHour;
    String m_batteryalarmMin;
    String m_AnalogalarmHour;
    String m_AnalogalarmMin;
    String m_SniffPeriodSec;

    /**
     * Filled only when the remote-setting dialog's OK is pressed. They are formatted into the
     * remote summary and into SEND_SETSTART_MSG, and start out null until the first OK.
     */
    String m_RemoteRfch;
    String m_RemoteGroup;
    String m_RemoteDeviceno;
    String m_RemoteSetch;

    String m_setchannelNew;
    ////////////////////////////
    EditText m_Dialogsetchannel_Etinit;
    /**
     * These view fields always point at the widgets of the most recently created dialog. The OK
     * listener reads them, and a retry after a validation error replaces them with the new
     * dialog's views.
     */
    EditText m_Dialogsetchannel_Etnew;

    EditText m_Dialogsecuritytime_EtStart;
    EditText m_Dialogsecuritytime_EtEnd;

    EditText m_Dialogtempalarm_Etlowtemp;
    EditText m_Dialogtempalarm_Ethightemp;
    RadioGroup m_Dialogtempalarm_Rg;

    EditText m_Dialogbatteryalarm_EtHour;
    EditText m_Dialogbatteryalarm_EtMin;

    RadioGroup m_SniffmodeRg;
    EditText m_DialogSniffPeriod_EtSec;

    EditText m_Dialogsettingremote_rf;
    EditText m_Dialogsettingremote_group;
    EditText m_Dialogsettingremote_deviceno;
    EditText m_Dialogsettingremote_setch;
    RadioGroup m_Dialogsetchannel_Rg;

    /**
     * Must run before onCreate, because onCreate dereferences m_Activity straight away.
     */
    public void setActivity(Activity activity) {
        m_Activity = activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inflates the preference hierarchy; setView and the version lookup call findPreference
        // and depend on it having run first.
        addPreferencesFromResource(R.xml.fragment_mainpref);

        PackageInfo info = null;

        try {
            // Reads this app's own package info with flag 0 so that its versionName can go into
            // the KEY_VERINFO title.
            info = m_Activity.getPackageManager().getPackageInfo(m_Activity.getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Preference pref = findPreference(KEY_VERINFO);
        pref.setTitle("Ver : " + info.versionName);

        // Caches every preference and attaches the listeners; this has to happen after
        // addPreferencesFromResource, because findPreference only finds inflated preferences.
        setView();	// 각 설정 뷰 설정

        ////////////////////////////////////////
        // 기기연결하기
        ////////////////////////////////////////
        m_FtdiMgr = new FtdiManager(m_Activity,
                                    Common.MyFtdi.BAUD_RATE,
                                    Common.MyFtdi.DATA_BIT,
                                    Common.MyFtdi.STOP_BIT,
                                    Common.MyFtdi.PARITY,
                                    Common.MyFtdi.FLOWCONTROL,
                                    this);
        // The manager above receives the activity, the serial settings and this fragment; onStart
        // begins the connection while the progress dialog below covers the startup delay.
        m_FtdiMgr.onStart();

        Resources res = m_Activity.getResources();
        // The progress dialog is closed only by the delayed runnable below, not by any connection
        // event, so it stays up for the full START_DELAY.
        Common.showProgressDialog(m_Activity, res.getString(R.string.progress_start_title), res.getString(R.string.progress_send_desc));

        // START_DELAY 만큼 지난 후, Progress를 종료한다.
        Handler mHandler = new Handler();
        // The Handler is created in onCreate, which runs on the main thread, so the runnable is
        // posted to the main looper and runs there after 10.5 seconds.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // 프로그레스 다이얼로그 닫기
                Common.closeProgressDialog();
            }
        }, START_DELAY);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check covers the period after onDestroy has released the manager and set it to
        // null.
        if (m_FtdiMgr != null)
            m_FtdiMgr.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After the manager is shut down, the listener fields are nulled so that the anonymous
        // inner objects, each holding a reference to this fragment, are dropped together with the
        // fragment.
        m_FtdiMgr.onDestroy();
        m_FtdiMgr = null;
        getDataValueCallback = null;
        onSettingDialogCancelListener = null;
        onButtonListener = null;
        onEditTextListener = null;
        onSettingDialogOkListener = null;

        System.gc();
    }

    /**
     * Goes through every preference key once, storing the typed reference that later code needs,
     * and writes the range-based summaries for device and channel numbers. For example, the device
     * summary format is filled with 0 and 254.
     */
    public void setView() {
        String msg;

        // The get/set send buttons and the transmitter and receiver items are plain preferences,
        // so setPreferenceInit only attaches the click listener to them and their references are
        // not kept.
        setPreferenceInit(KEY_GETSEND);

        m_GroupidEditText = (EditTextPreference)setPreferenceInit(KEY_GROUPID);

        m_DevicenoEditText = (EditTextPreference)setPreferenceInit(KEY_DEVICENO);
        msg = String.format(getString(R.string.mainpref_deviceno_summary), DEVICENO_MIN_VALUE, DEVICENO_MAX_VALUE);
        m_DevicenoEditText.setSummary(msg);

        m_ChannelnoEditText = (EditTextPreference)setPreferenceInit(KEY_CHANNELNO);
        msg = String.format(getString(R.string.mainpref_channelno_summary), CHANNELNO_MIN_VALUE, CHANNELNO_MAX_VALUE);
        m_ChannelnoEditText.setSummary(msg);

        m_RfpowerEditText = (EditTextPreference)setPreferenceInit(KEY_RFPOWER);
        m_RepeaterSwitch = (SwitchPreference)setPreferenceInit(KEY_REPEATER);

        setPreferenceInit(KEY_SETSEND);

        setPreferenceInit(KEY_TRANSMITTER);
        setPreferenceInit(KEY_RECEIVER);

        m_SecuritySwitch = (SwitchPreference)setPreferenceInit(KEY_SECURITY);

        m_BlackoutSwitch = (SwitchPreference)setPreferenceInit(KEY_BLACKOUT);
        m_Fire2Switch = (SwitchPreference)setPreferenceInit(KEY_FIRE2);
        m_SmokevaporSwitch = (SwitchPreference)setPreferenceInit(KEY_SMOKEVAPOR);
        m_AntSwitch = (SwitchPreference)setPreferenceInit(KEY_ANT);
        m_Fire1List = (ListPreference)setPreferenceInit(KEY_FIRE1);

        m_SetchannelPre = setPreferenceInit(KEY_SETCHANNEL);
        m_SecuritytimePre = setPreferenceInit(KEY_SECURITYTIME);
        m_TempalarmPre = setPreferenceInit(KEY_TEMPALARM);
        m_BatteryalarmPre = setPreferenceInit(KEY_BATTERYALARM);
        m_SettingremotePre = setPreferenceInit(KEY_SETTINGREMOTE);
        m_ReleaseremotePre = setPreferenceInit(KEY_RELEASEREMOTE);

        m_AnalogalarmPre = setPreferenceInit(KEY_ANALOGINTERVAL);
        m_CtrlptretyPre = (SwitchPreference)setPreferenceInit(KEY_CTRLPTRETY);
        m_BelldemoPre = (SwitchPreference)setPreferenceInit(KEY_BELLDEMO);
        m_NowkupresetPre = (SwitchPreference)setPreferenceInit(KEY_NOWKUPRESET);
        m_ClassifyfirePre = (SwitchPreference)setPreferenceInit(KEY_CLASSIFTFIRE);
        m_SniffmodePre = setPreferenceInit(KEY_SNIFFMODE);
        m_UsingdergPre = (SwitchPreference)setPreferenceInit(KEY_USINGDERG);
        m_KfiPre = (SwitchPreference)setPreferenceInit(KEY_KFI);
        m_SniffPeriodPre = setPreferenceInit(KEY_SNIFFPERIOD);
    
    }

    /**
     * Every call first resets all dialog-backed strings to their defaults, so after setView has
     * finished they hold SETCHANNELINIT_CH and "0" whatever they held before. The branch order
     * matters: EditTextPreference, ListPreference and SwitchPreference all extend Preference, so
     * the plain Preference branch has to come last or it would catch every type.
     */
    public Preference setPreferenceInit(String key)
    {
        //
        // setchannel은 get/set으로 가져오는게 아니기에 각 값들을 강제로 지정한다.
        //
        m_setchannelInit = SETCHANNELINIT_CH;
        m_setchannelNew = "0";

        m_securitytimeStart = "0";
        m_securitytimeEnd = "0";

        m_tempalarmLowtemp ="0";
        m_tempalarmHightemp="0";

        m_batteryalarmHour="0";
        m_batteryalarmMin="0";

        m_AnalogalarmHour = "0";
        m_AnalogalarmMin = "0";

        m_SniffPeriodSec = "0";

        Preference info = findPreference(key);

        // Edit-text preferences start empty, so a set, transmitter or receiver send is refused
        // with a toast until the device's reply or the user fills group, device and channel.
        if (info instanceof EditTextPreference) {
            info.setOnPreferenceChangeListener(onEditTextListener);
            ((EditTextPreference)info).setText("");

        } else if (info instanceof ListPreference) {
            // Only the fire list is given an initial index and a change listener; a ListPreference
            // with any other key is returned without setup.
            if (key.equals(KEY_FIRE1) == true) {
                setPreferenceSummary(info, FIRE1LIST_INIT);
                info.setOnPreferenceChangeListener(onEditTextListener);
            }
        } else if (info instanceof SwitchPreference) {
            // "0" makes setPreferenceSummary uncheck the switch. Switches get no change listener,
            // so their checked state is only read when a set message is built.
            setPreferenceSummary(info, "0");
        } else if (info instanceof Preference) {
            // Plain preferences act as buttons: onButtonListener maps their key to a dialog type
            // and opens the matching dialog or alert.
            info.setOnPreferenceClickListener(onButtonListener);
        }

        return info;
    }

    /**
     * The meaning of msg depends on the preference type: "1" or anything else for a switch,
     * literal text for an edit text, an entry index for a list. Plain preferences ignore it and
     * build their summary from the fields. Any exception, such as a non-numeric list index, is
     * caught and printed, leaving the summary unchanged.
     */
    void setPreferenceSummary(Preference info, String msg) // 파라미터로 받은 값으로 요약값을 갱신해주는 함수
    {
        try {
            String setmsg = "";

            // Switches return before setSummary and setEnabled, so updating a switch from a reply
            // never changes whether it is enabled; only the setEnabled calls in
            // setPreferenceEnableETC do.
            if (info instanceof SwitchPreference) {
                ((SwitchPreference) info).setChecked(msg.equals("1"));
                return;
            } else if (info instanceof EditTextPreference) {
                ((EditTextPreference) info).setText(msg);
                setmsg = msg;
            } else if (info instanceof ListPreference) {
                // msg is an index, not a value: "4" selects the fifth entry, and the summary then
                // shows that entry's value through the fire1 summary format.
                int val = Integer.parseInt(msg);
                ((ListPreference) info).setValueIndex(val);
                setmsg = String.format(m_Activity.getResources().getString(R.string.mainpref_fire1_summary),
                        ((ListPreference) info).getValue());
            } else if (info instanceof Preference) {

                String key = info.getKey();

                Resources res = m_Activity.getResources();

                // With INIT chosen and channel "26" the summary becomes the summary2 text followed
                // by "[26ch]". When m_setchannelKind is -1 neither case matches, and msg stays as
                // the caller passed it, usually "".
                if (key.equals(KEY_SETCHANNEL) == true) {
                    switch (m_setchannelKind) {
                        case SETCHANNEL_KIND_INIT:
                            msg = String.format("%s[%sch]", res.getString(R.string.mainpref_setchannel_summary2), m_setchannelInit);
                            break;
                        case SETCHANNEL_KIND_NEW:
                            msg = String.format("%s[%sch]", res.getString(R.string.mainpref_setchannel_summary3), m_setchannelNew);
                            break;
                    }
                } else if (key.equals(KEY_SECURITYTIME) == true) {
                    msg = String.format(res.getString(R.string.mainpref_securitytime_summary2), m_securitytimeStart, m_securitytimeEnd);
                } else if (key.equals(KEY_BATTERYALARM) == true) {
                    msg = String.format(res.getString(R.string.mainpref_batteryalarm_summary2), m_batteryalarmHour, m_batteryalarmMin);
                } else if (key.equals(KEY_ANALOGINTERVAL) == true) {
                    // The analog interval uses the battery-alarm summary format, since both show a
                    // value in hours and minutes.
                    msg = String.format(res.getString(R.string.mainpref_batteryalarm_summary2), m_AnalogalarmHour, m_AnalogalarmMin);
                } else if (key.equals(KEY_TEMPALARM) == true) {
                    String tempalarmKindStr = "";

                    switch (m_tempalarmKind) {
                        case TEMPALARM_KIND_NONE:
                            tempalarmKindStr = res.getString(R.string.mainpref_tempalarm_summary2_1);
                            break;

                        case TEMPALARM_KIND_LOW:
                            tempalarmKindStr = res.getString(R.string.mainpref_tempalarm_summary2_2);
                            break;

                        case TEMPALARM_KIND_HIGH:
                            tempalarmKindStr = res.getString(R.string.mainpref_tempalarm_summary2_3);
                            break;

                        case TEMPALARM_KIND_USE:
                            tempalarmKindStr = res.getString(R.string.mainpref_tempalarm_summary2_4);
                            break;
                    }

                    // Unknown kinds match no case and leave the kind text empty, while the low and
                    // high temperatures are still shown.
                    msg = String.format(res.getString(R.string.mainpref_tempalarm_summary2), tempalarmKindStr, m_tempalarmLowtemp, m_tempalarmHightemp);
                } else if (key.equals(KEY_SNIFFMODE) == true) {
                    switch (m_SniffModeKind) {
                        case SNIFFMODE_ALL:
                            msg = res.getString(R.string.sniffmode_all);
                            break;

                        case SNIFFMODE_NO:
                            msg = res.getString(R.string.sniffmode_no);
                            break;

                        case SNIFFMODE_SYNCTIME:
                            msg = res.getString(R.string.sniffmode_synctime);
                            break;
                    }
                } else if (key.equals(KEY_SNIFFPERIOD) == true) {
                    // The summary is the raw seconds text followed by the unit string; for example
                    // "30" becomes "30" plus the dialog_sniffperiod_sec text.
                    msg = m_SniffPeriodSec + res.getString(R.string.dialog_sniffperiod_sec);
                }

                setmsg = msg;
            }

            // Every summary refresh except a switch refresh also enables the preference, so a
            // plain preference updated by a reply or a dialog becomes usable even if
            // setPreferenceEnableETC had disabled it.
            info.setSummary(setmsg);//요약 갱신
            info.setEnabled(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the field belonging to the selected radio button is editable; any id other than rbinit,
     * including 0, enables the new-channel field.
     */
    public void setChannelEditTextEnable(int checkrbid) {
        if (checkrbid == R.id.rbinit) {
            m_Dialogsetchannel_Etinit.setEnabled(true);
            m_Dialogsetchannel_Etnew.setEnabled(false);
        } else {
            m_Dialogsetchannel_Etinit.setEnabled(false);
            m_Dialogsetchannel_Etnew.setEnabled(true);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its buttons. The OK listener later
     * reads m_Dialogsetchannel_Rg and both EditTexts, which is why they are stored in fields here.
     */
    public void createDialogSetchannel() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        LayoutInflater mInflater = m_Activity.getLayoutInflater();
        final View view = mInflater.inflate(R.layout.dialog_setchannel, null);

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.xml_cancel, onSettingDialogCancelListener);
        alertDialog.setPositiveButton(R.string.xml_ok, onSettingDialogOkListener);

        m_Dialogsetchannel_Etinit = view.findViewById(R.id.etinit);
        m_Dialogsetchannel_Etnew = view.findViewById(R.id.etnew);

        m_Dialogsetchannel_Etinit.setText(m_setchannelInit);
        m_Dialogsetchannel_Etnew.setText(m_setchannelNew);

        // setchannelRadiobtnIdByKind maps -1 to rbinit, so the first time the dialog opens the
        // initial-channel field is preselected and enabled.
        int rbid = setchannelRadiobtnIdByKind();
        ((RadioButton)view.findViewById(rbid)).setChecked(true);

        setChannelEditTextEnable(rbid);

        m_Dialogsetchannel_Rg = view.findViewById(R.id.rg);
        // This keeps the enabled state of the two fields in step with the radio choice; the
        // initial state was set directly above because the listener fires only on later changes.
        m_Dialogsetchannel_Rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int rbid = group.getCheckedRadioButtonId();
                setChannelEditTextEnable(rbid);
            }
        });

        alertDialog.show();
    }

    /**
     * Prefills the start and end fields with the stored values, which are zero-padded to four
     * characters when they come from an "as" reply. On OK, both fields need at least four
     * characters or the dialog is rebuilt.
     */
    public void createDialogSecuritytime() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        LayoutInflater mInflater = m_Activity.getLayoutInflater();
        final View view = mInflater.inflate(R.layout.dialog_securitytime, null);

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.xml_cancel, onSettingDialogCancelListener);
        alertDialog.setPositiveButton(R.string.xml_ok, onSettingDialogOkListener);

        m_Dialogsecuritytime_EtStart = view.findViewById(R.id.etstart);
        m_Dialogsecuritytime_EtEnd = view.findViewById(R.id.etend);

        m_Dialogsecuritytime_EtStart.setText(m_securitytimeStart);
        m_Dialogsecuritytime_EtEnd.setText(m_securitytimeEnd);

        alertDialog.show();
    }

    /**
     * The radio group is kept so that the OK listener can turn its checked id back into a
     * TEMPALARM kind through tempalarmRadiobtnKindById.
     */
    public void createDialogTempalarm() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        LayoutInflater mInflater = m_Activity.getLayoutInflater();
        final View view = mInflater.inflate(R.layout.dialog_tempalarm, null);

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.xml_cancel, onSettingDialogCancelListener);
        alertDialog.setPositiveButton(R.string.xml_ok, onSettingDialogOkListener);

        m_Dialogtempalarm_Etlowtemp = view.findViewById(R.id.etlowtemp);
        m_Dialogtempalarm_Ethightemp = view.findViewById(R.id.ethightemp);

        m_Dialogtempalarm_Etlowtemp.setText(m_tempalarmLowtemp);
        m_Dialogtempalarm_Ethightemp.setText(m_tempalarmHightemp);

        // The stored kind is mapped to a button id; if the id is 0 because the kind is unknown,
        // findViewById returns no button.
        int rbid = tempalarmRadiobtnIdByKind();
        ((RadioButton)view.findViewById(rbid)).setChecked(true);

        m_Dialogtempalarm_Rg = view.findViewById(R.id.rg);

        alertDialog.show();
    }

    /**
     * Serves both the battery alarm and the analog interval, with m_SettingAlertType choosing
     * which pair of stored fields fills the inputs. That type has to be set before this is called;
     * onButtonListener sets it, and a retry from the OK listener keeps it because the type is not
     * reset there.
     */
    public void createDialogBatteryalarm() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        LayoutInflater mInflater = m_Activity.getLayoutInflater();
        final View view = mInflater.inflate(R.layout.dialog_batteryalarm, null);

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.xml_cancel, onSettingDialogCancelListener);
        alertDialog.setPositiveButton(R.string.xml_ok, onSettingDialogOkListener);

        m_Dialogbatteryalarm_EtHour = view.findViewById(R.id.ethour);
        // The hint and the description show BATTERYALARM_MAXTIMEHOUR (168), the same limit the OK
        // listener enforces in seconds.
        String msg = String.format(getString(R.string.dialog_batteryalarm_hour_hint), BATTERYALARM_MAXTIMEHOUR);

        m_Dialogbatteryalarm_EtHour.setHint(msg);
        m_Dialogbatteryalarm_EtHour.setHintTextColor(Color.GRAY);

        m_Dialogbatteryalarm_EtMin = view.findViewById(R.id.etmin);
        m_Dialogbatteryalarm_EtMin.setHintTextColor(Color.GRAY);
        switch(m_SettingAlertType) {
            case DIALOG_BATTERYALARM_TYPE:
                m_Dialogbatteryalarm_EtHour.setText(m_batteryalarmHour);
                m_Dialogbatteryalarm_EtMin.setText(m_batteryalarmMin);
                break;

            case DIALOG_ANALOGINTERVAL_TYPE:
                m_Dialogbatteryalarm_EtHour.setText(m_AnalogalarmHour);
                m_Dialogbatteryalarm_EtMin.setText(m_AnalogalarmMin);
                break;
        }

        TextView tvdesc = view.findViewById(R.id.tvdesc);
        msg = String.format(getString(R.string.dialog_batteryalarm_hint), BATTERYALARM_MAXTIMEHOUR);
        tvdesc.setText(msg);

        alertDialog.show();
    }

    /**
     * Preselects the button that matches m_SniffModeKind and keeps the group so that the OK
     * listener can read the new choice.
     */
    public void createDialogSniffmode() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        LayoutInflater mInflater = m_Activity.getLayoutInflater();
        final View view = mInflater.inflate(R.layout.dialog_sniffmode, null);

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.xml_cancel, onSettingDialogCancelListener);
        alertDialog.setPositiveButton(R.string.xml_ok, onSettingDialogOkListener);

        int rbid = sniffModeRadiobtnIdByKind();
        ((RadioButton)view.findViewById(rbid)).setChecked(true);

        m_SniffmodeRg = view.findViewById(R.id.rgsniff);

        alertDialog.show();
    }

    /**
     * A single field for the sniff period in seconds; the OK listener stores whatever text it
     * holds, without checking it.
     */
    public void createDialogSniffPeriod() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        LayoutInflater mInflater = m_Activity.getLayoutInflater();
        final View view = mInflater.inflate(R.layout.dialog_sniffperiod, null);

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.xml_cancel, onSettingDialogCancelListener);
        alertDialog.setPositiveButton(R.string.xml_ok, onSettingDialogOkListener);

        m_DialogSniffPeriod_EtSec = view.findViewById(R.id.etsniffperiodsec);

        m_DialogSniffPeriod_EtSec.setText(m_SniffPeriodSec);

        alertDialog.show();
    }

    /**
     * The hint shows the 1 to 999 channel range. The fields are prefilled from the last confirmed
     * values, so a retry after a validation error shows the input stored by that failed attempt,
     * not blank fields.
     */
    public void createDialogSettingremote() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_Activity);
        LayoutInflater mInflater = m_Activity.getLayoutInflater();
        final View view = mInflater.inflate(R.layout.dialog_settingremote, null);

        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.xml_cancel, onSettingDialogCancelListener);
        alertDialog.setPositiveButton(R.string.xml_ok, onSettingDialogOkListener);

        m_Dialogsettingremote_rf = view.findViewById(R.id.etrf);

        String msg = String.format(getString(R.string.dialog_settingemote_rf_hint), CHANNELNO_MIN_VALUE, CHANNELNO_MAX_VALUE);
        m_Dialogsettingremote_rf.setHint(msg);

        m_Dialogsettingremote_group = view.findViewById(R.id.etgroup);
        m_Dialogsettingremote_deviceno = view.findViewById(R.id.etdeviceno);

        m_Dialogsettingremote_rf.setText(m_RemoteRfch);
        m_Dialogsettingremote_group.setText(m_RemoteGroup);
        m_Dialogsettingremote_deviceno.setText(m_RemoteDeviceno);

        alertDialog.show();
    }

    /**
     * Used for out-of-range numbers: a long toast, then the range summary and empty text. The cast
     * means it only works on EditTextPreference.
     */
    public void editTextInputErrorMain(Preference info, String message, String msgSummary) {
        Common.showToastMessage(m_Activity, message, Toast.LENGTH_LONG);
        info.setSummary(msgSummary);
        ((EditTextPreference)info).setText("");
    }

    /**
     * Same reset as editTextInputErrorMain but without a toast; used when the field was left
     * empty.
     */
    public void editTextInputErrorSub(Preference info, String msgSummary) {
        info.setSummary(msgSummary);
        ((EditTextPreference)info).setText("");
    }

    /**
     * A reply is split into items on SPLIT_MAIN_SPECIAL and each item into key and value on
     * SPLIT_SUB_SPECIAL. Keys are compared after trim and lowercasing, so "G" and " g" both update
     * the group id. Any exception, for example a non-numeric "wi" value, ends parsing of the
     * remaining items and is only printed.
     */
    FtdiManager.Callback getDataValueCallback = new FtdiManager.Callback()
    {
        @Override
        public void setDataValue(String response) {
            LogUtils.d("devtag", "MainPrefFragment response = " + response);

            try {
                String[] _arraystr = response.split(Common.Protocol.SPLIT_MAIN_SPECIAL);

                int cnt = _arraystr.length;
                for (int i=0; i<cnt; i++) {
                    LogUtils.d("devtag", "MainPrefFragment _arraystr[" + i + "] = " + _arraystr[i]);

                    // Only the first string in Common.mCheckRcvStr that the item contains marks
                    // its flag; the match is a substring check, not an exact key comparison. The
                    // flags feed setPreferenceEnableETC by index.
                    for (int j = 0; j < Common.mCheckRcvStr.length; j++) {
                        if (_arraystr[i].contains(Common.mCheckRcvStr[j])) {
                            Common.mCheckRcvFlg[j] = true;
                            break;
                        }
                    }

                    String[] _value = _arraystr[i].split(Common.Protocol.SPLIT_SUB_SPECIAL);

                    // Items without a separator, or with nothing after it, are skipped but still
                    // count for the flag check above.
                    if (_value.length < 2)
                        continue;

                    if (_value[0].trim().toLowerCase().equals("g")) {
                        setPreferenceSummary(m_GroupidEditText, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("d")) {
                        setPreferenceSummary(m_DevicenoEditText, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("c")) {
                        setPreferenceSummary(m_ChannelnoEditText, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("p")) {
                        setPreferenceSummary(m_RfpowerEditText, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("r")) {
                        setPreferenceSummary(m_RepeaterSwitch, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("bd")) {
                        setPreferenceSummary(m_BlackoutSwitch, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("fpd")) {
                        setPreferenceSummary(m_Fire2Switch, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("ss")) {
                        setPreferenceSummary(m_SmokevaporSwitch, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("fdp")) {
                        setPreferenceSummary(m_Fire1List, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("wi")) {
                        // The value is in seconds: 5400 becomes 90 minutes and then 1 h 30 min,
                        // while 3000 becomes 50 min and 0 h. Leftover seconds are dropped, so 5430
                        // also shows as 1 h 30 min.
                        int _timesec = Integer.parseInt(_value[1].trim());

                        int _min = _timesec / 60;

                        int _hour = 0;
                        if (_min >= 60) {
                            _hour = _min / 60;
                            _min = _min % 60;
                        }

                        m_batteryalarmHour = String.valueOf(_hour);
                        m_batteryalarmMin = String.valueOf(_min);

                        setPreferenceSummary(m_BatteryalarmPre, "");
                    } else if (_value[0].trim().toLowerCase().equals("ms")) {
                        // The switch is inverted: a value of "1" unchecks it and any other value
                        // checks it, which matches sendFtdiMsg sending "0" for a checked switch.
                        setPreferenceSummary(m_SecuritySwitch, _value[1].trim().equals("1") ? "0" : "1");
                    } else if (_value[0].trim().toLowerCase().equals("as")) {
                        // The value holds space-separated tokens. The first sets the security
                        // switch, the second and third are start and end times left-padded to four
                        // digits ("930" becomes "0930", "5" becomes "0005"). Tokens after the
                        // third are padded but not stored. Because "ms" and "as" both set the
                        // switch, whichever appears later in the reply wins.
                        String[] _array = _value[1].split(" ");

                        for (int k = 0; k < _array.length; k++) {
                            LogUtils.d("MainPrefFragment", "_array[" + k + "]=" + _array[k]);

                            if (k == 0) {
                                setPreferenceSummary(m_SecuritySwitch, _array[k].trim());
                                continue;
                            }

                            int len = _array[k].length();

                            if (len == 1)
                                _array[k] = "000" + _array[k];

                            if (len == 2)
                                _array[k] = "00" + _array[k];

                            if (len == 3)
                                _array[k] = "0" + _array[k];

                            switch (k) {
                                case 1:
                                    m_securitytimeStart = _array[k];
                                    break;

                                case 2:
                                    m_securitytimeEnd = _array[k];
                                    break;
                            }
                        }

                        LogUtils.d("MainPrefFragment", "getDataValueCallback = " + m_securitytimeStart);
                        LogUtils.d("MainPrefFragment", "getDataValueCallback = " + m_securitytimeEnd);

                        setPreferenceSummary(m_SecuritytimePre, "");
                    } else if (_value[0].toLowerCase().equals("te")) {
                        // Tokens are the kind, the low temperature and the high temperature. A
                        // missing token leaves the earlier field value, and a non-numeric kind
                        // throws and stops the rest of the reply.
                        String[] _array = _value[1].split(" ");

                        boolean _lowuse = false, _highuse = false;

                        for (int k = 0; k < _array.length; k++) {
                            switch (k) {
                                case 0:
                                    m_tempalarmKind = Integer.parseInt(_array[k].trim());
                                    break;

                                case 1:
                                    m_tempalarmLowtemp = _array[k].trim();
                                    _highuse = true;
                                    break;

                                case 2:
                                    m_tempalarmHightemp = _array[k].trim();
                                    _highuse = true;
                                    break;
                            }
                        }

                        if (_lowuse == true && _highuse == true)
                            m_tempalarmKind = TEMPALARM_KIND_USE;

                        setPreferenceSummary(m_TempalarmPre, "");
                    } else if (_value[0].trim().toLowerCase().equals("ant")) {
                        setPreferenceSummary(m_AntSwitch, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("sai")) {
                        // Same seconds-to-hours-and-minutes conversion as "wi", for example 7260
                        // seconds gives 2 h 1 min, stored for the analog interval.
                        int _timesec = Integer.parseInt(_value[1].trim());

                        int _min = _timesec / 60;

                        int _hour = 0;
                        if (_min >= 60) {
                            _hour = _min / 60;
                            _min = _min % 60;
                        }

                        m_AnalogalarmHour = String.valueOf(_hour);
                        m_AnalogalarmMin = String.valueOf(_min);

                        setPreferenceSummary(m_AnalogalarmPre, "");
                    } else if (_value[0].trim().toLowerCase().equals("cpr")) {
                        setPreferenceSummary(m_CtrlptretyPre, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("bdm")) {
                        setPreferenceSummary(m_BelldemoPre, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("nwr")) {
                        setPreferenceSummary(m_NowkupresetPre, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("cf")) {
                        setPreferenceSummary(m_ClassifyfirePre, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("sm")) {
                        // The number is stored as the kind. A value other than 0, 1 or 2 leaves
                        // the sniff-mode summary empty.
                        m_SniffModeKind = Integer.parseInt(_value[1].trim());
                        setPreferenceSummary(m_SniffmodePre, "");
                    } else if (_value[0].trim().toLowerCase().equals("ud")) {
                        setPreferenceSummary(m_UsingdergPre, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("kfi")) {
                        setPreferenceSummary(m_KfiPre, _value[1].trim());
                    } else if (_value[0].trim().toLowerCase().equals("snp")) {
                        // The period text is stored exactly as received, trimmed, and sent back
                        // the same way in the SET5 segment.
                        m_SniffPeriodSec = _value[1].trim();
                        setPreferenceSummary(m_SniffPeriodPre, "");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Cancel only dismisses the dialog; m_SettingAlertType keeps its value until the next button
     * sets it or a send resets it.
     */
    DialogInterface.OnClickListener onSettingDialogCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Dispatches on the type stored when the dialog was opened. Security time, temperature,
     * battery, analog, sniff mode and sniff period only save values and refresh summaries, and
     * those values go out with the next set send. Set-channel, remote setting and every
     * alert-style prompt send right away.
     */
    DialogInterface.OnClickListener onSettingDialogOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(m_SettingAlertType) {
                case DIALOG_SECURITYTIME_TYPE:
                    String imsistart = m_Dialogsecuritytime_EtStart.getText().toString();
                    String imsiend = m_Dialogsecuritytime_EtEnd.getText().toString();

                    // Both times need at least four characters, such as "0900"; longer or
                    // non-digit text is not checked. On failure a fresh dialog showing the stored
                    // values replaces the closed one, and the return skips any sending.
                    if (imsistart.length() >= 4 && imsiend.length() >= 4) {
                        m_securitytimeStart = imsistart;
                        m_securitytimeEnd = imsiend;

                        setPreferenceSummary(m_SecuritytimePre, "");

                        LogUtils.d("devtag", "onSettingDialogOkListener m_securitytimeStart = " + m_securitytimeStart);
                        LogUtils.d("devtag", "onSettingDialogOkListener m_securitytimeEnd = " + m_securitytimeEnd);
                    } else {
                        createDialogSecuritytime();
                        Common.showToastMessage(m_Activity, m_Activity.getResources().getString(R.string.dialog_securitytime_inputerr), Toast.LENGTH_LONG);
                        return;
                    }
                    break;

                case DIALOG_TEMPALARM_TYPE:
                    // The radio choice and both temperatures are taken without range checks and
                    // are sent later in the TE segment.
                    m_tempalarmKind = tempalarmRadiobtnKindById(m_Dialogtempalarm_Rg.getCheckedRadioButtonId());
                    m_tempalarmLowtemp = m_Dialogtempalarm_Etlowtemp.getText().toString();
                    m_tempalarmHightemp = m_Dialogtempalarm_Ethightemp.getText().toString();

                    setPreferenceSummary(m_TempalarmPre, "");

                    LogUtils.d("devtag", "onSettingDialogOkListener m_tempalarmKind = " + m_tempalarmKind);
                    LogUtils.d("devtag", "onSettingDialogOkListener m_tempalarmLowtemp = " + m_tempalarmLowtemp);
                    LogUtils.d("devtag", "onSettingDialogOkListener m_tempalarmHightemp = " + m_tempalarmHightemp);
                    break;

                case DIALOG_BATTERYALARM_TYPE:
                case DIALOG_ANALOGINTERVAL_TYPE:
                    String imsihour = m_Dialogbatteryalarm_EtHour.getText().toString();
                    String imsimin = m_Dialogbatteryalarm_EtMin.getText().toString();

                    // For example hour "2" and minute "30" give 7200 + 1800 = 9000 seconds, well
                    // under 604800. An empty field counts as 0, and non-numeric text makes
                    // getTotalSec throw.
                    int totalsec = getTotalSec(imsihour, imsimin);

                    if (totalsec > BATTERYALARM_MAXTIMESEC) {
                        // The rebuilt dialog prefills from the stored fields, not from the
                        // rejected input, because nothing has been saved yet and the type is still
                        // the same.
                        createDialogBatteryalarm();
                        Common.showToastMessage(m_Activity, m_Activity.getResources().getString(R.string.dialog_batteryalarm_inputerr), Toast.LENGTH_LONG);
                        return;
                    }

                    switch(m_SettingAlertType) {
                        case DIALOG_BATTERYALARM_TYPE:
                            m_batteryalarmHour = imsihour;
                            m_batteryalarmMin = imsimin;
                            setPreferenceSummary(m_BatteryalarmPre, "");

                            LogUtils.d("devtag", "onSettingDialogOkListener m_batteryalarmHour = " + m_batteryalarmHour);
                            LogUtils.d("devtag", "onSettingDialogOkListener m_batteryalarmMin = " + m_batteryalarmMin);
                            break;

                        case DIALOG_ANALOGINTERVAL_TYPE:
                            m_AnalogalarmHour = imsihour;
                            m_AnalogalarmMin = imsimin;
                            setPreferenceSummary(m_AnalogalarmPre, "");
                            LogUtils.d("devtag", "onSettingDialogOkListener m_AnalogalarmHour = " + m_AnalogalarmHour);
                            LogUtils.d("devtag", "onSettingDialogOkListener m_AnalogalarmMin = " + m_AnalogalarmMin);
                            break;
                    }
                    break;

                case DIALOG_SNIFFMODE_TYPE:
                    m_SniffModeKind = sniffModeRadiobtnKindById(m_SniffmodeRg.getCheckedRadioButtonId());

                    setPreferenceSummary(m_SniffmodePre, "");

                    LogUtils.d("devtag", "onSettingDialogOkListener m_SniffModeKind = " + m_SniffModeKind);
                    break;

                case DIALOG_SNIFFPERIOD_TYPE:
                    m_SniffPeriodSec = m_DialogSniffPeriod_EtSec.getText().toString();

                    setPreferenceSummary(m_SniffPeriodPre, "");
                    break;

                case DIALOG_SETTINGREMOTE_TYPE:
                    m_RemoteRfch = m_Dialogsettingremote_rf.getText().toString();
                    m_RemoteGroup = m_Dialogsettingremote_group.getText().toString();
                    m_RemoteDeviceno = m_Dialogsettingremote_deviceno.getText().toString();
                    // The channel sent with the remote setting comes from the last confirmed
                    // set-channel choice. With no choice yet (-1) it is null and fails the channel
                    // check below.
                    switch (m_setchannelKind) {
                        case -1:  // 설정 안되어 있음
                            m_RemoteSetch = null;
                            break;

                        case SETCHANNEL_KIND_INIT:
                            m_RemoteSetch = m_setchannelInit;
                            break;

                        case SETCHANNEL_KIND_NEW:
                            m_RemoteSetch = m_setchannelNew;
                            break;
                    }

                    String msgstr = null;
                    boolean _chkinputerr = false;

                    // Fields are checked in order (rf channel, group, device number, set channel)
                    // and only the first missing one is reported before the dialog is reopened.
                    if (m_RemoteRfch == null || m_RemoteRfch.isEmpty()) {
                        msgstr = getResources().getString(R.string.dialog_settingemote_rf_inputerr);
                        _chkinputerr = true;
                    } else if (m_RemoteGroup == null || m_RemoteGroup.isEmpty()) {
                        msgstr = getResources().getString(R.string.dialog_settingemote_group_inputerr);
                        _chkinputerr = true;
                    } else if (m_RemoteDeviceno == null || m_RemoteDeviceno.isEmpty()) {
                        msgstr = getResources().getString(R.string.dialog_settingemote_deviceno_inputerr);
                        _chkinputerr = true;
                    } else if (m_RemoteSetch == null || m_RemoteSetch.isEmpty()) {
                        msgstr = getResources().getString(R.string.dialog_settingemote_setch_inputerr);
                        _chkinputerr = true;
                    }

                    if (_chkinputerr == true) {
                        Common.showToastMessage(m_Activity, msgstr, Toast.LENGTH_LONG);
                        createDialogSettingremote();
                    } else {
                        // On success the summary shows all four values and the start message is
                        // queued and sent at once through sendFtdiMsg.
                        m_SettingremotePre.setSummary(String.format(getResources().getString(R.string.mainpref_settingremote_summary2), m_RemoteRfch, m_RemoteGroup, m_RemoteDeviceno, m_RemoteSetch));
                        sendFtdiMsg();
                    }
                    break;

                case DIALOG_SETCH_TYPE:
                    // The kind and both channel texts are saved and sent straight away;
                    // sendFtdiMsg takes the initial or the new channel depending on the kind.
                    m_setchannelKind = setchannelRadiobtnKindById(m_Dialogsetchannel_Rg.getCheckedRadioButtonId());
                    m_setchannelInit = m_Dialogsetchannel_Etinit.getText().toString();
                    m_setchannelNew = m_Dialogsetchannel_Etnew.getText().toString();

                    setPreferenceSummary(m_SetchannelPre, "");

                    LogUtils.d("devtag", "onSettingDialogOkListener m_setchannelKind = " + m_setchannelKind);
                    LogUtils.d("devtag", "onSettingDialogOkListener m_setchannelInit = " + m_setchannelInit);
                    LogUtils.d("devtag", "onSettingDialogOkListener m_setchannelNew = " + m_setchannelNew);

                    sendFtdiMsg();
                    break;

                // Reached for get, set, transmitter, receiver and release-remote prompts, whose
                // only action is to send.
                default:
                    sendFtdiMsg();
                    break;
            }
        }
    };

    /**
     * The type is always stored before the dialog is created, because both the dialog builders and
     * the OK listener read it. Returning false leaves the click unhandled.
     */
    Preference.OnPreferenceClickListener onButtonListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            Resources res = getResources();

            if (key.equals(KEY_GETSEND) == true) {
                m_SettingAlertType = DIALOG_GET_TYPE;

                Common.showAlert(m_Activity,
                        res.getString(R.string.xml_import),
                        res.getString(R.string.mainpref_getsend_alert_msg),
                        res.getString(R.string.xml_cancel),
                        res.getString(R.string.xml_ok),
                        onSettingDialogCancelListener,
                        onSettingDialogOkListener);
            } else if (key.equals(KEY_SETSEND) == true) {
                m_SettingAlertType = DIALOG_SET_TYPE;

                Common.showAlert(m_Activity,
                        res.getString(R.string.xml_export),
                        res.getString(R.string.mainpref_setsend_alert_msg),
                        res.getString(R.string.xml_cancel),
                        res.getString(R.string.xml_ok),
                        onSettingDialogCancelListener,
                        onSettingDialogOkListener);
            } else if (key.equals(KEY_TRANSMITTER) == true) {
                m_SettingAlertType = DIALOG_TRANSMITTER_TYPE;

                Common.showAlert(m_Activity,
                        res.getString(R.string.xml_sensitivity_check),
                        res.getString(R.string.mainpref_transmitter_alert_msg),
                        res.getString(R.string.xml_cancel),
                        res.getString(R.string.xml_ok),
                        onSettingDialogCancelListener,
                        onSettingDialogOkListener);
            } else if (key.equals(KEY_RECEIVER) == true) {
                m_SettingAlertType = DIALOG_RECEIVER_TYPE;

                Common.showAlert(m_Activity,
                        res.getString(R.string.xml_sensitivity_check),
                        res.getString(R.string.mainpref_receiver_alert_msg),
                        res.getString(R.string.xml_cancel),
                        res.getString(R.string.xml_ok),
                        onSettingDialogCancelListener,
                        onSettingDialogOkListener);
            } else if (key.equals(KEY_SETCHANNEL) == true) {
                m_SettingAlertType = DIALOG_SETCH_TYPE;
                createDialogSetchannel();
            } else if (key.equals(KEY_SECURITYTIME) == true) {
                m_SettingAlertType = DIALOG_SECURITYTIME_TYPE;
                createDialogSecuritytime();
            } else if (key.equals(KEY_TEMPALARM) == true) {
                m_SettingAlertType = DIALOG_TEMPALARM_TYPE;
                createDialogTempalarm();
            } else if (key.equals(KEY_BATTERYALARM) == true) {
                m_SettingAlertType = DIALOG_BATTERYALARM_TYPE;
                createDialogBatteryalarm();
            }  else if (key.equals(KEY_ANALOGINTERVAL) == true) {
                m_SettingAlertType = DIALOG_ANALOGINTERVAL_TYPE;
                createDialogBatteryalarm();
            } else if (key.equals(KEY_SNIFFMODE) == true) {
                m_SettingAlertType = DIALOG_SNIFFMODE_TYPE;
                createDialogSniffmode();
            } else if (key.equals(KEY_SNIFFPERIOD) == true) {
                m_SettingAlertType = DIALOG_SNIFFPERIOD_TYPE;
                createDialogSniffPeriod();
            } else if (key.equals(KEY_SETTINGREMOTE) == true) {
                m_SettingAlertType = DIALOG_SETTINGREMOTE_TYPE;
                createDialogSettingremote();
            } else if (key.equals(KEY_RELEASEREMOTE) == true) {
                m_SettingAlertType = DIALOG_RELEASEREMOTE_TYPE;

                Common.showAlert(m_Activity,
                        res.getString(R.string.dialog_releaseremote_title),
                        res.getString(R.string.dialog_releaseremote_msg),
                        res.getString(R.string.xml_cancel),
                        res.getString(R.string.xml_ok),
                        onSettingDialogCancelListener,
                        onSettingDialogOkListener);
            }

            return false;
        }
    };

    /**
     * Always returns false, so the framework never stores the new value itself. Accepted input is
     * applied by setPreferenceSummary, which calls setText, and rejected input is cleared by the
     * error helpers.
     */
    Preference.OnPreferenceChangeListener onEditTextListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            String msg = newValue.toString();

            if (key.equals(KEY_GROUPID) == true) {
                if (msg.isEmpty() == true) {
                    msg = getResources().getString(R.string.mainpref_groupid_summary);

                    editTextInputErrorSub(preference, msg);
                    return false;
                }
            } else if (key.equals(KEY_DEVICENO) == true) {
                if (msg.isEmpty() == true) {
                    msg = String.format(getString(R.string.mainpref_deviceno_summary), DEVICENO_MIN_VALUE, DEVICENO_MAX_VALUE);

                    editTextInputErrorSub(preference, msg);
                    return false;
                }

                // Empty text is handled above. A value of 300 fails the range test and shows the
                // range message, and 12 falls through and becomes the field's text.
                int val = Integer.parseInt(msg);

                if (val < DEVICENO_MIN_VALUE || val > DEVICENO_MAX_VALUE) {
                    msg = String.format(getString(R.string.mainpref_deviceno_summary), DEVICENO_MIN_VALUE, DEVICENO_MAX_VALUE);
                    String message = String.format(getString(R.string.mainpref_deviceno_input_err), DEVICENO_MIN_VALUE, DEVICENO_MAX_VALUE);

                    editTextInputErrorMain(preference, message, msg);
                    return false;
                }
            } else if (key.equals(KEY_CHANNELNO) == true) {
                if (msg.isEmpty() == true) {
                    msg = String.format(getString(R.string.mainpref_channelno_summary), CHANNELNO_MIN_VALUE, CHANNELNO_MAX_VALUE);

                    editTextInputErrorSub(preference, msg);
                    return false;
                }

                int val = Integer.parseInt(msg);

                if (val < CHANNELNO_MIN_VALUE || val > CHANNELNO_MAX_VALUE) {
                    msg = String.format(getString(R.string.mainpref_channelno_summary), CHANNELNO_MIN_VALUE, CHANNELNO_MAX_VALUE);
                    String message = String.format(getString(R.string.mainpref_channelno_input_err), CHANNELNO_MIN_VALUE, CHANNELNO_MAX_VALUE);

                    editTextInputErrorMain(preference, message, msg);
                    return false;
                }
            } else if (key.equals(KEY_FIRE1) == true) {
                // The chosen list value is turned into its index string, because
                // setPreferenceSummary expects an index for list preferences. For example the
                // third value becomes "2".
                msg = String.valueOf(((ListPreference)preference).findIndexOfValue(msg));
            }

            setPreferenceSummary(preference, msg);
            return false;
        }
    };

    /**
     * Builds the messages for the current m_SettingAlertType in m_FtdiMgr.m_MsgList, sends only
     * the first one and removes it, leaving any later chunks of a long set message in the list.
     */
    void sendFtdiMsg() {
        int old_num = m_FtdiMgr.m_MsgList.size();

        if (m_FtdiMgr.m_MsgList.size() > 0) {
            // Removes entries from the end toward the front, which empties the queue left by an
            // earlier send before the new messages are added.
            for (int k = old_num; k != 0; k--)
                m_FtdiMgr.m_MsgList.remove(k - 1);
        }

        switch(m_SettingAlertType) {
            case DIALOG_GET_TYPE: {
                int k;

                // All flags are set to true and setPreferenceEnableETC is called. This runs on the
                // UI thread from the dialog click, so runOnUiThread runs the runnable immediately
                // and enables all nine optional preferences. The flags are then cleared, so the
                // reply marks only the keys the device actually reports.
                for (k = 0; k < Common.mCheckRcvStr.length; k++)
                    Common.mCheckRcvFlg[k] = true;

                setPreferenceEnableETC();

                for (int i = 0; i < Common.mCheckRcvStr.length; i++)
                    Common.mCheckRcvFlg[i] = false;

                m_FtdiMgr.m_MsgList.add(Common.Protocol.SEND_GET_MSG);
                // Registers the parser, so the reply to the get message is handled by
                // getDataValueCallback.
                m_FtdiMgr.setCallback(getDataValueCallback);
                break;
            }

            case DIALOG_SET_TYPE:
            case DIALOG_TRANSMITTER_TYPE:
            case DIALOG_RECEIVER_TYPE: {
                String _g = m_GroupidEditText.getText().trim();
                String _d = m_DevicenoEditText.getText().trim();
                String _c = m_ChannelnoEditText.getText().trim();

                // Group, device and channel are required for set, transmitter and receiver. This
                // return happens after the queue was cleared and before m_SettingAlertType is
                // reset.
                if (_g.isEmpty() == true || _d.isEmpty() == true || _c.isEmpty() == true) {
                    String msgstr = getResources().getString(R.string.mainpref_setsend_err);
                    Common.showToastMessage(m_Activity, msgstr, Toast.LENGTH_LONG);
                    return;
                }

                if (m_SettingAlertType == DIALOG_SET_TYPE) {
                    String _p = m_RfpowerEditText.getText();
                    boolean _r = m_RepeaterSwitch.isChecked();
                    // The base segment always carries group, device, channel, RF power and
                    // repeater. Each later segment is added only if its preference is enabled,
                    // which means the device reported that key or a summary refresh enabled it.
                    String msg = String.format(Common.Protocol.SEND_SET_MSG, _g, _d, _c, _p.trim(), _r ? "1" : "0");

                    if (m_BlackoutSwitch.isEnabled() == true) {
                        String _bd = m_BlackoutSwitch.isChecked() == true ? "1" : "0";
                        String _fpd = m_Fire2Switch.isChecked() == true ? "1" : "0";
                        String _ss = m_SmokevaporSwitch.isChecked() == true ? "1" : "0";
                        // The fire list value is sent as its index, matching the "fdp" reply,
                        // which setPreferenceSummary treats as an index.
                        String _fdp = String.valueOf(m_Fire1List.findIndexOfValue(m_Fire1List.getValue()));
                        // Battery alarm hours and minutes are sent as seconds, for example 1 h 30
                        // min becomes "5400", the same unit the "wi" reply uses.
                        String _wi = String.valueOf(getTotalSec(m_batteryalarmHour, m_batteryalarmMin));

                        msg += "&" + String.format(Common.Protocol.SEND_SET1_MSG, _bd, _fpd, _ss, _fdp, _wi);
                    }

                    if (m_SecuritySwitch.isEnabled() == true) {
                        boolean msasflg = m_SecuritySwitch.isChecked();
                        String _ms = msasflg == true ? "0" : "1"; // msasflg 값의 반대로 들어가게
                        String _as = msasflg == true ? "1" : "0";
                        // The AS field is the switch flag followed by the two zero-padded times,
                        // separated by spaces, for example "1 0900 1800".
                        _as += " " + m_securitytimeStart.trim() + " " + m_securitytimeEnd.trim();
                        // The TE field has the same layout as the "te" reply: kind, low and high,
                        // for example "2 0 45".
                        String _te = m_tempalarmKind + " " + m_tempalarmLowtemp.trim() + " " + m_tempalarmHightemp.trim();
                        String _ant = m_AntSwitch.isChecked() == true ? "1" : "0";

                        msg += "&" + String.format(Common.Protocol.SEND_SET2_MSG, _ms, _as, _te, _ant);
                    }

                    if(m_AnalogalarmPre.isEnabled() == true) {
                        String _sai = String.valueOf(getTotalSec(m_AnalogalarmHour, m_AnalogalarmMin));
                        msg += "&" + String.format(Common.Protocol.SEND_SET3_MSG, _sai);
                    }

                    if(m_CtrlptretyPre.isEnabled() == true) {
                        msg += String.format("&CPR=%s", m_CtrlptretyPre.isChecked() == true ? "1" : "0");
                    }

                    if(m_BelldemoPre.isEnabled() == true) {
                        msg += String.format("&BDM=%s", m_BelldemoPre.isChecked() == true ? "1" : "0");
                    }

                    if(m_NowkupresetPre.isEnabled() == true) {
                        msg += String.format("&NWR=%s", m_NowkupresetPre.isChecked() == true ? "1" : "0");
                    }

                    if(m_ClassifyfirePre.isEnabled() == true) {
                        msg += String.format("&CF=%s", m_ClassifyfirePre.isChecked() == true ? "1" : "0");
                    }

                    if(m_SniffmodePre.isEnabled() == true) {
                        msg += String.format("&SM=%s", String.valueOf(m_SniffModeKind));
                    }

                    if(m_UsingdergPre.isEnabled() == true) {
                        msg += String.format("&UD=%s", m_UsingdergPre.isChecked() == true ? "1" : "0");
                    }

                    if(m_KfiPre.isEnabled() == true) {
                        msg += String.format("&KFI=%s", m_KfiPre.isChecked() == true ? "1" : "0");
                    }

                    if(m_SniffPeriodPre.isEnabled() == true) {
                        msg += "&" + String.format(Common.Protocol.SEND_SET5_MSG, m_SniffPeriodSec);
                    }

                    // Splits the assembled message on the main separator and packs the items
                    // greedily into messages. The +2 reserves room for the "&" added after each
                    // item and the newline added at the end. For example, with 20 characters
                    // already packed, an 8-character item is tested as 30 against
                    // MAX_SEND_PACKET_BYTE.
                    String[] _arraymsg = msg.split(Common.Protocol.SPLIT_MAIN_SPECIAL);

                    String _checkstr = "";
                    int _count = 0;

                    // An empty first entry gives set() a slot to overwrite, and _count tracks the
                    // index of the message being filled. An item too large for the current message
                    // starts a new one, even if it exceeds the limit by itself.
                    m_FtdiMgr.m_MsgList.add("");

                    // 한 메시지가 30자를 넘지 않도록 나누어 담는다.
                    for (int k = 0; k < _arraymsg.length; k++) {
                        if ((_checkstr.length() + _arraymsg[k].length() + 2) <= Common.Protocol.MAX_SEND_PACKET_BYTE) {
                            _checkstr = (_checkstr + _arraymsg[k]) + "&";
                            m_FtdiMgr.m_MsgList.set(_count, _checkstr);
                        } else {
                            _checkstr = _arraymsg[k] + "&";
                            m_FtdiMgr.m_MsgList.add(_checkstr);
                            _count++;
                        }
                    }

                    // Every queued message, including each chunk, ends with a newline before it is
                    // sent.
                    for (int k = 0; k < m_FtdiMgr.m_MsgList.size(); k++) {
                        String _str = m_FtdiMgr.m_MsgList.get(k);
                        _str += "\n";

                        m_FtdiMgr.m_MsgList.set(k, _str);

                        Log.d("devtag", "msg = " + m_FtdiMgr.m_MsgList.get(k));
                    }
                } else {
                    if (m_SettingAlertType == DIALOG_TRANSMITTER_TYPE) {
                        // The sensitivity messages use the order channel, group, device, unlike
                        // the set message, which starts with the group.
                        String msg = String.format(Common.Protocol.SEND_SEN_MSG, _c, _g, _d);
                        m_FtdiMgr.m_MsgList.add(msg);
                    } else if (m_SettingAlertType == DIALOG_RECEIVER_TYPE) {
                        String msg = String.format(Common.Protocol.SEND_RECV_MSG, _c, _g, _d);
                        m_FtdiMgr.m_MsgList.add(msg);
                    }
                }

                break;
            }

            case DIALOG_SETCH_TYPE: {
                String _ch;

                // Any kind other than INIT uses the new-channel text; the OK listener sets the
                // kind just before this runs.
                if (m_setchannelKind == SETCHANNEL_KIND_INIT)
                    _ch = m_setchannelInit;
                else
                    _ch = m_setchannelNew;

                String msg = String.format(Common.Protocol.SEND_SETCH_MSG, _ch.trim());
                m_FtdiMgr.m_MsgList.add(msg);
                break;
            }

            case DIALOG_RELEASEREMOTE_TYPE: {
                m_FtdiMgr.m_MsgList.add(Common.Protocol.SEND_EXIT_MSG);
                break;
            }

            case DIALOG_SETTINGREMOTE_TYPE: {
                long jttime = getNowJtTime();
                // The start message carries the current time from getNowJtTime as decimal seconds
                // together with the remote channel, group, device and set channel.
                String msg = String.format(Common.Protocol.SEND_SETSTART_MSG, m_RemoteRfch, m_RemoteGroup, m_RemoteDeviceno, String.valueOf(jttime), m_RemoteSetch);
                m_FtdiMgr.m_MsgList.add(msg);
                break;
            }
        }

        // mSendSleepFlg is cleared before the first message is sent with its type, and that
        // message is then removed so that only unsent chunks stay in the queue.
        if (m_FtdiMgr.m_MsgList.size() > 0) {
            m_FtdiMgr.mSendSleepFlg = false;

            m_FtdiMgr.sendData(m_FtdiMgr.m_MsgList.get(0), m_SettingAlertType);
            m_FtdiMgr.m_MsgList.remove(0);
        }

        // Resetting the type means a later OK without a newly chosen type reaches the default
        // branch with DIALOG_NONE_TYPE, which queues nothing.
        m_SettingAlertType = DIALOG_NONE_TYPE;
    }

    /**
     * Adds 32,400,000 ms (9 * 3600 * 1000) to the epoch milliseconds, converts to whole seconds,
     * then subtracts the fixed offset in seconds that moves the origin to the one named in the
     * comment.
     */
    long getNowJtTime() {
        // UTC+9 기준, 2000-01-01 부터의 초
        long millis = System.currentTimeMillis() + 32400000L;

        return (millis/1000L) - 946684800L;
    }

    /**
     * Null or empty inputs count as 0, and non-numeric text throws NumberFormatException to the
     * caller. For example "1" and "30" give 1*60*60 + 30*60 = 5400 seconds, while "0" and "90"
     * give 5400 as well, since minutes are not limited to 59.
     */
    int getTotalSec(String hour, String min) {
        int _hour, _min;

        _hour = 0; _min = 0;

        if (hour != null && hour.isEmpty() == false)
            _hour = Integer.parseInt(hour);

        if (min != null && min.isEmpty() == false)
            _min = Integer.parseInt(min);

        _hour *= 60;
        _hour *= 60;

        return _hour + (_min * 60);
    }

    /**
     * Both -1 and INIT map to rbinit, and any other kind returns 0, which findViewById cannot
     * resolve to a button.
     */
    public int setchannelRadiobtnIdByKind() {
        int id = 0;
        switch(m_setchannelKind) {
            case -1:
            case SETCHANNEL_KIND_INIT:
                id = R.id.rbinit;
                break;

            case SETCHANNEL_KIND_NEW:
                id = R.id.rbnew;
                break;
        }

        return id;
    }

    /**
     * The reverse of setchannelRadiobtnIdByKind: an unknown id, including -1 when nothing is
     * checked, falls back to SETCHANNEL_KIND_INIT.
     */
    public int setchannelRadiobtnKindById(int id) {
        int kind = SETCHANNEL_KIND_INIT;
        switch(id) {
            case R.id.rbinit:
                kind = SETCHANNEL_KIND_INIT;
                break;

            case R.id.rbnew:
                kind = SETCHANNEL_KIND_NEW;
                break;
        }

        return kind;
    }

    /**
     * Maps each of the four temperature kinds to its button. A kind outside 0 to 3, which a "te"
     * reply can set, returns 0.
     */
    int tempalarmRadiobtnIdByKind() {
        int id = 0;
        switch(m_tempalarmKind) {
            case TEMPALARM_KIND_NONE:
                id = R.id.rbuseno;
                break;

            case TEMPALARM_KIND_LOW:
                id = R.id.rbuselow;
                break;

            case TEMPALARM_KIND_HIGH:
                id = R.id.rbusehigh;
                break;

            case TEMPALARM_KIND_USE:
                id = R.id.rbuse;
                break;
        }

        return id;
    }

    /**
     * The reverse mapping; an unchecked group (-1) or unknown id gives TEMPALARM_KIND_NONE.
     */
    int tempalarmRadiobtnKindById(int id) {
        int kind = TEMPALARM_KIND_NONE;
        switch(id) {
            case R.id.rbuseno:
                kind = TEMPALARM_KIND_NONE;
                break;

            case R.id.rbuselow:
                kind = TEMPALARM_KIND_LOW;
                break;

            case R.id.rbusehigh:
                kind = TEMPALARM_KIND_HIGH;
                break;

            case R.id.rbuse:
                kind = TEMPALARM_KIND_USE;
                break;
        }

        return kind;
    }

    /**
     * Maps the three sniff modes to their buttons; an unrecognised mode from an "sm" reply returns
     * 0.
     */
    int sniffModeRadiobtnIdByKind() {
        int id = 0;
        switch(m_SniffModeKind) {
            case SNIFFMODE_ALL:
                id = R.id.rbsniffall;
                break;

            case SNIFFMODE_NO:
                id = R.id.rbsniffno;
                break;

            case SNIFFMODE_SYNCTIME:
                id = R.id.rbsniffsynctime;
                break;
        }

        return id;
    }

    /**
     * The reverse mapping; any id that is not one of the three buttons gives SNIFFMODE_ALL.
     */
    int sniffModeRadiobtnKindById(int id) {
        int kind = SNIFFMODE_ALL;
        switch(id) {
            case R.id.rbsniffall:
                kind = SNIFFMODE_ALL;
                break;

            case R.id.rbsniffno:
                kind = SNIFFMODE_NO;
                break;

            case R.id.rbsniffsynctime:
                kind = SNIFFMODE_SYNCTIME;
                break;
        }

        return kind;
    }

    /**
     * Index k of Common.mCheckRcvFlg controls the k-th optional preference below, so the order of
     * Common.mCheckRcvStr has to match this order. The work is posted through runOnUiThread so
     * that it can be called from a thread other than the UI thread.
     */
    public void setPreferenceEnableETC() {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_AnalogalarmPre.setEnabled(Common.mCheckRcvFlg[0]);
                m_CtrlptretyPre.setEnabled(Common.mCheckRcvFlg[1]);
                m_BelldemoPre.setEnabled(Common.mCheckRcvFlg[2]);
                m_NowkupresetPre.setEnabled(Common.mCheckRcvFlg[3]);
                m_ClassifyfirePre.setEnabled(Common.mCheckRcvFlg[4]);
                m_SniffmodePre.setEnabled(Common.mCheckRcvFlg[5]);
                m_UsingdergPre.setEnabled(Common.mCheckRcvFlg[6]);
                m_KfiPre.setEnabled(Common.mCheckRcvFlg[7]);
                m_SniffPeriodPre.setEnabled(Common.mCheckRcvFlg[8]);
            }
        });
    }
}

/*
 * Drives the settings screen end to end against the scripted device: tests tap preferences or fill
 * dialogs through AppScreen, check each exact line the app writes and queue the device's reply.
 * Import is a chain of GET to GET5 requests whose replies fill summaries and switches; export
 * sends every value as &-joined chunks and then SAVE; the test and channel commands each send one
 * line. sent() waits for the next write, so every exchange must follow the order in which the app
 * issues its requests, or the test times out.
 */
package com.belsatia.ftdiadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppScreen {

    boolean checked(String key) {
        return ((SwitchPreference) fragment.findPreference(key)).isChecked();
    }

    @Test
    public void importFillsTheScreen() {
        click("getsendKey");
        ok();
        // Each request is answered before the next is awaited, so this sequence also fixes the
        // order GET, GET1 to GET5 in which the app asks.
        exchange("GET\n", "G=12&D=3&C=45&P=7&R=1\n");
        exchange("GET1\n", "BD=1&FPD=0&SS=1&FDP=2&WI=9000\n");
        exchange("GET2\n", "MS=0&AS=1 930 1800&TE=3 -10 60&ANT=1\n");
        exchange("GET3\n", "SAI=5400\n");
        exchange("GET4\n", "CPR=1&BDM=0&NWR=1&CF=1&SM=2&UD=1&KFI=1\n");
        exchange("GET5\n", "SNP=30\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);

        assertEquals("12", summary("groupidKey"));
        assertEquals("3", summary("devicenoKey"));
        assertEquals("45", summary("channelnoKey"));
        assertEquals("7", summary("rfpowerKey"));
        assertTrue(checked("repeaterKey") && checked("blackoutKey") && !checked("fire2Key") && checked("smpkevaporKey"));
        assertEquals("3", ((ListPreference) fragment.findPreference("fire1Key")).getValue());
        // WI=9000 seconds shows as 2 h 30 min: 9000 / 3600 gives 2 hours, and the remaining 1800
        // seconds give 30 minutes.
        assertEquals("2 h 30 min", summary("batteryalarmKey"));
        assertTrue(checked("securityKey"));
        // AS=1 930 1800 turns the security switch on and shows the start padded to four digits,
        // 0930.
        assertEquals("From 0930 to 1800", summary("securityTimeKey"));
        // TE starts with a mode number: 3 here reads as low and high, and the edit test shows 2 as
        // high only.
        assertEquals("Low and high (low -10, high 60)", summary("tempalarmKey"));
        assertTrue(checked("antKey"));
        assertEquals("1 h 30 min", summary("analogalarmKey"));
        assertTrue(checked("ptctlackKey") && !checked("belldemoKey") && checked("nowkupresetKey")
                && checked("classifyKey") && checked("usingdergKey") && checked("kfiKey"));
        assertEquals("Time sync", summary("sniffmodeKey"));
        assertEquals("30 seconds", summary("sniffperiodKey"));
        // These optional settings are enabled only when the device reported them, and a full
        // import through GET5 reports them all.
        for (String key : new String[]{"analogalarmKey", "ptctlackKey", "belldemoKey", "nowkupresetKey",
                "classifyKey", "sniffmodeKey", "usingdergKey", "kfiKey", "sniffperiodKey"}) {
            assertTrue(key, enabled(key));
        }
    }

    /** Replies SETOK to each chunk and to SAVE; returns the chunks the app sent before SAVE. */
    String exportChunks() {
        StringBuilder chunks = new StringBuilder();
        String got;
        while (!(got = sent()).equals("SAVE\n")) {
            // Each chunk holds at most 30 characters, counting its trailing '&' and newline, and
            // always ends on '&', so no key=value pair is split across chunks.
            assertTrue(got, got.length() <= 30 && got.endsWith("&\n"));
            chunks.append(got);
            device.deviceSends("SETOK\n");
        }
        // SAVE needs its own SETOK before the completion alert appears, and the loop exits without
        // answering it.
        device.deviceSends("SETOK\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);
        ok();
        return chunks.toString();
    }

    void export() {
        click("setsendKey");
        ok();
    }

    EditText field(int id) {
        return dialog().findViewById(id);
    }

    @Test
    public void exportNeedsGroupDeviceChannelThenSendsChunksAndSave() {
        export();
        idle();
        // With group, device and channel empty, export stops at a toast and writes nothing.
        assertEquals(activity.getString(R.string.mainpref_setsend_err), ShadowToast.getTextOfLatestToast());
        assertEquals("", device.takeWritten());

        // Once all three are set, export runs; values never entered go out as defaults, and an
        // unset RF power leaves P empty.
        enter("groupidKey", "1");
        enter("devicenoKey", "2");
        enter("channelnoKey", "3");
        export();
        // FPD=0 would make the first chunk 31 characters with its '&' and the newline, so it starts
        // the next one. The fourth chunk is exactly 30 characters.
        exchange("G=1&D=2&C=3&P=&R=0&BD=0&\n", "SETOK\n");
        exchange("FPD=0&SS=0&FDP=4&WI=0&MS=1&\n", "SETOK\n");
        exchange("AS=0 0 0&TE=0 0 0&ANT=0&\n", "SETOK\n");
        exchange("SAI=0&CPR=0&BDM=0&NWR=0&CF=0&\n", "SETOK\n");
        exchange("SM=0&UD=0&KFI=0&SNP=0&\n", "SETOK\n");
        exchange("SAVE\n", "SETOK\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);
    }

    /**
     * Each dialog's result must show in its summary and reach the exported line in the device's
     * units.
     */
    @Test
    public void editedValuesShowInSummariesAndGoOutWithTheExport() {
        enter("groupidKey", "7");
        enter("devicenoKey", "254");
        enter("channelnoKey", "999");
        assertEquals("254", summary("devicenoKey"));
        assertEquals("999", summary("channelnoKey"));

        // Choosing the second list entry shows Level 2 and is exported as FDP=1.
        click("fire1Key");
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Level 2", summary("fire1Key"));

        click("securityTimeKey");
        field(R.id.etstart).setText("0800");
        field(R.id.etend).setText("2000");
        ok();
        assertEquals("From 0800 to 2000", summary("securityTimeKey"));

        // The high-only radio button selects temperature mode 2, exported as TE=2 -5 55.
        click("tempalarmKey");
        ((RadioButton) dialog().findViewById(R.id.rbusehigh)).performClick();
        field(R.id.etlowtemp).setText("-5");
        field(R.id.ethightemp).setText("55");
        ok();
        assertEquals("High only (low -5, high 55)", summary("tempalarmKey"));

        // 2 h 30 min goes out as WI=9000, the seconds in 2 × 3600 + 30 × 60.
        click("batteryalarmKey");
        field(R.id.ethour).setText("2");
        field(R.id.etmin).setText("30");
        ok();
        assertEquals("2 h 30 min", summary("batteryalarmKey"));

        // 168 h 0 min is accepted and goes out as SAI=604800, which is 168 × 3600.
        click("analogalarmKey");
        field(R.id.ethour).setText("168");
        field(R.id.etmin).setText("0");
        ok();
        assertEquals("168 h 0 min", summary("analogalarmKey"));

        // The no-sniff button shows None, yet it is exported as SM=1.
        click("sniffmodeKey");
        ((RadioButton) dialog().findViewById(R.id.rbsniffno)).performClick();
        ok();
        assertEquals("None", summary("sniffmodeKey"));

        click("sniffperiodKey");
        field(R.id.etsniffperiodsec).setText("45");
        ok();
        assertEquals("45 seconds", summary("sniffperiodKey"));

        export();
        String msg = exportChunks().replace("\n", "");
        // The security switch was never turned on, so AS starts with 0 while carrying the entered
        // times.
        for (String part : new String[]{"G=7&D=254&C=999&", "&FDP=1&WI=9000&", "&AS=0 0800 2000&TE=2 -5 55&",
                "&SAI=604800&", "&SM=1&", "&SNP=45&"}) {
            assertTrue(msg + " lacks " + part, msg.contains(part));
        }
    }

    @Test
    public void editRejectsValuesOutOfRange() {
        // 255 is one past the device-number range; the rejected value is cleared, and the summary
        // turns into a prompt.
        enter("devicenoKey", "255");
        assertEquals("The device number must be from 0 to 254.", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter a number from 0 to 254", summary("devicenoKey"));
        assertEquals("", ((android.preference.EditTextPreference) fragment.findPreference("devicenoKey")).getText());

        enter("channelnoKey", "0");
        assertEquals("The channel number must be from 1 to 999.", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter a number from 1 to 999", summary("channelnoKey"));

        click("securityTimeKey");
        // A three-digit start time is refused, unlike the four-digit 0800 accepted in the edit
        // test.
        field(R.id.etstart).setText("800");
        field(R.id.etend).setText("2000");
        ok();
        idle();
        assertEquals(activity.getString(R.string.dialog_securitytime_inputerr), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertEquals("0", field(R.id.etstart).getText().toString());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);

        click("batteryalarmKey");
        field(R.id.ethour).setText("168");
        // 168 h 1 min is refused, while 168 h 0 min passes in the edit test; the summary keeps its
        // default text.
        field(R.id.etmin).setText("1");
        ok();
        idle();
        assertEquals(activity.getString(R.string.dialog_batteryalarm_inputerr), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertEquals("0", field(R.id.ethour).getText().toString());
        assertEquals(activity.getString(R.string.mainpref_batteryalarm_summary), summary("batteryalarmKey"));
    }

    void fillGroupDeviceChannel() {
        enter("groupidKey", "4");
        enter("devicenoKey", "5");
        enter("channelnoKey", "6");
    }

    @Test
    public void transmitterTestShowsTheDevicesResult() {
        fillGroupDeviceChannel();
        click("transmitterKey");
        ok();
        // The command carries channel, group and device in that order, unlike the export's G, D,
        // C.
        exchange("SENTEST C=6&G=4&D=5\n", "SENTEST OK\n");
        awaitAlert("Transmitter: OK");
        // A later result replaces the one shown.
        device.deviceSends("SENTEST FAIL\n");
        awaitAlert("Transmitter: Failed");
    }

    @Test
    public void receiverTestShowsFail() {
        fillGroupDeviceChannel();
        click("receiverKey");
        ok();
        exchange("RECVTEST C=6&G=4&D=5\n", "RECVTEST FAIL\n");
        awaitAlert("Receiver: Failed");
    }

    @Test
    public void setChannelSendsTheChosenChannel() {
        click("setChannelKey");
        ((RadioButton) dialog().findViewById(R.id.rbnew)).performClick();
        // Choosing the new-channel button enables its field and disables the other one.
        assertTrue(field(R.id.etnew).isEnabled());
        assertFalse(field(R.id.etinit).isEnabled());
        field(R.id.etnew).setText("77");
        ok();
        assertEquals("New channel [77ch]", summary("setChannelKey"));
        exchange("SET C=77\n", "Ok\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);
    }

    @Test
    public void remoteModeNeedsItsFieldsAndAChannelThenSendsSetstart() {
        click("settingRemoteKey");
        // Only the RF field is filled, so the group check fails first, and the dialog keeps what
        // was typed.
        field(R.id.etrf).setText("12");
        ok();
        assertEquals(activity.getString(R.string.dialog_settingemote_group_inputerr), ShadowToast.getTextOfLatestToast());
        assertEquals("12", field(R.id.etrf).getText().toString());
        // With group and device filled, the next check needs a channel set beforehand through
        // setChannelKey.
        field(R.id.etgroup).setText("3");
        field(R.id.etdeviceno).setText("4");
        ok();
        assertEquals(activity.getString(R.string.dialog_settingemote_setch_inputerr), ShadowToast.getTextOfLatestToast());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", device.takeWritten());

        // Confirming the channel dialog without choosing anything sends channel 26, which the
        // remote command then reuses as SC.
        click("setChannelKey");
        ok();
        assertEquals("SET C=26\n", sent());

        click("settingRemoteKey");
        // T is counted in seconds from the moment parsed here, so the test brackets the sent value
        // between readings taken just before and just after the tap.
        long epoch2000 = OffsetDateTime.parse("2000-01-01T00:00+09:00").toEpochSecond();
        long before = Instant.now().getEpochSecond() - epoch2000;
        ok();
        String got = sent();
        long after = Instant.now().getEpochSecond() - epoch2000;
        Matcher m = Pattern.compile("SETSTART C=12&G=3&D=4&T=(\\d+)&SC=26\n").matcher(got);
        assertTrue(got, m.matches());
        long t = Long.parseLong(m.group(1));
        assertTrue(t + " not in " + before + ".." + after, before <= t && t <= after);
        assertEquals("RF 12, group 3, device 4, channel 26", summary("settingRemoteKey"));
        device.deviceSends("Ok\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);
    }

    @Test
    public void leavingRemoteModeSendsExit() throws InterruptedException {
        click("releaseRemoteKey");
        ok();
        exchange("EXIT\n", "SETOK\n");
        // The reply still counts when the screen is busy past the next poll.
        Thread.sleep(1000);
        awaitAlert(R.string.dialog_settingcomplete_desc);
    }

    void startImport() {
        click("getsendKey");
        ok();
        exchange("GET\n", "G=1&D=2&C=3&P=4&R=0\n");
    }

    /** Imports through GET2 with plain replies; GET3 is left to the test. */
    void importThroughGet2(String wi) {
        startImport();
        exchange("GET1\n", "BD=0&FPD=0&SS=0&FDP=0&WI=" + wi + "\n");
        exchange("GET2\n", "MS=1&AS=0 0000 0000&TE=0 0 0&ANT=0\n");
    }

    @Test
    public void invalidReplyToGetBringsTheInvalidAlert() {
        click("getsendKey");
        ok();
        exchange("GET\n", "INVALID\n");
        awaitAlert(R.string.xml_ftdi_error_invalid);
    }

    @Test
    public void invalidReplyLaterInTheImportMarksTheStepAndGoesOn() {
        startImport();
        // After GET has been answered, an INVALID reply only skips its own step; the import still
        // asks the next one, ends after GET4 with the completion alert and keeps the group from
        // GET.
        exchange("GET1\n", "INVALID\n");
        exchange("GET2\n", "INVALID\n");
        exchange("GET3\n", "INVALID\n");
        exchange("GET4\n", "INVALID\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);
        assertEquals("1", summary("groupidKey"));
        // As with a GET4 reply lacking KFI, nothing more is written, so GET5 is never asked.
        assertEquals("", device.takeWritten());
    }

    @Test
    public void silenceIsATimeoutExceptAtTheImportsOptionalTail() {
        click("releaseRemoteKey");
        ok();
        assertEquals("EXIT\n", sent());
        // EXIT with no reply ends in the timeout alert, which is dismissed before the import
        // starts.
        awaitAlert(R.string.xml_ftdi_error_timeout);
        ok();

        importThroughGet2("0");
        // GET3 gets no reply, yet the import ends as complete instead of timing out.
        assertEquals("GET3\n", sent());
        awaitAlert(R.string.dialog_settingcomplete_desc);
    }

    @Test
    public void sendingWithThePortClosedToastsDeviceNotOpen() {
        device.close();
        click("getsendKey");
        ok();
        assertEquals("Device not open!", ShadowToast.getTextOfLatestToast());
        assertEquals("", device.takeWritten());
    }

    boolean enabled(String key) {
        return fragment.findPreference(key).isEnabled();
    }

    /**
     * Each import recomputes which optional settings are enabled: classifyKey, enabled by the
     * first import, is disabled again after the second, whose replies lack CF.
     */
    @Test
    public void onlyTheOptionalSettingsTheDeviceReportsStayEnabledAndGoOut() {
        String[] optional = {"analogalarmKey", "ptctlackKey", "belldemoKey", "nowkupresetKey", "classifyKey",
                "sniffmodeKey", "usingdergKey", "kfiKey", "sniffperiodKey"};
        // A GET3 line without SAI ends the import there.
        importThroughGet2("0");
        exchange("GET3\n", "CF=1\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);
        ok();
        assertEquals("", device.takeWritten());
        for (String key : optional) {
            // Only the key reported by the truncated reply is expected to be enabled, and every
            // other key is expected to be disabled.
            assertEquals(key, key.equals("classifyKey"), enabled(key));
        }

        // A GET4 line without KFI ends it before GET5.
        importThroughGet2("0");
        exchange("GET3\n", "SAI=60\n");
        exchange("GET4\n", "CPR=1&SM=1\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);
        ok();
        assertEquals("", device.takeWritten());
        for (String key : optional) {
            // SAI, CPR and SM enable the analog alarm, PT control and sniff mode keys.
            assertEquals(key, key.matches("analogalarmKey|ptctlackKey|sniffmodeKey"), enabled(key));
        }
        export();
        // Disabled settings are left out of the export, which ends with the three the device
        // reported.
        assertTrue(exportChunks().replace("\n", "").endsWith("&ANT=0&SAI=60&CPR=1&SM=1&"));
    }

    @Test
    public void deviceSecondsSplitIntoHoursAndMinutesAndGoBackAsSeconds() {
        // Under an hour the hour stays 0; seconds short of a minute are dropped.
        importThroughGet2("3599");
        // SAI=7260 is 2 × 3600 + 60, shown as 2 h 1 min.
        exchange("GET3\n", "SAI=7260\n");
        exchange("GET4\n", "CPR=0\n");
        awaitAlert(R.string.dialog_settingcomplete_desc);
        ok();
        // WI=3599 gives 0 hours and 3599 / 60 = 59 minutes, and the leftover 59 seconds are lost.
        assertEquals("0 h 59 min", summary("batteryalarmKey"));
        assertEquals("2 h 1 min", summary("analogalarmKey"));

        export();
        String msg = exportChunks().replace("\n", "");
        // The export multiplies back, 59 × 60 = 3540, so WI comes out 59 seconds short, while
        // SAI=7260 returns unchanged.
        assertTrue(msg, msg.contains("&WI=3540&") && msg.contains("&SAI=7260&"));
    }
}

package com.belsatia.ftdiadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppScreen {

    boolean checked(String key) {
        return ((SwitchPreference) fragment.findPreference(key)).isChecked();
    }

    @Test
    public void importFillsTheScreen() {
        click("getsendKey");
        ok();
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
        assertEquals("2 h 30 min", summary("batteryalarmKey"));
        assertTrue(checked("securityKey"));
        assertEquals("From 0930 to 1800", summary("securityTimeKey"));
        assertEquals("Low and high (low -10, high 60)", summary("tempalarmKey"));
        assertTrue(checked("antKey"));
        assertEquals("1 h 30 min", summary("analogalarmKey"));
        assertTrue(checked("ptctlackKey") && !checked("belldemoKey") && checked("nowkupresetKey")
                && checked("classifyKey") && checked("usingdergKey") && checked("kfiKey"));
        assertEquals("Time sync", summary("sniffmodeKey"));
        assertEquals("30 seconds", summary("sniffperiodKey"));
        for (String key : new String[]{"analogalarmKey", "ptctlackKey", "belldemoKey", "nowkupresetKey",
                "classifyKey", "sniffmodeKey", "usingdergKey", "kfiKey", "sniffperiodKey"}) {
            assertTrue(key, fragment.findPreference(key).isEnabled());
        }
    }
}

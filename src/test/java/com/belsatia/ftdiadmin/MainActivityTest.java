/*
 * Checks what the app does on start-up and resume: the version title, port 0 opened at 115200 baud
 * with 8 data bits, one stop bit, no parity and no flow control, a toast stating those settings,
 * and an error toast when the port cannot be reopened.
 */
package com.belsatia.ftdiadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppScreen {

    @Test
    public void startShowsVersionAndOpensPortZeroAt115200_8N1() {
        assertEquals("Ver : 1.1.7", fragment.findPreference("verinfoKey").getTitle().toString());

        assertTrue(device.isOpen());
        assertEquals(0, fragment.m_FtdiMgr.currentPortIndex);
        assertEquals(115200, device.getBaudRate());
        assertEquals(8, device.getDataBits());
        assertEquals(0, device.getStopBits()); // D2XX's code for one stop bit
        assertEquals(0, device.getParity());
        assertEquals(D2xxManager.FT_FLOW_NONE, device.getFlowControl());
        assertEquals("Port 0; UART Setting  -  Baudrate:115200  StopBit:1  DataBit:8  Parity:None  FlowControl:None",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPortHeldElsewhereIsReportedOnResume() throws Exception {
        // Closing the app's handle and opening a second one leaves index 0 held elsewhere, so
        // openByIndex refuses the app's reopen on resume.
        device.close();
        FT_Device other = D2xxManager.getInstance(activity).openByIndex(activity, 0);
        try {
            controller.pause().resume();
            assertEquals("Open port(0) NG!", ShadowToast.getTextOfLatestToast());
        } finally {
            // Releases the second handle even when the assertion fails, so index 0 is not left
            // held.
            other.close();
        }
    }
}

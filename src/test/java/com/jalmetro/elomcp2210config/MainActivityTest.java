/*
 * Exercises the main screen under Robolectric with simulated boards: what it shows for none, one
 * or two boards, how a pin switch and its flash box drive the GP output and direction words, the
 * flash interval's checks, the colour spinner's painting, the reaction to USB attach, permission
 * and detach broadcasts, and the menu. Pins and flash boxes are found by resource name from their
 * number, and the simulator's word() reads the current GP words.
 */
package com.jalmetro.elomcp2210config;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jalmetro.mcp2210.sim.SimulatedMcp2210;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Switch pin(MainActivity a, int n) {
        return a.findViewById(a.getResources().getIdentifier("swPin" + n, "id", a.getPackageName()));
    }

    static CheckBox flash(MainActivity a, int n) {
        return a.findViewById(a.getResources().getIdentifier("cbFlash" + n, "id", a.getPackageName()));
    }

    /**
     * Sends the intent with the board's device and a granted permission, then idles the main
     * looper so the receiver has run before the test asserts.
     */
    static void broadcast(MainActivity a, String action, SimulatedMcp2210 board) {
        a.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, board.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheBoardAndItsPins() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        board.nvChip[13] = 0x05;
        board.plug(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("SN1", text(a, R.id.rbSn0));
        // These come from the simulated device's descriptor: product, maker, and vendor and
        // product ids.
        assertEquals("MCP2210 USB to SPI Master", text(a, R.id.tvDevName));
        assertEquals("Microchip Technology Inc.", text(a, R.id.tvMaker));
        assertEquals("0x04D8 - 0x00DE", text(a, R.id.tvVidPid));
        // 0x05 sets bits 0 and 2, so GP0 and GP2 show on; GP1 is off yet enabled.
        assertTrue(pin(a, 0).isChecked() && pin(a, 2).isChecked() && pin(a, 1).isEnabled());
        assertFalse(pin(a, 1).isChecked());
    }

    @Test
    public void withNoBoardThePinsAreDisabled() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("n/a", text(a, R.id.rbSn0));
        assertFalse(pin(a, 0).isEnabled() || flash(a, 0).isEnabled());
    }

    @Test
    public void twoBoardsSmallerSerialFirstAndTheOtherChosenByTap() {
        SimulatedMcp2210 b = new SimulatedMcp2210("B2");
        // B2 has only GP4 on and A1 only GP1, so the pin switches show which board is selected.
        b.nvChip[13] = 1 << 4;
        b.plug(true);
        SimulatedMcp2210 a1 = new SimulatedMcp2210("A1");
        a1.nvChip[13] = 1 << 1;
        a1.plug(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // A1 was plugged second yet comes first, the list being ordered by serial.
        assertEquals("A1", text(a, R.id.rbSn0));
        assertEquals("B2", text(a, R.id.rbSn1));
        assertTrue(((RadioButton) a.findViewById(R.id.rbSn0)).isChecked() && pin(a, 1).isChecked());

        a.findViewById(R.id.rbSn1).performClick();
        assertFalse(((RadioButton) a.findViewById(R.id.rbSn0)).isChecked());
        assertTrue(pin(a, 4).isChecked());
        assertFalse(pin(a, 1).isChecked());
    }

    @Test
    public void pinSwitchMakesAnOutputAndSwitchesOnlyThatPin() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        board.nvChip[7] = 2;      // GP3 a dedicated function
        board.nvChip[13] = 0x10;  // GP4 on
        board.plug(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        pin(a, 3).performClick();
        // Switching GP3 on adds bit 3 to GP4's bit, 0x10 | 0x08 = 0x18, clears its direction bit,
        // 0x1FF & ~0x08 = 0x1F7, and turns its dedicated designation into GPIO.
        assertEquals(0x18, board.word(13));
        assertEquals(0x1F7, board.word(15));
        assertEquals(0, board.chip[7]);
        // The flash box is enabled only while its pin is on.
        assertTrue(flash(a, 3).isEnabled());
        pin(a, 3).performClick();
        // Off again: bit 3 clears and GP4 stays on.
        assertEquals(0x10, board.word(13));
        assertFalse(flash(a, 3).isEnabled());
    }

    @Test
    public void flashTogglesThePinUntilStopped() throws Exception {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1").plug(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        pin(a, 0).performClick();
        ((EditText) a.findViewById(R.id.etInterval)).setText("20");
        flash(a, 0).performClick();
        int changes = 0;
        // Samples GP0's bit every 5 ms, about half a second in all, counting flips; last starts at
        // 1 because the pin was just switched on, and a 20 ms interval should give several.
        for (int i = 0, last = 1; i < 100; i++, Thread.sleep(5)) {
            if ((board.word(13) & 1) != last) changes++;
            last = board.word(13) & 1;
        }
        assertTrue(changes >= 3);
        flash(a, 0).performClick();
        Thread.sleep(100);
        // Stopping the flash leaves the pin on.
        assertEquals(1, board.word(13) & 1);

        // switching the pin off while it flashes stops it and turns it off
        flash(a, 0).performClick();
        pin(a, 0).performClick();
        Thread.sleep(100);
        assertEquals(0, board.word(13) & 1);
        // The flags are kept per serial, one per pin, and GP0's must be cleared.
        assertFalse(MainActivity.m_EloApi.m_mapFlashFlag.get("SN1")[0].get());
    }

    @Test
    public void flashIntervalFallsBackTo250AndAnEmptyOneAlerts() {
        new SimulatedMcp2210("SN1").plug(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        pin(a, 5).performClick();
        EditText interval = a.findViewById(R.id.etInterval);
        interval.setText("0");
        flash(a, 5).performClick();
        // 0 lies outside 1 to 1000, so the interval falls back to 250.
        assertEquals(250, a.m_nFlashInterval);
        // The second click stops the flash before the next case.
        flash(a, 5).performClick();
        // Reset so the next assert shows the fallback taken again.
        a.m_nFlashInterval = 1;
        // Beyond int range, which also gives 250.
        interval.setText("99999999999");
        flash(a, 5).performClick();
        assertEquals(250, a.m_nFlashInterval);
        flash(a, 5).performClick();

        interval.setText("");
        // An empty interval starts no flash, beeps once and alerts.
        flash(a, 5).performClick();
        assertFalse(MainActivity.m_EloApi.m_mapFlashFlag.get("SN1")[5].get());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("Please enter flash interval from 1 to 1000.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void colourPaintsTheClosedSpinnerWithInvertedText() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Spinner sp = a.findViewById(R.id.spColor2);
        // Position 3 paints the closed spinner rgb(255,102,0) with the inverse text
        // rgb(0,153,255): each channel is 255 minus the background's.
        sp.setSelection(3);
        // Idling the looper lets the selection listener paint the view.
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = (TextView) sp.getChildAt(0);
        assertEquals(Color.rgb(255, 102, 0), ((ColorDrawable) shown.getBackground()).getColor());
        assertEquals(Color.rgb(0, 153, 255), shown.getCurrentTextColor());
    }

    @Test
    public void usbEventsReopenTheBoards() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        board.nvChip[13] = 0x40;
        // Plugged without permission, so the attach broadcast must list the serial before any
        // grant.
        board.plug(false);
        broadcast(a, UsbManager.ACTION_USB_DEVICE_ATTACHED, board);
        assertEquals("SN1", text(a, R.id.rbSn0));

        shadowOf(a.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(board.device, true);
        // Granting in the shadow UsbManager and broadcasting the API's permission action lets the
        // board open; 0x40 is GP6.
        broadcast(a, MainActivity.m_EloApi.USB_PERMISSION, board);
        assertTrue(pin(a, 6).isChecked() && pin(a, 6).isEnabled());
        assertFalse(pin(a, 5).isChecked());

        board.unplug();
        // After detach the list falls back to n/a and the pins are disabled.
        broadcast(a, UsbManager.ACTION_USB_DEVICE_DETACHED, board);
        assertEquals("n/a", text(a, R.id.rbSn0));
        assertFalse(pin(a, 6).isEnabled());

        // a grant from the dialog that the main screen asks for on start
        board.plug(true);
        broadcast(a, a.ACTION_USB_PERMISSION, board);
        assertTrue(pin(a, 6).isChecked() && pin(a, 6).isEnabled());
    }

    @Test
    public void menuOpensSettingsAndEepromAndShowsAbout() {
        new SimulatedMcp2210("SN1").plug(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // Settings and EEPROM start their screens; About shows a dialog.
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_eeprom);
        assertEquals(EepromActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_about);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(msg.getText().toString().contains("Configure and test MCP2210"));
    }
}

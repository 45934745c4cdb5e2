/*
 * Runs the settings screen under Robolectric against a simulated MCP2210: Read fills the SPI mode
 * spinner and five 9-digit fields from the power-up or the current settings, Write stores only
 * what the fields hold, a malformed field alerts and writes nothing, and a board without
 * permission gives one failure toast per getter. Every field is written with GP8 first and GP0
 * last.
 */
package com.jalmetro.elomcp2210config;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmetro.mcp2210.sim.SimulatedMcp2210;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The main screen is started first with the board already plugged, and bPermitted decides
     * whether its USB permission is granted.
     */
    SettingsActivity open(SimulatedMcp2210 board, boolean bPermitted) {
        board.plug(bPermitted);
        Robolectric.setupActivity(MainActivity.class);
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    static void type(SettingsActivity s, String active, String idle, String dsgns, String dirs, String outputs) {
        ((EditText) s.findViewById(R.id.etnCsActiveValues)).setText(active);
        ((EditText) s.findViewById(R.id.etnCsIdleValues)).setText(idle);
        ((EditText) s.findViewById(R.id.etnPinDsgns)).setText(dsgns);
        ((EditText) s.findViewById(R.id.etnPinDirs)).setText(dirs);
        ((EditText) s.findViewById(R.id.etnPinOutputs)).setText(outputs);
    }

    @Test
    public void readShowsPowerUpThenCurrentSettings() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        board.nvSpi[20] = 2;
        board.nvSpi[10] = 5;
        board.nvChip[12] = 1;     // GP8 chip select
        board.nvChip[5] = 2;      // GP1 dedicated
        SettingsActivity s = open(board, true);
        board.spi[20] = 1;        // the current settings differ from the power-up ones
        board.chip[13] = 0x03;

        s.findViewById(R.id.btnRead).performClick();
        assertEquals(2, ((Spinner) s.findViewById(R.id.spSpiModes)).getSelectedItemPosition());
        // nvSpi[10] = 5 is the active word 0b101, so GP2 and GP0 are set, shown rightmost.
        assertEquals("000000101", text(s, R.id.etnCsActiveValues));
        assertEquals("111111111", text(s, R.id.etnCsIdleValues));
        // GP8's chip select in nvChip[12] is the leftmost 1, and GP1's dedicated function in
        // nvChip[5] the 2 second from the right.
        assertEquals("100000020", text(s, R.id.etnPinDsgns));
        assertEquals("111111111", text(s, R.id.etnPinDirs));
        // The first read shows the power-up block, where the outputs are 0, not the current 0x03.
        assertEquals("000000000", text(s, R.id.etnPinOutputs));

        s.findViewById(R.id.rdCurrent).performClick();
        s.findViewById(R.id.btnRead).performClick();
        // With Current chosen the mode is the current 1 and the outputs 0x03.
        assertEquals(1, ((Spinner) s.findViewById(R.id.spSpiModes)).getSelectedItemPosition());
        assertEquals("000000011", text(s, R.id.etnPinOutputs));
    }

    @Test
    public void writeChangesOnlyTheChosenSettings() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        SettingsActivity s = open(board, true);
        ((Spinner) s.findViewById(R.id.spSpiModes)).setSelection(3);
        // Mode 3, active 0x001, idle 0x1FE, GP8 dedicated and GP0 chip select, directions 0x003
        // and outputs 0x100, which lands as 0 in nvChip[13] and 1 in nvChip[14].
        type(s, "000000001", "111111110", "200000001", "000000011", "100000000");
        s.findViewById(R.id.btnWrite).performClick();
        assertEquals(3, board.nvSpi[20]);
        assertEquals(0x1FE, (board.nvSpi[8] & 0xFF) | board.nvSpi[9] << 8);
        assertEquals(1, board.nvSpi[10]);
        assertEquals(2, board.nvChip[12]);
        assertEquals(1, board.nvChip[4]);
        assertEquals(0, board.nvChip[13]);
        assertEquals(1, board.nvChip[14]);
        assertEquals(3, board.nvChip[15]);
        // The current block keeps mode 0 and all-input directions 0x1FF, so only the power-up
        // settings changed.
        assertEquals(0, board.spi[20]);
        assertEquals(0x1FF, board.word(15));
    }

    @Test
    public void writeAlertsOnAMalformedFieldAndStops() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        SettingsActivity s = open(board, true);
        // Each row spoils one field; the last three leave both CS fields empty yet expect the pin
        // alert, so empty CS fields raise none.
        String[][] cases = {
                {"000000001", "11111111", "000000000", "000000000", "000000001", "CS idle values must be 9 binary bits"},
                {"000000021", "111111111", "000000000", "000000000", "000000001", "CS active values must be binary bit 0 or 1"},
                {"", "", "000000003", "000000000", "000000001", "Pin designations must be 0 (GPIO), 1 (Chip-select) or 2 (Dedicated pin function)"},
                {"", "", "000000000", "00000x000", "000000001", "Each of the 9 pin directions must be 0 or 1"},
                {"", "", "000000000", "000000000", "1", "Pin outputs length must be 9 binary bits"}};
        for (String[] c : cases) {
            type(s, c[0], c[1], c[2], c[3], c[4]);
            s.findViewById(R.id.btnWrite).performClick();
            assertEquals(c[5], ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            // The output word and the idle high byte keep their defaults, so neither block took
            // the row's values.
            assertEquals(0, board.nvChip[13]);
            assertEquals(1, board.nvSpi[9]);
        }
    }

    @Test
    public void aBoardWithoutPermissionGivesFailedMessages() {
        SettingsActivity s = open(new SimulatedMcp2210("SN1"), false);
        s.findViewById(R.id.btnRead).performClick();
        for (String f : new String[]{"getSpiMode", "getSpiCsActiveValue", "getSpiCsIdleValue",
                "getGpioPinDesignations", "getGpioPinDirection", "getGpioPinOutput"})
            assertTrue(f, ShadowToast.showedToast(f + "() failed"));
    }
}

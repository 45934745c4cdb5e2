/*
 * Runs the EEPROM screen under Robolectric against a simulated MCP2210, checking the hex table it
 * shows, that a written byte lands in the simulated EEPROM, the toast for each reply status, and
 * the alert for each bad field. Every test plugs a permitted board, then starts the main screen
 * and after it the EEPROM screen.
 */
package com.jalmetro.elomcp2210config;

import android.widget.EditText;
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
public class EepromActivityTest {
    EepromActivity open(SimulatedMcp2210 board) {
        board.plug(true);
        Robolectric.setupActivity(MainActivity.class);
        return Robolectric.setupActivity(EepromActivity.class);
    }

    static void write(EepromActivity e, String index, String value) {
        ((EditText) e.findViewById(R.id.etByteIndex)).setText(index);
        ((EditText) e.findViewById(R.id.etByteValue)).setText(value);
        e.findViewById(R.id.btnWriteEeprom).performClick();
    }

    @Test
    public void readShowsTheHexTableOnOpeningAndOnRead() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        board.eeprom[0x21] = (byte) 0xAB;
        EepromActivity e = open(board);
        TextView table = e.findViewById(R.id.tvEeprom);
        // 0x21 is 33, the second cell of the row labelled 032, so that row reads 00 AB 00: labels
        // are decimal, cells hex.
        assertTrue(table.getText().toString().contains("\n 032  00 AB 00"));
        board.eeprom[255] = 0x5C;
        e.findViewById(R.id.btnReadEeprom).performClick();
        // Changed after opening, so only the Read button can show it; byte 255 is the table's last
        // cell.
        assertTrue(table.getText().toString().endsWith(" 00 5C  \n"));
    }

    @Test
    public void writeStoresTheByte() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        EepromActivity e = open(board);
        write(e, "7", "200");
        assertEquals((byte) 200, board.eeprom[7]);
        assertEquals("Write completed successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeReportsEachReplyStatus() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1") {
            @Override
            public synchronized byte[] answer(byte[] cmd) {
                byte[] reply = super.answer(cmd);
                // Only writes to byte 9 get status 0xFA; other writes keep the simulator's own
                // status.
                if (cmd[0] == 0x51 && cmd[1] == 9) reply[1] = (byte) 0xFA;  // a worn cell
                return reply;
            }
        };
        // Plugging copies byte 18 into the current chip block, where a non-zero value makes the
        // simulator refuse EEPROM writes with 0xFB.
        board.nvChip[18] = 0x40;
        EepromActivity e = open(board);
        write(e, "1", "1");
        assertEquals("EEPROM is protected or locked", ShadowToast.getTextOfLatestToast());
        assertEquals(0, board.eeprom[1]);
        // Clearing the current copy lifts that lock, so the next write meets the 0xFA override.
        board.chip[18] = 0;
        write(e, "9", "1");
        assertEquals("EEPROM write failure", ShadowToast.getTextOfLatestToast());
        // Unplugged, the transfer fails and no reply comes back.
        board.unplug();
        write(e, "1", "1");
        assertEquals("Write EEPROM failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeAlertsOnAnEmptyOrOutOfRangeField() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        EepromActivity e = open(board);
        // 256 is one past the last EEPROM byte.
        write(e, "256", "1");
        assertEquals("Input value of \"Byte Index\" is empty or out of range.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        write(e, "3", "");
        assertEquals("Input value of \"Byte Value\" is empty or out of range.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Beyond int range; the same alert is expected and nothing written.
        write(e, "3", "99999999999");
        assertEquals("Input value of \"Byte Value\" is empty or out of range.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, board.eeprom[3]);
        write(e, " 4 ", "9");
        assertEquals(9, board.eeprom[4]);
    }
}

package com.jalmetro.elomcp2210config;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.jalmetro.mcp2210.sim.SimulatedMcp2210;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheBoard() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        board.nvChip[13] = 0x05;
        board.plug(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("SN1", ((RadioButton) a.findViewById(R.id.rbSn0)).getText().toString());
        assertEquals("0x04D8 - 0x00DE", ((TextView) a.findViewById(R.id.tvVidPid)).getText().toString());
        assertTrue(((Switch) a.findViewById(R.id.swPin2)).isChecked());
        assertFalse(((Switch) a.findViewById(R.id.swPin1)).isChecked());
    }

    @Test
    public void menuOpensScreensAndAbout() {
        new SimulatedMcp2210("SN1").plug(true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_about);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(msg.getText().toString().contains("Configure and test MCP2210"));
    }
}

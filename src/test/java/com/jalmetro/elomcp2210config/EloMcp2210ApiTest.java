/*
 * Checks, through the API object the main screen sets up, that setLight switches one colour's bit
 * in the GP output word and getLight reads it back.
 */
package com.jalmetro.elomcp2210config;

import com.jalmetro.mcp2210.EloMcp2210Api;
import com.jalmetro.mcp2210.EloMcp2210Api.LightColor;
import com.jalmetro.mcp2210.sim.SimulatedMcp2210;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EloMcp2210ApiTest {
    @Test
    public void setLightSwitchesOneColourAndGetLightReadsIt() {
        SimulatedMcp2210 board = new SimulatedMcp2210("SN1");
        board.nvChip[13] = 0x02;
        board.plug(true);
        Robolectric.setupActivity(MainActivity.class);
        EloMcp2210Api api = MainActivity.m_EloApi;
        assertEquals(api.RET_SUCCESS, api.setLight("SN1", 0, LightColor.GREEN, true));
        assertEquals(api.RET_SUCCESS, api.setLight("SN1", 0, LightColor.BLUE, true));
        // GP1 came on from power-up; green and blue add bits 7 and 8: 0x002 | 0x080 | 0x100 =
        // 0x182.
        assertEquals(0x182, board.word(13));
        assertTrue(api.getLight("SN1", 0, LightColor.BLUE));
        api.setLight("SN1", 0, LightColor.BLUE, false);
        assertFalse(api.getLight("SN1", 0, LightColor.BLUE));
        assertFalse(api.getLight("SN1", 0, LightColor.RED));
        // Clearing blue drops only bit 8, 0x182 to 0x082; red stays off and the direction word
        // keeps its power-up 0x1FF.
        assertEquals(0x082, board.word(13));
        assertEquals(0x1FF, board.word(15));
    }
}

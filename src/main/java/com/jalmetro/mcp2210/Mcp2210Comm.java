package com.jalmetro.mcp2210;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The MCP2210's chip and SPI settings. Phase 0 is the current settings (chip 0x20/0x21, SPI
 * 0x41/0x40), phase 1 the power-up settings (0x61/0x60 with sub-command 0x20 chip, 0x10 SPI). The
 * data sit from byte 4 of each report, the same in every phase. Getters return -1 and setters a
 * non-zero value when there is no reply or its status is not 0x00.
 */
public class Mcp2210Comm {
    static final int CHIP = 0x20;
    static final int SPI = 0x10;

    private MCP2210 m_Usb;

    public Mcp2210Comm(MCP2210 _usb) {
        m_Usb = _usb;
    }

    /**
     * Writes the command of block (CHIP or SPI) for the phase, get or set, into bytes 0..3 of bb.
     */
    static ByteBuffer command(ByteBuffer bb, int phase, int block, boolean bSet) {
        bb.putInt(0, 0);
        if (phase == 0) {
            bb.put(0, (byte) (block == CHIP ? (bSet ? 0x21 : 0x20) : (bSet ? 0x40 : 0x41)));
        } else {
            bb.put(0, (byte) (bSet ? 0x60 : 0x61));
            bb.put(1, (byte) block);
        }
        return bb;
    }

    ByteBuffer read(int phase, int block) {
        ByteBuffer in = m_Usb.sendData(command(ByteBuffer.allocate(MCP2210.REPORT_SIZE), phase, block, false));
        return (in == null || in.get(1) != 0) ? null : in.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Sends a block read by read() back as a set command; only the fields changed since stay new.
     */
    int write(int phase, int block, ByteBuffer bb) {
        ByteBuffer in = m_Usb.sendData(command(bb, phase, block, true));
        return (in == null || in.get(1) != 0) ? -1 : 0;
    }

    /**
     * The little-endian 16-bit field at offset of the block, or -1.
     */
    int readWord(int phase, int block, int offset) {
        ByteBuffer bb = read(phase, block);
        return bb == null ? -1 : bb.getShort(offset) & 0xFFFF;
    }

    public int getSpiMode(int phase) {
        ByteBuffer bb = read(phase, SPI);
        return bb == null ? -1 : bb.get(20) & 0xFF;
    }

    public int getSpiCsIdleValue(int phase) {
        return readWord(phase, SPI, 8);
    }

    public int getSpiCsActiveValue(int phase) {
        return readWord(phase, SPI, 10);
    }

    public int getDefaultGpioOutput(int phase) {
        return readWord(phase, CHIP, 13);
    }

    public int getDefaultGpioDirection(int phase) {
        return readWord(phase, CHIP, 15);
    }

    /**
     * Index n of bbDsgn gets GPn's designation: 0 GPIO, 1 chip select, 2 dedicated function.
     */
    public int getGpPinDesignations(int phase, ByteBuffer bbDsgn) {
        ByteBuffer bb = read(phase, CHIP);
        if (bb == null) return -1;
        for (int i = 0; i < 9; i++) bbDsgn.put(i, bb.get(4 + i));
        return 0;
    }

    public int setSpiMode(int phase, byte mode) {
        ByteBuffer bb = read(phase, SPI);
        if (bb == null) return -1;
        bb.put(20, mode);
        return write(phase, SPI, bb);
    }

    public int setSpiCsValues(int phase, int nIdleValue, int nActiveValue) {
        ByteBuffer bb = read(phase, SPI);
        if (bb == null) return -1;
        bb.putShort(8, (short) nIdleValue);
        bb.putShort(10, (short) nActiveValue);
        return write(phase, SPI, bb);
    }

    public int setGpConfig(int phase, ByteBuffer bbGpDgns, int nGpOut, int nGpDir) {
        ByteBuffer bb = read(phase, CHIP);
        if (bb == null) return -1;
        for (int i = 0; i < 9; i++) bb.put(4 + i, bbGpDgns.get(i));
        bb.putShort(13, (short) nGpOut);
        bb.putShort(15, (short) nGpDir);
        return write(phase, CHIP, bb);
    }
}

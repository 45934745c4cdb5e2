package com.jalmetro.mcp2210.sim;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the LED board and its MCP2210 chip, which are hardware: a plain simulation of the
 * chip's current and power-up (NVRAM) chip and SPI settings and its 256-byte EEPROM, answering
 * each 64-byte report as the datasheet lays it out, and the code that plugs the board into
 * Robolectric's UsbManager and unplugs it.
 */
public class SimulatedMcp2210 {
    static final Map<String, SimulatedMcp2210> s_mapPlugged = new ConcurrentHashMap<>();

    /** Settings blocks as the reports carry them: the data sit from byte 4. */
    public final byte[] chip = new byte[64];
    public final byte[] spi = new byte[64];
    public final byte[] nvChip = new byte[64];
    public final byte[] nvSpi = new byte[64];
    public final byte[] eeprom = new byte[256];
    public final UsbDevice device;

    public SimulatedMcp2210(String sn) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, null, 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + sn, 0x04D8, 0x00DE, 0, 0, 0,
                "Microchip Technology Inc.", "MCP2210 USB to SPI Master", "1.00",
                new UsbConfiguration[]{cfg}, sn, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String pkg) { return sn; }
                });
        nvChip[15] = (byte) 0xFF;  // every pin an input
        nvChip[16] = 1;
        nvSpi[8] = (byte) 0xFF;    // chip selects idle high
        nvSpi[9] = 1;
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the board in; at power-up the chip copies its NVRAM settings into the current ones. */
    public SimulatedMcp2210 plug(boolean bPermitted) {
        System.arraycopy(nvChip, 0, chip, 0, 64);
        System.arraycopy(nvSpi, 0, spi, 0, 64);
        s_mapPlugged.put(device.getDeviceName(), this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, bPermitted);
        return this;
    }

    public void unplug() {
        s_mapPlugged.remove(device.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    public static SimulatedMcp2210 plugged(UsbDevice dev) {
        return s_mapPlugged.get(dev.getDeviceName());
    }

    /** Current GPIO outputs or directions (bytes 13..14 or 15..16), bit n = GPn. */
    public int word(int offset) {
        return (chip[offset] & 0xFF) | (chip[offset + 1] & 0xFF) << 8;
    }

    /** Computes the reply to one report: byte 0 echoes the command, byte 1 is the status. */
    public synchronized byte[] answer(byte[] cmd) {
        byte[] reply = new byte[64];
        reply[0] = cmd[0];
        byte[] block = null;
        boolean bSet = false;
        switch (cmd[0] & 0xFF) {
            case 0x20: block = chip; break;
            case 0x21: block = chip; bSet = true; break;
            case 0x41: block = spi; break;
            case 0x40: block = spi; bSet = true; break;
            case 0x61:
            case 0x60:
                block = cmd[1] == 0x20 ? nvChip : cmd[1] == 0x10 ? nvSpi : null;
                bSet = cmd[0] == 0x60;
                reply[2] = cmd[1];
                break;
            case 0x50:
                reply[2] = cmd[1];
                reply[3] = eeprom[cmd[1] & 0xFF];
                return reply;
            case 0x51:
                if (chip[18] != 0) reply[1] = (byte) 0xFB;
                else eeprom[cmd[1] & 0xFF] = cmd[2];
                return reply;
        }
        if (block == null) reply[1] = (byte) 0xF9;  // a command or sub-command it does not know
        else if (bSet) System.arraycopy(cmd, 4, block, 4, 60);
        else System.arraycopy(block, 4, reply, 4, 60);
        return reply;
    }
}

package com.jalmetro.mcp2210.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB wire to the board: a report written to the OUT endpoint goes to the
 * simulated chip of the connection's device, and the IN endpoint returns its reply (-1 when the
 * board is unplugged or there is no reply).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowMcp2210Connection extends ShadowUsbDeviceConnection {
    @RealObject UsbDeviceConnection m_Connection;
    byte[] m_Reply;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        SimulatedMcp2210 chip = SimulatedMcp2210.plugged((UsbDevice) ReflectionHelpers.getField(m_Connection, "mDevice"));
        if (chip == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            m_Reply = chip.answer(buffer);
            return length;
        }
        if (m_Reply == null) return -1;
        System.arraycopy(m_Reply, 0, buffer, 0, length);
        m_Reply = null;
        return length;
    }
}

package com.jalmetro.mcp2210;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;

/**
 * One MCP2210 on the USB host: its HID interface with one interrupt IN and one interrupt OUT
 * endpoint, over which every command and reply is one 64-byte report.
 */
public class MCP2210 {
    static final int REPORT_SIZE = 64;
    static final int TIMEOUT_MS = 1000;

    private UsbManager m_UsbManager;
    private UsbDevice m_Device;
    private UsbDeviceConnection m_Connection;
    private UsbEndpoint m_EpIn;
    private UsbEndpoint m_EpOut;

    public MCP2210(Activity _activity) {
        m_UsbManager = (UsbManager) _activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Finds the attached device with serial sn, then opens it and claims its interface.
     */
    public Constants open(String sn) {
        for (UsbDevice dev : m_UsbManager.getDeviceList().values()) {
            if (sn.equals(dev.getSerialNumber())) m_Device = dev;
        }
        if (m_Device == null) return Constants.DEVICE_NOT_FOUND;
        if (!m_UsbManager.hasPermission(m_Device)) return Constants.NO_USB_PERMISSION;

        UsbInterface intf = m_Device.getInterface(0);
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) m_EpIn = ep;
            else m_EpOut = ep;
        }
        m_Connection = m_UsbManager.openDevice(m_Device);
        if (m_EpIn == null || m_EpOut == null || m_Connection == null || !m_Connection.claimInterface(intf, true))
            return Constants.OPEN_FAILED;
        return Constants.SUCCESS;
    }

    public void requestUsbPermission(PendingIntent _intent) {
        m_UsbManager.requestPermission(m_Device, _intent);
    }

    /**
     * Sends one 64-byte report and returns the 64-byte reply, or null when a transfer fails. It is
     * synchronized so that a report and its reply are never split by another thread's report.
     */
    public synchronized ByteBuffer sendData(ByteBuffer bb) {
        byte[] reply = new byte[REPORT_SIZE];
        if (m_Connection == null
                || m_Connection.bulkTransfer(m_EpOut, bb.array(), REPORT_SIZE, TIMEOUT_MS) < 0
                || m_Connection.bulkTransfer(m_EpIn, reply, REPORT_SIZE, TIMEOUT_MS) < 0)
            return null;
        return ByteBuffer.wrap(reply);
    }
}

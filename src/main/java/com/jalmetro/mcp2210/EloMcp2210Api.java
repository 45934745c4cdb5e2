/*
 * Finds MCP2210-type USB devices by vendor and product id and keeps state for each one, keyed by
 * its serial number: the UsbDevice, an MCP2210 driver object, an Mcp2210Comm command object, a
 * lock, nine flash flags and a flash timer. openAllMcp2210 must run before any per-serial call;
 * until then m_mapLock has no entry and entering synchronized on the null lock throws
 * NullPointerException. Most getters and setters take the serial's lock and pass the call to
 * Mcp2210Comm, returning RET_NOT_READY when no connection was opened. setLight, stopFlash and the
 * timer-driven flashTask change pins by reading the GPIO configuration, changing bits and writing
 * the whole configuration back.
 */
package com.jalmetro.mcp2210;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to support one or multiple MCP2210
 * It supports 3 LED control on the custom board for Elo
 */
public class EloMcp2210Api {
    /**
     * Callers compare results with these two values: success is the SUCCESS enum's ordinal, and -2
     * means the serial has no open connection.
     */
    public final int RET_SUCCESS = Constants.SUCCESS.ordinal();
    public final int RET_NOT_READY = -2;
    /**
     * The same action string is used for the receiver filter and for the permission PendingIntent,
     * so the caller's receiver gets the user's permission reply.
     */
    public final String USB_PERMISSION = "com.microchip.android.USB_PERMISSION";
    public final String USB_PERMISSION_GRANTED = UsbManager.EXTRA_PERMISSION_GRANTED;
    public final String USB_DEVICE_ATTACHED = UsbManager.ACTION_USB_DEVICE_ATTACHED;
    public final String USB_DEVICE_DETACHED = UsbManager.ACTION_USB_DEVICE_DETACHED;

    /**
     * Every map is keyed by USB serial number; LinkedHashMap keeps devices in discovery order.
     */
    private Map<String, UsbDevice> m_mapDev = new LinkedHashMap<String, UsbDevice>();
    private Map<String, MCP2210> m_mapUsb = new LinkedHashMap<String, MCP2210>();
    private Map<String, Mcp2210Comm> m_mapCom = new LinkedHashMap<String, Mcp2210Comm>();
    /**
     * One flag per GPIO pin (nine); a set flag tells flashTask to toggle that pin.
     */
    public Map<String, AtomicBoolean[]> m_mapFlashFlag = new LinkedHashMap<String, AtomicBoolean[]>();
    public Map<String, Timer> m_mapTimer = new LinkedHashMap<String, Timer>();
    public Map<String, Object> m_mapLock = new LinkedHashMap<String, Object>();
    private Activity m_Activity;


    /**
     * Each value is a bit mask over the 9-bit GPIO output word, with bit n for pin n: red drives
     * pin 0, green pin 7, blue pin 8.
     */
    public enum LightColor {
        NONE  (0),
        RED   (1 << 0),
        GREEN (1 << 7),
        BLUE  (1 << 8);

        private int color = 0;

        private LightColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * constructor
     * @param _activity
     * @param _receiver (Broadcast Receiver)
     */
    public EloMcp2210Api(Activity _activity, BroadcastReceiver _receiver) {
        m_Activity = _activity;
        // The receiver is registered for permission replies and for attach and detach events;
        // reacting to them, for example by calling openAllMcp2210 again, is left to the receiver.
        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        filter.addAction(USB_DEVICE_DETACHED);
        filter.addAction(USB_DEVICE_ATTACHED);
        m_Activity.registerReceiver(_receiver, filter);
    }

    /**
     * open all MCP2210 devices
     * @return the number of MCP2210 found, 0 means none
     */
    public int openAllMcp2210() {
        // Every call rebuilds the state from scratch, so a serial keeps its lock, flags and
        // connection only while it is still attached; running flash timers are stopped first.
        for (Timer t : m_mapTimer.values()) t.cancel();
        m_mapTimer.clear();
        m_mapUsb.clear();
        m_mapCom.clear();
        m_mapDev.clear();
        m_mapFlashFlag.clear();
        m_mapLock.clear();

        UsbManager manager = (UsbManager) m_Activity.getSystemService(android.content.Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = manager.getDeviceList();
        for (String key : deviceList.keySet()) {
            UsbDevice dev = deviceList.get(key);
            // Each matching device gets a fresh lock and cleared flash flags before any open is
            // tried, so per-serial calls do not fail on a missing lock even when the open fails.
            if (isMcp2210(dev)) {
                String sn = dev.getSerialNumber();
                m_mapDev.put(sn, dev);
                AtomicBoolean[] bFlag = new AtomicBoolean[9];
                for(int i=0; i<9; i++) {
                    bFlag[i] = new AtomicBoolean(false);
                }
                m_mapFlashFlag.put(sn, bFlag);
                m_mapLock.put(sn, new Object());

                if (m_mapCom.get(sn) != null) {
                    return RET_SUCCESS;
                }
                // In case m_mapUsb.size() is less than m_mapDev
                if (m_mapUsb.get(sn) == null) {
                    m_mapUsb.put(sn, new MCP2210(m_Activity));
                }
                // If permission is missing, it is requested and no Mcp2210Comm is stored, so calls
                // for that serial return RET_NOT_READY until openAllMcp2210 runs again after the
                // grant.
                Constants ret = m_mapUsb.get(sn).open(sn);
                // NO_USB_PERMISSION: permission to access the USB device needs to be granted by the user
                if (ret == Constants.NO_USB_PERMISSION) {
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(m_Activity, 0,new Intent(USB_PERMISSION), 0);
                    m_mapUsb.get(sn).requestUsbPermission(permissionIntent);
                }
                else if (ret == Constants.SUCCESS) {
                    m_mapCom.put(sn, new Mcp2210Comm(m_mapUsb.get(sn)));
                }
            }
        }

        // Counts every matching device, including those still waiting for permission.
        return m_mapDev.size();
    }

    /**
     * Returns the internal map itself, not a copy, so it changes with the next openAllMcp2210.
     */
    public Map getMcp2210Map() {
        return m_mapDev;
    }

    /**
     * Returns null when the serial has no open connection; the raw send goes through the MCP2210
     * object under the serial's lock.
     */
    public ByteBuffer doTransaction(String sn, ByteBuffer bb) {
        ByteBuffer bbData = null;
        synchronized (m_mapLock.get(sn)) {
            if (m_mapCom.get(sn) != null) {
                bbData = m_mapUsb.get(sn).sendData(bb);
            }
        }
        return bbData;
    }

    public boolean isMcp2210(UsbDevice dev) {
        int vid = dev.getVendorId();
        int pid = dev.getProductId();
        // Only these two vendor/product id pairs are accepted.
        if (vid == 0x4d8 && pid == 0xde) // MCP2210
            return true;
        if (vid == 0x4E7 && pid == 0xA105)
            return true;
        return false;
    }

    /**
     * Marks the pin and replaces the serial's timer, so one timer serves all flagged pins and the
     * newest interval applies to all of them. The new flashTask starts with bLightOn true and
     * flips it first, so the first tick, run at once, drives the pins low. nMsInterval must be
     * positive or scheduleAtFixedRate throws.
     */
    public void startFlash(final String sn, int nPin, int nMsInterval) {
        synchronized (m_mapLock.get(sn)) {
            m_mapFlashFlag.get(sn)[nPin].set(true);
            if (m_mapTimer.get(sn) != null) {
                m_mapTimer.get(sn).cancel();
                m_mapTimer.remove(sn);
            }
            m_mapTimer.put(sn, new Timer());
            m_mapTimer.get(sn).scheduleAtFixedRate(new flashTask(sn), 0, nMsInterval);
        }
    }

    /**
     * Clears the flag, then under the same lock sets the pin to bOn on the current (phase 0)
     * settings, with designation 0 and its direction bit cleared. The timer keeps running but no
     * longer touches this pin. The nested getters lock the same object again, which Java monitors
     * allow.
     */
    public void stopFlash(String sn, int nPin, boolean bOn) {
        synchronized (m_mapLock.get(sn)) {
            m_mapFlashFlag.get(sn)[nPin].set(false);

            int mydir = getGpioPinDirection(sn, 0);
            int myout = getGpioPinOutput(sn, 0);
            ByteBuffer bbDsgn = ByteBuffer.allocate(9);
            getGpioPinDesignations(sn, 0, bbDsgn);
            if (bOn)
                myout |= (1 << nPin);
            else
                myout &= ~(1 << nPin);

            bbDsgn.put(nPin, (byte) 0);
            setGpioConfig(sn, 0, bbDsgn, myout, (mydir & (~(1 << nPin))));
        }
    }

    /**
     * Counts MCP2210 objects created by the last openAllMcp2210, including devices still awaiting
     * permission.
     */
    public int getDeviceCount() {
        return m_mapUsb.size();
    }

    /**
     * Unlike the other accessors, this read does not take the serial's lock.
     */
    public int getSpiMode(String sn, int phase) {
        if (m_mapCom.get(sn) != null) {
            return m_mapCom.get(sn).getSpiMode(phase);
        } else
            return RET_NOT_READY;
    }

    /**
     * Fills bbDsgn with one byte per pin, index n for pin n, and returns the Comm result or
     * RET_NOT_READY.
     */
    public int getGpioPinDesignations(String sn, int phase, ByteBuffer bbDsgn) {
        int ret;
        synchronized (m_mapLock.get(sn)) {
            if (m_mapCom.get(sn) != null) {
                ret = m_mapCom.get(sn).getGpPinDesignations(phase, bbDsgn);
            } else
                ret = RET_NOT_READY;
        }
        return ret;
    }

    public int getGpioPinDirection(String sn, int phase) {
        int ret;
        synchronized (m_mapLock.get(sn)) {
            if (m_mapCom.get(sn) != null) {
                ret = m_mapCom.get(sn).getDefaultGpioDirection(phase);
            } else
                ret = RET_NOT_READY;
        }
        return ret;
    }

    public int getGpioPinOutput(String sn, int phase) {
        int ret;
        synchronized (m_mapLock.get(sn)) {
            if (m_mapCom.get(sn) != null) {
                ret = m_mapCom.get(sn).getDefaultGpioOutput(phase);
            } else
                ret = RET_NOT_READY;
        }
        return ret;
    }

    public int getSpiCsActiveValue(String sn, int phase) {
        int ret;
        synchronized (m_mapLock.get(sn)) {
            if (m_mapCom.get(sn) != null) {
                ret = m_mapCom.get(sn).getSpiCsActiveValue(phase);
            } else
                ret = RET_NOT_READY;
        }
        return ret;
    }

    public int getSpiCsIdleValue(String sn, int phase) {
        int ret;
        synchronized (m_mapLock.get(sn)) {
            if (m_mapCom.get(sn) != null) {
                ret = m_mapCom.get(sn).getSpiCsIdleValue(phase);
            } else
                ret = RET_NOT_READY;
        }
        return ret;
    }

    public int setSpiMode(String sn, int phase, int nSpiMode) {
        int ret;
        synchronized (m_mapLock.get(sn)) {
            if (m_mapCom.get(sn) != null) {
                ret = m_mapCom.get(sn).setSpiMode(phase, (byte) nSpiMode);
            } else
                ret = RET_NOT_READY;
        }
        return ret;
    }

    public int setSpiCsValues(String sn, int phase, int nIdleValue, int nActiveValue) {
        int ret;
        synchronized (m_mapLock.get(sn)) {
            if (m_mapCom.get(sn) != null) {
                ret = m_mapCom.get(sn).setSpiCsValues(phase, nIdleValue, nActiveValue);
            } else
                ret = RET_NOT_READY;
        }
        return ret;
    }

    public int setGpioConfig(String sn, int phase, ByteBuffer bbGpDgns, int nGpOut, int nGpDir) {
        int ret;
        synchronized (m_mapLock.get(sn)) {
            Mcp2210Comm comm = m_mapCom.get(sn);
            if (comm != null) {
                ret = comm.setGpConfig(phase, bbGpDgns, nGpOut, nGpDir);
            } else {
                ret = RET_NOT_READY;
            }
        }
        return ret;
    }

    /**
     * Read-modify-write: reads designations, directions and outputs for the phase, sets or clears
     * only the color's bits, and writes all three back; e.g. outputs 0x001 with GREEN on become
     * 0x081.
     */
    public int setLight(String sn, int nPhase, LightColor color, boolean bOn) {
        ByteBuffer bbDsgn = ByteBuffer.allocate(9);
        this.getGpioPinDesignations(sn, nPhase, bbDsgn);
        int nDirs = this.getGpioPinDirection(sn, nPhase);
        int nOut = this.getGpioPinOutput(sn, nPhase);
        if (bOn)
            nOut |= color.getColor();
        else
            nOut &= ~(color.getColor());
        return this.setGpioConfig(sn, nPhase, bbDsgn, nOut, nDirs);
    }

    /**
     * True when any bit of the color mask is set in the phase's output word.
     */
    public boolean getLight(String sn, int nPhase, LightColor color) {
        int nOut = this.getGpioPinOutput(sn, nPhase);
        return (nOut & color.getColor()) != 0;
    }

    /**
     * One task per serial flashes every flagged pin together: each run flips bLightOn once and
     * applies that level to each flagged pin on the phase 0 settings.
     */
    class flashTask extends TimerTask {
        String sn = "n/a";
        flashTask(String _sn) { sn = _sn; }
        boolean bLightOn = true;
        public void run() {
            bLightOn = !bLightOn;
            for (int i=0; i<9; i++) {
                // The lock is taken per pin, so stopFlash or a setter can run between pins, but
                // the check and the read-modify-write for one pin cannot be interleaved.
                synchronized (m_mapLock.get(sn)) {
                    if (m_mapFlashFlag.get(sn)[i].get()) { // those lines must be atomic
                        int mydirs = getGpioPinDirection(sn, 0);
                        int myout = getGpioPinOutput(sn, 0);
                        ByteBuffer bbDsgn = ByteBuffer.allocate(9);
                        getGpioPinDesignations(sn, 0, bbDsgn);
                        if (bLightOn)
                            myout |= (1 << i);
                        else
                            myout &= ~(1 << i);

                        // The flashed pin is forced to designation 0 and its direction bit
                        // cleared, the same as stopFlash does, so the output bit set above
                        // actually drives the pin.
                        bbDsgn.put(i, (byte) 0);
                        setGpioConfig(sn, 0, bbDsgn, myout, mydirs & (~(1 << i)));
                    }
                }
            }
        }
    }

}

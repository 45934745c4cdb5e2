/*
 * Runs itself as a Robolectric test through JUnitCore and exits with 1 on any failure. The test
 * keeps a stack of activity controllers, and the top one receives each command. After each command
 * it idles the main looper, so posted work and broadcasts run, and it pushes any activity the top
 * one started. The loop ends at the end of input or once back has emptied the stack.
 */
package com.jalmetro.mcp2210.sim;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalmetro.elomcp2210config.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for a person here: there is no phone and no board, so this start plugs
 * simulated boards (the serials given, default one) into Robolectric with permission, starts
 * MainActivity as Android would, then reads one command a line from standard input and prints the
 * screen after each: tap ID, type ID TEXT, pick ID N, menu ID, back, ok, attach SN, grant SN,
 * detach SN, wait MS, shot FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.boards", args.length > 0 ? String.join(" ", args) : "0000001234");
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    Map<String, SimulatedMcp2210> m_Boards = new LinkedHashMap<>();
    Deque<ActivityController<? extends Activity>> m_Screens = new ArrayDeque<>();
    int m_nToasts;

    @Test
    public void run() throws Exception {
        for (String sn : System.getProperty("start.boards").split(" ")) m_Boards.put(sn, new SimulatedMcp2210(sn).plug(true));
        m_Screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !m_Screens.isEmpty(); ) {
            System.out.println("> " + line);
            String[] w = line.trim().split(" +", 3);
            try {
                if (!command(w[0], w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "")) System.out.println("unknown command or id: " + line);
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(top()).getNextStartedActivity();
            // Unlike Android, the starting activity is not paused or stopped here, and only one
            // started activity is opened per command.
            if (next != null) m_Screens.push(Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
            if (!m_Screens.isEmpty()) print();
        }
    }

    Activity top() {
        return m_Screens.peek().get();
    }

    boolean command(String cmd, String arg, String text) throws Exception {
        Activity a = top();
        int id = a.getResources().getIdentifier(arg, "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        SimulatedMcp2210 board = m_Boards.get(arg);
        Intent usb = new Intent().putExtra(UsbManager.EXTRA_DEVICE, board == null ? null : board.device);
        switch (cmd) {
            case "tap": if (v != null) v.performClick(); return v != null;
            case "type": if (v instanceof TextView) ((TextView) v).setText(text); return v instanceof TextView;
            case "pick": if (v instanceof Spinner) ((Spinner) v).setSelection(Integer.parseInt(text)); return v instanceof Spinner;
            case "menu": return id != 0 && shadowOf(a).clickMenuItem(id);
            // Unlike Android's back key, this skips onBackPressed and gives the activity below no
            // onResume call.
            case "back": m_Screens.pop().pause().stop().destroy(); return true;
            case "ok":
                Dialog d = ShadowDialog.getLatestDialog();
                if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return true;
            case "attach":
                if (board == null) m_Boards.put(arg, board = new SimulatedMcp2210(arg));
                board.plug(false);
                a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, board.device));
                return true;
            case "grant":
                if (board == null) return false;
                shadowOf(SimulatedMcp2210.usbManager()).addOrUpdateUsbDevice(board.device, true);
                a.sendBroadcast(usb.setAction("com.microchip.android.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
                return true;
            case "detach":
                if (board == null) return false;
                m_Boards.remove(arg).unplug();
                a.sendBroadcast(usb.setAction(UsbManager.ACTION_USB_DEVICE_DETACHED));
                return true;
            case "wait": Thread.sleep(Long.parseLong(arg)); return true;
            case "shot":
                View root = a.getWindow().getDecorView();
                Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bm));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return true;
        }
        return false;
    }

    static String bits(int w) {
        return Integer.toBinaryString((w & 0x1ff) | 0x200).substring(1);
    }

    void print() {
        Activity a = top();
        System.out.println("== " + a.getClass().getSimpleName());
        print(a.findViewById(android.R.id.content));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) System.out.println("dialog: " + ((TextView) d.findViewById(android.R.id.message)).getText());
        if (ShadowToast.shownToastCount() > m_nToasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        m_nToasts = ShadowToast.shownToastCount();
        for (SimulatedMcp2210 b : m_Boards.values())
            System.out.println("board " + b.device.getSerialNumber() + ": outputs " + bits(b.word(13)) + " directions " + bits(b.word(15)));
    }

    void print(View v) {
        if (v.getId() > 0 && v.getResources().getResourcePackageName(v.getId()).equals(v.getContext().getPackageName())) {
            Object text = v instanceof TextView ? ((TextView) v).getText() : v instanceof Toolbar ? ((Toolbar) v).getTitle()
                    : v instanceof Spinner ? ((Spinner) v).getSelectedItem() : null;
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + (text == null ? "" : " \"" + text + "\"")
                    + (v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "")
                    + (v.isEnabled() ? "" : " disabled"));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}

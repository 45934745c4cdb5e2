/*
 * Signals the user three ways: a 150 ms notification-stream beep, a dialog whose OK button only
 * closes it, and a short toast.
 */
package com.jalmetro.elomcp2210config;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Feedback helpers shared by the screens: a beep, a dialog and a toast.
 */
public class Util {
    /**
     * Made on the first beep and reused by every later one.
     */
    static ToneGenerator m_Tone;

    public static void beep() {
        if (m_Tone == null) m_Tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        m_Tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    public static void alert(Context context, String s) {
        new AlertDialog.Builder(context).setMessage(s).setPositiveButton("OK", null).show();
    }

    public static void msg(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Shows and edits a 256-byte EEPROM on the MCP2210 device currently selected in MainActivity,
 * using that activity's static API object and serial number. Each byte is read with its own
 * 64-byte request, stored in m_bytEeprom and then rendered as a hex grid; a write sends one
 * address/value pair and reports the status byte of the reply. The activity reads once on creation
 * and again on every Read press, and only a read that fully succeeds redraws the grid.
 */
package com.jalmetro.elomcp2210config;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.nio.ByteBuffer;

public class EepromActivity extends AppCompatActivity {

    TextView m_tvEeprom;
	byte[] m_bytEeprom;

	/**
	 * Each row is 16 bytes: a 3-digit decimal offset, then the bytes in two-digit hex, with an
	 * extra space after the eighth. For example, i = 17 sits in the row labelled " 016". A
	 * negative byte such as -1 prints as FF, because Formatter shows a negative Byte as its
	 * unsigned value.
	 */
	void showEeprom() {
		String s;
		s = "     0  1  2  3  4  5  6  7   8  9 10 11 12 13 14 15\n\n";

		for (int i = 0; i < 256; i++) {
			int nLine = i / 16;
			if (i % 16 == 0) s = s + String.format(" %03d", nLine * 16) + "  ";
			s = s + String.format("%02X ", m_bytEeprom[i]);
			if ((i + 1) % 8 == 0) s += " ";
			if ((i + 1) % 16 == 0) s += "\n";
		}
		m_tvEeprom.setText(s);
	}

	// reads the EEPROM one byte per transaction
	boolean readEeprom() {
		// A null reply stops the loop at once and returns false. Bytes already read stay in
		// m_bytEeprom, but the callers then skip showEeprom.
		for (int i= 0; i< 256; i++) {
			ByteBuffer out = ByteBuffer.allocate(64);
			out.put(0, (byte)0x50);
			out.put(1, (byte)i);
			ByteBuffer in = MainActivity.m_EloApi.doTransaction(MainActivity.m_sCurrentSn, out);
			if (in == null) return false;
			// The request carries the address in byte 1, and the value comes back in byte 3 of the
			// reply.
			m_bytEeprom[i] = in.get(3);
		}
		return true;
	}

	int writeEeprom(byte addr, byte val) {
		int nRet = 0;
		ByteBuffer out;
		out = ByteBuffer.allocate(64);
		out.put(0, (byte)0x51);
		out.put(1, addr);
		out.put(2, val);
		ByteBuffer in = MainActivity.m_EloApi.doTransaction(MainActivity.m_sCurrentSn, out);
		if (in != null) {
			// The status is read as a signed byte, so it is masked with 0xFF before the 0xFA/0xFB
			// comparisons. Any other nonzero status shows no message but is still returned.
			nRet = in.get(1);
			if (nRet == 0) {
				Util.msg(this,"Write completed successfully");
			} else if ((nRet & 0xFF) == 0xFA) {
				Util.msg(this,"EEPROM write failure");
			} else if ((nRet & 0xFF) == 0xFB) {
				Util.msg(this,"EEPROM is protected or locked");
			}
		} else {
			Util.beep();
			Util.msg(this,"Write EEPROM failed");
		}
		return nRet;
	}

	/**
	 * Returns -1 for empty, blank, non-numeric or out-of-range text, so both limits must be
	 * non-negative for -1 to stay distinct from a valid value.
	 */
	private int getEditTextValue(EditText et, int lowLimit, int upLimit) {
		int nRet = -1;
		String s = et.getText().toString();
		if (s.length() != 0) {
			if (s.trim().length() != 0) {
				try {
					// Trimmed text is parsed, so " 42 " is accepted. "300" against a limit of 255
					// gives -1.
					int nVal = Integer.parseInt(s.trim());
					if (nVal<lowLimit  || nVal>upLimit) {
						nRet = -1;
					} else nRet = nVal;
				} catch (NumberFormatException e) {
					nRet = -1;
				}
			}
		}
		return nRet;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eeprom);
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setTitleTextColor(Color.WHITE);
        m_tvEeprom = findViewById(R.id.tvEeprom);

        final EditText etByteIndex = findViewById(R.id.etByteIndex);
        final EditText etByteValue = findViewById(R.id.etByteValue);
        Button btnRead = findViewById(R.id.btnReadEeprom);
        Button btnWrite = findViewById(R.id.btnWriteEeprom);

        etByteIndex.requestFocus();
        // The buffer must exist before the first readEeprom, which writes into it by index.
        m_bytEeprom = new byte[256];
        if (readEeprom()) showEeprom();

        btnRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (readEeprom()) showEeprom();
			}
		});
		btnWrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int addr = getEditTextValue(etByteIndex, 0, 255);
				if (addr == -1) {
					Util.beep();
					Util.alert(EepromActivity.this, "Input value of \"Byte Index\" is empty or out of range.");
					return;
				}
				int val = getEditTextValue(etByteValue,0,255);
				if (val == -1) {
					Util.beep();
					Util.alert(EepromActivity.this, "Input value of \"Byte Value\" is empty or out of range.");
					return;
				}
                // Both values are already range-checked, so the narrowing cast keeps the bit
                // pattern. For example, 200 becomes byte -56, which is 0xC8 on the wire.
                writeEeprom((byte)addr, (byte)val);
			}
		});
    }
}

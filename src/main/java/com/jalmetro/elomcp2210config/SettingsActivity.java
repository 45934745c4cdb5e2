/*
 * Lets the user read and write one MCP2210 device's SPI mode, chip-select idle and active levels,
 * and GPIO pin designations, directions and outputs. It works on the device whose serial is in
 * MainActivity.m_sCurrentSn, through the API object in MainActivity.m_EloApi. The radio pair picks
 * which settings set is used: power-up (phase 1) or current (phase 0). Read fills the form with
 * 9-character strings, most significant pin on the left. Write checks those strings and sends only
 * the groups whose fields are all filled in.
 */
package com.jalmetro.elomcp2210config;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Builds the form, selects power-up phase and the "no selection" spinner entry, then attaches
     * the listeners; all device I/O happens only inside the Read and Write click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The views are final because the anonymous listeners below capture them.
        final RadioButton rdCurrent = this.findViewById(R.id.rdCurrent);
        final RadioButton rdPowerUp = this.findViewById(R.id.rdPowerUp);
        final Spinner spSpiModes = this.findViewById(R.id.spSpiModes);
        final EditText etnCsActiveValues = this.findViewById(R.id.etnCsActiveValues);
        final EditText etnCsIdleValues = this.findViewById(R.id.etnCsIdleValues);
        final EditText etnPinDsgns = this.findViewById(R.id.etnPinDsgns);
        final EditText etnPinDirs = this.findViewById(R.id.etnPinDirs);
        final EditText etnPinOutputs = this.findViewById(R.id.etnPinOutputs);
        final Button btnRead = this.findViewById(R.id.btnRead);
        final Button btnWrite = this.findViewById(R.id.btnWrite);

        Toolbar tb = findViewById(R.id.tbSettingsActivity);
        setSupportActionBar(tb);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setTitleTextColor(Color.WHITE);

        rdCurrent.setChecked(false);
        rdPowerUp.setChecked(true);

        String myNoSelItem = getString(R.string.spi_mode_no_sel);
        // The order matters: positions 0 to 3 equal SPI modes 0 to 3, so a spinner position is
        // passed straight to setSpiMode and a getSpiMode result is used straight as a position;
        // position 4 is the "no selection" entry.
        String[] myResArray = {getString(R.string.spi_mode0), getString(R.string.spi_mode1),
                getString(R.string.spi_mode2), getString(R.string.spi_mode3), myNoSelItem};
        List<String> myResArrayList = new ArrayList<String>();
        for (int i = 0; i < myResArray.length; i++)
            myResArrayList.add(myResArray[i]);
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, myResArrayList);
        myAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSpiModes.setAdapter(myAdapter);
        // Starting on the "no selection" entry means Write leaves the SPI mode alone until a mode
        // is read or chosen.
        spSpiModes.setSelection(4);


        // The two radio buttons are kept mutually exclusive by hand: checking one unchecks the
        // other.
        rdCurrent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean b = rdCurrent.isChecked();
                rdPowerUp.setChecked(!b);
            }
        });

        rdPowerUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean b = rdPowerUp.isChecked();
                rdCurrent.setChecked(!b);
            }
        });


        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.beep();

                boolean bReg = rdPowerUp.isChecked();
                // Power-up selected gives phase 1, otherwise phase 0 (current settings); every API
                // call in this handler uses the same phase.
                int phase = bReg ? 1 : 0;
                int ret = MainActivity.m_EloApi.getSpiMode(MainActivity.m_sCurrentSn, phase);
                // A non-negative result is the mode and doubles as the spinner position; negative
                // values are errors.
                if (ret >= 0) {
                    spSpiModes.setSelection(ret);
                } else {
                    Util.msg(SettingsActivity.this, "getSpiMode() failed");
                }

                ret = MainActivity.m_EloApi.getSpiCsActiveValue(MainActivity.m_sCurrentSn, phase);
                if (ret >= 0) {
                    // Masking to 9 bits and OR-ing bit 9 makes toBinaryString return exactly 10
                    // characters, and dropping the leading '1' keeps leading zeros; e.g. ret=5
                    // gives 0x205, "1000000101", then "000000101", with pin 8 on the left.
                    String sPins = Integer.toBinaryString((ret & 0x1ff) | 0x200).substring(1);
                    etnCsActiveValues.setText(sPins);
                } else {
                    Util.msg(SettingsActivity.this, "getSpiCsActiveValue() failed");
                }

                ret = MainActivity.m_EloApi.getSpiCsIdleValue(MainActivity.m_sCurrentSn, phase);
                if (ret >= 0) {
                    String sPins = Integer.toBinaryString((ret & 0x1ff) | 0x200).substring(1);
                    etnCsIdleValues.setText(sPins);
                } else {
                    Util.msg(SettingsActivity.this, "getSpiCsIdleValue() failed");
                }

                // Each designation byte is prepended, so pin 0 ends up rightmost, as in the bit
                // strings; e.g. bytes 0,1,2 for pins 0 to 2 build "0", "10", "210".
                String sPins = "";
                ByteBuffer bbDsgn = ByteBuffer.allocate(9);
                ret = MainActivity.m_EloApi.getGpioPinDesignations(MainActivity.m_sCurrentSn, phase, bbDsgn);
                // Unlike the other reads, success here is only a return of exactly 0.
                if (ret == 0) {
                    for (int i = 0; i < 9; i++)
                        sPins = bbDsgn.get(i) + sPins;
                    etnPinDsgns.setText(sPins);
                } else {
                    Util.msg(SettingsActivity.this, "getGpioPinDesignations() failed");
                }

                ret = MainActivity.m_EloApi.getGpioPinDirection(MainActivity.m_sCurrentSn, phase);
                if (ret >= 0) {
                    // sPins is reused here after the designation string has already been shown.
                    sPins = Integer.toBinaryString((ret & 0x1ff) | 0x200).substring(1);
                    etnPinDirs.setText(sPins);
                } else {
                    Util.msg(SettingsActivity.this, "getGpioPinDirection() failed");
                }

                ret = MainActivity.m_EloApi.getGpioPinOutput(MainActivity.m_sCurrentSn, phase);
                if (ret >= 0) {
                    sPins = Integer.toBinaryString((ret & 0x1ff) | 0x200).substring(1);
                    etnPinOutputs.setText(sPins);
                } else {
                    Util.msg(SettingsActivity.this, "getGpioPinOutput() failed");
                }
            }
        });


        btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.beep();
                boolean bReg = rdPowerUp.isChecked();
                int phase = bReg ? 1 : 0;
                int ret;
                String sVal;

                // -1 is the Spinner's invalid position; together with position 4 ("no selection")
                // it skips the SPI mode write.
                int nPos = spSpiModes.getSelectedItemPosition();
                if (nPos != 4 && nPos != -1) {
                    ret = MainActivity.m_EloApi.setSpiMode(MainActivity.m_sCurrentSn, phase, nPos);
                    if (ret != MainActivity.m_EloApi.RET_SUCCESS) {
                        Util.msg(SettingsActivity.this, "setSpiMode() failed");
                    }
                }

                sVal = etnCsIdleValues.getText().toString();
                String sActiveVals = etnCsActiveValues.getText().toString();
                // CS values are sent together, so both fields must be filled; if either is empty
                // the CS step is skipped without a message.
                if (!sVal.isEmpty() && !sActiveVals.isEmpty()) {
                    // A validation failure returns from the whole handler, so a SPI mode set above
                    // has already been written but the GPIO step below is not attempted.
                    if (sVal.length() != 9) {
                        Util.alert(SettingsActivity.this, "CS idle values must be 9 binary bits");
                        return;
                    }
                    for (int i = 0; i < 9; i++) {
                        if (sVal.charAt(i) != '0' && sVal.charAt(i) != '1') {
                            Util.alert(SettingsActivity.this, "CS idle values must be binary bit 0 or 1");
                            return;
                        }
                    }
                    if (sActiveVals.length() != 9) {
                        Util.alert(SettingsActivity.this, "CS active values must be 9 binary bits");
                        return;
                    }
                    for (int i = 0; i < 9; i++) {
                        if (sActiveVals.charAt(i) != '0' && sActiveVals.charAt(i) != '1') {
                            Util.alert(SettingsActivity.this, "CS active values must be binary bit 0 or 1");
                            return;
                        }
                    }
                    // Both strings passed validation, so base-2 parsing cannot fail; e.g.
                    // "000000101" becomes 5, the leftmost character being bit 8.
                    ret = MainActivity.m_EloApi.setSpiCsValues(MainActivity.m_sCurrentSn, phase, Integer.parseInt(sVal, 2), Integer.parseInt(sActiveVals, 2));
                    if (ret != MainActivity.m_EloApi.RET_SUCCESS) {
                        Util.msg(SettingsActivity.this, "setSpiCsValues() failed");
                    }
                }

                String sPinDsgns = etnPinDsgns.getText().toString();
                String sPinDirs = etnPinDirs.getText().toString();
                String sPinOutputs = etnPinOutputs.getText().toString();
                // GPIO settings go out in one setGpioConfig call, so all three fields must be
                // filled or the step is skipped.
                if (!sPinDsgns.isEmpty() && !sPinDirs.isEmpty() && !sPinOutputs.isEmpty()) {
                    if (sPinDsgns.length() != 9) {
                        Util.alert(SettingsActivity.this, "Pin designations must be 9 digits and each is 0, 1 or 2");
                        return;
                    }
                    for (int i = 0; i < 9; i++) {
                        if (sPinDsgns.charAt(i) != '0' && sPinDsgns.charAt(i) != '1' && sPinDsgns.charAt(i) != '2') {
                            Util.alert(SettingsActivity.this, "Pin designations must be 0 (GPIO), 1 (Chip-select) or 2 (Dedicated pin function)");
                            return;
                        }
                    }
                    if (sPinDirs.length() != 9) {
                        Util.alert(SettingsActivity.this, "Pin directions length must be 9 binary bits");
                        return;
                    }
                    for (int i = 0; i < 9; i++) {
                        if (sPinDirs.charAt(i) != '0' && sPinDirs.charAt(i) != '1') {
                            Util.alert(SettingsActivity.this, "Each of the 9 pin directions must be 0 or 1");
                            return;
                        }
                    }
                    if (sPinOutputs.length() != 9) {
                        Util.alert(SettingsActivity.this, "Pin outputs length must be 9 binary bits");
                        return;
                    }
                    for (int i = 0; i < 9; i++) {
                        if (sPinOutputs.charAt(i) != '0' && sPinOutputs.charAt(i) != '1') {
                            Util.alert(SettingsActivity.this, "Each of the 9 pin output must be 0 or 1");
                            return;
                        }
                    }

                    ByteBuffer bbDsgn = ByteBuffer.allocate(9);
                    for (int i = 0; i < 9; i++) {
                        byte b = (byte) (sPinDsgns.charAt(i) - '0');
                        // Writing to index 8-i reverses the string so the rightmost character
                        // lands in buffer index 0, the same order Read builds its string from;
                        // e.g. "000000012" puts 2 at index 0.
                        bbDsgn.put(8 - i, b);
                    }
                    // Outputs come before directions, matching setGpioConfig's parameter order.
                    ret = MainActivity.m_EloApi.setGpioConfig(MainActivity.m_sCurrentSn, phase, bbDsgn, Integer.parseInt(sPinOutputs, 2), Integer.parseInt(sPinDirs, 2));
                    if (ret != MainActivity.m_EloApi.RET_SUCCESS) {
                        Util.msg(SettingsActivity.this, "setGpConfig() failed");
                    }
                }

            }
        });


    }
}

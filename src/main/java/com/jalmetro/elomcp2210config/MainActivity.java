/*
 * Drives up to two MCP2210 USB devices, each identified by its serial number, and controls nine
 * GPIO pins on the selected one through an on/off switch, a flash checkbox and a colour spinner
 * per pin. The static m_EloApi and m_sCurrentSn are shared with EepromActivity, so the device
 * chosen here is the one that screen reads and writes. USB permission, attach and detach
 * broadcasts all end in openAllDevices. That method re-opens every device, rebuilds the serial
 * radio buttons and re-reads the pin outputs to position the switches. Pin changes read the
 * device's current GPIO designations, direction and output first, then change only the bit for the
 * clicked pin.
 */
package com.jalmetro.elomcp2210config;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalmetro.mcp2210.EloMcp2210Api;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    final String ACTION_USB_PERMISSION = "ELO_USB_PERMISSION";

    Switch[] m_swPin = new Switch[9];
    CheckBox[] m_cbFlash = new CheckBox[9];
    TextView m_tvDevName;
    TextView m_tvMaker;
    TextView m_tvVidPid;

    Spinner[] m_spColor = new Spinner[9];
    ArrayAdapter<String>[] m_adapter = new ArrayAdapter[9];
    /**
     * Names and colours are matched by index, so position i in a spinner is painted with
     * m_ColorValue[i].
     */
    String[] m_ColorName = { "   n/a   ", "   Blue   ", " Green  ", "Orange ", " Purple ", "   Red    ", " White ", " Yellow "};
	int[] m_ColorValue = {
			Color.rgb(255, 255, 255),
			Color.rgb(0, 0, 255),
			Color.rgb(0, 255, 0),
            Color.rgb(255, 102, 0),
            Color.rgb(102, 0, 153),
			Color.rgb(255, 0, 0),
			Color.rgb(255, 255, 255),
			Color.rgb(255, 204, 0)};

    /**
     * Only two serial slots exist. "n/a" marks an empty slot and, in m_sCurrentSn, no selected
     * device.
     */
    RadioButton[] m_rbSn = new RadioButton[2];
    EditText m_etInterval;
    int m_nFlashInterval = 250;
    static EloMcp2210Api m_EloApi;

    static String m_sCurrentSn = "n/a";

    int getOppositeColor(int c) {
		return Color.rgb(255-Color.red(c), 255-Color.green(c), 255-Color.blue(c));
	}

	/**
	 * First clears both slots. The first serial iterated is selected in slot 0, and later serials
	 * go to slot 1.
	 */
	void updateSnRadioButtons() {
		for (int i=0; i<2; i++) {
			m_rbSn[i].setText("n/a");
			m_rbSn[i].setEnabled(false);
			m_rbSn[i].setChecked(false);
		}
        m_sCurrentSn = "n/a";
		Set keySet = m_EloApi.getMcp2210Map().keySet();
		for (Object objSn: keySet) {
			String s = (String)objSn;
			if (m_sCurrentSn.equals("n/a")) {
				m_sCurrentSn = s;
				m_rbSn[0].setChecked(true);
			}
			int i = (m_rbSn[0].getText().equals("n/a")) ? 0 : 1;
			m_rbSn[i].setText(s);
			m_rbSn[i].setEnabled(true);
		}
		String[] a = new String[2];
		for (int i=0; i<a.length; i++) a[i] = m_rbSn[i].getText().toString();
		// When both slots are filled, they are swapped so the smaller serial comes first and
		// becomes current. For example, "B2" and "A1" end with slot 0 = "A1", which matches slot 0
		// staying checked.
		if (!a[0].equals("n/a") && !a[1].equals("n/a") && a[0].compareTo(a[1])>0) {
			m_sCurrentSn = a[1];
			m_rbSn[0].setText(a[1]);
			m_rbSn[1].setText(a[0]);
		}
		if (!m_sCurrentSn.equals("n/a")) showDeviceInfo(m_sCurrentSn);
	}

	/**
	 * The order matters here. enableUI clears every switch, updateSnRadioButtons then sets
	 * m_sCurrentSn, and only after that can setSwitchPos read the pin outputs of the right device.
	 */
	public void openAllDevices() {
	    int nRet = m_EloApi.openAllMcp2210();
	    enableUI(nRet>0);
	    updateSnRadioButtons();
	    setSwitchPos();
	}

	void  enableUI(boolean bEnable) {
		for (int i=0; i<9; i++) {
			m_swPin[i].setChecked(false);
			m_cbFlash[i].setChecked(false);
			m_swPin[i].setEnabled(bEnable);
			m_cbFlash[i].setEnabled(bEnable);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar tb = findViewById(R.id.tbSettingsActivity);
        setSupportActionBar(tb);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		m_rbSn[0] = findViewById(R.id.rbSn0);
        m_rbSn[1] = findViewById(R.id.rbSn1);
		m_tvDevName = findViewById(R.id.tvDevName);
		m_tvMaker = findViewById(R.id.tvMaker);
		m_tvVidPid = findViewById(R.id.tvVidPid);
		m_swPin[0] = findViewById(R.id.swPin0);
		m_swPin[1] = findViewById(R.id.swPin1);
        m_swPin[2] = findViewById(R.id.swPin2);
        m_swPin[3] = findViewById(R.id.swPin3);
        m_swPin[4] = findViewById(R.id.swPin4);
        m_swPin[5] = findViewById(R.id.swPin5);
        m_swPin[6] = findViewById(R.id.swPin6);
        m_swPin[7] = findViewById(R.id.swPin7);
		m_swPin[8] = findViewById(R.id.swPin8);
        m_cbFlash[0] = findViewById(R.id.cbFlash0);
        m_cbFlash[1] = findViewById(R.id.cbFlash1);
        m_cbFlash[2] = findViewById(R.id.cbFlash2);
        m_cbFlash[3] = findViewById(R.id.cbFlash3);
        m_cbFlash[4] = findViewById(R.id.cbFlash4);
        m_cbFlash[5] = findViewById(R.id.cbFlash5);
        m_cbFlash[6] = findViewById(R.id.cbFlash6);
        m_cbFlash[7] = findViewById(R.id.cbFlash7);
		m_cbFlash[8] = findViewById(R.id.cbFlash8);
        m_spColor[0] = findViewById(R.id.spColor0);
        m_spColor[1] = findViewById(R.id.spColor1);
        m_spColor[2] = findViewById(R.id.spColor2);
        m_spColor[3] = findViewById(R.id.spColor3);
        m_spColor[4] = findViewById(R.id.spColor4);
        m_spColor[5] = findViewById(R.id.spColor5);
        m_spColor[6] = findViewById(R.id.spColor6);
        m_spColor[7] = findViewById(R.id.spColor7);
		m_spColor[8] = findViewById(R.id.spColor8);
		m_etInterval = findViewById(R.id.etInterval);

        // requestPermission returns without waiting and is asked for every attached USB device.
        // The openAllDevices call below may therefore find nothing, and the receiver opens the
        // devices again once a grant arrives.
        UsbManager usbMgr = (UsbManager) getSystemService(Context.USB_SERVICE);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered before the requests so the grant broadcasts are caught. It is
        // unregistered in onDestroy.
        registerReceiver(m_UsbReceiver, filter);
        HashMap<String, UsbDevice> deviceList = usbMgr.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            usbMgr.requestPermission(device, permissionIntent);
        }

		m_EloApi = new EloMcp2210Api(this, m_UsbReceiver);
        openAllDevices();

		int stdColor = Color.rgb(153,102,0);
		m_tvDevName.setTextColor(stdColor);
		m_tvMaker.setTextColor(stdColor);
		m_tvVidPid.setTextColor(stdColor);

        m_etInterval.setText(""+m_nFlashInterval);
        List<String> nameList = new ArrayList<String>();
        // All eight names go into one list that every one of the nine adapters shares.
        for (int i=0; i<8; i++) nameList.add(m_ColorName[i]);
        for (int i=0; i<9; i++) {
			m_adapter[i] = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, nameList);
			m_adapter[i].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			m_spColor[i].setAdapter(m_adapter[i]);
		}
        // The nine listeners are identical. selColor works out which spinner it is from the parent
        // it receives.
        m_spColor[0].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selColor(parent, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        m_spColor[1].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selColor(parent, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        m_spColor[2].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selColor(parent, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        m_spColor[3].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selColor(parent, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        m_spColor[4].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selColor(parent, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        m_spColor[5].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selColor(parent, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        m_spColor[6].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selColor(parent, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        m_spColor[7].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selColor(parent, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

		m_spColor[8].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selColor(parent, position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void onSnRadioButtonClicked(View view) {
		// Clicks are acted on only when exactly two devices are counted. The other button is
		// cleared here, after which the info labels and switches are refreshed for the new serial.
		if (m_EloApi.getDeviceCount()==2 && ((RadioButton) view).isChecked()) {
			int nRb = (view.getId()==R.id.rbSn0) ? 0 : 1;
			m_sCurrentSn = m_rbSn[nRb].getText().toString();
			m_rbSn[1-nRb].setChecked(false);
			showDeviceInfo(m_sCurrentSn);
			setSwitchPos();
		}
	}

    public void onLightSwitchClicked(View view) {
		int nLED = 0;
		int id = view.getId();
		if (id == R.id.swPin0) nLED = 0;
		else if (id == R.id.swPin1) nLED = 1;
		else if (id == R.id.swPin2) nLED = 2;
		else if (id == R.id.swPin3) nLED = 3;
		else if (id == R.id.swPin4) nLED = 4;
		else if (id == R.id.swPin5) nLED = 5;
		else if (id == R.id.swPin6) nLED = 6;
		else if (id == R.id.swPin7) nLED = 7;
		else if (id == R.id.swPin8) nLED = 8;
		// Fresh designation, direction and output values are read so the other eight pins keep
		// their current configuration.
		boolean bOn = m_swPin[nLED].isChecked();
		ByteBuffer bufPinDesignations = ByteBuffer.allocate(9);
        m_EloApi.getGpioPinDesignations(m_sCurrentSn, 0, bufPinDesignations);
		int dwPinDirection = m_EloApi.getGpioPinDirection(m_sCurrentSn, 0);
		int dwPinValue = m_EloApi.getGpioPinOutput(m_sCurrentSn, 0);
		// Only pin nLED is changed: its designation is set to 0 and its direction bit is cleared.
		// For example, nLED 3 gives mask 0x08, and turning it on ORs 0x08 into the output value.
		bufPinDesignations.put(nLED, (byte)0);
		int mask = 1<<nLED;
		dwPinDirection &= ~mask;
		// The flash checkbox can be used only while its pin is switched on.
		m_cbFlash[nLED].setEnabled(bOn);
		if (bOn) m_EloApi.setGpioConfig(m_sCurrentSn, 0, bufPinDesignations, dwPinValue|mask, dwPinDirection);
		else {
			m_cbFlash[nLED].setChecked(false);
			// A pin that is flashing is handed to stopFlash instead of being written directly.
			// This relies on m_mapFlashFlag holding an entry for the current serial.
			boolean bNeedStopFlash = m_EloApi.m_mapFlashFlag.get(m_sCurrentSn)[nLED].get();
			if (bNeedStopFlash) m_EloApi.stopFlash(m_sCurrentSn, nLED, false);
			else m_EloApi.setGpioConfig(m_sCurrentSn, 0, bufPinDesignations, dwPinValue&(~mask), dwPinDirection);
		}
    }

    public void onFlashCheckboxClicked(View view) {
        int nLED = 0;
        int id = view.getId();
        if (id == R.id.cbFlash0) nLED = 0;
        else if (id == R.id.cbFlash1) nLED = 1;
        else if (id == R.id.cbFlash2) nLED = 2;
        else if (id == R.id.cbFlash3) nLED = 3;
        else if (id == R.id.cbFlash4) nLED = 4;
        else if (id == R.id.cbFlash5) nLED = 5;
        else if (id == R.id.cbFlash6) nLED = 6;
        else if (id == R.id.cbFlash7) nLED = 7;
        else if (id == R.id.cbFlash8) nLED = 8;
        boolean bOn = m_cbFlash[nLED].isChecked();
        if (bOn) {
			// An empty interval aborts before anything starts, so the checkbox stays checked
			// without any flashing.
			if (m_etInterval.getText()==null || m_etInterval.getText().toString().isEmpty()) {
				Util.beep();
				Util.alert(this, "Please enter flash interval from 1 to 1000.");
				return;
			}
        	try {
        		m_nFlashInterval = Integer.parseInt(m_etInterval.getText().toString());
        	} catch (NumberFormatException e) {
        		m_nFlashInterval = 0;
        	}
            // Values outside 1 to 1000, and numbers too long to read, fall back silently to 250.
            if (m_nFlashInterval<1 || m_nFlashInterval>1000) m_nFlashInterval = 250;
        	m_EloApi.startFlash(m_sCurrentSn, nLED, m_nFlashInterval);
        } else {
            // Unlike the light-switch path, this stopFlash call passes true.
            m_EloApi.stopFlash(m_sCurrentSn, nLED, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected final void onDestroy() {
        super.onDestroy();
		unregisterReceiver(m_UsbReceiver);
	}

    final BroadcastReceiver m_UsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			String sAction = intent.getAction();
			// Grants are accepted under either the library's permission action or this activity's
			// own action. A denied grant, or one for a device that is not an MCP2210, is ignored.
			if (m_EloApi.USB_PERMISSION.equals(sAction) || ACTION_USB_PERMISSION.equals(sAction)) {
                boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if(permissionGranted && m_EloApi.isMcp2210(device)) openAllDevices();
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(sAction)) {
                // Attach and detach both re-enumerate all devices instead of updating only the one
                // named in the intent.
                if (m_EloApi.isMcp2210(device)) openAllDevices();
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(sAction)) {
                if (m_EloApi.isMcp2210(device)) openAllDevices();
			}
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings and EEPROM open their own activities, and About shows a fixed text in an alert.
        // Any other item goes to the superclass.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_eeprom) {
			Intent intent = new Intent(this, EepromActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_about) {
			String s = "About"
					+ "\n\n" + "Configure and test MCP2210"
					+ "\n" + "\u00A9 2020 Acme Display Corp" + "\nAll rights reserved"
					+ "\n\n" + "Jordan Sample (Drivers Group)"
					+ "\n" + "Anytown, ST"
					+ "\n" + "July 31, 2020"
					;
			Util.alert(this, s);
			return true;
		}
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Colours the spinner's displayed view with the chosen colour and puts its RGB inverse on the
	 * text. For example, Orange (255,102,0) gets text (0,153,255).
	 */
	void selColor(AdapterView<?> parent, int position) {
		Object a = parent.getItemAtPosition(position);
		if (a != null) {
			((TextView)parent.getChildAt(0)).setTextColor(getOppositeColor(m_ColorValue[position]));
			((TextView)parent.getChildAt(0)).setBackgroundColor(m_ColorValue[position]);
			((TextView)parent.getChildAt(0)).setTextSize(14);
        }
	}

	/**
	 * The device is looked up by serial in the library's map, and the vendor and product IDs are
	 * shown as four-digit hex. For example, vendor 1234 shows as "0x04D2".
	 */
	void showDeviceInfo(String sn) {
		UsbDevice device = (UsbDevice) m_EloApi.getMcp2210Map().get(sn);
		m_tvDevName.setText(device.getProductName());
		m_tvMaker.setText(device.getManufacturerName());
        int vid = device.getVendorId();
        int pid = device.getProductId();
		m_tvVidPid.setText("0x"+ String.format("%04X", vid) + " - " + "0x"+ String.format("%04X", pid));
	}

    void setSwitchPos() {
		// With no device, every switch is turned off and every flash checkbox is disabled.
		if (m_EloApi.getDeviceCount()==0) {
			for (int i=0; i<9; i++) {
				m_swPin[i].setChecked(false);
				m_cbFlash[i].setEnabled(false);
			}
		} else {
			int dwPinValue = m_EloApi.getGpioPinOutput(m_sCurrentSn, 0);
			for (int i = 0; i < 9; i++) {
				// A flashing pin is shown as on and checked whatever its output bit is. Otherwise
				// bit i of the output decides, so 0x005 switches on pins 0 and 2.
				boolean bFlash = m_EloApi.m_mapFlashFlag.get(m_sCurrentSn)[i].get();
				boolean bOn;
				if (bFlash) {
					bOn = true;
					m_swPin[i].setChecked(bOn);
					m_cbFlash[i].setEnabled(bOn);
					m_cbFlash[i].setChecked(true);
				} else {
					bOn = ((1 << i) & dwPinValue) != 0;
					m_swPin[i].setChecked(bOn);
					m_cbFlash[i].setEnabled(bOn);
					m_cbFlash[i].setChecked(false);
				}
			}
		}
    }
}

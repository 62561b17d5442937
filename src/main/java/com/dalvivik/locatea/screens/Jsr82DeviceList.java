/*
 * Presents a selectable list of Bluetooth devices and hands the chosen one on to the next screen.
 * The constructor only obtains the discovery agent. setAlerter then starts run() on its own
 * thread, which either lists cached or pre-known devices or starts an inquiry whose
 * deviceDiscovered callbacks add more. List entries and _remoteDeviceVector are appended together
 * behind a leading "New search" item and, when a last address exists, a "Last used unit" item;
 * bridge() undoes that offset. Clearing _searchingForDevice through cancelInquiry stops any
 * further entries from being added.
 */
package com.dalvivik.locatea.screens;

import com.dalvivik.locatea.Alerter;
import com.dalvivik.locatea.LocateA;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;

public class Jsr82DeviceList
	extends List
	implements DiscoveryListener, Runnable, Jsr82ListBridge {
	
	private static final Logger log = new MidpLogger("Jsr82DeviceList", Logger.LOGLEVEL_DEBUG);
	
    protected DiscoveryAgent  _agent;
    /**
     * Devices in list order: element i is shown at list index i+1, or at i+2 when the "Last used
     * unit" entry is present.
     */
    protected Vector _remoteDeviceVector;
    /**
     * Set by run() and cleared by cancelInquiry; the listing loop and the inquiry callbacks on
     * other threads read it.
     */
    protected boolean _searchingForDevice;
    protected Alerter _alerter;
    
	public Jsr82DeviceList() throws Exception {
		super("Select device", List.IMPLICIT);
		
		append("New search", null);
		
        // Get the DiscoveryAgent used for the device inquiry
        LocalDevice localDevice = null;
        try {
        	localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
        	// The cause is replaced by a plain Exception, so callers see only this message.
        	throw new Exception("Got BluetoothStateException when trying to get local Bluetooth unit.");
        }
        
        _agent = localDevice.getDiscoveryAgent();
    }

	public void run() {
		_remoteDeviceVector = new Vector();
		_searchingForDevice = true;
		
		setTitle("Searching...");
		
		if (LocateA.getLastJsr82Address() != null) {
			append("Last used unit", null);
		}
		
		RemoteDevice[] devArray = null;
		// When the app is not set to search, only devices the stack already knows are offered:
		// CACHED holds devices from earlier inquiries, and PREKNOWN is consulted only when that
		// result is null or empty.
		if (!LocateA.searchForJsr82Device()) {
			log.info(
				"bluetooth.api.version:" + LocalDevice.getProperty("bluetooth.api.version")
				+ ",.sd.trans.max:" + LocalDevice.getProperty("bluetooth.sd.trans.max")
				+ ",.sd.attr.retrievable.max:" + LocalDevice.getProperty("bluetooth.sd.attr.retrievable.max"));
	        devArray = _agent.retrieveDevices(DiscoveryAgent.CACHED);
	        if (devArray == null || devArray.length == 0) {
	        	devArray = _agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
	        }
	        if (devArray != null) {
		        for (int i = 0; i < devArray.length && _searchingForDevice; i++) {
		        	// Placeholder numbered from the devices stored so far, e.g. a third device
		        	// without a name becomes "Device #3"; it is kept when the name lookup throws.
		        	String friendlyName = "Device #" + (_remoteDeviceVector.size()+1);
		        	try {
		        		friendlyName = devArray[i].getFriendlyName(false);
		        	} catch (IOException e) {
		        		log.debug("Got IOException while trying to look up friendly name for "
		        			+ devArray[i].getBluetoothAddress());
		        	}
		        	
		        	// Rechecked after the name lookup, so a cancel arriving meanwhile adds nothing
		        	// and the list and vector stay in step.
		        	if (_searchingForDevice) {
		        		append(friendlyName, null);
		        		_remoteDeviceVector.addElement(devArray[i]);
		        	}
		        }
		        if (_searchingForDevice) {
		        	setTitle("Select device");
		        }
	        }
        }
        
        if ((devArray != null && devArray.length != 0)
        	|| (LocateA.searchForJsr82Device() == false && LocateA.getLastJsr82Address() != null)) {
        	// Known devices are available, so no inquiry is started.
        	setTitle("Select device");
        } else {
	        // The inquiry runs asynchronously; results arrive through deviceDiscovered, and
	        // inquiryCompleted resets the title.
	        try {
	            _agent.startInquiry(DiscoveryAgent.GIAC, this);
	        } catch (BluetoothStateException e) {
	        	log.error("Failed to start search for devices. Cls:" + e.getClass() + ",msg:" + e.getMessage());
	        	setTitle("Select device");
	        	// A null or blank message gets a generic busy hint instead of an empty reason.
	        	if (e.getMessage() != null && !("".equals(e.getMessage()))) {
		        	_alerter.displayAlert("Device search failed.",
			        	"Failed to search for devices. Reason: \""
			    		+ e.getMessage()
			    		+ "\"",
			    		AlertType.ERROR, true);
	        	} else {
		        	_alerter.displayAlert("Device search failed.",
			        	"Failed to search for devices. Is the bluetooth device busy? Please wait a moment and try again.",
			    		AlertType.ERROR, true);
	        	}
	        } catch (Exception e) {
	        	log.error("Failed to start search for devices. Cls:" + e.getClass() + ",msg:" + e.getMessage());
	        	setTitle("Select device");
	        	_alerter.displayAlert("Device search failed.",
	        		"Failed to search for devices. Please try again. See log for details.",
	        		AlertType.ERROR, true);
	        }
        }
	}

	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		// Callbacks that arrive after a cancel are dropped.
		if (!_searchingForDevice) {
			// Not searching anymore.
			return;
		}
    	String friendlyName = "Device #" + (_remoteDeviceVector.size()+1);
    	try {
    		friendlyName = remoteDevice.getFriendlyName(false);
    	} catch (IOException e) {
    		log.debug("Got IOException while trying to look up friendly name for "
    			+ remoteDevice.getBluetoothAddress());
    	}
    	// Checked again after the name lookup so that a cancel during it keeps the list and vector
    	// aligned.
    	if (_searchingForDevice) {
    		append(friendlyName, null);
    		_remoteDeviceVector.addElement(remoteDevice);
    	}
	}
	
	public void serviceSearchCompleted(int transID, int respCode) {
		// Not implemented.
	}
	
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// Not implemented.
	}

	/**
	 * Called when the inquiry ends, whether it completed, failed or was cancelled; the title
	 * reverts in every case and the code is only logged.
	 */
	public void inquiryCompleted(int code) {
		setTitle("Select device");
		switch (code) {
			case DiscoveryListener.INQUIRY_COMPLETED : {
				log.info("Device search completed normally.");
				break;
			}
			case DiscoveryListener.INQUIRY_ERROR : {
				log.error("Error occured during device search.");
				break;
			}
			case DiscoveryListener.INQUIRY_TERMINATED : {
				log.info("User canceled device search.");
				break;
			}
			default : {
				log.warn("Unknown complete code ["+code+"] for device search.");
				break;
			}
		}
	}
	
	public String getId() {
		return "device";
	}

	public boolean cancelInquiry() {
		// Cleared first so the listing loop and late callbacks stop adding entries even when no
		// inquiry is running.
		_searchingForDevice = false;
		if (_agent != null) {
			try {
				// Returns the agent's result; a NullPointerException from the stack is treated as
				// nothing to cancel.
				return _agent.cancelInquiry(this);
			} catch (NullPointerException npe) {
				// Agent is not searching...
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Each call starts another discovery run, and run() uses _alerter for its error alerts, so the
	 * alerter has to be in place before discovery begins.
	 */
	public void setAlerter(Alerter alerter) {
		_alerter = alerter;
		// Discovery runs on its own thread, so the list can be shown while searching. It starts
		// here, once a failure can be shown.
		new Thread(this).start();
	}

	public String getServiceUrl() {
		// Get Remote device which is the bridged object
		RemoteDevice rDev = (RemoteDevice) bridge(null);
		// Since we always try to connect to channel 1, we can fake the URL.
		if (rDev != null) {
			// Channel 1 is fixed, with no authentication or encryption; null comes back when the
			// selection is not a device.
			return "btspp://"+rDev.getBluetoothAddress()+":1;authenticate=false;encrypt=false;master=false";
		}
		// When we could not find the device, we return null.
		return null;
	}

	public void searchForServices(int serviceRun, boolean backButton) {
		// Not implemented.
	}

	public Object bridge(Object caller) {
		// Maps the list index back to the vector. With a last address stored, index 3 gives 3-1-1
		// = 1, the second device; without one, index 3 gives 2. "New search" and "Last used unit"
		// map below zero and return null, and the caller argument is not used.
		int devId = getSelectedIndex() - 1;
		if (LocateA.getLastJsr82Address() != null) {
			devId--;
		}
		if (devId > -1 && devId < _remoteDeviceVector.size()) {
			return _remoteDeviceVector.elementAt(devId);
		}
		return null;
	}

}

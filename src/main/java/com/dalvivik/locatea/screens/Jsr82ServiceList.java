/*
 * Lists the services offered by one Bluetooth device and yields a connection URL for the chosen
 * one. bridge() receives the device picked on the previous list and calls searchForServices(0),
 * which starts the agent's service search on a new thread. servicesDiscovered appends one URL and
 * one list entry per record. serviceSearchCompleted then either retries with fewer requested
 * attributes or, when nothing was found, adds a channel-1 fallback. _urlVector and the list stay
 * one index apart behind the "New search" entry, which getServiceUrl relies on.
 */
package com.dalvivik.locatea.screens;

import com.dalvivik.locatea.Alerter;
import com.dalvivik.locatea.LocateA;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;

public class Jsr82ServiceList
	extends List
	implements DiscoveryListener, Jsr82ListBridge {
	
	private static final Logger log = new MidpLogger("Jsr82ServiceList", Logger.LOGLEVEL_DEBUG);

	protected DiscoveryAgent  _agent;
	/**
	 * Connection URLs in list order: element i belongs to list index i+1.
	 */
	protected Vector _urlVector;
	/**
	 * Current attempt, 0 to 2; each retry requests fewer attributes.
	 */
	protected int _numOfServiceRuns;
	/**
	 * Transaction id of the running search; it is -1 until a search starts, and cancelInquiry
	 * ignores values that are not positive.
	 */
	protected int _transID;
    protected RemoteDevice _currentRemoteDevice;
    protected Alerter _alerter;

    public Jsr82ServiceList() throws Exception {
    	super("Select service", List.IMPLICIT);
    	_urlVector = new Vector();
    	_transID = -1;
    	
    	// Create a DiscoveryAgent to start service search
        LocalDevice localDevice = null;
        try {
        	localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException e) {
        	throw new Exception("Got BluetoothStateException when trying to get local Bluetooth unit.");
        }
        
        _agent = localDevice.getDiscoveryAgent();
    }

	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		// Not implemented.
	}
	
	public void inquiryCompleted(int code) {
		// Not implemented.
	}
	
	public boolean cancelInquiry() {
		boolean cancelInProgress = false;
		if (_agent != null) {
			try {
				// Only a started transaction is cancelled; the initial -1 returns false without
				// touching the agent.
				if (_transID > 0) {
					cancelInProgress = _agent.cancelServiceSearch(_transID);
				}
			} catch (NullPointerException npe) {
				// Agent is not searching...
			}
		}
		return cancelInProgress;
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		switch (respCode) {
			case DiscoveryListener.SERVICE_SEARCH_COMPLETED : {
				log.info("Service search ["+transID+"] completed normally.");
				break;
			}
			case DiscoveryListener.SERVICE_SEARCH_TERMINATED : {
				log.info("User canceled service search ["+transID+"].");
				break;
			}
			case DiscoveryListener.SERVICE_SEARCH_ERROR : {
				log.error("An error ocurred during service search ["+transID+"].");
				break;
			}
			case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS : {
				log.info("No records were found during service search ["+transID+"].");
				break;
			}
			case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE : {
				// Attempts run as 0, 1, 2. After run 0 or 1 the next run starts and this call
				// returns before the fallback or title reset; after run 2 the user is alerted and
				// the normal completion path follows.
				if (_numOfServiceRuns < 2) {
					// Retry immediately, up to 2 times.
					searchForServices(_numOfServiceRuns+1);
					return;
				}
				_alerter.displayAlert("Device not reachable",
					"Is the remote device in reach and is Bluetooth turned on on this device?",
					AlertType.ERROR, true);
				log.warn("Device was not reachable during service search ["+transID+"].");
				break;
			}
			default : {
				log.warn("Unknown complete code ["+respCode+"] for service search ["+transID+"].");
				break;
			}
		}
		if (_urlVector == null || _urlVector.size() == 0) {
			// No services found; fall back to a URL on channel 1.
			if (_urlVector == null) {
				log.info("URLs found: none. Adding 'backup url'.");
			} else {
				log.info("URLs found: 0. Adding 'backup url'.");
			}
			// The fallback URL and the "[Fallback]" entry are added together to keep indexes
			// aligned; without a device nothing is added.
			if (_currentRemoteDevice != null) {
				_urlVector.addElement("btspp://"
					+ _currentRemoteDevice.getBluetoothAddress()
					+ ":1;authenticate=false;encrypt=false;master=false");
				append("[Fallback]", null);
			}
		} else {
			log.info("URLs found: "+_urlVector.size()+".");
		}
		setTitle("Select service");
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// Each record yields exactly one URL and one list entry, appended in that order so the
		// entry's number matches the URL count.
		for (int i = 0; i < servRecord.length; i++) {
			// The false argument means the URL does not require this device to be master.
			String url = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			// If getConnectionURL() returns null, we try to construct the URL ourselves
			if (url == null) {
				log.warn("getConnectionURL() returned null!");
				// Channel used when the descriptor list is missing or too short: the next URL
				// number, e.g. 3 when two URLs already exist.
				long channel = _urlVector.size()+1;
				DataElement d = servRecord[i].getAttributeValue(0x0004); // Protocol Descriptor List
				if (d != null) {
					try {
						// Skips the first protocol descriptor and reads the second element of the
						// second one; in an SDP protocol descriptor list for an RFCOMM service,
						// that element is the server channel.
						Enumeration descriptors = (Enumeration) d.getValue();
						descriptors.nextElement();
						Enumeration secondDescriptor = (Enumeration) ((DataElement) descriptors.nextElement()).getValue();
						secondDescriptor.nextElement();
						channel = ((DataElement) secondDescriptor.nextElement()).getLong();
					} catch (NoSuchElementException e) {
						log.error("Got NoSuchElementException while trying to find BT channel:" + e.getMessage());
					}
				}
				StringBuffer sb = new StringBuffer(69);
				sb.append("btspp");
				sb.append("://");
				sb.append(servRecord[i].getHostDevice().getBluetoothAddress());
				sb.append(":");
				sb.append(channel);
				sb.append(";authenticate=false");
				sb.append(";encrypt=false");
				sb.append(";master=false");
				url = sb.toString();
			}
	    	_urlVector.addElement(url);
	    	// Missing, non-string or empty names fall back to "Service #n", where n is the URL
	    	// count after adding; e.g. the first record becomes "Service #1" at list index 1.
	    	DataElement serviceName = servRecord[i].getAttributeValue(0x0100);
	        if (serviceName != null) {
		    	// Names that are not strings get a numbered name.
		    	if (serviceName.getDataType() != DataElement.STRING) {
		    		append("Service #"+_urlVector.size(), null);
		    	} else {
		    		String name = (String)serviceName.getValue();
		    		if (name != null && !("".equals(name))) {
		    			append(name, null);
		    		} else {
		    			append("Service #"+_urlVector.size(), null);
		    		}
		    	}
	        } else {
	    		append("Service #"+_urlVector.size(), null);
	        }
	    }
	}
	
	/**
	 * Starts attempt serviceRun for _currentRemoteDevice; run 0 is a new search that clears
	 * earlier results, while retries 1 and 2 keep what earlier runs appended.
	 */
	public void searchForServices(final int serviceRun) {
		_numOfServiceRuns = serviceRun;
		setTitle("Select service");
		if (serviceRun == 0) {
			// Clear vector and list in case the user has gone here a second time for this object.
			_urlVector = new Vector();
			deleteAll();
			append("New search", null);
		}
		if (_currentRemoteDevice != null) {
			setTitle("Searching...");
			// The search is started on a separate thread; results come back through
			// servicesDiscovered and serviceSearchCompleted.
			new Thread(new Runnable() {

				public void run() {
					try {
						log.info("Starting service search attempt #"+(_numOfServiceRuns+1)+" for device ["+_currentRemoteDevice.getFriendlyName(false)+"]@["+_currentRemoteDevice.getBluetoothAddress()+"].");
						// The runs differ only in the attribute set requested: name plus protocol
						// descriptors, then name only, then null for the stack's default set; all
						// look for records containing the L2CAP UUID.
						switch (_numOfServiceRuns) {
							case 0: {
								// The id is kept so cancelInquiry can stop this transaction.
								_transID = _agent.searchServices(new int[] {
										 0x100,  // Service Name
										 0x0004  // Protocol Descriptor List
										},
										new UUID[] {
											new UUID(0x0100) // L2CAP protocol UUID
										},
										_currentRemoteDevice, Jsr82ServiceList.this);
								break;
							}
							case 1: {
								_transID = _agent.searchServices(new int[] {
										 0x100,  // Service Name
									},
									new UUID[] {
										new UUID(0x0100) // L2CAP protocol UUID
									},
									_currentRemoteDevice, Jsr82ServiceList.this);
								break;
							}
							case 2: {
								// Only the default attributes are retrieved.
								_transID = _agent.searchServices(null,
									new UUID[] {
										new UUID(0x0100) // L2CAP protocol UUID
									},
									_currentRemoteDevice, Jsr82ServiceList.this);
								break;
							}
							default : {
								log.error("Unknown service run ["+_numOfServiceRuns+"].");
								break;
							}
						}
					} catch (Exception e) {
						log.error("Failed to start search for services for device ["+_currentRemoteDevice.getBluetoothAddress()+"]:"
							+ e.getClass()
							+ ":" + e.getMessage());
						// A failure to start shows the message when it is non-blank and otherwise
						// a generic text, then restores the title; no retry follows.
						if (e.getMessage() != null && !("".equals(e.getMessage()))) {
							_alerter.displayAlert("Service search failed",
								"Failed to search for services for device. Reason: \""
								+ e.getMessage()
								+ ".\" Please try again.",
								AlertType.ERROR, true);
						} else {
							_alerter.displayAlert("Service search failed",
								"Failed to search for services for device. Please try again.",
								AlertType.ERROR, true);
						}
						setTitle("Select service");
					}
				}
				
			}).start();
		} else {
			log.error("Did not find selected device. Unable to start search.");
		}
	}

	public String getServiceUrl() {
		// Skip the "New search" entry.
		int devId = getSelectedIndex() - 1;
		log.info("getServiceUrl:"+devId);
		if (devId > -1 && devId < _urlVector.size()) {
			return (String) _urlVector.elementAt(devId);
		}
		// Selecting "New search" (devId -1) or an index beyond the URLs returns the last used
		// address instead; e.g. index 2 returns the second URL.
		return LocateA.getLastJsr82Address();
	}

	public void setAlerter(Alerter alerter) {
		_alerter = alerter;
	}
	
	public String getId() {
		return "service";
	}

	public Object bridge(Object caller) {
		// A non-device caller keeps the previously bridged device, so a repeat pass searches it
		// again; if none was ever set, searchForServices only logs an error.
		if (caller != null && caller instanceof RemoteDevice) {
			_currentRemoteDevice = (RemoteDevice) caller;
		}
		// Start search.
		searchForServices(0);
		// No object to return in this implementation, since
		// there is no subsequent list.
		return null;
	}
}

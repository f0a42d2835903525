import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
* L2CAP Connection to a remote device
* - discovery, attach and data exchange
*/
class BluetoothLink implements Runnable, DiscoveryListener {
	/**
	* Members
	*/

	// constants
	private final String authenticateParam=";authenticate=";
	private final String encryptParam=";encrypt=";
	private final String authorizeParam=";authorize=";
	private final String masterParam=";master=";
	private final String receiveMtuParam=";ReceiveMTU=";
	private final String transmitMtuParam=";TransmitMTU=";
	private final String nameParam=";name=";

	// L2CAP connections
	private static volatile L2CAPConnectionNotifier serverNotifier;
	private static volatile L2CAPConnection activeConnection;
	private static volatile L2CAPConnection pendingConnection;

	// thread and synchronization
	private long nextSendTime;
	private byte sequence;
	private int ownSlot;
	private int state;
	private boolean dataReady;
	private int countdown;
	byte[][] packets;
	int sentSlot;
	int slotCount;
	int[] keysHeld;
	int[] keysPressed;

	// discovery
	private String serviceUuid;
	private RemoteDevice[] discoveredDevices;
	private ServiceRecord[] serviceRecords;
	private int inquiryState;
	private String connectionUrl;
	private String lastUrl;
	private int deviceCount;
	private int discoveryResult;
	private int searchId;
	private boolean inquiring;
	private boolean searching;
	private int mode;
	private boolean stopped;
	private boolean running;
	private Thread worker;

	/**
	* Constructor
	*/
	BluetoothLink(int slots, int l2capSlot, int dataSlot) {
		try {
			// parameters
			if (slots>2) return;
			slotCount=slots;
			// Service UUID from hex hashes of the title text, version text and both slot numbers,
			// left-padded with zeros to 32 digits. Both peers must pass equal slot numbers to find
			// each other.
			serviceUuid=Integer.toHexString("RolandGarros 2007".hashCode());
			serviceUuid+=Integer.toHexString("1.0.1".hashCode());
			serviceUuid+=Integer.toHexString(l2capSlot);
			serviceUuid+=Integer.toHexString(dataSlot);
			while (serviceUuid.length()<32) serviceUuid="0"+serviceUuid;
			serviceUuid=serviceUuid.toUpperCase();
			packets=new byte[slotCount][];
			// Packets hold 48 bytes, equal to the MTU requested on both the client and server
			// URLs.
			for (int slot=0;slot<slotCount;slot++) packets[slot]=new byte[48];
			keysHeld=new int[slotCount];
			keysPressed=new int[slotCount];
			// initial state
			discoveryResult=-1;
			searchId=-1;
			state=0;
			reset();
			// memory
			System.gc();
		} catch (Exception e) {}
		return;
	}

	/**
	* Start session
	*/
	boolean startSession() {
		if (state==0) {
			state=1;
			running=true;
			beginMode(1);
			// Polls until the worker thread clears running or the mode becomes 4, which is
			// failure.
			do {
				try {Thread.sleep(1);} catch (Exception e) {}
			} while (running && mode!=4);
			int oldMode=mode;
			reset();
			// Any end other than failure marks the session as connected.
			if (oldMode!=4) state=2;
		}
		return isConnected();
	}

	/**
	* Begin mode
	*/
	void beginMode(int m) {
		reset();
		try {
			// prepare new worker thread
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			worker=new Thread(this);
			worker.setPriority(Thread.MAX_PRIORITY);
			stopped=false;
			dataReady=false;
			countdown=15;
			// start working thread
			mode=m;
			worker.start();
			System.gc();
		} catch (Exception e) {
			reset();
			mode=4;
		}
	}

	/**
	* Stop running activities
	*/
	// close open connections
	private void closeConnections() {
		try {serverNotifier.close();} catch (Exception e) {}
		serverNotifier=null;
		try {pendingConnection.close();} catch (Exception e) {}
		pendingConnection=null;
		try {activeConnection.close();} catch (Exception e) {}
		activeConnection=null;
		try {Thread.sleep(1);} catch (Exception e) {}
		System.gc();
	}
	// cancel service search and wait
	private void cancelServiceSearchWait() {
		synchronized(this) {
			if (searching) {
				try {LocalDevice.getLocalDevice().getDiscoveryAgent().cancelServiceSearch(searchId);} catch (Exception e) {}
				// Waits up to 510 ms for serviceSearchCompleted to clear searching. The lock is
				// held for the whole wait.
				long time=System.currentTimeMillis()+510;
				do {
					try {Thread.sleep(1);} catch (Exception e) {}
					if (worker!=null) try {worker.notify();} catch (Exception e) {}
				} while ((System.currentTimeMillis()<time) && searching);
			}
		}
	}
	// cancel inquiry and wait
	private void cancelInquiryWait() {
		synchronized(this) {
			if (inquiring) {
				try {LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);} catch (Exception e) {}
				long time=System.currentTimeMillis()+510;
				do {
					try {Thread.sleep(1);} catch (Exception e) {}
					if (worker!=null) try {worker.notify();} catch (Exception e) {}
				} while (System.currentTimeMillis()<time && inquiring);
			}
		}
	}
	private void stopWorker() {
		stopped=true;
		if (worker!=null) {
			try {worker.notify();} catch (Exception e) {}
			// Only the worker thread itself goes on to join; other callers return at this point.
			if (Thread.currentThread()!=worker) return;
			try {worker.join();} catch (Exception e) {}
			worker=null;
			System.gc();
		}
	}
	// reset mode
	void reset() {
		try {
			closeConnections();
			cancelServiceSearchWait();
			cancelInquiryWait();
			mode=0;
			sentSlot=0;
			ownSlot=0;
			stopWorker();
			System.gc();
		} catch (Exception e) {}
	}

	/**
	* Worker thread
	*/
	public void run() {
		String url;
		// step is the state machine's position: 20 and up serve, 10 and up search as a client;
		// the field mode is the public state (3 ready, 4 failed).
		int step=0;
		int index=0;
		if (this.mode==1) step=20;
		if (this.mode==2) step=10;
		if (step==0) stopped=true;
		long time=0;
		while (!stopped) {
			try {
				switch (step) {
					// full inquiry of devices which have a matching service
					case 10: {
						inquiryState=3;
						discoveredDevices=null;
						discoveredDevices=new RemoteDevice[50];
						step++;
					}
					break;
					// start device discovery
					case 11: {
						if (inquiryState==3) {
							inquiryState=0;
							// a previous device cached ?
							if (lastUrl!=null) {
								connectionUrl=lastUrl;
								deviceCount=1;
								discoveryResult=DiscoveryListener.SERVICE_SEARCH_COMPLETED;
								step=14;
								break;
							}
							deviceCount=0;
							break;
						}
						else {
							inquiryState=3;
							// start a new inquiry
							discoveryResult=-1;
							deviceCount=0;
							synchronized(this) {
								inquiring=true;
								LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
								step++;
							}
						}
					}
					break;
					// inquiry state
					case 12: {
						switch (discoveryResult) {
							// completed
							case DiscoveryListener.INQUIRY_COMPLETED: {
								if (deviceCount>0) step++;
								else step=11;
							}
							break;
							// error
							case DiscoveryListener.INQUIRY_ERROR: step=11;
							break;
						}
					}
					break;
					// service discovery
					case 13:
					case 14: {
						// init
						if (step==13) {
							index=0;
							discoveryResult=-2;
							step=14;
						}
						else switch (discoveryResult) {
							// start device service discovery
							case -2: {
								discoveryResult=-1;
								connectionUrl=null;
								serviceRecords=null;
								synchronized(this) {
									searching=true;
									// Searches only for attribute 0 on the device at this index,
									// matching the service UUID.
									searchId=LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(new int[] { 0x0000 }, new UUID[] { new UUID(serviceUuid,false) }, discoveredDevices[index], this);
								}
							}
							break;
							// completed, cases fall through ...
							case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
							case DiscoveryListener.SERVICE_SEARCH_ERROR:
							case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
							case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE: {
								// select a connection URL
								if (serviceRecords!=null && discoveryResult==DiscoveryListener.SERVICE_SEARCH_COMPLETED)
									for (int index2=0;index2<serviceRecords.length;index2++)
									// previous URL connection established ?
									if (step!=15)
									try {

										// get connection URL
										url=serviceRecords[index2].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

										// use the L2CAP URL
										if (url.substring(0,url.indexOf(':')).compareTo("btl2cap")==0)
											connectionUrl=url;

										// security parameters
										connectionUrl=connectionUrl.substring(0,connectionUrl.indexOf(';'))+
										  authenticateParam+true+encryptParam+false+masterParam+false+
										   receiveMtuParam+48+transmitMtuParam+48;

										// connect
										try {
											pendingConnection=(L2CAPConnection) Connector.open(connectionUrl);
										} catch (Exception e) {}
										// connected
										if (pendingConnection!=null && !stopped) {
											// cache last known URL
											lastUrl=connectionUrl;
											// send and receive
											byte[] packet=new byte[1];
											// Client side: the one-byte handshake receives first,
											// then replies (slot 1).
											exchangePackets(1,pendingConnection,packet,packet);
											activeConnection=pendingConnection;
											// connection established, initialize slots
											step=15;
										}
										// not connected, wait before the next attempt
										else if (!stopped) {
											try {Thread.sleep(500);} catch (Exception e) {}
										}

									}
									catch (SecurityException e) {
										stopped=true;
										this.mode=4;
									}
									catch (Exception e) {}

								// Stops at the first connection; otherwise moves to the next
								// device, and after the last device a new inquiry starts.
								if (step==15) break;

								index++;
								if (index<deviceCount) discoveryResult=-2;
								else step=11;
							}
							break;
						}
					}
					break;
					// connection established, initialize slots
					case 15: {
						ownSlot=1;
						this.mode=3;
						stopped=true;
					}
					break;
					// run server
					case 20: {step++;}
					break;
					// register service and prepare L2CAP connection
					case 21: {
						// a retry first closes the last try's notifier and connection
						closeConnections();
						try {
							// register server
							serverNotifier=(L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:"+serviceUuid+
							  authenticateParam+true+encryptParam+false+authorizeParam+true+
							   receiveMtuParam+48+transmitMtuParam+48+
							    nameParam+"btServ");
							// accept connection and wait
							if (running) stopped=true;
							else {
								try {pendingConnection=serverNotifier.acceptAndOpen();} catch (Exception e) {}
							}
							// connected
							if (pendingConnection!=null && !stopped) {
								// send and receive
								byte[] packet=new byte[1];
								exchangePackets(0,pendingConnection,packet,packet);
								activeConnection=pendingConnection;
								step++;
								break;
							}
						} catch (SecurityException e) {
							stopped=true;
							this.mode=4;
						} catch (Exception e) {}
						// A failed registration or accept returns to step 20, which tries again
						// after the 500 ms pause.
						step=20;
					}
					break;

					// connection established, initialize slots
					case 22: {
						ownSlot=0;
						this.mode=3;
						stopped=true;
					}
					break;
				}
			} catch (Exception e) {}
			// time to quit ?
			if (!stopped) try {Thread.sleep(500);} catch (Exception e) {}
		}
		running=false;
		discoveredDevices=null;
		worker=null;
		System.gc();
	}

	/**
	* Send data in slots
	* - make sure this thread slows down
	*/
	void sendDataSlot() {
		// be nice and slow down
		if (mode==1 || mode==2) try {Thread.sleep(1);} catch (Exception e) {}
		// data available way in advance !
		if ((!dataReady) && mode==3)
		try {
			// pack initial values into packets
			int v=GameCanvas.instance.linkSeed;
			// The seed goes in little-endian order into bytes 0..3 of this side's slot.
			GameCanvas.instance.link.packets[ownSlot][0]=(byte) (v&0xFF);
			GameCanvas.instance.link.packets[ownSlot][1]=(byte) ((v>>8)&0xFF);
			GameCanvas.instance.link.packets[ownSlot][2]=(byte) ((v>>16)&0xFF);
			GameCanvas.instance.link.packets[ownSlot][3]=(byte) ((v>>24)&0xFF);
			// send our seed & receive seeds from remote players
			exchangePackets(ownSlot,activeConnection,packets[0],packets[1]);
			// synchronize game start when countdown finished
			if (countdown==0) {
				stopWorker();
				// adjust random generator seed
				v=(GameCanvas.instance.link.packets[0][0]&0xFF)|((GameCanvas.instance.link.packets[0][1]&0xFF)<<8)|
				  ((GameCanvas.instance.link.packets[0][2]&0xFF)<<16)|((GameCanvas.instance.link.packets[0][3]&0xFF)<<24);
				GameCanvas.instance.linkSeed=v;
				GameCanvas.instance.random.setSeed(v);
				// synchronize
				sequence=0;
				sentSlot=ownSlot;
				dataReady=true;
			}
			else countdown--;
		} catch (Exception e) {reset();mode=4;}
	}

	/**
	* Send sequenced packet if ready
	*/
	void sendIfReady() {
		// send data if connection is established
		if (isReady()) sendSequenced();
	}

	/**
	* Send packet via given connection
	* @param connection L2CAPConnection
	* @param packet byte[]
	* @throws IOException
	*/
	private void sendPacket(L2CAPConnection connection, byte[] packet) throws IOException {
		connection.send(packet);
	}

	/**
	* Receive packet from given connection
	* @param connection L2CAPConnection
	* @param packet byte[]
	* @throws IOException
	*/
	private void receivePacket(L2CAPConnection connection, byte[] packet) throws IOException {
		// Polls for data; with none after 15 s it throws, and callers then reset to mode 4.
		long time=System.currentTimeMillis()+15000;
		while (!connection.ready()) {
			try {Thread.sleep(1);} catch (Exception e) {}
			if (System.currentTimeMillis() > time) {
				throw new IOException("Receive timeout.");
			}
		}
		connection.receive(packet);
	}

	/**
	* Get ready for packet exchange
	* @param slot int
	*/
	private void exchangePackets(int slot, L2CAPConnection connection, byte[] hostPacket, byte[] clientPacket) throws IOException {
		// wait
		while (System.currentTimeMillis()<nextSendTime) {
			try {Thread.sleep(1);} catch (Exception e) {}
		}
		// the host (slot 0) sends first, the client receives first
		if (slot==0) {
			sendPacket(connection,hostPacket);
			receivePacket(connection,clientPacket);
		}
		else {
			receivePacket(connection,hostPacket);
			sendPacket(connection,clientPacket);
		}
		// set next send time
		nextSendTime=System.currentTimeMillis()+50;
	}

	/**
	* Exchange held and pressed keys
	*/
	void exchangeKeys() {
		// send data if connection is established
		if (isReady()) {
			// prepare packet with outgoing data
			int v=GameCanvas.instance.keysHeld;
			// Held keys go in bytes 4..7 and pressed keys in 8..11, little-endian, in this side's slot.
			GameCanvas.instance.link.packets[sentSlot][4]=(byte) (v&0xFF);
			GameCanvas.instance.link.packets[sentSlot][5]=(byte) ((v>>8)&0xFF);
			GameCanvas.instance.link.packets[sentSlot][6]=(byte) ((v>>16)&0xFF);
			GameCanvas.instance.link.packets[sentSlot][7]=(byte) ((v>>24)&0xFF);

			v=GameCanvas.instance.keysPressed;
			GameCanvas.instance.link.packets[sentSlot][8]=(byte) (v&0xFF);
			GameCanvas.instance.link.packets[sentSlot][9]=(byte) ((v>>8)&0xFF);
			GameCanvas.instance.link.packets[sentSlot][10]=(byte) ((v>>16)&0xFF);
			GameCanvas.instance.link.packets[sentSlot][11]=(byte) ((v>>24)&0xFF);

			// send values
			sendSequenced();

			// read and combine incoming values
			GameCanvas.instance.keysHeld=0;
			GameCanvas.instance.keysPressed=0;
			for (int slot=0;slot<slotCount;slot++) {
				keysHeld[slot]=(GameCanvas.instance.link.packets[slot][4]&0xFF)|((GameCanvas.instance.link.packets[slot][5]&0xFF)<<8)|
				  ((GameCanvas.instance.link.packets[slot][6]&0xFF)<<16)|((GameCanvas.instance.link.packets[slot][7]&0xFF)<<24);
				// The combined value ORs the bits of every slot, so flags set by either player
				// show on both sides.
				GameCanvas.instance.keysHeld|=keysHeld[slot];
				keysPressed[slot]=(GameCanvas.instance.link.packets[slot][8]&0xFF)|((GameCanvas.instance.link.packets[slot][9]&0xFF)<<8)|
				  ((GameCanvas.instance.link.packets[slot][10]&0xFF)<<16)|((GameCanvas.instance.link.packets[slot][11]&0xFF)<<24);
				GameCanvas.instance.keysPressed|=keysPressed[slot];
			}
		}
		else {
			// With no live link, slot 0 keeps the local values and the other slots read as zero.
			keysHeld[0]=GameCanvas.instance.keysHeld;
			keysPressed[0]=GameCanvas.instance.keysPressed;
			for (int slot=1;slot<slotCount;slot++) {
				keysHeld[slot]=0;
				keysPressed[slot]=0;
			}
		}
	}

	/**
	* Send incrementing counter
	* Packets to be processed at packets[sentSlot]
	*/
	void sendSequenced() {

		// exchange only once the link is ready
		if (isReady()) {
			try {
				// pack client sequence into packet
				packets[sentSlot][0]=sequence++;
				// send and receive
				exchangePackets(sentSlot,activeConnection,packets[0],packets[1]);
			} catch (Exception e) {
				reset();
				mode=4;
			}

			// check if all sequence numbers are equal
			for (int slot=0;slot<slotCount;slot++) {
				// sequence numbers equal ?
				if (packets[sentSlot][0]!=packets[slot][0]) {
					// bad packets detected, exit
					reset();
					mode=4;
				}
			}
		}

	}

	/**
	* Connection established with slave
	*/
	boolean isReady() {
		return dataReady && mode==3;
	}

	/**
	* Connection failed
	* - generate error message (value is 4)
	*/
	boolean isFailed() {
		return mode==4;
	}

	/**
	* Connection established
	* - establish connection
	*/
	boolean isConnected() {
		if (state==0) startSession();
		if (state==2) return true;
		return false;
	}

	/**
	* Collect discovered devices
	*/
    public synchronized void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		if (stopped) return;
		// reached end of list ?
		if (deviceCount>=discoveredDevices.length) deviceCount=0;
		// accept device
		discoveredDevices[deviceCount++]=device;
	}

	/**
	* Inquiry completed
	*/
    public void inquiryCompleted(int discoveryType) {
		// save state
		discoveryResult=discoveryType;
		inquiring=false;
	}

    /**
	* Service discovered
	*/
    public synchronized void servicesDiscovered(int transId, ServiceRecord[] records) {
		if (stopped) return;
		serviceRecords=records;
	}
    
	/**
	* Service search completed
	*/
    public void serviceSearchCompleted(int transId, int responseCode) {
		// save state
		discoveryResult=responseCode;
		searching=false;
	}

}

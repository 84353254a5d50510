/*
 * Pairs a device serial with its raw transport key bytes, and rejects an empty key array by
 * throwing TransportKeyException in the constructor.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

public class TransportKey {

	private int serial;
	private byte[] transportKey;
	
	public TransportKey(int serial, byte[] transportKey) throws TransportKeyException {
		super();
		this.serial = serial;
		if (transportKey.length == 0) {
			throw new TransportKeyException("Transportkey is empty");
		}
		this.transportKey = transportKey;
	}

	public int getSerial() {
		return serial;
	}

	public byte[] getTransportKey() {
		return transportKey;
	}

	
}

/*
 * Marks objects that can hand back their Transceiver.
 */
package com.zenletia.jpeer;

public interface TransceiverObject {
	public Transceiver getTransceiver();
}

/*
 * Answers from the list of interfaces alone, without trying a connection. A SocketException while
 * listing or checking the interfaces gives false.
 */
package com.bravenix.nostalgia.rohani;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// Tells whether the device has a network to fetch from.
public class NetworkChecker {

	// True when a network interface other than the loopback one is up.
	public static final boolean isAvailable(){
		try{
			for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())){
				if(networkInterface.isUp() && !networkInterface.isLoopback()){
					return true;
				}
			}
		}catch(SocketException e){
			// No interface could be read
		}
		return false;
	}
}

/*
 * Reads the first "devices" request value as a JSON array of address strings and queues each one
 * as an IP. It passes the queue to NetworkDevice.discover and returns null. Any parse or discovery
 * failure is printed and rethrown as a RuntimeException.
 */
package com.zoho.za.ela.api.handlers;

import com.zoho.za.ns.discovery.NetworkDevice;
import com.zoho.za.ns.ip.IP;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;

public class N7 implements APIHandler {

	@Override
	public Object getResult(Map<String, String[]> requestMap) {
		// If the map has no "devices" entry, indexing the null array throws a NullPointerException
		// before the try block.
		String devicesJson = requestMap.get("devices")[0];
		Queue<IP> ipList = new LinkedBlockingDeque<IP>();
		try
		{
			JSONArray array = new JSONArray(devicesJson);
			for(int i = 0; i< array.length(); i++)
			{
				String deviceStr = array.getString(i);
				IP networkIP =  new IP(deviceStr);
				ipList.add(networkIP);
			}
			NetworkDevice.discover(ipList);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} 
		return null;
	}

}

/*
 * Process-wide singleton registry that keeps at most one MinaTcpClient and one FySocketClient per
 * "host_port" key, in two separate maps. addClient and addSocket create and store an entry on
 * first use. addSocket also reconnects a closed socket and throws if it still cannot connect.
 * removeClient and removeSocket close and drop an entry, while close and closeAllClient only
 * disconnect and leave entries in place for reuse.
 */
package com.talvatia.pay.device.socket;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.HashMap;

public class SocketClientManager {

	private static final String TAG = "SocketClientManager";
	private static SocketClientManager instance = new SocketClientManager();

	public static SocketClientManager getInstance() {
		return instance;
	}
	public HashMap<String, MinaTcpClient> clientHashMap = new HashMap<>(5);
	public HashMap<String, FySocketClient> socketHashMap = new HashMap<>(5);
	public boolean isValidHost(String host) {
		return !TextUtils.isEmpty(host);
	}
	/**
	 * Example: "printer" with port 9100 gives "printer_9100"; both maps use this key.
	 */
	public String getHostId(String host, int port) {
		return host  + "_" + port;
	}
	public boolean hasClient(String hostId) {
		return clientHashMap.get(hostId) != null;
	}
	/**
	 * The first argument is a host, not a key; it is combined with port to build the key.
	 */
	public MinaTcpClient getClient(String hostId, int port) {
		return getClient(getHostId(hostId, port));
	}
	public MinaTcpClient getClient(String hostId) {
		return clientHashMap.get(hostId);
	}
	public FySocketClient getSocket(String hostId, int port) {
		return socketHashMap.get(getHostId(hostId, port));
	}
	public FySocketClient getSocket(String hostId) {
		return socketHashMap.get(hostId);
	}
	/**
	 * Returns null for an empty host. An existing client is returned as it is without connecting,
	 * so the caller must call reconnect.
	 */
	public MinaTcpClient addClient(String host, int port) {
		if (!isValidHost(host))
			return null;
		String hostId = getHostId(host, port);
		MinaTcpClient smartClient = getClient(hostId);
		if (smartClient == null) {
			smartClient = new MinaTcpClient(host,port);
			clientHashMap.put(hostId, smartClient);
		}
		return smartClient;
	}
	/**
	 * An open socket is returned without any check. A closed one is reconnected, and a connect
	 * exception is only logged; failure shows up through isClosed as DeviceException code 4.
	 */
	public FySocketClient addSocket(String host, int port,StringBuffer allLog) throws DeviceException {
		if (!isValidHost(host)) {
			return null;
		}
		String hostId = getHostId(host, port);
		FySocketClient fySocketClient = getSocket(hostId);
		if(fySocketClient == null){
			fySocketClient = new FySocketClient(host,port);
			socketHashMap.put(hostId,fySocketClient);
		}
		if(fySocketClient.isClosed()){
			DeviceLogUtils.packageLog(allLog,"打印机属于断开状态，开始连接...");

			try {
				fySocketClient.connect();
			} catch (Exception e) {
				XLog.e(TAG+" 初始化socket失败 hostId="+hostId+" "+e.getMessage());
			}
			if(fySocketClient.isClosed()) {
				throw new DeviceException(4, I18nUtils.getString(R.string.lian_jie_da_yin_ji_shi_bai));
			}
		}
		return fySocketClient;
	}

	public void removeClient(String host, int port) {
		String hostId = getHostId(host, port);
		MinaTcpClient smartClient = getClient(hostId);
		if (smartClient != null) {
			smartClient.close();
			clientHashMap.remove(hostId);
		}
	}
	public void removeSocket(String host, int port) {
		String hostId = getHostId(host, port);
		FySocketClient socketClient = getSocket(hostId);
		if(socketClient != null){
			try {
				socketClient.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socketHashMap.remove(hostId);
		}
	}

	/**
	 * Entries stay in both maps, so a later addSocket reconnects the same FySocketClient objects.
	 */
	public void closeAllClient(){
		XLog.i(TAG+" 网络状态变化，断开所有socket连接");
		for(MinaTcpClient client : clientHashMap.values()){
			client.close();
		}
		for(FySocketClient client : socketHashMap.values()){
			client.close();
		}
	}

	public void close(String host, int port) {
		MinaTcpClient client = getClient(host, port);
		if (client != null) {
			client.close();
		}
		FySocketClient socketClient = getSocket(host, port);
		if (socketClient != null) {
			socketClient.close();
		}
	}
}

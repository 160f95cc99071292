package app.aoa;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/*
 * Sends an empty UDP datagram to the gateway address on port 4242.
 */
public final class UdpPinger implements Runnable {
	
	@Override public void run() {
		try (DatagramSocket pingSocket = new DatagramSocket()) {
			InetAddress gatewayAddr = InetAddress.getByAddress(Endpoints.gatewayAddress);
			final int PING_PORT = 4242;
			pingSocket.send(new DatagramPacket(new byte[0], 0, gatewayAddr, PING_PORT));
		} catch (IOException exception) {
			return;
		}
	}
}

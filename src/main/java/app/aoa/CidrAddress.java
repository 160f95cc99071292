/*
 * Holds an IP address with a prefix length, parsed from "address/prefix" text. It is written to a
 * Parcel as the raw address bytes followed by the prefix, and ParcelCreator kind 0 reads them back
 * in that order.
 */
package app.aoa;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class CidrAddress implements Parcelable {
	
	public static final Parcelable.Creator<CidrAddress> CREATOR = new ParcelCreator(0);
	
	public InetAddress address;
	public int prefixLength;
	
	public static CidrAddress parse(String ipAddr)
			throws TunnelException {
		int prefixIndex = ipAddr.indexOf('/');
		try {
			InetAddress address;
			int prefixLength;
			// With no slash the prefix covers the whole address: 32 for IPv4, 128 for IPv6.
			if (prefixIndex != -1) {
				String addressString = ipAddr.substring(0, prefixIndex);
				try {
					address = InetAddress.getByName(addressString);
				} catch (UnknownHostException e) {
					throw new IllegalArgumentException(e);
				}
				String prefixLengthString = ipAddr.substring(prefixIndex + 1);
				prefixLength = Integer.parseInt(prefixLengthString);
			} else {
				try {
					address = InetAddress.getByName(ipAddr);
					prefixLength = address.getAddress().length * 8;
				} catch (UnknownHostException e) {
					throw new IllegalArgumentException(e);
				}
			}
			CidrAddress cidr = new CidrAddress();
			cidr.address = address;
			cidr.prefixLength = prefixLength;
			return cidr;
		} catch (IllegalArgumentException e) {
			Log.e("Error", e.getMessage(), e);
			throw new TunnelException("Invalid CIDR:" + ipAddr, e);
		} catch (Throwable e) {
			Log.e("Error", e.getMessage(), e);
			throw e;
		}
	}
	
	@Override public int describeContents() {
		return 0;
	}	
	
	@Override public String toString() {
		return (this.address.getHostAddress() + "/" + this.prefixLength);
	}
	
	@Override public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in ParcelCreator kind 0.
		dest.writeByteArray(this.address.getAddress());
		dest.writeInt(this.prefixLength);
	}
	
}

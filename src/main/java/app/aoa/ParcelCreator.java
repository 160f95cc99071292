/*
 * Parcel creator that chooses its type from kind: 0 rebuilds a CidrAddress, and any other value
 * builds an AddressBundle from the parcel.
 */
package app.aoa;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ParcelCreator implements Parcelable.Creator {
	
	public final int kind;
	public ParcelCreator(int spec) {
		this.kind = spec;
	}
	
	@Override public Object createFromParcel(Parcel parcel) {
		switch (this.kind) {
		case 0:
			CidrAddress cidr = new CidrAddress();
			try {
				// A byte array of illegal length makes getByAddress throw, which surfaces as
				// AssertionError.
				cidr.address = InetAddress.getByAddress(parcel.createByteArray());
			} catch (UnknownHostException error) {
				throw new AssertionError("Invalid address", error);
			}
			cidr.prefixLength = parcel.readInt();
			return cidr;
			
		default:
			return new AddressBundle(parcel);
		}
	}
	
	@Override public Object[] newArray(int i) {
		switch (this.kind) {
		case 0:
			return new CidrAddress[i];
			
		default:
			return new AddressBundle[i];
		}
	}
	
}

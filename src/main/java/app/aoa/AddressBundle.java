/*
 * Parcelable pair of IP addresses and CIDR routes. writeToParcel writes the address count, then
 * each address's raw bytes, then the routes as a typed array. The Parcel constructor reads them
 * back in exactly that order, so both sides must change together.
 */
package app.aoa;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class AddressBundle implements Parcelable {
    public final InetAddress[] addresses;
    public final CidrAddress[] routes;

    public AddressBundle() {
        addresses = new InetAddress[0];
        routes = new CidrAddress[0];
    }

    /**
     * Both arrays are stored as given; writeToParcel needs addresses and each of its elements to
     * be non-null.
     */
    public AddressBundle(InetAddress[] addresses, CidrAddress[] routes) {
        this.addresses = addresses;
        this.routes = routes;
    }

    public AddressBundle(Parcel in) {
        int n = in.readInt();
        addresses = new InetAddress[n];
        for (int i = 0; i < n; i++) {
            try {
                // getByAddress rejects only byte arrays of an illegal length, so bytes written
                // from getAddress do not reach the AssertionError.
                addresses[i] = InetAddress.getByAddress(in.createByteArray());
            } catch (UnknownHostException e) {
                throw new AssertionError("Invalid address", e);
            }
        }
        routes = in.createTypedArray(CidrAddress.CREATOR);
    }

    public static final android.os.Parcelable.Creator<AddressBundle> CREATOR =
        new ParcelCreator(1);

    @Override
    public int describeContents() { return 0; }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(addresses.length);
        for (InetAddress a : addresses) out.writeByteArray(a.getAddress());
        out.writeTypedArray(routes, 0);
    }
}

/*
 * Gates a VPN start on three checks in order: login, a one-time disclosure consent, and Android's
 * VPN permission. startVpn first calls checkLogin. If the CONFIG preference vpnDisclosureAccepted
 * is false, it shows a disclosure dialog; otherwise it parses DNS servers and routes from the
 * intent into an AddressBundle. When VpnService.prepare says no consent is needed, the bundle goes
 * straight to MainService.startVpn; otherwise it waits in pendingConfig while the system consent
 * screen runs. stopVpnManually clears the bootstrap login state and closes the service.
 */
package app.aoa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import androidx.fragment.app.FragmentActivity;

import app.solbelia.ui.DismissListener;
import app.log.Log2;
import app.ui.ToastUtils;
import app.ui.event.DialogActionListener;
import app.util.HashUtils;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.net.MainService;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Owns the VPN authorization flow: login check, consent disclosure and
 * config construction.
 */
public final class VpnManager {

    public int state;
    /**
     * The config built while the system VPN consent screen is pending; each start that needs
     * consent overwrites it.
     */
    public AddressBundle pendingConfig;
    /**
     * Set before the disclosure dialog is shown, so repeated startVpn calls while it is up do not
     * open a second dialog. This class never clears it itself.
     */
    public boolean dialogShowing;

    /**
     * Allows a start when the user is logged in, or when the bootstrap session is still active
     * with grace time left. Otherwise it shows a toast, opens LoginActivity and returns false.
     */
    public static boolean checkLogin(FragmentActivity activity) {
        if (!EntitlementManager.instance.isLoggedIn(activity)
                && (!TunnelFactory.loginPrefs(activity).getBoolean("active", false)
                || TunnelFactory.graceRemaining(activity) <= 0L)) {
            Log2.info(null, "NetManager", "VPN start refused: login required");
            ToastUtils.showToast("请先登录 SolbeLia");
            activity.startActivity(
                    new Intent(activity, LoginActivity.class)
            );
            return false;
        }
        return true;
    }

    /**
     * Clears the bootstrap state before closing, so a later start needs a full login rather than
     * running on any remaining grace.
     */
    public static void stopVpnManually(final FragmentActivity activity) {
        HashUtils.setFlag(activity, true);
        TunnelFactory.clearLoginState(activity);
        MainService.sendCloseIntent(activity, "manual", "manual");
    }

    /**
     * Returns true only when the VPN was already authorized and MainService was started. A missing
     * disclosure consent or a pending permission request returns false.
     */
    public boolean startVpn(Intent intent, FragmentActivity activity) {
        if (!checkLogin(activity)) {
            return false;
        } else {
            final SharedPreferences sp = activity.getSharedPreferences(
                    "CONFIG",
                    Context.MODE_PRIVATE
            );
            final boolean disclosureAccepted = sp.getBoolean(
                    "vpnDisclosureAccepted",
                    false
            );

            if (disclosureAccepted) {
                String[] dnsServers = intent == null ? null : intent.getStringArrayExtra("dnsServers");
                String[] routes = intent == null ? null : intent.getStringArrayExtra("routes");

                // Missing extras (or no intent) are treated as empty lists.
                if (dnsServers == null) {
                    dnsServers = new String[0];
                }
                if (routes == null) {
                    routes = new String[0];
                }

                for (String data : dnsServers) {
                    Log2.info(null, "NetManager", "test_b createConfig dnsServers:  " + data);
                }
                for (String data : routes) {
                    Log2.info(null, "NetManager", "test_b createConfig routes:  " + data);
                }

                Log2.info(null, "NetManager", "test_b createConfig dnsServers length:  " + dnsServers.length
                        + " routes length:" + routes.length);

                // An unparsable DNS entry aborts the whole start with IllegalArgumentException
                // rather than being skipped. getByName accepts numeric addresses and also resolves
                // host names.
                final InetAddress[] dnsAddresses = new InetAddress[dnsServers.length];
                for (int i = 0; i < dnsServers.length; i++) {
                    try {
                        dnsAddresses[i] = InetAddress.getByName(dnsServers[i]);
                    } catch (final UnknownHostException e) {
                        throw new IllegalArgumentException(e);
                    }
                }

                // Routes follow the same rule: a TunnelException from CidrAddress.parse becomes an
                // IllegalArgumentException.
                final CidrAddress[] routeAddresses = new CidrAddress[routes.length];
                for (int i = 0; i < routes.length; i++) {
                    try {
                        routeAddresses[i] = CidrAddress.parse(routes[i]);
                    } catch (final TunnelException e) {
                        throw new IllegalArgumentException(e);
                    }
                }

                final AddressBundle config = new AddressBundle(dnsAddresses, routeAddresses);
                // prepare returns null once the user has granted this app VPN rights; otherwise it
                // returns an intent for the consent screen.
                final Intent intentPrepare = VpnService.prepare(activity);
                if (intentPrepare == null) {
                    Log2.info(null, "NetManager", "VPN was already authorized");
                    MainService.startVpn(activity, config);
                    return true;
                } else {
                    Log2.warn(
                            null,
                            "NetManager",
                            "VPN requires the authorization from the user, requesting..."
                    );
                    pendingConfig = config;
                    // The consent result comes back to the activity with request code 0, and
                    // pendingConfig holds the bundle until then.
                    activity.startActivityForResult(intentPrepare, 0);
                    return false;
                }
            } else if (!dialogShowing && !activity.isFinishing()) {
                dialogShowing = true;
                // The accept listener gets a copy, so it keeps the extras as they are now. A null
                // intent becomes an empty one, which the start path treats as empty DNS and route
                // lists.
                final Intent startIntent = intent == null ? new Intent() : new Intent(intent);
                final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.vpn_disclosure_title)
                        .setMessage(R.string.vpn_disclosure_text)
                        .setPositiveButton(
                                R.string.confirm_disclosure,
                                new DisclosureAcceptListener(this, activity, startIntent)
                        )
                        .setNegativeButton(
                                R.string.exit,
                                new DialogActionListener(this, activity, 3)
                        )
                        .setOnCancelListener(new DisclosureCancelListener(this, activity))
                        .create();
                alertDialog.setOnDismissListener(new DismissListener(1, this));
                alertDialog.show();
                // The buttons exist only once show() has run.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(-15374912);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(-11908534);
            }

            return false;
        }
    }

}

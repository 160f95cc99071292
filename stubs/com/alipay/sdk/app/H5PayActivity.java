// Stand-in for the Alipay SDK's H5PayActivity (not served by any registry here): only the members this app calls.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * The SDK's web pay page. Nothing starts it here; the app only finishes it.
 */
public class H5PayActivity extends Activity {
}

/*
 * Declares an activity that adds nothing to BaseActivity.
 */
package com.zalreza.solbelia.activity;

import com.zalreza.solbelia.base.BaseActivity;

public class PrivacyPolicyActivity extends BaseActivity {
}

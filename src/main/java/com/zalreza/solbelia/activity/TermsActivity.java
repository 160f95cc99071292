/*
 * Declares an activity that adds nothing to BaseActivity's theme and content-view styling.
 */
package com.zalreza.solbelia.activity;

import com.zalreza.solbelia.base.BaseActivity;

public class TermsActivity extends BaseActivity {
}

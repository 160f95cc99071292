/*
 * Hosts the main tabbed screen and routes start, stop and USB-accessory intents into the VPN
 * layer. onCreate sends users who have not confirmed to the splash screen. Otherwise it registers
 * three MainEventReceiver instances through AdEventReporter and runs handleIntent on the launch
 * intent. It builds the tabs only if no other instance already holds app.foregroundActivity.
 * onNewIntent feeds later intents through the same handleIntent. The foregroundActivity slot is
 * claimed in onCreate and released in onDestroy, and onResume and checkSessionExpired act only
 * while this instance owns it.
 */
package com.zalreza.solbelia.activity;

import app.util.HashUtils;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.zalreza.solbelia.AppGlobals;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.SolbeLiaApp;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.base.BaseActivity;
import com.zalreza.solbelia.base.BaseFragment;
import com.zalreza.solbelia.fragment.MainFragment;
import com.zalreza.solbelia.net.MainService;
import com.umeng.analytics.MobclickAgent;
import com.xuexiang.xui.utils.WidgetUtils;
import com.xuexiang.xui.widget.actionbar.TitleBar;

import app.ui.event.MainEventReceiver;
import app.ui.event.MainTabSelectedListener;
import app.ui.event.ShareTitleAction;

import app.log.Log2;
import app.log.ForegroundNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.aoa.TunnelFactory;
import app.aoa.VpnManager;

import app.ui.ToastUtils;
import app.ui.UpdateHelper;

import app.util2.AdEventReporter;
import app.util2.SdkUtils;

public class MainActivity extends BaseActivity {
    /**
     * onActivityResult compares against this to recognise the VPN consent result; results with any
     * other request code are ignored there.
     */
    public static final int VPN_REQUEST_CODE = 0;

    public SolbeLiaApp app;
    public TitleBar titleBar;
    public TabLayout tabLayout;
    public View fragmentContainer;
    /**
     * Kept so onDestroy can unregister each one; they stay null when onCreate leaves early for the
     * splash screen.
     */
    public MainEventReceiver receiver = null;
    public MainEventReceiver loginBootstrapReceiver = null;
    public MainEventReceiver sessionExpiredReceiver = null;
    /**
     * Cleared on every onStart; while it is true, onStop does not mark the login bootstrap as
     * abandoned.
     */
    public boolean loginBootstrapLaunching = false;


    /**
     * Dispatches on the intent action with the literal on the left, so a null action or one
     * matching none of the four branches does nothing.
     */
    public final void handleIntent(Intent intent) {
        String action = intent.getAction();
        VpnManager vpnManager = TunnelFactory.vpnManager;
        if ("com.zalreza.START".equals(action)) {
            HashUtils.setUserStopped(this, false);
            vpnManager.startVpn(intent, this);
        } else if ("com.zalreza.DEBUG_START".equals(action)) {
            HashUtils.setUserStopped(this, false);
            String modeStr = intent.getStringExtra("mode");
            if (modeStr != null) {
                try {
                    HashUtils.setMode(this, HashUtils.parseMode(modeStr));
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Without a stored token the debug start ends after saving the mode.
            if (EntitlementManager.prefs(this).getString("token", null) != null) {
                vpnManager.startVpn(intent, this);
            }
        } else if ("com.zalreza.STOP".equals(action)) {
            // Marks the stop as user-initiated before tearing down; START and DEBUG_START are the
            // branches here that clear the mark again.
            HashUtils.setUserStopped(this, true);
            TunnelFactory.clearLoginState(this);
            MainService.sendCloseIntent(this, "manual", "manual");
        } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
            // Reads user_stopped directly from the CONFIG preferences, so an accessory attach
            // after a manual stop is logged and does not restart the tunnel.
            SharedPreferences prefs = getSharedPreferences("CONFIG", MODE_PRIVATE);
            if (prefs.getBoolean("user_stopped", false)) {
                Log2.log(null, "MainActivity", "USB_ACCESSORY_ATTACHED ignored: user stopped (unplug or press 开始 to resume)");
                return;
            }
            // Mode 2 is set before the token check, so the mode changes even when no token is
            // stored and the VPN is not started.
            HashUtils.setMode(this, 2);
            if (EntitlementManager.prefs(this).getString("token", null) != null) {
                vpnManager.startVpn(intent, this);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SolbeLiaApp) getApplication();
        SharedPreferences prefs = getSharedPreferences("CONFIG", MODE_PRIVATE);
        // Until "confirm" is true in CONFIG, each launch goes to SplashActivity. This activity
        // then finishes without initialising services or registering receivers.
        if (!prefs.getBoolean("confirm", false)) {
            Intent splash = new Intent(this, SplashActivity.class);
            startActivity(splash);
            finish();
            return;
        }
        app.initServices();
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction("android.hardware.usb.action.USB_STATE");
        // The three receivers share one class and differ only in the integer passed with them and
        // the filter each is registered with.
        receiver = new MainEventReceiver(this, 0);
        AdEventReporter.registerReceiver(this, receiver, usbFilter);
        IntentFilter loginBootstrapFilter = new IntentFilter();
        loginBootstrapFilter.addAction("com.zalreza.solbelia.LOGIN_BOOTSTRAP_CONNECTED");
        loginBootstrapFilter.addAction("com.zalreza.solbelia.LOGIN_BOOTSTRAP_ENDED");
        loginBootstrapReceiver = new MainEventReceiver(this, 1);
        AdEventReporter.registerReceiver(this, loginBootstrapReceiver, loginBootstrapFilter);
        IntentFilter sessionExpiredFilter = new IntentFilter("com.zalreza.solbelia.action.SESSION_EXPIRED");
        sessionExpiredReceiver = new MainEventReceiver(this, 2);
        AdEventReporter.registerReceiver(this, sessionExpiredReceiver, sessionExpiredFilter);
        // The intent is handled before the duplicate-instance check, so a second launch still
        // starts or stops the VPN even though it then finishes without showing any UI.
        handleIntent(getIntent());

        // Another instance already owns the foreground slot, so this one finishes. Its receivers
        // are still unregistered in onDestroy, and the slot stays with the owner because onDestroy
        // clears it only when it points here.
        if (app.foregroundActivity != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        // Claimed only after the duplicate check; onResume and checkSessionExpired return early on
        // any instance that is not the owner.
        app.foregroundActivity = this;
        tabLayout = findViewById(R.id.tab_layout);
        fragmentContainer = findViewById(R.id.fragment_container);

        // 初始化 TabLayout
        TabLayout.Tab homeTab = tabLayout.newTab();
        // Tabs are added in the order score, Wi-Fi, member, so indices 0 to 2 are what the "tab"
        // extra below can select.
        homeTab.setIcon(R.drawable.ic_score1);
        homeTab.setText(R.string.score);
        tabLayout.addTab(homeTab);
        TabLayout.Tab deviceTab = tabLayout.newTab();

        deviceTab.setIcon(R.drawable.ic_usb);
        deviceTab.setText("Wi-Fi");
        tabLayout.addTab(deviceTab);

        TabLayout.Tab profileTab = tabLayout.newTab();
        profileTab.setIcon(R.drawable.ic_member);
        profileTab.setText(R.string.member);
        tabLayout.addTab(profileTab);

        WidgetUtils.setTabLayoutTextFont(tabLayout);

        // 默认显示基础 Fragment
        showFragment(new MainFragment());
        tabLayout.setBackgroundColor(0xFF000000);
        // 设置 TabLayout 的监听器
        tabLayout.addOnTabSelectedListener(new MainTabSelectedListener(this));

        titleBar = findViewById(R.id.title_bar);
        // 禁用左侧view
        titleBar.disableLeftView()
                // 设置居中
                .setCenterGravity(Gravity.CENTER)
                // 添加图标
                .addAction(new ShareTitleAction(this));
        // 从 Intent 中获取 tab 参数
        int tabParam = getIntent().getIntExtra("tab", -1);
        // The extra defaults to -1, so without it nothing is selected here, and an index past the
        // last tab gets null from getTabAt and is skipped. For example, tab=2 selects the member
        // tab, and the listener added above sees that selection.
        if (tabParam >= 0 && tabLayout.getTabAt(tabParam) != null) {
            tabLayout.getTabAt(tabParam).select();
        }

        UpdateHelper.checkUpdate(this, false, null);
    }

    /**
     * 显示指定的 Fragment
     *
     * @param fragment 要显示的 Fragment
     */
    public final void showFragment(BaseFragment fragment) {
        // commit() runs the replacement asynchronously, so findFragmentById in checkSessionExpired
        // sees the new fragment only after the transaction executes.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 4108 is the request code onResume uses for the notification permission. On a grant, the
        // notification is shown unless MainService already has a tunnel, matching the end of
        // onResume. A denial or an empty result array does nothing.
        if (requestCode == 4108
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            MainService service = MainService.instance;
            if (service != null && service.hasTunnel()) return;
            ForegroundNotifier.showNotification(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The session check runs first; it has its own ownership guard, so it does nothing on a
        // finishing or non-owner instance.
        checkSessionExpired();
        if (isFinishing() || app == null || app.foregroundActivity != this) return;
        // On API 33 and later without the notification permission, the method returns before any
        // notification is shown. The saved flag is written before the dialog opens, so this code
        // requests the permission at most once and never re-prompts after a denial.
        if (android.os.Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            android.content.SharedPreferences prefs = getSharedPreferences("CONFIG", MODE_PRIVATE);
            // 通知权限只主动申请一次
            if (!prefs.getBoolean("connection_notification_permission_requested", false)) {
                prefs.edit().putBoolean("connection_notification_permission_requested", true).apply();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        4108);
            }
            return;
        }
        // Below API 33, or with the permission held, ForegroundNotifier shows its notification
        // only while MainService has no instance or no tunnel.
        MainService service = MainService.instance;
        if (service == null || !service.hasTunnel()) {
            ForegroundNotifier.showNotification(this);
        }
    }

    /**
     * 处于前台时检查会话是否已过期，过期则刷新当前页面并提示。
     */
    public final void checkSessionExpired() {
        if (isFinishing() || app == null || app.foregroundActivity != this) return;
        android.content.SharedPreferences prefs = getApplicationContext().getSharedPreferences("ENTITLEMENT", MODE_PRIVATE);
        if (!prefs.getBoolean("sessionExpired", false)) return;
        // The flag is consumed before the refresh and the toast, so each expiry is reported once
        // even when onResume runs repeatedly.
        prefs.edit().remove("sessionExpired").apply();
        Fragment main = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Only a BaseFragment in the container is refreshed; another fragment type or an empty
        // container still gets the toast.
        if (main instanceof BaseFragment) {
            ((BaseFragment) main).runOnMainThread();
        }
        ToastUtils.showToast(getString(R.string.session_expired_toast));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Reset on each start so that a value left from an earlier launch does not suppress the
        // abandonment check in a later onStop.
        loginBootstrapLaunching = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        SharedPreferences boot = getApplicationContext().getSharedPreferences(
                "LOGIN_BOOTSTRAP", MODE_PRIVATE);
        // The bootstrap is marked abandoned only when all of these hold: it is active, no token is
        // stored, no bootstrap launch is in progress, and VpnService.prepare returns null because
        // consent is already granted. If prepare returns an intent, consent is still missing and
        // nothing is marked.
        if (!boot.getBoolean("active", false)) return;
        if (EntitlementManager.prefs(this)
                .getString("token", null) != null) return;
        if (loginBootstrapLaunching || VpnService.prepare(this) != null) return;
        String msg = getString(R.string.login_bootstrap_vpn_abandoned);
        TunnelFactory.markInactive(this, msg, "bootstrap_abandoned");
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. The "tab" extra is read only
        // in onCreate, so a tab extra on a new intent has no effect.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN consent result is handled; the share launch with request code 2 returns
        // here.
        if (requestCode != VPN_REQUEST_CODE) {
            return;
        }

        VpnManager vpn = TunnelFactory.vpnManager;
        if (resultCode == RESULT_OK) {
            // Consent was granted but the login check failed, so the pending config is dropped and
            // no tunnel is started.
            if (!VpnManager.checkLogin(this)) {
                vpn.pendingConfig = null;
                TunnelFactory.clearLoginState(this);
                return;
            }
            // pendingConfig is handed over and then nulled, so a repeated consent result would
            // pass null instead of reusing the old config.
            MainService.startVpn(this, vpn.pendingConfig);
            vpn.pendingConfig = null;
        } else if (getApplicationContext().getSharedPreferences(
                "LOGIN_BOOTSTRAP", MODE_PRIVATE)
                .getBoolean("active", false)) {
            // A refusal during an active login bootstrap clears the login state and tells the user
            // a VPN is required; a refusal outside the bootstrap is silent.
            TunnelFactory.clearLoginState(this);
            ToastUtils.showToast(getString(R.string.login_bootstrap_vpn_required));
        }
    }

    /**
     * Writes the share image to cache/shared/solbelia-share.png, overwriting it each call. The file
     * must lie under a path the FileProvider authority covers, or getUriForFile throws.
     */
    public final void shareImageToApp(String packageName,String className) {
        // 创建分享 Intent
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // decodeResource can return null, and that case ends in the same failure toast as a cache
        // directory that cannot be created.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wxshare);
        // 创建图片文件对象
        File outputDir = new File(getCacheDir(), "shared");
        if ((outputDir.exists() || outputDir.mkdirs()) && bmp != null) {
            File file = new File(outputDir, "solbelia-share.png");
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // Both a false return from compress and an IOException clear file, so the method
                // returns after the toast without launching anything.
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                    ToastUtils.showToast("分享图片生成失败");
                    file = null;
                }
            } catch (IOException error) {
                Log.w("MainActivity", "Unable to create private share image", error);
                ToastUtils.showToast("分享图片生成失败");
                file = null;
            }
            if (file != null) {
                // 将文件转换为 Uri
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updateFileProvider", file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                return;
            }
        } else {
            ToastUtils.showToast("分享图片生成失败");
            return;
        }


        // 设置分享内容的类型
        shareIntent.setType("image/*");
        shareIntent.setPackage(packageName);
        // Targeting one activity class skips the chooser. If that activity is missing,
        // startActivityForResult throws, and the catch picks its toast and analytics event by
        // whether the package name contains "qq".
        shareIntent.setClassName(packageName, className);
        // Lets the target read the FileProvider content URI without holding any storage
        // permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 启动分享
        try {
            // Request code 2 is not VPN_REQUEST_CODE, so onActivityResult ignores the reply.
            startActivityForResult(shareIntent, 2);
        } catch (Exception e) {
            if (packageName.contains("qq")) {
                ToastUtils.showToast("未安装QQ或者版本过低，");
                MobclickAgent.onEventObject(this, "share_qq_error", SdkUtils.buildDeviceInfo());

            } else {
                ToastUtils.showToast("未安装微信或者版本过低，");
                MobclickAgent.onEventObject(this, "share_wx_error", SdkUtils.buildDeviceInfo());
            }
            return;
        }
        //分享时间
        AppGlobals.shareTime = System.currentTimeMillis();
        // The share time is recorded only after a successful launch, both in AppGlobals and in
        // CONFIG under shareTime.
        SharedPreferences prefs;
        prefs = getSharedPreferences("CONFIG", MODE_PRIVATE);
        prefs.edit().putLong("shareTime", AppGlobals.shareTime).apply();
    }

    @Override
    public final void onDestroy() {
        // The slot is cleared only when this instance holds it, so a duplicate that finished in
        // onCreate does not evict the owner.
        if (app != null && app.foregroundActivity == this) {
            app.foregroundActivity = null;
        }
        // Each unregister is wrapped in try because unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                // 忽略取消注册异常
            }
        }
        if (loginBootstrapReceiver != null) {
            try {
                unregisterReceiver(loginBootstrapReceiver);
            } catch (Exception ignored) {}
        }
        if (sessionExpiredReceiver != null) {
            try {
                unregisterReceiver(sessionExpiredReceiver);
            } catch (Exception ignored) {}
        }
        super.onDestroy();
    }
}

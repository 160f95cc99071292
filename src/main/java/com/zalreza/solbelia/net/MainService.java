/*
 * Runs the device VPN: it builds a tun interface, starts a forwarder over it on a chosen
 * transport, and tears the session down while recording disconnects, reconnect incidents and
 * metered usage time. Work arrives through onStartCommand, which receives START or CLOSE intents
 * built by the static helpers. START checks login and quota, then calls establishTunnel and then
 * startForwarder. CLOSE, onRevoke and onDestroy all end in stopVpn. The shared state is tunnelFd,
 * whose non-null value marks a live tunnel, sessionId (bumped on every start and stop), the
 * incident draft, and the tick fields that accumulateUsage meters with; the ConnectionMonitor
 * tasks are posted on handler and removed in stopVpn.
 */
package com.zalreza.solbelia.net;

import messaging.TunnelMessenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.SystemClock;

import app.mode.TunnelModeSelector;

import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;

import app.web.TunnelHandler;

import app.log.Log2;
import app.log.ForegroundNotifier;
import app.log.DiagUploader;
import app.log.InstallMarker;

import aoa.AoaRuntime;
import app.aoa.IncidentRecord;
import app.aoa.IncidentDraft;
import app.aoa.ReconnectIncidentStore;
import app.aoa.RelayTunnelProvider;
import app.aoa.Tunnel;
import app.aoa.AddressBundle;
import app.aoa.AoaMux;
import app.aoa.CidrAddress;
import app.aoa.UdpPinger;
import app.aoa.Endpoints;
import aoa.EndpointLoop;
import aoa.GracefulCloseTask;
import app.aoa.HotspotForwarder;
import app.aoa.UsbHostTunnel;
import app.aoa.ConnectionMonitor;
import app.aoa.TunnelFactory;
import app.aoa.TunnelFrameCodec;
import app.aoa.ReportSession;

import app.util2.StatsUtils;

import app.connection.DisconnectTracker;
import app.connection.ConnectionSession;

import app.payment.PaymentCallback;

import app.notify.NotificationHelper;

import app.util.HashUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MainService extends VpnService {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this service;
	 * volatile so other threads see the current one.
	 */
	public static volatile MainService instance = null;
	public static final InetAddress vpnAddress;

	static {
		// Built from raw bytes, so no lookup happens; getByAddress only throws for an illegal
		// array length, which four bytes never hit, so the checked exception is rethrown
		// unchecked.
		InetAddress temp;
		try {
			temp = InetAddress.getByAddress(new byte[]{10, 0, 0, 2});
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e);
		}

		vpnAddress = temp;
	}

	public Endpoints forwarder;
	public final ForegroundNotifier sessionGuard = new ForegroundNotifier(this);
	public final TunnelHandler handler = new TunnelHandler(this);
	/**
	 * Incremented in stopVpn and, pre-incremented, passed to each new TunnelMessenger, so every
	 * forwarder start gets a value not used by the previous one.
	 */
	public int sessionId;
	public long connectStartTime;
	public boolean reconnecting;
	public boolean connectFailed;
	public String lastError;
	public ParcelFileDescriptor tunnelFd = null;
	public String lastState = "unknown";
	/** The transport last reported as CONNECTION_MODE, so a mode is reported once per change. */
	public String reportedMode;
	/**
	 * The four monitors are told apart only by the int given to the constructor; each is posted or
	 * removed on handler by this class.
	 */
	public final ConnectionMonitor retryTask = new ConnectionMonitor(this, 0);
	public final ConnectionMonitor watchdogTask = new ConnectionMonitor(this, 1);
	public final ConnectionMonitor timeoutTask = new ConnectionMonitor(this, 2);
	public final IncidentDraft incident = new IncidentDraft();
	/**
	 * Tick state for accumulateUsage: zero here means metering has not started, leftoverMillis
	 * keeps the sub-second remainder, and accumulatedSeconds counts seconds since the last sync.
	 */
	public long lastTickTime;
	public long leftoverMillis;
	public int accumulatedSeconds;
	public final ConnectionMonitor tickTask = new ConnectionMonitor(this, 3);

	/**
	 * Returns null for mode 0 and for any classify result outside 0 to 4.
	 */
	public static String transportName(int mode) {
		if (mode == 0) {
			return null;
		}
		int type = TunnelModeSelector.classify(mode);
		if (type == 0) {
			return "wifi";
		}
		if (type == 1) {
			return "aoa";
		}
		if (type == 2) {
			return "host";
		}
		if (type == 3) {
			return "rndis";
		}
		if (type == 4) {
			return "wifi_client";
		}
		return null;
	}

	/**
	 * The extras are re-read in onStartCommand, which keeps a reason only when it is "manual" and
	 * otherwise forces "unexpected".
	 */
	public static Intent createCloseIntent(Context context, String reason, String cause) {
		Intent intent = new Intent(context, MainService.class);
		intent.setAction("com.zalreza.CLOSE_VPN");
		intent.putExtra("disconnectReason", reason);
		intent.putExtra("disconnectCause", cause);
		return intent;
	}

	public static void startVpn(Context context, AddressBundle vpnConfig) {
		Intent intent = new Intent(context, MainService.class);
		intent.setAction("com.zalreza.START_VPN");
		intent.putExtra("vpnConfiguration", vpnConfig);
		// From API 26 a service started from the background must be promoted to foreground, so the
		// helper is used there.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationHelper.startForegroundSafe(context, intent);
		} else {
			context.startService(intent);
		}
	}

	public static void sendCloseIntent(Context context, String reason, String cause) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationHelper.startForegroundSafe(context, createCloseIntent(context, reason, cause));
		} else {
			context.startService(createCloseIntent(context, reason, cause));
		}
	}

	/**
	 * The first call only stamps the time. Example: lastTickTime 1000, now 3700, leftover 300
	 * gives a delta of 2700, a leftover of 3000, 3 seconds recorded and 0 carried over.
	 */
	public final void accumulateUsage() {
		long now = SystemClock.elapsedRealtime();
		if (lastTickTime == 0L) {
			lastTickTime = now;
			return;
		}
		long delta = Math.max(0L, now - lastTickTime);
		lastTickTime = now;
		EntitlementManager mgr = EntitlementManager.instance;
		// Lifetime users are not billed and the remainder is dropped, but lastTickTime has already
		// advanced, so any later metering starts from now.
		if (EntitlementManager.hasLifetimeAccess(this)) {
			leftoverMillis = 0L;
			return;
		}
		leftoverMillis += delta;
		int secs = (int) (leftoverMillis / 1000L);
		leftoverMillis %= 1000L;
		if (secs > 0) {
			mgr.recordUsage(this, secs);
			// Only logged-in sessions batch seconds; once the batch reaches 30, it is reset and
			// the usage is frozen and synced.
			if (EntitlementManager.prefs(this).getString("token", null) != null) {
				accumulatedSeconds += secs;
				if (accumulatedSeconds >= 30) {
					accumulatedSeconds = 0;
					mgr.freezeAndSync(this);
				}
			}
		}
	}

	public final void stopVpn(String reason, String cause) {
		// On a terminal disconnect with a live forwarder, a close frame carrying the active
		// session id is sent to the peer before teardown.
		if (DisconnectTracker.isTerminalDisconnect(reason, cause) && forwarder != null) {
			String activeSessionId = DisconnectTracker.getActiveSessionId(this);
			RelayTunnelProvider forwarderImpl = forwarder.callback;
			byte[] frame;
			if (!AoaRuntime.isValid(activeSessionId)) {
				frame = null;
			} else {
				// 帧格式：6 字节头 + 0 + 64 字符会话 ID
				frame = new byte[AoaRuntime.closeFrameLength];
				System.arraycopy(AoaRuntime.closeHeader, 0, frame, 0, 6);
				frame[6] = 0;
				// Each char is narrowed to one byte, so only the low 8 bits of every id character
				// go into the frame.
				for (int i = 0; i < 64; i++) {
					frame[7 + i] = (byte) activeSessionId.charAt(i);
				}
			}
			if (forwarderImpl != null && frame != null) {
				Tunnel tunnel;
				// closed is checked without the lock, then connected and tunnel are read together
				// under the forwarder's monitor so they describe the same moment.
				if (forwarderImpl.closed) {
					tunnel = null;
				} else {
					synchronized (forwarderImpl) {
						tunnel = forwarderImpl.connected ? forwarderImpl.tunnel : null;
					}
				}
				if (tunnel != null) {
					Future<?> close = AoaRuntime.executor.submit(new GracefulCloseTask(forwarderImpl, tunnel, frame));
					try {
						// Teardown waits at most 250 ms for the close frame; a timeout or failure
						// cancels the task, and an interrupt re-sets the thread's flag before
						// cancelling.
						close.get(250L, TimeUnit.MILLISECONDS);
					} catch (TimeoutException | ExecutionException e) {
						close.cancel(true);
						Log2.info(null, "PcDiagnosticPairing", "graceful-close record timed out");
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						close.cancel(true);
					}
				}
			}
		}
		// Bumped so the id differs from the one the closing forwarder's messenger was created
		// with.
		++sessionId;

		// Pending monitors are removed first so none of them runs during teardown.
		this.handler.removeCallbacks(this.timeoutTask);
		this.handler.removeCallbacks(this.retryTask);
		this.handler.removeCallbacks(this.watchdogTask);
		ReportSession report = ReportSession.instance;
		PaymentCallback statusInfo = report.lastFailure();
		long wallNow = System.currentTimeMillis();
		long elapsedNow = SystemClock.elapsedRealtime();
		// willRetry is false here, so recordDisconnect never opens a new incident from this path;
		// it may stage a raw unexpected-disconnect record.
		recordDisconnect(reason, cause, statusInfo, false, wallNow, elapsedNow);
		IncidentDraft draft = this.incident;
		String errorMsg = (String) statusInfo.primary;
		String errorDetail = (String) statusInfo.secondary;
		// Null parts become empty strings: reason "manual" with a null cause gives "manual:".
		String reasonKey = (reason != null ? reason : "") + ":" + (cause != null ? cause : "");
		IncidentRecord terminalRecord = null;
		// An open incident is closed as "terminal", the draft is reset, and the record is saved
		// and its upload attempted.
		if (draft.id != null) {
			terminalRecord = draft.buildRecord("terminal", wallNow, elapsedNow,
				errorMsg, errorDetail, reasonKey);
			draft.reset();
		}
		if (terminalRecord != null) {
			ReconnectIncidentStore.saveRecord(this, terminalRecord);
			ReconnectIncidentStore.uploadPending(this);
		}

		// Reconnecting sessions report the retry count; otherwise a failed connect reports its
		// duration since connectStartTime together with the classified last error. Both flags are
		// cleared afterwards.
		if (reconnecting) {
			int retries = report.reconnects.get();
			if (retries > 0) {
				EntitlementManager.instance.reportEvent(this, "reconnect",
					lastState, retries);
			}
		} else if (connectFailed) {
			long duration = Math.max(0L, SystemClock.elapsedRealtime() - connectStartTime);
			EntitlementManager.instance.reportEvent(this, "connect_failure",
				lastState + ":" + TunnelFactory.classifyError((String) report.lastFailure().primary),
				duration);
		}
		connectStartTime = 0L;
		connectFailed = false;
		reconnecting = false;
		// In state 2 with ticking started, a final accumulateUsage bills the time since the last
		// tick; both branches then clear tick state and sync.
		if (TunnelFactory.vpnManager.state == 2) {
			this.handler.removeCallbacks(this.tickTask);
			if (lastTickTime != 0L) {
				accumulateUsage();
			}
			lastTickTime = 0L;
			leftoverMillis = 0L;
			accumulatedSeconds = 0;
			EntitlementManager.instance.freezeAndSync(this);
		} else {
			this.handler.removeCallbacks(this.tickTask);
			lastTickTime = 0L;
			leftoverMillis = 0L;
			accumulatedSeconds = 0;
			EntitlementManager.instance.freezeAndSync(this);
		}
		// Without a tunnel, only the host detaches; the broadcast, report clear and state reset
		// below are skipped.
		if (!hasTunnel()) {
			UsbHostTunnel.INSTANCE.detachService(this);
			return;
		}

		sessionGuard.stopForeground();
		try {
			// The host's forwarder is detached before the callback is closed and both endpoint
			// loops are cancelled.
			UsbHostTunnel.INSTANCE.attachForwarder(this, null);
			if (forwarder != null) {
				forwarder.callback.close();
				forwarder.secondLoop.cancel(true);
				forwarder.firstLoop.cancel(true);
				UdpPinger pingTask = new UdpPinger();
				Endpoints.pool.execute(pingTask);
			}

			forwarder = null;
			AoaMux mux = AoaMux.getActive();
			if (mux != null) {
				mux.close();
			}

			// If close throws, tunnelFd stays non-null, so the check at the end skips
			// detachService.
			tunnelFd.close();
			tunnelFd = null;
		} catch (IOException e) {
			Log2.error(e, "MainService", "Cannot close VPN file descriptor");
		}

		report.clear();
		// State 0 and the stop broadcast are sent only after a tunnel existed.
		TunnelFactory.vpnManager.state = 0;
		Intent intent = new Intent("com.com.zalreza.vpn.stop");
		sendBroadcast(intent);
		if (tunnelFd == null) {
			UsbHostTunnel.INSTANCE.detachService(this);
		}
	}

	public final boolean hasTunnel() {
		return tunnelFd != null;
	}

	/**
	 * A disconnect counts as unexpected only when reason is "unexpected" and the pair is not
	 * terminal. An incident opens only when it is unexpected, a retry will follow, none is active
	 * and the session id is valid.
	 */
	public final void recordDisconnect(String reason, String cause, PaymentCallback statusInfo,
	                              boolean willRetry, long wallNow, long elapsedNow) {
		ReportSession report = ReportSession.instance;
		String errorMsg = (String) statusInfo.primary;
		String errorDetail = (String) statusInfo.secondary;
		String sessionId = DisconnectTracker.getActiveSessionId(this);
		boolean isUnexpected = "unexpected".equals(reason)
			&& !DisconnectTracker.isTerminalDisconnect(reason, cause);
		boolean hasActiveIncident = incident.id != null;
		boolean startIncident = isUnexpected && willRetry && !hasActiveIncident
			&& AoaRuntime.isValid(sessionId);
		IncidentRecord incidentRecord;
		if (startIncident) {
			IncidentDraft draft = this.incident;
			String state = lastState;
			if (draft.id != null) {
				incidentRecord = draft.buildRecord("started", wallNow, elapsedNow, errorMsg, errorDetail, "");
			} else {
				// 开始新的重连事件
				draft.id = UUID.randomUUID().toString().replace("-", "");
				draft.transport = state == null ? "" : state;
				draft.reason = cause == null ? "" : cause;
				draft.sessionKey = sessionId == null ? "" : sessionId;
				draft.reasonLabel = errorMsg != null ? errorMsg : "";
				draft.stage = errorDetail;
				// Both timestamps are clamped to zero or more.
				draft.startedAt = Math.max(0L, wallNow);
				draft.baseline = Math.max(0L, elapsedNow);
				draft.count = 0;
				incidentRecord = draft.buildRecord("started", wallNow, elapsedNow, errorMsg, errorDetail, "");
			}
		} else {
			incidentRecord = null;
		}
		if (startIncident) {
			String recordState = incidentRecord != null && incidentRecord.status != null
				? incidentRecord.status : "";
			if ("started".equals(recordState)) {
				// 将进行中的事件写入 outbox
				synchronized (ReconnectIncidentStore.lock) {
					String serialized = ReconnectIncidentStore.serializeRecord(incidentRecord);
					if (!serialized.isEmpty()) {
						InstallMarker version = StatsUtils.getAppVersionInfo(this);
						SharedPreferences outbox = getApplicationContext()
							.getSharedPreferences("RECONNECT_INCIDENT_OUTBOX", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = outbox.edit();
						// Given the new record's key, overflow is evicted before the new entry is
						// written through the same editor.
						ReconnectIncidentStore.evictOverflow(outbox, editor,
							ReconnectIncidentStore.recordKey(incidentRecord));
						// The "active" slot records the writing process id, last-seen time and app
						// version beside the record, and the record is also stored under its own
						// key.
						editor.putString("active", serialized);
						editor.putInt("active_process_id", android.os.Process.myPid());
						editor.putLong("active_last_seen_at", incidentRecord.lastSeenAt);
						editor.putLong("active_version_code", version.versionCode);
						editor.putLong("active_last_update_time", version.lastUpdateTime);
						editor.putString(ReconnectIncidentStore.recordKey(incidentRecord), serialized);
						// commit, unlike apply, writes synchronously, so the outbox is on disk
						// before the upload step runs.
						editor.commit();
						ReconnectIncidentStore.pendingRecords.put(
							ReconnectIncidentStore.recordKey(incidentRecord), incidentRecord);
					}
				}
			}
		}
		// When no retry will follow, the unexpected disconnect is staged as a standalone record
		// instead of an incident.
		IncidentRecord rawDisconnect = (isUnexpected && !willRetry
			&& AoaRuntime.isValid(sessionId))
			? ReconnectIncidentStore.stageUnexpected(this, lastState, cause, sessionId,
			errorMsg, errorDetail, wallNow)
			: null;
		boolean shouldUpload = DisconnectTracker.recordDisconnectReason(this, reason, cause,
			lastState, report.txBytes.get(), report.rxBytes.get());
		// Upload and unexpected without a retry sends the staged record, or a direct report, and
		// returns. With a retry, the new incident is uploaded. In every other case, records
		// created in this call are removed and the draft is reset.
		if (shouldUpload && isUnexpected) {
			if (!willRetry) {
				if (rawDisconnect != null) {
					ReconnectIncidentStore.uploadPending(this);
				} else {
					DiagUploader.uploadReport(this, "unexpected_disconnect", cause, sessionId,
						errorMsg, "", "", "",
						TunnelFactory.failureFromMessage(errorMsg, errorDetail, false),
						null, null, "", false, null);
				}
				return;
			}
			if (startIncident) {
				ReconnectIncidentStore.uploadPending(this);
			}
		} else {
			if (startIncident) {
				incident.reset();
				ReconnectIncidentStore.removeRecord(this, incidentRecord);
			}
			if (rawDisconnect != null) {
				ReconnectIncidentStore.removeRecord(this, rawDisconnect);
			}
		}
	}

	/**
	 * Builds a single /32 address; empty route or DNS lists fall back to a full default route and
	 * one fixed public resolver.
	 */
	public final boolean establishTunnel(AddressBundle vpnConfig) {
		int sdk = Build.VERSION.SDK_INT;
		Builder builder = new Builder();

		builder.addAddress(vpnAddress, 32);
		builder.setSession(getString(R.string.app_name));
		CidrAddress[] addressesList = vpnConfig.routes;
		if (addressesList.length == 0) {
			builder.addRoute("0.0.0.0", 0);
		} else {
			for (CidrAddress addr : addressesList) {
				builder.addRoute(addr.address, addr.prefixLength);
			}
		}

		InetAddress[] dnsServers = vpnConfig.addresses;
		if (dnsServers.length == 0) {
			builder.addDnsServer("8.8.8.8");
		} else {
			for (InetAddress host : dnsServers) {
				builder.addDnsServer(host);
			}
		}

		builder.setBlocking(true);
		// The MTU matches the frame codec's packet limit.
		builder.setMtu(TunnelFrameCodec.MAX_PACKET);

		// establish returns null when the app is not prepared for VPN or has been revoked.
		tunnelFd = builder.establish();
		if (tunnelFd == null) {
			Log2.error(null, "MainService", "VPN starting failed, please retry");
			PaymentCallback info = new PaymentCallback("VPN interface establishment returned null", "tunnel",
				8, false);
			// The failure is stored on the report session, an establish failure event is sent, and
			// the caller stops the service.
			ReportSession.instance.failure = info;
			EntitlementManager.instance.reportEvent(this, "connect_failure", "vpn:establish", 0);
			return false;
		} else if (sdk >= 22) {
			Network network = null;
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			for (Network underlyingNetwork : connectivityManager.getAllNetworks()) {
				LinkProperties linkproperties = connectivityManager.getLinkProperties(underlyingNetwork);
				for (LinkAddress linkAddress : linkproperties.getLinkAddresses()) {
					if (linkAddress.getAddress().equals(vpnAddress)) {
						network = underlyingNetwork;
						break;
					}
				}
				if (network != null) {
					break;
				}
			}

			if (network != null) {
				setUnderlyingNetworks(new Network[]{network});
			}

			return true;
		} else {
			// Below API 22 the tunnel still counts as up; only the underlying-network step is
			// skipped.
			Log2.error(null, "MainService", "Cannot set underlying network, API version " + sdk + " < 22");
			return true;
		}
	}

	/**
	 * Requires tunnelFd to be set. An attached USB accessory switches the mode to 2 unless the
	 * mode is already 2 or 5 or isAoaForced is true. Per-attempt state is then reset and the two
	 * endpoint loops are started.
	 */
	public final void startForwarder() {
		int transportMode = HashUtils.currentMode(this);
		if (transportMode != 2
			&& transportMode != 5) {
			UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
			if (usb != null) {
				UsbAccessory[] accessories = usb.getAccessoryList();
				if (accessories != null && accessories.length > 0 && !HashUtils.isAoaForced(this)) {
					Log2.info(null, "MainService", "USB accessory present → forcing AOA transport (was "
						+ HashUtils.modeName(transportMode) + ")");
					HashUtils.setMode(this, 2);
					transportMode = 2;
				}
			}
		}
		Log2.info(null, "MainService", "Starting forwarder with transport mode: " + HashUtils.modeName(transportMode));
		lastState = "unknown";
		lastError = null;
		connectStartTime = 0;
		connectFailed = false;
		reconnecting = false;
		this.forwarder = new Endpoints(this, tunnelFd.getFileDescriptor(), new TunnelMessenger(handler, ++sessionId), transportMode);
		ExecutorService pool = Endpoints.pool;
		// The futures are kept so stopVpn can cancel both loops.
		forwarder.firstLoop = pool.submit(new EndpointLoop(forwarder, 0));
		forwarder.secondLoop = pool.submit(new EndpointLoop(forwarder, 1));

		UsbHostTunnel host = UsbHostTunnel.INSTANCE;
		// Modes 4, 2 and 1 each attach a hotspot forwarder variant; every other mode attaches
		// none.
		if (transportMode == 4) {
			host.attachForwarder(this, new HotspotForwarder(this, false));
			Log2.info(null, "MainService", "Hotspot fan-out assigned to VPN (RNDIS gateway)");
		} else if (transportMode == 2) {
			host.attachForwarder(this, new HotspotForwarder(this, true));
			Log2.info(null, "MainService", "Hotspot fan-out assigned to VPN (AOA gateway)");
		} else if (transportMode == 1) {
			host.attachForwarder(this, new HotspotForwarder(this));
			Log2.info(null, "MainService", "Hotspot fan-out assigned to VPN (ADB loopback gateway)");
		}
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		MainService.instance = this;
	}

	@Override
	public final void onDestroy() {
		stopVpn("unexpected","service_destroyed");
		handler.removeCallbacks(timeoutTask);
		// Cleared only if no newer instance has replaced this one.
		if (MainService.instance == this) {
			MainService.instance = null;
		}

		super.onDestroy();
	}

	@Override
	public final void onRevoke() {
		stopVpn("unexpected", "vpn_revoked");
		super.onRevoke();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		boolean isBootstrapping;
		String errorMsg;
		String action = intent == null ? null : intent.getAction();
		Log2.info(null, "MainService", "Received request " + action);

		if ("com.zalreza.START_VPN".equals(action) || "com.zalreza.CLOSE_VPN".equals(action)) {
			// Both actions go foreground at once, since a service started with
			// startForegroundService must call startForeground promptly.
			this.sessionGuard.startForeground();
		}

		if ("com.zalreza.START_VPN".equals(action)) {
			// A grace lock lets START proceed without a token while the login flag is set and
			// grace time remains.
			boolean lockInGrace = TunnelFactory.loginPrefs(this).getBoolean("active", false)
				&& TunnelFactory.graceRemaining(this) > 0L;

			// With a token or grace, only quota exhaustion for non-lifetime users outside grace
			// refuses. Without either, login is required and the start is refused.
			if (EntitlementManager.prefs(this).getString("token", null) != null || lockInGrace) {
				// 配额耗尽：非永久用户不允许启动，引导升级
				if (!lockInGrace && !EntitlementManager.hasLifetimeAccess(this)
					&& EntitlementManager.instance.remainingSeconds(this) <= 0) {
					Log2.info(null, "MainService", "quota exhausted on START \u2192 refuse, prompt upgrade");
					EntitlementManager.instance.reportEvent(this, "quota_exhausted", "before_connect", 1);
					// The home button already showed "connecting"; nothing runs now.
					TunnelFactory.vpnManager.state = 0;
					Intent exhaustedIntent = new Intent("com.com.zalreza.quota.exhausted");
					this.sendBroadcast(exhaustedIntent);
					this.sessionGuard.stopForeground();
					this.stopSelf(startId);
					return START_NOT_STICKY;
				}
			} else {
				Log2.info(null, "MainService", "VPN START refused: login required");
				// 登录引导阶段：拒绝启动前结束引导态
				isBootstrapping = this.getApplicationContext().getSharedPreferences("LOGIN_BOOTSTRAP", Context.MODE_PRIVATE)
					.getBoolean("active", false);
				if (isBootstrapping) {
					TunnelFactory.markInactive(this, this.getString(R.string.login_bootstrap_timeout),
						"bootstrap_timeout");
				}
				if (this.hasTunnel()) this.stopVpn("unexpected", "login_required"); else this.sessionGuard.stopForeground();
				this.stopSelf(startId);
				return START_NOT_STICKY;
			}
			AddressBundle vpnConfig;
			// A fd together with a forwarder is a running VPN and the START is dropped; a fd
			// without a forwarder is a partial start and is torn down first.
			if (this.hasTunnel() && this.forwarder != null) {
				Log2.info(null, "MainService", "VPN already running; duplicate START ignored");
				return START_NOT_STICKY;
			}
			if (hasTunnel()) {
				Log2.info(null, "MainService", "VPN was partially started; restarting cleanly");
				stopVpn("unexpected", "unhealthy_restart");
			}

			Parcelable config = intent.getParcelableExtra("vpnConfiguration");
			if (config != null) {
				vpnConfig = (AddressBundle) config;
			} else {
				vpnConfig = new AddressBundle();
			}

			this.sessionGuard.startForeground();

			UsbHostTunnel host = UsbHostTunnel.INSTANCE;
			// The host's service fields are replaced under its own lock before refreshState.
			synchronized (host) {
				host.readerOrService = this;
				host.interfaceOrServiceForwarder = null;
				host.refreshState();
			}
			try {
				// On success, state becomes 1, the start broadcast is sent and the forwarder
				// begins; a null interface stops the service.
				if (this.establishTunnel(vpnConfig)) {
					TunnelFactory.vpnManager.state = 1;
					sendBroadcast(new Intent("com.com.zalreza.vpn.start"));
					startForwarder();
				} else {
					this.sessionGuard.stopForeground();
					this.stopSelf();
				}
			} catch (RuntimeException e) {
				Log2.warn(e, "MainService", "VPN start failed");
				this.stopVpn("unexpected", "unknown");
				this.sessionGuard.stopForeground();
				this.stopSelf();
			} finally {
				// Runs after success, failure or an exception, and detaches the host whenever no
				// tunnel remains.
				if (!hasTunnel()) UsbHostTunnel.INSTANCE.detachService(this);
			}
			// Any pending timeoutTask is removed before posting, so only one copy is queued.
			if (lockInGrace) {
				this.handler.removeCallbacks(this.timeoutTask);
				this.handler.post(this.timeoutTask);
			}
		} else if ("com.zalreza.CLOSE_VPN".equals(action)) {
			// 读取并清除登录引导结束消息
			SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("LOGIN_BOOTSTRAP", Context.MODE_PRIVATE);
			// The bootstrap end message is read and removed before teardown, so it is broadcast at
			// most once.
			errorMsg = prefs.getString("endMessage", null);
			prefs.edit().remove("endMessage").apply();
			String stopReason = intent.getStringExtra("disconnectReason");
			String stopCause = intent.getStringExtra("disconnectCause");
			// "manual" always maps to cause "manual"; any other reason becomes "unexpected",
			// keeping the cause only if it is valid for that reason. Example: reason null with an
			// invalid cause gives "unexpected" and "unknown".
			if (!"manual".equals(stopReason)) {
				stopReason = "unexpected";
				if (!ConnectionSession.isValidReasonCause("unexpected", stopCause)) {
					stopCause = "unknown";
				}
			} else {
				stopCause = "manual";
			}
			this.stopVpn(stopReason, stopCause);
			this.sessionGuard.stopForeground();
			this.stopSelf(startId);
			TunnelFactory.clearLoginState(this);
			// With a non-empty end message, the state is reset and the message goes out in a
			// broadcast limited to this package.
			if (errorMsg != null && !errorMsg.isEmpty()) {
				TunnelFactory.vpnManager.state = 0;
				Intent ended = new Intent("com.zalreza.solbelia.LOGIN_BOOTSTRAP_ENDED")
					.setPackage(this.getPackageName())
					.putExtra("loginBootstrapEndMessage", errorMsg);
				this.sendBroadcast(ended);
			}
		}
		return START_NOT_STICKY;
	}
}

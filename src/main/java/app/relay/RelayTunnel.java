package app.relay;

import app.aoa.TunnelFactory;
import app.aoa.GatewayCandidate;
import app.aoa.RelayHandshakeException;
import app.aoa.RelayTunnelProvider;
import app.aoa.Tunnel;
import app.aoa.TunnelFrameCodec;
import app.aoa.WifiGatewayTunnel;
import app.codec.ByteEncoder;
import config.Options;
import connect.Connectable;
import app.ui.event.LoginSubmitListener;
import factory.ObjectFactory;
import app.log.Log2;
import support.logging.LogWriter;
import app.net.HeaderValidator;
import app.net.TunnelListener;
import app.notify.CachedValueStore;
import util.random.SecureRandomProvider;
import reflect.TypeException;
import retry.RetryPolicy;
import app.ui.ToastUtils;
import com.zalreza.solbelia.AccountCallback;
import com.zalreza.solbelia.RewardPersistCallback;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.R;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alipay.apmobilesecuritysdk.face.APSecuritySdk;
import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.xuexiang.xutil.display.CProgressDialogUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds one untyped payload whose type depends on kind, and every method casts it.
 * Calling a method on an instance of the wrong kind fails with ClassCastException.
 */
public final class RelayTunnel implements ObjectFactory, Connectable, AccountCallback, RewardPersistCallback, Tunnel {
   /**
    * Reads the 4-byte client id with a 15000 ms socket timeout. The holder's payload must be a
    * RelayTunnel whose own payload is the LocalSocket.
    */
   public static int readClientId(InputStream stream, RelayTunnel holder) throws IOException {
      RelayTunnel owner = (RelayTunnel)holder.payload;
      LocalSocket socket = (LocalSocket)owner.payload;
      int soTimeout = socket.getSoTimeout();
      // The timeout is only touched when it differs, so an already matching socket needs no
      // restore.
      boolean changed = soTimeout != 15000;

      if(changed) {
         socket.setSoTimeout(15000);
      }

      Throwable primary = null;
      try {
         try {
            return new DataInputStream(stream).readInt();
         } catch (SocketTimeoutException e) {
            // The timeout is rethrown with the wait length in its message, and the original is
            // kept as the cause.
            SocketTimeoutException timeout = new SocketTimeoutException("Timed out waiting for relay client id after 15000ms");
            timeout.initCause(e);
            throw timeout;
         }
      } catch (IOException | RuntimeException e) {
         // Remembered so that a later failure to restore the timeout becomes a suppressed
         // exception instead of replacing this one.
         primary = e;
         throw e;
      } finally {
         // restore the previous timeout; a failure here is attached to the read failure, if any
         if(changed) {
            try {
               socket.setSoTimeout(soTimeout);
            } catch (IOException | RuntimeException e) {
               if(primary == null) {
                  // The read succeeded, so this restore failure is thrown and the read value is
                  // lost.
                  throw e;
               }

               primary.addSuppressed(e);
            }
         }
      }
   }

   public static final RelayTunnel DISABLED;
   public final int kind;
   public Object payload;

   static {
      // Kind 14 with no payload; the payload stays null.
      DISABLED = new RelayTunnel(14, false);
   }

   /**
    * Kind 2 gets a flat name/value list, 3 a listener set, 17 an unconnected LocalSocket and 21 a
    * map. Every other kind gets a RetryPolicy.
    */
   public RelayTunnel(int kind) {
      this.kind = kind;
      switch(this.kind) {
      case 2:
         this.payload = new ArrayList(20);
         break;
      case 3:
         this.payload = new LinkedHashSet();
         break;
      case 17:
         this.payload = new LocalSocket();
         break;
      case 21:
         this.payload = new LinkedHashMap();
         return;
      default:
         this.payload = new RetryPolicy();
      }

   }

   /**
    * Assembles one handshake record from these fields in order: a 1 byte, two prefix bytes, the
    * 8-byte id, a 2-byte nonce, the encoder's type, length and bytes, the 2-byte sequence, 2
    * random bytes, a 0 byte and 4 random bytes. The prefix needs at least two characters.
    */
   public static RelayTunnel buildHandshake(String prefix, long id, ByteEncoder encoder, short sequence, Options options) throws UnsupportedEncodingException {
      SecureRandom random = SecureRandomProvider.getSecureRandom();
      byte[] prefixBytes = new byte[]{(byte)(prefix.charAt(0) & 0xff), (byte)(prefix.charAt(1) & 0xff)};
      // The id is little-endian. For example, id 0x0102 gives 02 01 00 00 00 00 00 00.
      byte[] idBytes = new byte[]{(byte)id, (byte)(id >> 8), (byte)(id >> 16), (byte)(id >> 24), (byte)(id >> 32), (byte)(id >> 40), (byte)(id >> 48), (byte)(id >> 56)};
      byte nonceLength = 2;
      byte[] nonce = new byte[nonceLength];
      SecureRandomProvider.getSecureRandom().nextBytes(nonce);
      // encode() must run first, because type, length and bytes are read from the encoder
      // afterwards.
      encoder.encode();
      byte[] typeBytes = new byte[]{encoder.type};
      byte[] lengthBytes = new byte[]{encoder.length};
      byte[] payloadBytes = encoder.bytes.clone();
      // The sequence is little-endian. For example, 0x0304 gives 04 03.
      byte[] sequenceBytes = new byte[]{(byte)sequence, (byte)(sequence >> 8)};
      byte[] padding = new byte[nonceLength];
      SecureRandomProvider.getSecureRandom().nextBytes(padding);
      byte[] extra = new byte[0];
      byte[] tail = new byte[4];
      SecureRandomProvider.getSecureRandom().nextBytes(tail);
      byte[][] parts = new byte[][]{{1}, prefixBytes, idBytes, nonce, typeBytes, lengthBytes, payloadBytes, sequenceBytes, padding, {0}, extra, tail};
      byte[] result = null;
      // The total is 24 fixed bytes plus the encoder payload. A 10-byte payload gives 34.
      int total = 0;

      for(int i = 0; i < 12; ++i) {
         total += parts[i].length;
      }

      int offset = 0;

      for(int i = 0; i < 12; ++i) {
         byte[] part = parts[i];
         if(result == null) {
            // The first part is copied by Arrays.copyOf into a buffer of the full size, so later
            // parts start after it.
            offset = part.length;
            result = Arrays.copyOf(part, total);
         } else {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
         }
      }

      return new RelayTunnel(20, result);
   }

   public RelayTunnel(int kind, Object payload) {
      this.kind = kind;
      this.payload = payload;
   }

   public RelayTunnel(int kind, boolean unused) {
      this.kind = kind;
   }

   /**
    * Expects a JSON array of [name, value] pairs. On a parse error the failure is logged, and the
    * pairs read before it are kept.
    */
   public RelayTunnel(String json) {
      this.kind = 21;
      this.payload = new LinkedHashMap();

      try {
         JSONArray array = new JSONArray(json);

         for(int i = 0; i < array.length(); ++i) {
            JSONArray pair = array.getJSONArray(i);
            ((LinkedHashMap)this.payload).put(pair.getString(0), pair.getString(1));
         }
      } catch (Throwable e) {
         LogWriter.formatStackTrace(e);
      }

   }

   public static boolean lacksPermission(Context context, String permission) {
      return context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED;
   }

   /**
    * Returns the free bytes of the data partition as a decimal string, or "0" when StatFs fails.
    */
   public static String getInternalFreeSpace() {
      long freeBytes = 0L;

      try {
         StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
         long blockSize = fs.getBlockSize();
         freeBytes = fs.getAvailableBlocks() * blockSize;
      } catch (Throwable e) {
      }

      return String.valueOf(freeBytes);
   }

   public static String getSdcardFreeSpace() {
      long freeBytes = 0L;

      try {
         StatFs fs = new StatFs("/sdcard");
         // The block size is widened before multiplying, because 4096 bytes × 1,000,000 blocks =
         // 4,096,000,000 would overflow an int.
         freeBytes = (long)fs.getBlockSize() * fs.getAvailableBlocks();
      } catch (Throwable e) {
      }

      return String.valueOf(freeBytes);
   }

   public static String getAirplaneMode(Context context) {
      int mode = 0;

      try {
         mode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
      } catch (Throwable e) {
      }

      String result;
      if(mode == 1) {
         result = "1";
      } else {
         result = "0";
      }

      return result;
   }

   /**
    * Returns ringer state and the call, system, ring, music and alarm stream volumes as JSON
    * strings. A failure part way returns the keys already set.
    */
   public static String getAudioVolumes(Context context) {
      JSONObject json = new JSONObject();

      try {
         AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
         // A silent ringer is reported as "1".
         int silent = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ? 1 : 0;
         int callVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
         int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
         int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
         int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
         int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
         json.put("ringermode", "" + silent);
         json.put("call", "" + callVolume);
         json.put("system", "" + systemVolume);
         json.put("ring", "" + ringVolume);
         json.put("music", "" + musicVolume);
         json.put("alarm", "" + alarmVolume);
      } catch (Throwable e) {
      }

      return json.toString();
   }

   /**
    * Takes only the first line of /proc/cpuinfo and returns the text after its first colon and
    * whitespace. For example, "processor\t: 0" gives "0". When nothing is found it returns "".
    */
   public static String getCpuInfo() {
      Reader reader = null;
      BufferedReader bufferedReader = null;

      try {
         reader = new FileReader("/proc/cpuinfo");
         bufferedReader = new BufferedReader(reader);
         String[] parts = bufferedReader.readLine().split(":\\s+", 2);
         if(parts != null && parts.length > 1) {
            return parts[1];
         }
      } catch (Throwable e) {
      } finally {
         if(reader != null) {
            try {
               reader.close();
            } catch (Throwable e) {
            }
         }

         if(bufferedReader != null) {
            try {
               bufferedReader.close();
            } catch (Throwable e) {
            }
         }
      }

      return "";
   }

   public static String getLocale() {
      String locale = "";

      try {
         locale = Locale.getDefault().toString();
      } catch (Throwable e) {
      }

      return locale != null ? locale : "";
   }

   public static String getTimeZoneName() {
      String name = "";

      try {
         // Short name without daylight saving.
         name = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
      } catch (Throwable e) {
      }

      return name != null ? name : "";
   }

   public static String getBootTime() {
      String result = "";

      try {
         // Boot time is wall-clock time minus the time elapsed since boot, truncated to whole
         // seconds. For example, 5,123,789 ms becomes 5,123,000.
         long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
         long rounded = bootTime - bootTime % 1000L;
         result = String.valueOf(rounded);
      } catch (Throwable e) {
      }

      return result;
   }

   /**
    * Returns "" without the permission. It returns null when there is no active network, the
    * network is neither Wi-Fi nor mobile, or the lookup fails.
    */
   public static String getNetworkType(Context context) {
      if(lacksPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
         return "";
      } else {
         String type;
         classified: {
            try {
               NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
               if(info == null) {
                  return null;
               }

               if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                  type = "WIFI";
                  break classified;
               }

               if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
                  switch(info.getSubtype()) {
                  case TelephonyManager.NETWORK_TYPE_GPRS:
                  case TelephonyManager.NETWORK_TYPE_EDGE:
                  case TelephonyManager.NETWORK_TYPE_CDMA:
                  case TelephonyManager.NETWORK_TYPE_1xRTT:
                  case TelephonyManager.NETWORK_TYPE_IDEN:
                     type = "2G";
                     break classified;
                  case TelephonyManager.NETWORK_TYPE_UMTS:
                  case TelephonyManager.NETWORK_TYPE_EVDO_0:
                  case TelephonyManager.NETWORK_TYPE_EVDO_A:
                  case TelephonyManager.NETWORK_TYPE_HSDPA:
                  case TelephonyManager.NETWORK_TYPE_HSUPA:
                  case TelephonyManager.NETWORK_TYPE_HSPA:
                  case TelephonyManager.NETWORK_TYPE_EVDO_B:
                  case TelephonyManager.NETWORK_TYPE_EHRPD:
                  case TelephonyManager.NETWORK_TYPE_HSPAP:
                     type = "3G";
                     break classified;
                  // Any subtype not listed falls through to "UNKNOW".
                  case TelephonyManager.NETWORK_TYPE_LTE:
                     type = "4G";
                     break classified;
                  default:
                     type = "UNKNOW";
                     break classified;
                  }
               }
            } catch (Throwable e) {
               return null;
            }

            return null;
         }

         return type;
      }
   }

   /**
    * Entries are stored as alternating name, value items in one list. Only the value is trimmed.
    */
   public void addEntry(String name, String value) {
      ArrayList entries = (ArrayList)this.payload;
      entries.add(name);
      entries.add(value.trim());
   }

   @Override
   public void close() {
      LocalSocket socket = (LocalSocket)this.payload;

      boolean hasDescriptor;
      try {
         // Shutting down input and output is attempted only when the socket has a descriptor. Each
         // step logs its own failure, so close() is always reached.
         hasDescriptor = socket.getFileDescriptor() != null;
      } catch (RuntimeException e) {
         Log2.log(e, "RelayTunnel", "Ignoring socket descriptor lookup failure");
         hasDescriptor = false;
      }

      if(hasDescriptor) {
         try {
            socket.shutdownInput();
         } catch (RuntimeException | IOException e) {
            Log2.log(e, "RelayTunnel", "Ignoring input shutdown failure");
         }

         try {
            socket.shutdownOutput();
         } catch (RuntimeException | IOException e) {
            Log2.log(e, "RelayTunnel", "Ignoring output shutdown failure");
         }
      }

      try {
         socket.close();
      } catch (RuntimeException | IOException e) {
         Log2.log(e, "RelayTunnel", "Ignoring socket close failure");
      }

   }

   @Override
   public void dismiss() {
      switch(this.kind) {
      case 6:
         AuthTask.a((AuthTask)this.payload);
         break;
      default:
         ((PayTask)this.payload).dismissLoading();
      }

   }

   /**
    * Order: SDK value, then cache, then a settings read. While running in the background it
    * returns "" without caching. A missing id is cached as "", so the settings are not read again.
    */
   public synchronized String getAndroidId2(Context context) {
      String androidId = ((APSecuritySdk)this.payload).getAndroidId();
      if(androidId != null) {
         return androidId;
      }

      String cached = CachedValueStore.getCachedValue("ANDROIDID");
      if(cached != null) {
         return cached;
      }

      if(((APSecuritySdk)this.payload).isBackgroundRunning()) {
         return "";
      }

      try {
         cached = Settings.Secure.getString(context.getContentResolver(), "android_id");
      } catch (Throwable e) {
      }

      if(cached == null) {
         cached = "";
      }

      CachedValueStore.putCachedValue("ANDROIDID", cached);
      return cached;
   }

   public void onNetworkChanged(Network network, GatewayCandidate candidate) {
      RelayTunnelProvider provider = (RelayTunnelProvider)this.payload;
      // The check and the tunnel replacement happen under the provider's lock, so they act on one
      // consistent activeTunnel.
      synchronized(provider) {
         if(!provider.closed) {
            Tunnel active = provider.activeTunnel;
            GatewayCandidate current;
            if(active instanceof WifiGatewayTunnel) {
               current = ((WifiGatewayTunnel)active).candidate;
            } else {
               current = null;
            }

            boolean closed = provider.closed;
            // 1: nothing to do, 2: a gateway appeared, 3: the gateway route changed
            int change = 1;
            if(!closed) {
               if(current == null) {
                  if(candidate != null) {
                     change = 2;
                  }
               } else if(current.network.equals(network) ? !TunnelFactory.sameGateway(current, candidate) : candidate != null) {
                  change = 3;
               }
            }

            if(change == 3) {
               // The old tunnel is failed before refreshTunnel, so a replacement is started
               // without the stale route still active.
               Log2.log(null, "RelayTunnelProvider", "physical Wi-Fi route changed; replacing secondary tunnel");
               provider.failTunnel(provider.activeTunnel, new IOException("Wi-Fi gateway route changed: old=" + RelayTunnelProvider.describe(current) + " new=" + RelayTunnelProvider.describe(candidate)));
               provider.refreshTunnel();
            } else if(change == 2) {
               provider.refreshTunnel();
            }
         }
      }
   }

   public void onNetworkLost(Network network) {
      RelayTunnelProvider provider = (RelayTunnelProvider)this.payload;
      synchronized(provider) {
         if(!provider.closed) {
            Tunnel active = provider.activeTunnel;
            GatewayCandidate current;
            if(active instanceof WifiGatewayTunnel) {
               current = ((WifiGatewayTunnel)active).candidate;
            } else {
               current = null;
            }

            // Also fails a Wi-Fi tunnel whose gateway is null, since it cannot be matched to any
            // network.
            if((!provider.closed && current != null && current.network.equals(network)) || (provider.activeTunnel instanceof WifiGatewayTunnel && current == null)) {
               Log2.log(null, "RelayTunnelProvider", "physical Wi-Fi lost; cancelling secondary tunnel");
               provider.failTunnel(provider.activeTunnel, new IOException("Wi-Fi gateway network lost: " + network));
               provider.refreshTunnel();
            }
         }
      }
   }

   @Override
   public void onRewardPersisted(boolean persisted) {
      // The progress dialog is dismissed before either outcome is shown.
      CProgressDialogUtils.cancelProgressDialog();
      LoginActivity activity = (LoginActivity)this.payload;
      if(persisted) {
         LoginActivity.onLoginSuccess(activity);
      } else {
         ToastUtils.showToast(activity.getString(R.string.login_state_save_failed));
      }

   }

   @Override
   public int read(byte[] buffer) throws IOException {
      return TunnelFrameCodec.readFrame(((LocalSocket)this.payload).getInputStream(), buffer);
   }

   /**
    * Names match case-insensitively, and every matching pair is removed.
    */
   public void removeEntry(String name) {
      int i = 0;

      while(true) {
         ArrayList entries = (ArrayList)this.payload;
         if(i >= entries.size()) {
            return;
         }

         if(name.equalsIgnoreCase((String)entries.get(i))) {
            entries.remove(i);
            entries.remove(i);
            // The following pair has shifted into index i, so i is stepped back in order to check
            // that position again after the += 2.
            i -= 2;
         }

         i += 2;
      }
   }

   public synchronized void removeListener(TunnelListener listener) {
      ((LinkedHashSet)this.payload).remove(listener);
   }

   public void replaceEntry(String name, String value) {
      // Both checks run before anything is removed, so invalid input leaves the existing entries
      // unchanged.
      HeaderValidator.checkName(name);
      HeaderValidator.checkValue(value, name);
      this.removeEntry(name);
      this.addEntry(name, value);
   }

   @Override
   public void reset() {
      this.close();
   }

   @Override
   public Object createValue() {
      switch(this.kind) {
      case 4:
         Constructor constructor = (Constructor)this.payload;

         try {
            // A null argument array is treated as a no-argument call.
            return constructor.newInstance((Object[])null);
         } catch (InstantiationException e) {
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
         } catch (InvocationTargetException e) {
            // The constructor's own exception is used as the cause, instead of the reflective
            // wrapper.
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e.getTargetException());
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      default:
         // The payload must be a parameterized type whose first argument is a Class. For example,
         // EnumSet<TimeUnit> gives an empty EnumSet of TimeUnit.
         Type type = (Type)this.payload;
         if(!(type instanceof ParameterizedType)) {
            throw new TypeException("Invalid EnumSet type: " + type.toString());
         } else {
            Type elementType = ((ParameterizedType)type).getActualTypeArguments()[0];
            if(!(elementType instanceof Class)) {
               throw new TypeException("Invalid EnumSet type: " + type.toString());
            } else {
               return EnumSet.noneOf((Class)elementType);
            }
         }
      }
   }

   public synchronized String getNetworkOperatorName(Context context) {
      String name = CachedValueStore.getCachedValue("NetworkOperatorName");
      if(name != null) {
         return name;
      }

      if(context != null) {
         try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null) {
               name = telephonyManager.getNetworkOperatorName();
            }
         } catch (Throwable e) {
         }
      }

      // The literal text "null" is normalized to "". That empty value is cached, so later calls do
      // not query again.
      if(name == null || "null".equals(name)) {
         name = "";
      }

      CachedValueStore.putCachedValue("NetworkOperatorName", name);
      return name;
   }

   public synchronized String getSimSerial(Context context) {
      String serial = CachedValueStore.getCachedValue("SimSerial");
      if(serial != null) {
         return serial;
      }

      if(((APSecuritySdk)this.payload).isBackgroundRunning()) {
         return "";
      }

      if(lacksPermission(context, "android.permission.READ_PHONE_STATE")) {
         return "";
      }

      CachedValueStore.putCachedValue("SimSerial", serial);
      return serial;
   }

   @Override
   public void write(byte[] data, int length) throws IOException {
      ((LocalSocket)this.payload).getOutputStream().write(TunnelFrameCodec.encrypt(data, length));
   }

   @Override
   public void onAccountResult(String message, boolean success) {
      // Kind 8 forwards the result to a RewardPersistCallback. Any other kind updates the login
      // screen itself.
      switch(this.kind) {
      case 8:
         ((RewardPersistCallback)this.payload).onRewardPersisted(success);
         break;
      default:
         CProgressDialogUtils.cancelProgressDialog();
         LoginActivity activity = ((LoginSubmitListener)this.payload).activity;
         if(success) {
            LoginActivity.onLoginSuccess(activity);
         } else {
            ToastUtils.showToast(LoginActivity.errorMessage(activity, message));
         }
      }

   }

   @Override
   public void open() {
      try {
         LocalSocket socket = (LocalSocket)this.payload;

         try {
            socket.connect(new LocalSocketAddress("gnirehtet"));
         } catch (IOException | SecurityException e) {
            // The stage name tells a failed connect apart from a failed id read.
            throw new RelayHandshakeException("connect", e);
         }

         Log2.log(null, "RelayTunnel", "Requesting client id");

         try {
            // The id is printed as unsigned. For example, -1 is shown as 4294967295.
            Log2.log(null, "RelayTunnel", "Connected to the relay server as #" + (readClientId(socket.getInputStream(), new RelayTunnel(16, this)) & 0xffffffffL));
         } catch (IOException | SecurityException e) {
            throw new RelayHandshakeException("handshake", e);
         }
      } catch (Throwable e) {
         // Rethrown unwrapped, because open() declares no checked exceptions.
         throw sneakyThrow(e);
      }
   }

   public String toJson() {
      try {
         JSONArray array = new JSONArray();

         for(Map.Entry entry : (Set<Map.Entry>)((LinkedHashMap)this.payload).entrySet()) {
            JSONArray pair = new JSONArray();
            pair.put(entry.getKey()).put(entry.getValue());
            array.put(pair);
         }

         // Writes the same [name, value] pair format that the String constructor reads. On failure
         // it returns "[]".
         return array.toString();
      } catch (Throwable e) {
         LogWriter.formatStackTrace(e);
         return new JSONArray().toString();
      }
   }

   // rethrows any throwable, checked ones included, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}

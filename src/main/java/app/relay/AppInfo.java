package app.relay;

import support.logging.LogWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfo {
   public final String packageName;
   public final int versionCode;
   public final String packageKey;

   public AppInfo(String packageName, int versionCode, String packageKey) {
      this.packageName = packageName;
      this.versionCode = versionCode;
      this.packageKey = packageKey;
   }

   /**
    * A null info gives null. A JSONException is logged and also gives null.
    */
   public static JSONObject toJson(AppInfo info) {
      JSONObject json = null;
      if(info != null) {
         try {
            json = (new JSONObject()).put("pn", info.packageName).put("v", info.versionCode).put("pk", info.packageKey);
         } catch (JSONException e) {
            LogWriter.formatStackTrace(e);
            return null;
         }
      }

      return json;
   }

   @Override
   public final String toString() {
      // This prints "null" when JSON building fails.
      return String.valueOf(toJson(this));
   }
}

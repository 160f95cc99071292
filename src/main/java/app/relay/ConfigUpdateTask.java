package app.relay;

import app.core.ContextHolder;
import connect.CipherUtil;
import support.logging.LogWriter;
import pay.PayOrder;
import request.ConfigRequest;
import app.config.ConfigResult;
import app.util2.StatsUtils;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches the remote config, applies it, stores it and records a stats event.
 */
public final class ConfigUpdateTask implements Runnable {
   public final AppConfig owner;
   public final PayOrder order;
   public final Context context;
   public final boolean forceUpdate;
   public final int scene;

   public ConfigUpdateTask(AppConfig owner, PayOrder order, Context context, boolean forceUpdate, int scene) {
      this.owner = owner;
      this.order = order;
      this.context = context;
      this.forceUpdate = forceUpdate;
      this.scene = scene;
   }

   @Override
   public final void run() {
      try {
         ConfigResult result = new ConfigRequest(1).fetch(order, this.context, "");
         // A null result leaves the config unchanged and records no event.
         if(result != null) {
            AppConfig.update(owner, order, result.data);

            try {
               JSONObject json = owner.toJson();
               CipherUtil.putString(null, ContextHolder.context, "alipay_cashier_dynamic_config", json.toString());
            } catch (Exception e) {
               // A failure to store the config is only logged. The event is still recorded.
               LogWriter.formatStackTrace(e);
            }

            StringBuilder builder = new StringBuilder();
            builder.append("offcfg|");
            builder.append(this.forceUpdate);
            builder.append("|");
            builder.append(this.scene);
            // For example, a forced update in scene 3 records "offcfg|true|3".
            StatsUtils.recordEvent(order, builder.toString());
         }
      } catch (Throwable e) {
         LogWriter.formatStackTrace(e);
      }
   }
}

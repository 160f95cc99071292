/*
 * Formats one comma-separated log record: a millisecond timestamp in local time, the device model,
 * appTag, a fixed SDK label and the three payloads, each cut to at most 20 chars.
 */
package support.logging;

import android.os.Build;

import app.util2.CommonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class SecurityLogEntry {
    public String appTag;
    public String payloadOne;
    public String payloadTwo;
    public String payloadThree;


    @Override
    public final String toString() {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Calendar cal = Calendar.getInstance();
        StringBuffer sb = new StringBuffer(dateFormat.format(cal.getTime()));
        sb.append("," + Build.MODEL);
        sb.append("," + this.appTag);
        sb.append(",APPSecuritySDK-ALIPAYSDK,3.4.0.202507280853");
        String one = this.payloadOne;
        // Payloads of 20 chars or more keep only their first 20, and the blank check keeps
        // substring from running on null; a null payload is written as the text null.
        if (!CommonUtils.isBlank(one) && one.length() >= 20) {
            one = one.substring(0, 20);
        }
        sb.append("," + one);

        String two = this.payloadTwo;
        if (!CommonUtils.isBlank(two) && two.length() >= 20) {
            two = two.substring(0, 20);
        }
        sb.append("," + two);

        String three = this.payloadThree;
        if (!CommonUtils.isBlank(three) && three.length() >= 20) {
            three = three.substring(0, 20);
        }
        sb.append("," + three);

        return sb.toString();
    }
}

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
        // The timestamp is 17 digits with millisecond precision.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Calendar cal = Calendar.getInstance();
        StringBuffer sb = new StringBuffer(dateFormat.format(cal.getTime()));
        sb.append("," + Build.MODEL);
        sb.append("," + this.appTag);
        sb.append(",APPSecuritySDK-ALIPAYSDK,3.4.0.202507280853");
        String s1 = this.payloadOne;
        // A payload of 20 characters or more is cut to its first 20, so a 25-character value keeps
        // characters 0 to 19.
        if (!CommonUtils.isBlank(s1) && s1.length() >= 20) {
            s1 = s1.substring(0, 20);
            sb.append("," + s1);
        } else {
            sb.append("," + s1);
        }

        String s2 = this.payloadTwo;
        if (!CommonUtils.isBlank(s2) && s2.length() >= 20) {
            s2 = s2.substring(0, 20);
            sb.append("," + s2);
        } else {
            sb.append("," + s2);
        }

        String s3 = this.payloadThree;
        if (!CommonUtils.isBlank(s3) && s3.length() >= 20) {
            s3 = s3.substring(0, 20);
            sb.append("," + s3);
        } else {
            sb.append("," + s3);
        }

        return sb.toString();
    }
}

// Stand-in for the Alipay security SDK's DataReportResult (not served by any registry here).
// The app only declares a field of this type.
package com.alipay.tscenter.biz.rpc.report.general.model;

/**
 * Answer of a device-data report.
 */
public class DataReportResult {
}

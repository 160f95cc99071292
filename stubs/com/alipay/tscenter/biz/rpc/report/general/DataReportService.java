// Stand-in for the Alipay security SDK's DataReportService RPC interface (not served by any registry here).
// The app only builds a proxy of it and calls none of its members.
package com.alipay.tscenter.biz.rpc.report.general;

/**
 * Remote device-data report service.
 */
public interface DataReportService {
}

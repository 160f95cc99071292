// Stand-in for the Alipay security SDK's BugTrackMessageService RPC interface (not served by any registry here): only the members this app calls.
package com.alipay.tscenter.biz.rpc.deviceFp;

/**
 * Remote log collection: takes a gzip+base64 log and answers a JSON string with "success".
 */
public interface BugTrackMessageService {
    String logCollect(String content);
}

// Stand-in for the XUpdate library's PromptEntity (not served by any registry here): only the members this app calls.
package com.xuexiang.xupdate.entity;

/**
 * Look of the update prompt.
 */
public class PromptEntity {
}

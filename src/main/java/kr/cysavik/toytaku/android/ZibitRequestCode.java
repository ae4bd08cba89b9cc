/*
 * Fixed request codes that tell apart item comment popup, reply, delete and report results.
 */
package kr.cysavik.toytaku.android;

public class ZibitRequestCode {
    public final static int ITEM_COMMENT_POPUP = 200;
    public final static int ITEM_COMMENT_REPLY = 201;
    public final static int ITEM_COMMENT_DELETE = 202;
    public final static int ITEM_COMMENT_REPORT = 203;
}

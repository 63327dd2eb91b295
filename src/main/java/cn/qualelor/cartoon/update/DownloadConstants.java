/*
 * Extra and bundle keys plus the three consecutive result codes that the download service sends to
 * the update checker's receiver.
 */
package cn.qualelor.cartoon.update;

class DownloadConstants {

    static final String EXTRA_URL = "url";
    static final String EXTRA_PROGRESS = "progress";

    static final int MSG_PROGRESS = 10086;
    static final int MSG_CANCELLED = MSG_PROGRESS + 1;
    static final int MSG_FAILED = MSG_CANCELLED + 1;

}

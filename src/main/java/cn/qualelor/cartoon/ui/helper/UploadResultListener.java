/*
 * A callback that reports whether the upload at an index succeeded.
 */
package cn.qualelor.cartoon.ui.helper;

public interface UploadResultListener
{
    void onUploadResult(boolean success, int index);
}

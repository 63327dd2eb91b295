/*
 * Receives each rotation step in degrees along with the pivot point between the two fingers.
 */
package cn.qualelor.cartoon.gesture;

/**
 * Description:时针旋转操作监听
 */
interface RotationListener {

    void onRotate(float rotate, float cx, float cy);

}

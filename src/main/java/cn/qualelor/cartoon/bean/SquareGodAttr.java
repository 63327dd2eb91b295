/*
 * Declares a bean type that has no fields or methods.
 */
package cn.qualelor.cartoon.bean;

public class SquareGodAttr {
}

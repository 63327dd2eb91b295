package cn.qualelor.cartoon.util2;

import io.rong.imkit.DefaultExtensionModule;

/**
 * 私信输入栏的扩展模块, 替换融云默认模块
 */
public class CustomExtensionModule extends DefaultExtensionModule {
}

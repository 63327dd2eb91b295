package cn.qualelor.cartoon.common;

import java.util.HashMap;

/**
 * 表情代码与表情图文件名的对应: "[虫子N]" 为小表情(assets/face/chongzi), "[虫娘N]" 为大表情(assets/face/chongniang)。
 */
public class FaceNameResolver {

	public static final HashMap<String, String> FACE_NAMES = new HashMap<String, String>();
	public static final HashMap<String, String> STICKER_NAMES = new HashMap<String, String>();

	static {
		for (int i = 1; i <= 16; i++) {
			FACE_NAMES.put("[虫子" + i + "]", String.format("cz_%02d.gif", i));
		}
		for (int i = 1; i <= 8; i++) {
			STICKER_NAMES.put("[虫娘" + i + "]", String.format("cn_%02d.gif", i));
		}
	}

	/** 表情代码对应的文件名(小表情或大表情), 不是表情时返回 "" */
	public static String getFaceName(String code) {
		String name = FACE_NAMES.get(code);
		if (name == null) {
			name = STICKER_NAMES.get(code);
		}
		return name == null ? "" : name;
	}

	public static String resolve(String code) {
		return getFaceName(code);
	}

	/** 大表情的文件名, 不是大表情时返回 null */
	public static String getBigFaceName(String code) {
		return STICKER_NAMES.get(code);
	}
}

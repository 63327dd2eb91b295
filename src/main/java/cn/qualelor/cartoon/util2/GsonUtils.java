/*
 * Wraps Gson deserialization into BaseBean envelopes and lists. The generic target type is built
 * at run time with ParameterizedTypeImpl, since a Class<T> alone carries no type arguments. Each
 * method catches any exception and returns null, so callers check for null rather than catch.
 */
package cn.qualelor.cartoon.util2;

import cn.qualelor.cartoon.qcbean.BaseBean;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

public class GsonUtils {

	/**
	 * 将json字符串转为带有List的BaseBean
	 * 
	 * @param json
	 *            json字符串
	 * @param cls
	 *            BaseBean中List中的类
	 * @return 如果转换成功，返回BaseBean；否则返回null
	 */
	public static <T> BaseBean<List<T>> fromJsonToBaseBean(String json,
			Class<T> cls) {
		BaseBean<List<T>> result = null;

		try {
			if (cls != null) {
				// The list type is nested inside BaseBean to give BaseBean<List<T>>; a null cls
				// falls back to a raw BaseBean.
				ParameterizedTypeImpl listType = new ParameterizedTypeImpl(
						List.class, new Class[] { cls });
				ParameterizedTypeImpl type = new ParameterizedTypeImpl(
						BaseBean.class, new Type[] { listType });
				result = new Gson().fromJson(json, type);
			} else {
				result = new Gson().fromJson(json, BaseBean.class);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static <T> List<T> fromJsonToList(String json, Class<T> cls) {
		List<T> result = null;

		try {
			// A null cls returns null without parsing.
			if (cls != null) {
				ParameterizedTypeImpl listType = new ParameterizedTypeImpl(
						List.class, new Class[] { cls });

				result = new Gson().fromJson(json, listType);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 将Json字符串转为BaseBean
	 * 
	 * @param json
	 *            json字符串
	 * @param cls
	 *            BaseBean的泛型类
	 * @return 如果转换成功，返回BaseBean；否则返回null
	 */
	public static <T> BaseBean<T> fromJsonToBean(String json, Class<T> cls) {
		BaseBean<T> result = null;

		// Failures here are swallowed without printing a stack trace, unlike the sibling methods.
		try {
			if (cls != null) {
				ParameterizedTypeImpl type = new ParameterizedTypeImpl(
						BaseBean.class, new Class[] { cls });
				result = new Gson().fromJson(json, type);
			} else {
				result = new Gson().fromJson(json, BaseBean.class);
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 将json字符串转为QcBaseBean
	 * 
	 * @param json
	 * @param cls
	 * @return 如果转换成功，返回BaseBean；否则返回null
	 */
	public static <T> cn.qualelor.cartoon.qcbean.BaseBean<T> fromJsonToQcBean(
			String json, Class<T> cls) {
		cn.qualelor.cartoon.qcbean.BaseBean<T> result = null;

		try {
			if (cls != null) {
				// Builds the same envelope type as fromJsonToBean, because the imported BaseBean
				// is this same qcbean class; only the error logging differs.
				ParameterizedTypeImpl type = new ParameterizedTypeImpl(
						cn.qualelor.cartoon.qcbean.BaseBean.class,
						new Class[] { cls });
				result = new Gson().fromJson(json, type);
			} else {
				result = new Gson().fromJson(json,
						cn.qualelor.cartoon.qcbean.BaseBean.class);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static <T> T  fromJson(String json, Class<T> cls) {
		T result = null;

		try {
			if (cls != null) {
				// The type handed to Gson has cls as its raw type and cls again as its single
				// argument. A null cls returns null.
				ParameterizedTypeImpl type = new ParameterizedTypeImpl(
						cls, new Class[] { cls });
				result =  new Gson().fromJson(json, type);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}

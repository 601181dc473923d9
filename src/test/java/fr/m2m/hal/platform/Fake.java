package fr.m2m.hal.platform;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Settings data as a host hands them in: each getter answers from name/value pairs, a Function answering a one-argument getter. */
final class Fake {
	@SuppressWarnings("unchecked")
	static <T> T of(Class<T> type, Object... nameValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2)
			map.put((String) nameValues[i], nameValues[i + 1]);
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Object value = map.get(method.getName());
			return args != null && value instanceof Function ? ((Function<Object, Object>) value).apply(args[0]) : value;
		});
	}

	static Function<Object, Object> f(Function<Object, Object> f) {
		return f;
	}
}

// Stand-in for the capture properties helper: typed reads of KEY=value lines keyed by enum constant names.
package fr.m2m.capture.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertiesHelper {

	private final Properties properties = new Properties();

	public void load(InputStream is) {
		try (InputStream in = is) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String get(Enum<?> key) {
		String value = properties.getProperty(key.name());
		if (value == null) {
			throw new IllegalArgumentException("Missing property " + key.name());
		}
		return value.trim();
	}

	public int getInt(Enum<?> key) {
		return Integer.parseInt(get(key));
	}

	public double getDouble(Enum<?> key) {
		return Double.parseDouble(get(key));
	}

	public List<Integer> getIntList(Enum<?> key) {
		List<Integer> list = new ArrayList<>();
		for (String item : get(key).split(",")) {
			list.add(Integer.parseInt(item.trim()));
		}
		return list;
	}
}

// Stand-in for the capture properties helper: typed reads of KEY=value lines keyed by enum constant names.
package fr.m2m.capture.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertiesHelper {

	private final Properties properties = new Properties();

	/** Reads then closes the stream. */
	public void load(InputStream is) throws IOException {
		try (InputStream in = is) {
			properties.load(in);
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

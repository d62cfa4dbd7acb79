// Stand-in for the Bukkit API: a plug-in's config.yml, read over the defaults of the jar's config.yml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> defaults;
    private final Map<String, Object> values;
    private final Options options = new Options();

    public FileConfiguration(InputStream defaults, File file) {
        try {
            this.defaults = asMap(defaults == null ? null : new Yaml().load(defaults));
            this.values = asMap(file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object loaded) {
        return loaded instanceof Map ? (Map<String, Object>) loaded : new HashMap<>();
    }

    public Options options() {
        return options;
    }

    /**
     * Only top-level keys are looked up, and a dotted path is not split into sections, unlike
     * Bukkit.
     */
    private Object get(String path) {
        return values.containsKey(path) ? values.get(path) : defaults.get(path);
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    /** A new mutable list of the values under path, empty when there are none. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> loaded) {
            for (Object value : loaded) {
                // Every element becomes text, including maps and null as "null"; Bukkit keeps only
                // strings and primitive wrappers.
                list.add(String.valueOf(value));
            }
        }
        return list;
    }

    /** Writes the values, over the defaults when copyDefaults is set, creating the folder. */
    public void save(File file) throws IOException {
        Map<String, Object> saved = new LinkedHashMap<>();
        if (options.copyDefaults) {
            saved.putAll(defaults);
        }
        saved.putAll(values);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml().dump(saved));
    }

    public static class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }
}

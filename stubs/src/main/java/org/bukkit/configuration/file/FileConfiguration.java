// Stands in for Bukkit's YAML FileConfiguration: dotted paths over a YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final File file; private final Map<String, Object> root;

    public FileConfiguration(File file) throws IOException {
        this.file = file;
        try (Reader reader = new FileReader(file)) { Map<String, Object> values = new Yaml().load(reader); root = values == null ? new LinkedHashMap<>() : values; }
    }

    private Object get(String path) { Object node = root; for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null; return node; }
    public String getString(String path, String def) { Object value = get(path); return value == null ? def : String.valueOf(value); }
    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number number ? number.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    /**
     * Every element becomes text, a null one as "null"; Bukkit keeps only strings and primitive
     * wrappers.
     */
    public List<String> getStringList(String path) { return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(); }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\."); Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        // A null value is kept as a null entry; Bukkit's set removes the key instead.
        node.put(keys[keys.length - 1], value);
    }

    public void save() throws IOException { DumperOptions options = new DumperOptions(); options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK); Files.writeString(file.toPath(), new Yaml(options).dump(root)); }
}

/*
 * Keeps each player's language code in an in-memory concurrent map that is filled once from
 * player_languages.txt in the data folder when the store is built. Lookups read only the map,
 * while setLanguageCode, importAll and shutdown each rewrite the whole file from the map. Lines
 * have the form uuid=code, and lines that are blank or start with # are ignored on load.
 */
package org.braretec.autolang.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Simple file-based storage for player language preferences.
 * 
 * Uses a simple key=value format:
 * uuid1=en
 * uuid2=es
 */
public class YamlPlayerLanguageStore implements PlayerLanguageStore {
    private final Path dataFile;
    private final Logger logger;
    private final Map<UUID, String> cache = new ConcurrentHashMap<>();

    public YamlPlayerLanguageStore(Path dataFolder, Logger logger) {
        this.dataFile = dataFolder.resolve("player_languages.txt");
        this.logger = logger;
        // Loading runs in the constructor, so a new store already holds the file's entries; a
        // missing file leaves the map empty.
        load();
    }

    private void load() {
        if (!Files.exists(dataFile)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(dataFile)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                // Limit 2 keeps any later '=' in the code, so "id=a=b" stores "a=b"; a line
                // without '=' is skipped, and a repeated UUID keeps its last value.
                String[] parts = line.split("=", 2);
                if (parts.length == 2) {
                    try {
                        UUID uuid = UUID.fromString(parts[0].trim());
                        String code = parts[1].trim();
                        cache.put(uuid, code);
                    } catch (IllegalArgumentException e) {
                        // Skip invalid UUIDs
                    }
                }
            }
        } catch (IOException e) {
            // Entries read before an I/O error stay in the map.
            logger.error("Failed to load player languages from file", e);
        }
    }

    /**
     * Synchronized so two writers never interleave; the file is truncated and rewritten from the
     * map each time, with # header lines that load skips.
     */
    private synchronized void save() {
        try {
            Files.createDirectories(dataFile.getParent());

            try (BufferedWriter writer = Files.newBufferedWriter(dataFile)) {
                writer.write("# AutoLang Player Language Preferences\n");
                writer.write("# Format: uuid=language_code\n");

                for (Map.Entry<UUID, String> entry : cache.entrySet()) {
                    writer.write(entry.getKey().toString() + "=" + entry.getValue() + "\n");
                }
            }
        } catch (IOException e) {
            logger.error("Failed to save player languages to file", e);
        }
    }

    @Override
    public Optional<String> getLanguageCode(UUID uuid) {
        return Optional.ofNullable(cache.get(uuid));
    }

    @Override
    public void setLanguageCode(UUID uuid, String languageCode) {
        cache.put(uuid, languageCode);
        save();
    }

    @Override
    public boolean hasLanguage(UUID uuid) {
        return cache.containsKey(uuid);
    }

    @Override
    public Map<UUID, String> getAll() {
        // A copy, so callers cannot change the map through the result.
        return new HashMap<>(cache);
    }

    @Override
    public void importAll(Map<UUID, String> data) {
        cache.putAll(data);
        save();
    }

    @Override
    public void shutdown() {
        save();
    }
}

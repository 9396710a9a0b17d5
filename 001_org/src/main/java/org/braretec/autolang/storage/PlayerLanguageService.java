package org.braretec.autolang.storage;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;

/**
 * Service for managing player language preferences and caching.
 */
public class PlayerLanguageService {
    private final ConfigManager config;
    private final PlayerLanguageStore store;
    private final Path dataFolder;
    /**
     * Messages counted per player since the last reset. The map lives only in memory, so counts
     * start from zero whenever a new service is built.
     */
    private final Map<UUID, Integer> messageCounters = new ConcurrentHashMap<>();

    public PlayerLanguageService(
            ConfigManager config,
            PlayerLanguageStore store,
            Path dataFolder
    ) {
        this.config = config;
        this.store = store;
        this.dataFolder = dataFolder;
    }

    /**
     * Get the language for a player, or empty if not set.
     *
     * @param uuid the player's UUID
     * @return the language, or empty
     */
    public Optional<Language> getLanguage(UUID uuid) {
        Optional<String> code = store.getLanguageCode(uuid);
        // A stored code that the config no longer knows still yields a Language, built with the
        // code as both arguments, so a saved preference is not dropped here.
        return code.flatMap(c -> 
                Optional.ofNullable(config.getLanguageByCode(c))
                        .or(() -> Optional.of(new Language(c, c)))
        );
    }

    /**
     * Set the language for a player.
     *
     * @param uuid the player's UUID
     * @param language the language to set
     */
    public void setLanguage(UUID uuid, Language language) {
        // A null language is ignored: nothing is stored and the detection counter is kept.
        if (language == null) {
            return;
        }
        store.setLanguageCode(uuid, language.getCode());
        // Once a language is set, detection counting starts again from zero.
        resetDetectionCounter(uuid);
    }

    /**
     * Check if a player has a language preference.
     *
     * @param uuid the player's UUID
     * @return true if set
     */
    public boolean hasLanguage(UUID uuid) {
        return store.hasLanguage(uuid);
    }

    /**
     * Get the default language.
     *
     * @return the default language from config
     */
    public Language getDefaultLanguage() {
        return config.getDefaultLanguage();
    }

    /**
     * Check if autodetection should be attempted for this player.
     * Increments the message counter internally.
     *
     * @param uuid the player's UUID
     * @return true if min messages threshold has been reached
     */
    public boolean shouldAttemptDetection(UUID uuid) {
        // When autodetect is off, the counter is left untouched.
        if (!config.isAutodetectEnabled()) {
            return false;
        }

        // merge is atomic on ConcurrentHashMap, so concurrent messages from one player each count
        // once. Example: with a minimum of 3, the third call returns true, and so does every later
        // call until a reset.
        int count = messageCounters.merge(uuid, 1, Integer::sum);
        return count >= config.getMinMessagesBeforeDetect();
    }

    /**
     * Reset the detection counter for a player.
     *
     * @param uuid the player's UUID
     */
    public void resetDetectionCounter(UUID uuid) {
        messageCounters.remove(uuid);
    }

    /**
     * Export all stored player language data.
     *
     * @return Map of UUID -> language code
     */
    public Map<UUID, String> exportAll() {
        return store.getAll();
    }

    /**
     * Import player language data.
     *
     * @param data Map of UUID -> language code to import
     */
    public void importAll(Map<UUID, String> data) {
        store.importAll(data);
    }

    /**
     * Get the data folder.
     *
     * @return the data folder path
     */
    public Path getDataFolder() {
        return dataFolder;
    }

    /**
     * Shutdown the storage backend.
     */
    public void shutdown() {
        store.shutdown();
    }

    /**
     * Try to resolve a client locale string (e.g. "en_US") to a {@link Language}
     * that exists in the plugin config.
     *
     * Resolution tries:
     * 1) exact match (lowercased)
     * 2) base language (before '-' or '_')
     * 3) swap '_' <-> '-' and try again
     *
     * @param localeString raw locale string from client (can be null)
     * @return resolved language or empty
     */
    public Optional<Language> resolveFromLocale(String localeString) {
        if (localeString == null || localeString.isEmpty()) {
            return Optional.empty();
        }

        try {
            // ROOT keeps lowercasing independent of the server's default locale.
            String lower = localeString.toLowerCase(Locale.ROOT);

            // 1) exact match in config
            if (config.isLanguageSupported(lower)) {
                return Optional.ofNullable(config.getLanguageByCode(lower));
            }

            // 2) base language (part before separators _ or -)
            String[] parts = lower.split("[_-]");
            // For input made only of separators, such as "_", split returns an empty array; the
            // index error is caught below and the result is empty.
            String base = parts[0];
            // Example: "en_US" tries "en_us", then "en", then "en-us", then "en_us" again.
            if (config.isLanguageSupported(base)) {
                return Optional.ofNullable(config.getLanguageByCode(base));
            }

            // 3) swap separators and try
            String alt = lower.replace('_', '-');
            if (config.isLanguageSupported(alt)) {
                return Optional.ofNullable(config.getLanguageByCode(alt));
            }

            alt = lower.replace('-', '_');
            if (config.isLanguageSupported(alt)) {
                return Optional.ofNullable(config.getLanguageByCode(alt));
            }

        } catch (Throwable t) {
            // Any failure resolves to empty.
        }

        // nothing resolved
        return Optional.empty();
    }
}

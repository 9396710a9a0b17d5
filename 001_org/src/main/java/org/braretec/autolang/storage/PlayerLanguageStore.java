package org.braretec.autolang.storage;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Interface for storing player language preferences.
 */
public interface PlayerLanguageStore {
    /**
     * Get the language code for a player.
     *
     * @param uuid the player's UUID
     * @return the language code or empty if not set
     */
    Optional<String> getLanguageCode(UUID uuid);

    /**
     * Set the language code for a player.
     *
     * @param uuid the player's UUID
     * @param languageCode the language code (e.g., "en", "es")
     */
    void setLanguageCode(UUID uuid, String languageCode);

    /**
     * Check if a player has a language preference stored.
     *
     * @param uuid the player's UUID
     * @return true if a language preference exists
     */
    boolean hasLanguage(UUID uuid);

    /**
     * Get all stored player language preferences.
     * Returns a map of UUID -> language code for export/backup.
     *
     * @return Map of UUID to language code
     */
    Map<UUID, String> getAll();

    /**
     * Import player language preferences.
     * Useful for loading previously exported data.
     *
     * @param data Map of UUID to language code to import
     */
    void importAll(Map<UUID, String> data);

    /**
     * Shutdown the store and release resources.
     */
    void shutdown();
}

/*
 * Stores each player's language code by UUID in one SQLite table, through a single JDBC connection
 * opened in the constructor and held until shutdown. Reads and writes turn a SQLException into a
 * log entry, so callers get an empty Optional, an empty or partial map, or a skipped write instead
 * of an exception. Single saves and bulk imports share the same upsert statement. Every method
 * that touches the connection is synchronized on the store, and hasLanguage takes that lock
 * through getLanguageCode.
 */
package org.braretec.autolang.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * SQLite storage for player language preferences, one row per player. Every call reads or writes
 * the database file, so a new store on the same file finds what an earlier one stored.
 */
public class SQLitePlayerLanguageStore implements PlayerLanguageStore {
    private final Logger logger;
    private final Connection connection;

    public SQLitePlayerLanguageStore(Path dbFile, Logger logger) {
        this.logger = logger;
        try {
            // Creating the parent directories first lets the driver create a new file in a config
            // folder that does not exist yet. CREATE TABLE IF NOT EXISTS keeps an existing table
            // and its rows.
            Files.createDirectories(dbFile.toAbsolutePath().getParent());
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS player_languages ("
                    + "uuid TEXT PRIMARY KEY, language_code TEXT NOT NULL)");
            }
        } catch (IOException | SQLException e) {
            logger.error("Failed to open SQLite database {}", dbFile, e);
            // Construction ends with an IllegalStateException on any failure, because the final
            // connection field cannot be left unset.
            throw new IllegalStateException("Failed to open SQLite database " + dbFile, e);
        }
    }

    @Override
    public synchronized Optional<String> getLanguageCode(UUID uuid) {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT language_code FROM player_languages WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                // A UUID with no row and a failed query both give an empty Optional, so
                // hasLanguage reports false in either case.
                return rs.next() ? Optional.of(rs.getString(1)) : Optional.empty();
            }
        } catch (SQLException e) {
            logger.error("Failed to read player language", e);
            return Optional.empty();
        }
    }

    @Override
    public synchronized void setLanguageCode(UUID uuid, String languageCode) {
        try (PreparedStatement statement = upsert()) {
            statement.setString(1, uuid.toString());
            statement.setString(2, languageCode);
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error("Failed to save player language", e);
        }
    }

    @Override
    public boolean hasLanguage(UUID uuid) {
        return getLanguageCode(uuid).isPresent();
    }

    @Override
    public synchronized Map<UUID, String> getAll() {
        Map<UUID, String> all = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT uuid, language_code FROM player_languages")) {
            while (rs.next()) {
                all.put(UUID.fromString(rs.getString(1)), rs.getString(2));
            }
        } catch (SQLException e) {
            // The map is returned as it stood at the error, so rows read before a failure are
            // still in it.
            logger.error("Failed to read player languages", e);
        }
        return all;
    }

    /**
     * All rows are written in one transaction: either every entry is stored or none is.
     */
    @Override
    public synchronized void importAll(Map<UUID, String> data) {
        try {
            // With auto-commit off, the batched upserts become visible only at commit.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = upsert()) {
                // An empty map runs an empty batch and stores nothing. A UUID that is already
                // stored takes the imported code.
                for (Map.Entry<UUID, String> entry : data.entrySet()) {
                    statement.setString(1, entry.getKey().toString());
                    statement.setString(2, entry.getValue());
                    statement.addBatch();
                }
                statement.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                // Rollback undoes any rows the batch already wrote. The exception is then rethrown
                // to the outer handler, which logs it.
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored in finally, so later single saves commit at once whether
                // the import succeeded or not.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            logger.error("Failed to import player languages", e);
        }
    }

    @Override
    public synchronized void shutdown() {
        try {
            connection.close();
        } catch (SQLException e) {
            logger.error("Failed to close SQLite database", e);
        }
    }

    /**
     * The ON CONFLICT(uuid) clause depends on uuid being the primary key: saving "es" and then
     * "fr" for one player leaves a single row holding "fr".
     */
    private PreparedStatement upsert() throws SQLException {
        return connection.prepareStatement(
            "INSERT INTO player_languages (uuid, language_code) VALUES (?, ?) "
                + "ON CONFLICT(uuid) DO UPDATE SET language_code = excluded.language_code");
    }
}

/*
 * Keeps one process-wide instance that builds and owns the mod's components: config, async
 * executor, player-language storage, language detector, translation engine and translation
 * manager. init creates the instance, records the config directory and calls onEnable. onEnable
 * loads the config and then builds each component in dependency order, picking implementations
 * from config values with fallbacks. shutdown stops the engine, executor and storage service, then
 * clears the instance. The getters expose the built components to the rest of the mod.
 */
package org.braretec.autolang;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.detect.HeuristicDetector;
import org.braretec.autolang.detect.LanguageDetector;
import org.braretec.autolang.detect.LinguaDetector;
import org.braretec.autolang.manager.TranslationManager;
import org.braretec.autolang.storage.PlayerLanguageService;
import org.braretec.autolang.storage.PlayerLanguageStore;
import org.braretec.autolang.storage.SQLitePlayerLanguageStore;
import org.braretec.autolang.storage.YamlPlayerLanguageStore;
import org.braretec.autolang.translate.LibreTranslateEngineAdapter;
import org.braretec.autolang.translate.LocalModelEngineAdapter;
import org.braretec.autolang.translate.RulebookEngine;
import org.braretec.autolang.translate.TranslationEngine;
import org.braretec.autolang.util.AsyncExecutor;
import org.braretec.autolang.util.LRUCache;

/**
 * Main mod class for AutoLang.
 * 
 * This class coordinates all mod components: config, storage, detection, translation, and async execution.
 */
public final class Autolang {
    public static final String MOD_ID = "autolang";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Set by init and cleared by shutdown, so getInstance returns null before the first init and
     * after shutdown.
     */
    private static Autolang INSTANCE;
    
    private ConfigManager configManager;
    private AsyncExecutor asyncExecutor;
    private PlayerLanguageService playerLanguageService;
    private LanguageDetector languageDetector;
    private TranslationEngine translationEngine;
    private TranslationManager translationManager;
    private Path configDir;
    
    public static Autolang getInstance() {
        return INSTANCE;
    }

    /**
     * A second call only logs a warning and keeps the existing instance and its original config
     * directory; the new path is ignored.
     */
    public static void init(Path configDirectory) {
        if (INSTANCE != null) {
            LOGGER.warn("AutoLang already initialized!");
            return;
        }
        // The instance is published before onEnable runs, so getInstance already returns it while
        // components are still being built.
        INSTANCE = new Autolang();
        // configDir must be set before onEnable, which resolves the config file, YAML store and
        // database paths against it.
        INSTANCE.configDir = configDirectory;
        INSTANCE.onEnable();
        LOGGER.info("AutoLang mod initialized");
    }

    /**
     * Does nothing when there is no instance; after it runs, init can build a fresh instance.
     */
    public static void shutdown() {
        if (INSTANCE != null) {
            INSTANCE.onDisable();
            INSTANCE = null;
        }
    }

    /**
     * Order matters here: the config is loaded first because every later step reads it, and the
     * executor is created before the engine because RulebookEngine receives it.
     */
    private void onEnable() {
        // Initialize config manager
        Path configFile = configDir.resolve("autolang.json");
        configManager = new ConfigManager(configFile, LOGGER);
        configManager.load();
        
        // Initialize async executor
        asyncExecutor = new AsyncExecutor(configManager.getMaxTranslationThreads());
        
        // Initialize player language storage (config determines type)
        PlayerLanguageStore store = createStoreFromConfig();
        // The service also receives the config directory alongside the chosen store.
        playerLanguageService = new PlayerLanguageService(configManager, store, configDir);
        
        // Initialize detector
        languageDetector = createDetectorFromConfig();

        // Initialize translation engine
        translationEngine = createEngineFromConfig();

        // Initialize translation manager with all dependencies
        LRUCache<String, String> cache = new LRUCache<>(
            configManager.getCacheSize(), 
            configManager.getCacheTtlSeconds()
        );
        // The cache is built and passed even when caching is disabled; the enabled flag is passed
        // separately.
        translationManager = new TranslationManager(
            LOGGER, asyncExecutor, translationEngine, cache,
            configManager.getTranslationTimeoutMs(),
            configManager.isCacheEnabled()
        );
        
        LOGGER.info("AutoLang enabled. Languages: {}, threads: {}, detector: {}, engine: {}", 
            configManager.getLanguages().size(),
            configManager.getMaxTranslationThreads(),
            languageDetector.getClass().getSimpleName(),
            translationEngine.getClass().getSimpleName());
    }

    /**
     * Stops a LocalModelEngineAdapter first, then the executor, then the storage service; other
     * engine types get no shutdown call here. The null checks skip any component that onEnable did
     * not create.
     */
    private void onDisable() {
        // Shutdown async resources
        if (translationEngine instanceof LocalModelEngineAdapter) {
            ((LocalModelEngineAdapter) translationEngine).shutdown();
        }
        if (asyncExecutor != null) {
            asyncExecutor.shutdown();
        }
        if (playerLanguageService != null) {
            playerLanguageService.shutdown();
        }
        
        LOGGER.info("AutoLang disabled.");
    }

    /**
     * The local model is used only when its flag is on and its command is non-null and non-empty.
     * For example, enabled with an empty command falls through to Rulebook.
     */
    private TranslationEngine createEngineFromConfig() {
        // Priority: LibreTranslate > LocalModel > Rulebook
        
        if (configManager.isLibreTranslateEnabled()) {
            LOGGER.info("Using LibreTranslate engine");
            return new LibreTranslateEngineAdapter(configManager, LOGGER);
        }
        
        if (configManager.isLocalModelEnabled() && 
            configManager.getLocalModelCommand() != null && 
            !configManager.getLocalModelCommand().isEmpty()) {
            LOGGER.info("Using Local Model engine");
            return new LocalModelEngineAdapter(configManager, LOGGER);
        }
        
        // Default fallback
        LOGGER.info("Using Rulebook engine (fallback)");
        // Uses the executor built earlier in onEnable, so this method must run after it.
        return new RulebookEngine(asyncExecutor);
    }

    /**
     * Lingua requires the type "lingua" in any letter case and at least two configured languages.
     * With "Lingua" and one language, or if construction throws anything, the heuristic detector
     * is used instead.
     */
    private LanguageDetector createDetectorFromConfig() {
        String type = configManager.getDetectorType();
        if (type != null && type.equalsIgnoreCase("lingua")) {
            if (configManager.getLanguages().size() >= 2) {
                try {
                    LOGGER.info("Using Lingua detector with {} languages", configManager.getLanguages().size());
                    return new LinguaDetector(configManager);
                } catch (Throwable t) {
                    LOGGER.warn("Failed to initialize Lingua detector, falling back to Heuristic: {}", t.getMessage());
                }
            } else {
                LOGGER.warn("Lingua detector requires at least 2 languages; falling back to Heuristic");
            }
        }
        LOGGER.info("Using Heuristic detector");
        return new HeuristicDetector(configManager);
    }

    /**
     * Any other storage type, including null, selects SQLite, because the literal is the receiver
     * of equalsIgnoreCase.
     */
    private PlayerLanguageStore createStoreFromConfig() {
        String type = configManager.getStorageType();
        if ("yaml".equalsIgnoreCase(type)) {
            LOGGER.info("Using YAML storage");
            return new YamlPlayerLanguageStore(configDir, LOGGER);
        }
        LOGGER.info("Using SQLite storage");
        // Just give it the full path to the database file
        Path sqlitePath = configDir.resolve("languages.db");
        LOGGER.info("SQLite database path: {}", sqlitePath.toAbsolutePath());
        LOGGER.info("Config directory: {}", configDir.toAbsolutePath());
        return new SQLitePlayerLanguageStore(sqlitePath, LOGGER);
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public AsyncExecutor getAsyncExecutor() {
        return asyncExecutor;
    }

    public PlayerLanguageService getPlayerLanguageService() {
        return playerLanguageService;
    }

    public LanguageDetector getLanguageDetector() {
        return languageDetector;
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    public Path getConfigDir() {
        return configDir;
    }

    /**
     * Returns the shared static logger, which is named after MOD_ID.
     */
    public Logger getLogger() {
        return LOGGER;
    }
}

/*
 * Tests LocalModelEngineAdapter by writing a shell script as the configured command and
 * translating "good morning" from en to es with it. The script's standard output is the result, a
 * non-zero exit gives back the source, and a process that keeps running is cut off with an
 * exception.
 */
package org.braretec.autolang.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalModelEngineAdapterTest {
    private static final Logger LOG = LoggerFactory.getLogger("test");

    @TempDir
    Path dir;

    private String translateWith(String script) throws Exception {
        Path command = Files.createTempFile(dir, "model", ".sh");
        Files.writeString(command, "#!/bin/sh\n" + script + "\n");
        // The script is started directly through its #! line, so it must be executable.
        command.toFile().setExecutable(true);
        Path file = dir.resolve("autolang.json");
        Files.writeString(file, "{\"local-model\": {\"enabled\": true, \"command\": \"" + command + "\"}}");
        ConfigManager config = new ConfigManager(file, LOG);
        config.load();
        return new LocalModelEngineAdapter(config, LOG).translate("good morning", new Language("en", "English"), new Language("es", "Spanish"));
    }

    @Test
    void passesTheArgumentsAndGivesTheOutputOrTheOriginalOnAFailedExit() throws Exception {
        // $# is 6, so the arguments go as --from, --to and --text pairs, with the text as one
        // argument despite its space.
        assertEquals("6 [--from] [en] [--to] [es] [--text] [good morning]", translateWith("printf '%s' \"$#\"; printf ' [%s]' \"$@\""));
        assertEquals("good morning", translateWith("echo broken; exit 3"));
    }

    @Test
    void aProcessThatStallsWithItsOutputOpenTimesOut() {
        Exception e = assertThrows(Exception.class, () -> translateWith("echo partial; exec sleep 30"));
        assertEquals("Local model process timeout", e.getMessage());
    }
}

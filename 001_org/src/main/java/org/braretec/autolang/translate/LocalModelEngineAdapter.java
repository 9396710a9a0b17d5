package org.braretec.autolang.translate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.braretec.autolang.config.ConfigManager;
import org.braretec.autolang.locale.Language;

/**
 * Local model driver.
 * 
 * Invokes a configured external process to perform translation.
 */
public class LocalModelEngineAdapter implements TranslationEngine {
    private final ConfigManager config;
    private final Logger logger;

    public LocalModelEngineAdapter(ConfigManager config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    @Override
    public String translate(String sourceText, Language from, Language to) throws Exception {
        if (sourceText == null || sourceText.isEmpty()) {
            return sourceText;
        }

        String command = config.getLocalModelCommand();
        if (command == null || command.isEmpty()) {
            throw new IllegalStateException("Local model command not configured");
        }

        // Each argument is a separate list item, so the text reaches the process as one argument
        // and is not split on spaces.
        List<String> cmdList = new ArrayList<>();
        cmdList.add(command);
        cmdList.add("--from");
        cmdList.add(from.getCode());
        cmdList.add("--to");
        cmdList.add(to.getCode());
        cmdList.add("--text");
        cmdList.add(sourceText);

        ProcessBuilder pb = new ProcessBuilder(cmdList);
        // stderr is merged into stdout, so error text is part of the output and of the result on
        // exit code 0.
        pb.redirectErrorStream(true);

        Process process = pb.start();

        // Output is read to end of stream in the platform default charset, on a thread of its own,
        // so a process that stalls without closing its output still meets the timeout below.
        FutureTask<String> outputReader = new FutureTask<>(() -> {
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            return output.toString();
        });
        new Thread(outputReader).start();

        // The 5-second wait starts as soon as the process has started.
        boolean finished = process.waitFor(5, TimeUnit.SECONDS);
        if (!finished) {
            process.destroyForcibly();
            throw new Exception("Local model process timeout");
        }
        String output = outputReader.get();

        // A non-zero exit returns the original text. Only a start failure or a timeout throws.
        if (process.exitValue() != 0) {
            logger.warn("Local model exited with code {}: {}", process.exitValue(), output);
            return sourceText;  // Fallback to original
        }

        String result = output.trim();
        // Empty or blank output falls back to the original text.
        return result.isEmpty() ? sourceText : result;
    }

    /**
     * Shutdown local model engine.
     */
    public void shutdown() {}
}

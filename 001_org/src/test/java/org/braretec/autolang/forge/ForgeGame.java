package org.braretec.autolang.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.braretec.autolang.Autolang;

/**
 * Plays the game's part in the Forge tests. The mod is built once, as Forge builds it, on the
 * client side so that client setup is wired; each start posts the setup events on a new config.
 */
final class ForgeGame {
    static final MinecraftServer SERVER = new MinecraftServer();

    static {
        FMLEnvironment.dist = Dist.CLIENT;
        new AutolangForge();
    }

    /** Languages en, es and fr, the rulebook engine and the heuristic detector, plus extra keys. */
    static String config(String extra) {
        return """
            {"languages": [{"code": "en", "name": "English"}, {"code": "es", "name": "Spanish"},
                           {"code": "fr", "name": "French"}],
             "libretranslate": {"enabled": false}, "detector": {"type": "heuristic"}%s}
            """.formatted(extra);
    }

    static CommandDispatcher<CommandSourceStack> start(Path gameDir, String config) throws IOException {
        FMLPaths.loadAbsolutePaths(gameDir);
        Path dir = gameDir.resolve("config/autolang");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("autolang.json"), config);
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /**
     * Starts with a local model that answers after a second, then reloads the config with a 200 ms
     * timeout: the handlers wait that long, while the manager built at start keeps 3000.
     */
    static void startWithSlowModel(Path gameDir) throws Exception {
        Path model = gameDir.resolve("slow.sh");
        Files.writeString(model, "#!/bin/sh\nsleep 1\necho \"late $6\"\n");
        model.toFile().setExecutable(true);
        String localModel = ", \"local-model\": {\"enabled\": true, \"command\": \"" + model + "\"}, \"translation-timeout-ms\": ";
        CommandDispatcher<CommandSourceStack> dispatcher = start(gameDir, config(localModel + 3000));
        Files.writeString(gameDir.resolve("config/autolang/autolang.json"), config(localModel + 200));
        assertEquals(1, dispatcher.execute("lang reload", new CommandSourceStack(null, 4)));
    }

    /** Stops the mod and empties the player list between tests. */
    static void stop() {
        Autolang.shutdown();
        SERVER.m_6846_().m_11314_().clear();
    }

    static ServerPlayer join(String name, String locale) {
        ServerPlayer player = new ServerPlayer(SERVER, name, UUID.nameUUIDFromBytes(name.getBytes()), locale);
        SERVER.m_6846_().m_11314_().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Waits up to five seconds for a line containing text. */
    static void await(List<String> lines, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (lines.stream().anyMatch(line -> line.contains(text))) {
                return;
            }
        }
        fail("No line containing \"" + text + "\" in " + lines);
    }
}

package org.braretec.autolang.forge;

import static org.braretec.autolang.forge.ForgeGame.await;
import static org.braretec.autolang.forge.ForgeGame.config;
import static org.braretec.autolang.forge.ForgeGame.join;
import static org.braretec.autolang.forge.ForgeGame.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeChatHandlerTest {
    @TempDir
    Path gameDir;

    @AfterEach
    void stop() {
        ForgeGame.stop();
    }

    @Test
    void everyRecipientGetsTheOriginalLineWhenTheTranslationTimesOut() throws Exception {
        Path model = gameDir.resolve("slow.sh");
        Files.writeString(model, "#!/bin/sh\nsleep 1\necho \"late $6\"\n");
        model.toFile().setExecutable(true);
        String localModel = ", \"local-model\": {\"enabled\": true, \"command\": \"" + model + "\"}, \"translation-timeout-ms\": ";
        CommandDispatcher<CommandSourceStack> dispatcher = start(gameDir, config(localModel + 3000));
        Files.writeString(gameDir.resolve("config/autolang/autolang.json"), config(localModel + 200));
        assertEquals(1, dispatcher.execute("lang reload", new CommandSourceStack(null, 4)));

        ServerPlayer alice = join("Alice", "en_us");
        ServerPlayer bob = join("Bob", "es_es");
        assertTrue(MinecraftForge.EVENT_BUS.post(new ServerChatEvent(alice, Component.m_237113_("hello"))));
        await(alice.received, "<Alice> hello");
        await(bob.received, "<Alice> hello");
    }
}

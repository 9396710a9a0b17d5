/*
 * Checks the server chat handler when translation is too slow. With ForgeGame's slow model and a
 * 200 ms handler timeout, the line for the Spanish recipient cannot be translated in time.
 */
package org.braretec.autolang.forge;

import static org.braretec.autolang.forge.ForgeGame.await;
import static org.braretec.autolang.forge.ForgeGame.join;
import static org.braretec.autolang.forge.ForgeGame.startWithSlowModel;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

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
        startWithSlowModel(gameDir);
        ServerPlayer alice = join("Alice", "en_us");
        ServerPlayer bob = join("Bob", "es_es");
        // The event is still cancelled, and both the sender and the es_es player receive the
        // original "hello" rather than nothing.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ServerChatEvent(alice, Component.m_237113_("hello"))));
        await(alice.received, "<Alice> hello");
        await(bob.received, "<Alice> hello");
    }
}

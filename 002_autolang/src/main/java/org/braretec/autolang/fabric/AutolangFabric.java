/*
 * Sets up the mod when Fabric starts. Autolang.init gets an "autolang" directory under the
 * loader's config directory before any handler is registered. After that, the chat, join and
 * command handlers are hooked in.
 */
package org.braretec.autolang.fabric;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.fabric.command.FabricLanguageCommand;
import org.braretec.autolang.fabric.event.FabricChatHandler;
import org.braretec.autolang.fabric.event.FabricPlayerJoinHandler;

public class AutolangFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("autolang");
        Autolang.init(configDir);
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(new FabricChatHandler());
        FabricPlayerJoinHandler.register();
        // Runs each time commands are registered, not once here.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            FabricLanguageCommand.register(dispatcher);
        });
    }
}

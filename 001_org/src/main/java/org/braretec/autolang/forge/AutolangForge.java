/*
 * Forge entry point that connects the mod to the mod-loading and game event buses. The constructor
 * registers a common-setup listener, which initializes the shared Autolang code with an autolang
 * folder under the Forge config directory. It also registers a client-setup listener, but only on
 * client installs. Chat, player-join and command-registration handling is registered on the Forge
 * event bus.
 */
package org.braretec.autolang.forge;

import dev.architectury.platform.forge.EventBuses;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.braretec.autolang.Autolang;
import org.braretec.autolang.forge.client.AutolangForgeClient;
import org.braretec.autolang.forge.command.ForgeLanguageCommand;
import org.braretec.autolang.forge.event.ForgeChatHandler;
import org.braretec.autolang.forge.event.ForgePlayerJoinHandler;

@Mod("autolang")
public class AutolangForge {
    public AutolangForge() {
        // Register the mod event bus with Architectury
        EventBuses.registerModEventBus("autolang", FMLJavaModLoadingContext.get().getModEventBus());
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::commonSetup);
        
        // Because this listener is added only on the client distribution, dedicated servers never
        // call AutolangForgeClient.init.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            FMLJavaModLoadingContext.get().getModEventBus().addListener(this::clientSetup);
        }
        
        // Chat, player join and command registration events are posted on Forge's event bus
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new ForgeChatHandler());
        MinecraftForge.EVENT_BUS.register(new ForgePlayerJoinHandler());
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("autolang");
        Autolang.init(configDir);
    }
    
    private void clientSetup(FMLClientSetupEvent event) {
        AutolangForgeClient.init();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        ForgeLanguageCommand.register(event.getDispatcher());
    }
}

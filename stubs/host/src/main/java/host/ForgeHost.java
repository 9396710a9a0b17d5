// Stand-in for the game's dedicated server or client under Forge: builds the @Mod class of each Forge mod jar in <game folder>/mods and drives it from standard input.
package host;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public class ForgeHost extends Host<ServerPlayer, CommandSourceStack> {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;";
    private final MinecraftServer server = new MinecraftServer();
    private Minecraft client;

    private ForgeHost(String[] args) {
        super(args);
    }

    public static void main(String[] args) throws Exception {
        new ForgeHost(args).run();
    }

    @Override
    protected boolean isMod(JarFile jar) {
        return jar.getEntry("META-INF/mods.toml") != null;
    }

    @Override
    protected void start(List<JarFile> jars, ClassLoader loader) throws Exception {
        FMLEnvironment.dist = clientLocale != null ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLPaths.loadAbsolutePaths(gameDir);
        if (clientLocale != null) {
            client = new Minecraft(clientLocale, clientName);
        }
        for (JarFile jar : jars) {
            String toml = new String(jar.getInputStream(jar.getEntry("META-INF/mods.toml")).readAllBytes(), StandardCharsets.UTF_8);
            // Each [[mods]] table declares one mod; [[dependencies.…]] tables name others.
            for (String table : toml.split("\\[\\[")) {
                // Only a double-quoted modId is matched here, unlike a TOML parser, which also
                // reads a single-quoted literal string.
                Matcher id = MOD_ID.matcher(table);
                if (table.startsWith("mods]]") && id.find()) {
                    construct(jar, id.group(1), loader);
                }
            }
        }
        // One bus, shared by all mods, gets the setup events in this stub, unlike Forge, which
        // gives each mod its own mod bus.
        EventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new FMLCommonSetupEvent());
        if (client != null) {
            modBus.post(new FMLClientSetupEvent());
            // The client joins a world only after setup: then it has its local player.
            client.f_91074_ = new Entity(offlineId(clientName));
        } else {
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        }
    }

    /** Only classes whose bytes name the @Mod annotation are loaded, not every class of the jar. */
    private void construct(JarFile jar, String modId, ClassLoader loader) throws Exception {
        for (JarEntry entry : Collections.list(jar.entries())) {
            String name = entry.getName();
            if (name.endsWith(".class") && new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1).contains(MOD_DESCRIPTOR)) {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    type.getConstructor().newInstance();
                    return;
                }
            }
        }
        System.err.println("host: no @Mod(\"" + modId + "\") class in " + jar.getName());
    }

    @Override
    protected ServerPlayer join(String name, UUID id, String locale) {
        ServerPlayer player = new ServerPlayer(server, name, id, locale);
        server.m_6846_().m_11314_().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    @Override
    protected CommandSourceStack source(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(player, permissionLevel);
    }

    @Override
    protected void fail(CommandSourceStack source, String message) {
        source.m_81352_(Component.m_237113_(message));
    }

    @Override
    protected boolean allowChat(ServerPlayer player, String text) {
        return !MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, Component.m_237113_(text)));
    }

    @Override
    protected void send(ServerPlayer player, String line) {
        player.m_213846_(Component.m_237113_(line));
    }

    @Override
    protected void receive(String line) {
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(Component.m_237113_(line));
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            client.f_91065_.m_93076_().m_93785_(event.getMessage());
        }
    }
}

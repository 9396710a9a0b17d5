// Stand-in for the game's dedicated server or client under the Fabric loader: calls the entrypoints that fabric.mod.json names in each mod jar of <game folder>/mods and drives them from standard input.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarFile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

public class FabricHost extends Host<class_3222, class_2168> {
    private final MinecraftServer server = new MinecraftServer();
    private class_310 client;

    private FabricHost(String[] args) {
        super(args);
    }

    public static void main(String[] args) throws Exception {
        new FabricHost(args).run();
    }

    @Override
    protected boolean isMod(JarFile jar) {
        return jar.getEntry("fabric.mod.json") != null;
    }

    /** Every mod's "main" entrypoints run before any "client" one. */
    @Override
    protected void start(List<JarFile> jars, ClassLoader loader) throws Exception {
        FabricLoader.getInstance().setConfigDir(gameDir.resolve("config").toAbsolutePath());
        if (clientLocale != null) {
            client = new class_310(clientLocale, clientName);
        }
        List<String> main = new ArrayList<>();
        List<String> clientSide = new ArrayList<>();
        for (JarFile jar : jars) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(jar.getInputStream(jar.getEntry("fabric.mod.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
            add(entrypoints, "main", main);
            add(entrypoints, "client", clientSide);
        }
        for (String name : main) {
            ((ModInitializer) instantiate(loader, name)).onInitialize();
        }
        if (client != null) {
            for (String name : clientSide) {
                ((ClientModInitializer) instantiate(loader, name)).onInitializeClient();
            }
            // The client joins a world only after setup: then it has its local player.
            client.field_1724 = new class_1297(offlineId(clientName));
        } else {
            // The registry access and environment are null in this stub, unlike the real server,
            // which passes both to each command callback.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        }
    }

    private static void add(JsonObject entrypoints, String kind, List<String> names) {
        if (entrypoints.has(kind)) {
            // Each entrypoint is read here only as a class-name string, unlike Fabric, whose
            // fabric.mod.json also allows an entry as an object with a value and an adapter. Only
            // "main" and "client" are read, so a "server" entrypoint never runs.
            entrypoints.getAsJsonArray(kind).forEach(name -> names.add(name.getAsString()));
        }
    }

    @Override
    protected class_3222 join(String name, UUID id, String locale) {
        class_3222 player = new class_3222(server, name, id, locale);
        server.method_3760().method_14571().add(player);
        // The packet sender is null here, unlike Fabric, which passes one to each join listener.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, null, server);
        return player;
    }

    @Override
    protected class_2168 source(class_3222 player, int permissionLevel) {
        return new class_2168(player, permissionLevel);
    }

    @Override
    protected void fail(class_2168 source, String message) {
        source.method_9213(class_2561.method_43470(message));
    }

    @Override
    protected boolean allowChat(class_3222 player, String text) {
        return ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new class_7471(text), player, new class_2556.class_7602());
    }

    @Override
    protected void send(class_3222 player, String line) {
        player.method_43496(class_2561.method_43470(line));
    }

    /** The line is shown first; GAME comes after a game message is shown. */
    @Override
    protected void receive(String line) {
        class_2561 message = class_2561.method_43470(line);
        client.field_1705.method_1743().method_1812(message);
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, false);
    }
}

// Stand-in for Architectury's EventBuses: remembers each mod's event bus by mod id.
package dev.architectury.platform.forge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.EventBus;

public class EventBuses {
    private static final Map<String, EventBus> BUSES = new ConcurrentHashMap<>();

    public static void registerModEventBus(String modId, EventBus bus) {
        BUSES.put(modId, bus);
    }
}

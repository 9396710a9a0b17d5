// Stand-in for Forge: posted on the mod bus when the mod sets up, on either side.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
}

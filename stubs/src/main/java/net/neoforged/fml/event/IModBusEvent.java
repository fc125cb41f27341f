// Stand-in for FML's IModBusEvent: marks events that belong to the mod bus, never the game bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}

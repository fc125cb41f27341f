// Stand-in for the game's ServerboundCustomPayloadPacket: a mod payload sent by a client.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) {
}

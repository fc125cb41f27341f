/*
 * Screens custom packets in the "aeronautics", "offroad" and "simulated" namespaces. Every
 * `BlockPos` stored in the payload's instance fields is gathered reflectively, and the packet is
 * refused if `CreateClaimProtection` denies the player at any one of them. Packets in other
 * namespaces, or payloads holding no `BlockPos` field, are allowed.
 */
package me.lanralio.factionfriction.compat.aeronautics;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import me.lanralio.factionfriction.compat.create.CreateClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class AeronauticsPayloadProtection {
 private AeronauticsPayloadProtection() {}

 public static boolean allow(ServerPlayer player, CustomPacketPayload payload) {
  String namespace = payload.type().id().getNamespace();
  if (!namespace.equals("aeronautics") && !namespace.equals("offroad") && !namespace.equals("simulated")) return true;

  List<BlockPos> positions = new ArrayList<>();
  collectPositions(payload, positions);
  for (BlockPos pos : positions) {
   if (!CreateClaimProtection.canPlayerUseAt(player, player.level(), pos)) return false;
  }
  return true;
 }

 // Gathers every BlockPos held in an instance field of the payload or its superclasses.
 private static void collectPositions(Object instance, List<BlockPos> out) {
  if (instance == null) return;
  for (Class<?> type = instance.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
   for (Field field : type.getDeclaredFields()) {
    if (Modifier.isStatic(field.getModifiers())) continue;
    // A field that cannot be made accessible or read is skipped, so the scan continues with the
    // rest.
    try {
     field.setAccessible(true);
     Object value = field.get(instance);
     // Only field values that are themselves a `BlockPos` count; positions inside lists, arrays or
     // nested objects are not gathered.
     if (value instanceof BlockPos pos) out.add(pos);
    } catch (ReflectiveOperationException | RuntimeException ignored) {}
   }
  }
 }
}

// Stand-in for the game's Entity: anything with a position, a level, tags and passengers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float xRot, yRot;
    private boolean shiftKeyDown;
    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Component getName() {
        return Component.translatable(type.getDescriptionId());
    }

    /** The name this entity goes by on the scoreboard: a player's name, else its UUID. */
    public String getScoreboardName() {
        return getStringUUID();
    }

    public PlayerTeam getTeam() {
        return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    // ── Position ────────────────────────────────────────────────────────────

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Turns the entity to look with the given pitch (down is positive) and yaw (0 looks south). */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        return position().distanceToSqr(ox, oy, oz);
    }

    public double getEyeY() {
        // A fixed 1.62 for every entity; the game uses each type's and pose's eye height.
        return y + 1.62;
    }

    /**
     * The first non-air block along the look direction within the distance, or a miss. Fluids are
     * looked through unless asked for.
     */
    public HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        BlockPos previous = BlockPos.containing(x, getEyeY(), z);
        // Steps 0.05 blocks and passes through any replaceable block, such as tall grass; the game
        // traces exact outline shapes.
        for (double d = 0; d <= distance; d += 0.05) {
            Vec3 point = new Vec3(x + dx * d, getEyeY() + dy * d, z + dz * d);
            BlockPos pos = BlockPos.containing(point);
            var state = level.getBlockState(pos);
            if (!state.canBeReplaced() || (hitFluids && !state.getFluidState().isEmpty())) return new BlockHitResult(point, faceEntered(previous, pos), pos, false);
            previous = pos;
        }
        Vec3 end = new Vec3(x + dx * distance, getEyeY() + dy * distance, z + dz * distance);
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /** The face of the block at pos that a ray coming from the block at from enters through. */
    private static Direction faceEntered(BlockPos from, BlockPos pos) {
        if (from.getY() != pos.getY()) return from.getY() > pos.getY() ? Direction.UP : Direction.DOWN;
        if (from.getX() != pos.getX()) return from.getX() > pos.getX() ? Direction.EAST : Direction.WEST;
        return from.getZ() > pos.getZ() ? Direction.SOUTH : Direction.NORTH;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    // ── Tags, data, passengers ──────────────────────────────────────────────

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /** NeoForge's per-entity data that mods keep on an entity. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    /** Gets on the vehicle, as its passenger. */
    public boolean startRiding(Entity vehicle) {
        // Only adds to the vehicle's passengers and always succeeds; the game also checks, leaves
        // any old vehicle and records the vehicle.
        vehicle.passengers.add(this);
        return true;
    }

    /** A player right-clicked this entity; most entities do nothing. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}

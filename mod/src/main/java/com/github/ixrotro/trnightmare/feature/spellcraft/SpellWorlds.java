package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.RuleBreakerImmunity;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Minecraft-world reach of spellcraft — three things a spell can do that are not an
 * entity effect and not forced movement: change the weather and the sky, change the ground,
 * and fold up a pocket world to stand in.
 *
 * <ul>
 * <li><b>Worldshaping</b> — {@link #weather} turns the sky of the caster's dimension and
 *     {@link #nightfall} advances the clock in every dimension; {@link #terraform} writes a new
 *     surface over the ground and restores it when it expires.</li>
 * <li><b>{@code trnightmare:spell_realm}</b> — {@link #realm} carries the caster and those
 *     nearby into a small room shaped by the design's shape style, wearing the element's
 *     colours, pulsing its element at whoever is standing inside it, and sending everyone
 *     back where they were when it closes.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellWorlds {
    /** The pocket world. */
    public static final ResourceKey<Level> REALM = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "spell_realm"));

    /** The persistent-data key under which an entity's way home is kept. */
    private static final String RETURN = "trnightmare_realm_return";

    /** Rooms are laid out along +X at this Y. */
    private static final int REALM_Y = 64;
    /** Spacing between rooms, so two at once can never meet. */
    private static final int SLOT_SPACING = 1024;
    private static final int WALL_HEIGHT = 10;

    /** How often a room gives out its element. */
    private static final int PULSE_TICKS = 40;
    /** The power a room's pulse arrives at. */
    private static final float PULSE_POWER = 0.25F;
    /** Upper bound on a terraform radius. */
    private static final int MAX_TERRAFORM_RADIUS = 24;

    /** An open room, keyed by its owner. */
    private static final Map<UUID, Realm> REALMS = new HashMap<>();
    /** The slots of those rooms — a room removes its own the moment it closes. */
    private static final Set<Integer> SLOTS = new HashSet<>();
    /** Ground that has been changed and will one day not be. */
    private static final List<Scar> SCARS = new ArrayList<>();

    /**
     * Server ticks counted since the server started; every scar and room deadline is compared
     * against it, and it goes back to 0 when the server stops.
     */
    private static long clock;

    /** One open room. */
    private static final class Realm {
        final ServerPlayer owner;
        final SpellDesign design;
        final CompiledSpell spell;
        final int slot;
        final int radius;
        final long until;
        /** Everyone carried in, and where they stood before. */
        final Map<UUID, CompoundTag> returns = new LinkedHashMap<>();

        Realm(ServerPlayer owner, SpellDesign design, CompiledSpell spell, int slot, int radius, long until) {
            this.owner = owner;
            this.design = design;
            this.spell = spell;
            this.slot = slot;
            this.radius = radius;
            this.until = until;
        }

        /** The middle of the room, a floor and a little more above it. */
        Vec3 center() {
            // Slot 2 gives a centre of (2048.5, 67, 0.5); every room sits on z = 0, spaced only
            // along X.
            return new Vec3(slot * (double) SLOT_SPACING + 0.5, REALM_Y + 3.0, 0.5);
        }
    }

    /** A stretch of ground that was changed. The block that was made, to spot a scar that was superseded. */
    private record Scar(ServerLevel level, Map<BlockPos, BlockState> changed, BlockState made, long until) {}

    private SpellWorlds() {}

    private static NightmareSpellcraftConfig cfg() {
        return NightmareSpellcraftConfig.get();
    }

    /* ---------- shared palette ---------- */

    /**
     * The block a room's floor and a terraformed patch are made of. One palette per element,
     * shared by both.
     */
    public static Block palette(SpellElement element) {
        // This switch has no default, so a new element will not compile until it is given a block
        // here and in accent.
        return switch (element) {
            case FLAME, HEAT, HOLY_FLAME -> Blocks.MAGMA_BLOCK;
            case BLACK_FLAME -> Blocks.BLACKSTONE;
            case WATER -> Blocks.PRISMARINE;
            case ICE -> Blocks.BLUE_ICE;
            case WIND -> Blocks.CALCITE;
            case EARTH -> Blocks.PODZOL;
            case LIGHTNING, BLACK_LIGHTNING -> Blocks.CUT_COPPER;
            case LIGHT, DISINTEGRATION -> Blocks.QUARTZ_BLOCK;
            case HOLY, STAR, AURA -> Blocks.GILDED_BLACKSTONE;
            case DARKNESS -> Blocks.DEEPSLATE_TILES;
            case CURSE, VOID, BLOOD, SOUL -> Blocks.CRYING_OBSIDIAN;
            case POISON, CORROSION -> Blocks.MYCELIUM;
            case GRAVITY, NUCLEAR -> Blocks.OBSIDIAN;
            case SPACE, SEVERANCE, CHAOS -> Blocks.PURPUR_BLOCK;
            case SOUND -> Blocks.AMETHYST_BLOCK;
            case TIME -> Blocks.OXIDIZED_CUT_COPPER;
        };
    }

    /** The block that trims a room. */
    public static Block accent(SpellElement element) {
        return switch (element) {
            case FLAME, HEAT, HOLY_FLAME -> Blocks.BASALT;
            case BLACK_FLAME -> Blocks.CRYING_OBSIDIAN;
            case WATER -> Blocks.DARK_PRISMARINE;
            case ICE -> Blocks.PACKED_ICE;
            case WIND -> Blocks.WHITE_CONCRETE;
            case EARTH -> Blocks.MOSSY_STONE_BRICKS;
            case LIGHTNING, BLACK_LIGHTNING -> Blocks.WAXED_OXIDIZED_CUT_COPPER;
            case LIGHT, DISINTEGRATION -> Blocks.CHISELED_QUARTZ_BLOCK;
            case HOLY, STAR, AURA -> Blocks.GOLD_BLOCK;
            case DARKNESS -> Blocks.POLISHED_BLACKSTONE_BRICKS;
            case CURSE, VOID, BLOOD, SOUL -> Blocks.NETHER_BRICKS;
            case POISON, CORROSION -> Blocks.SCULK;
            case GRAVITY, NUCLEAR -> Blocks.COPPER_BLOCK;
            case SPACE, SEVERANCE, CHAOS -> Blocks.END_STONE_BRICKS;
            case SOUND -> Blocks.CALCITE;
            case TIME -> Blocks.GOLD_BLOCK;
        };
    }

    /** The block that lights a room. */
    public static Block glow(SpellElement element) {
        return switch (element) {
            case FLAME, HEAT, HOLY_FLAME, BLACK_FLAME, GRAVITY, NUCLEAR -> Blocks.SHROOMLIGHT;
            case DARKNESS, CURSE, VOID, BLOOD, SOUL, POISON, CORROSION -> Blocks.CRYING_OBSIDIAN;
            case SPACE, SEVERANCE, CHAOS, SOUND -> Blocks.END_ROD;
            default -> Blocks.SEA_LANTERN;
        };
    }

    /* ---------- refusals ---------- */

    private static void refuse(LivingEntity caster, String key) {
        // Only players are told, as an action-bar line; other casters are refused silently.
        if (caster instanceof Player player) player.displayClientMessage(Component.translatable(key)
                .withStyle(ChatFormatting.RED), true);
    }

    private static boolean enabled(SpellContext ctx) {
        if (cfg().worldSpells) return true;
        refuse(ctx.caster, "trnightmare.spellcraft.world.disabled");
        return false;
    }

    /* ========== weather ========== */

    /**
     * Set the weather by element: a clear sky, rain, or thunder. Refused where the dimension
     * has no open sky.
     */
    public static void weather(SpellContext ctx) {
        if (!enabled(ctx)) return;
        ServerLevel level = ctx.level;
        // Needs sky light and no ceiling; a dimension missing either has no weather to turn.
        if (!level.dimensionType().hasSkyLight() || level.dimensionType().hasCeiling()) {
            refuse(ctx.caster, "trnightmare.spellcraft.world.no_sky");
            return;
        }
        // Never less than 200 ticks, whatever the config says.
        int ticks = Math.max(200, cfg().worldWeatherTicks);
        switch (ctx.design.element) {
            case LIGHTNING, BLACK_LIGHTNING, DARKNESS, SOUND ->
                    level.setWeatherParameters(0, ticks, true, true);   // thunder, and the lightning with it
            case FLAME, HEAT, HOLY_FLAME, WIND, LIGHT, HOLY, STAR ->
                    level.setWeatherParameters(ticks, 0, false, false); // a clear and burning sky
            default -> level.setWeatherParameters(0, ticks, true, false);
        }
        finish(ctx, SoundEvents.LIGHTNING_BOLT_THUNDER);
    }

    /**
     * Carry the clock to the next day's morning or night, in every dimension. Dark elements
     * bring the night, the rest the morning.
     */
    public static void nightfall(SpellContext ctx) {
        if (!enabled(ctx)) return;
        ServerLevel level = ctx.level;
        if (level.dimensionType().hasFixedTime()) {       // no day to change
            refuse(ctx.caster, "trnightmare.spellcraft.world.no_sky");
            return;
        }
        boolean dusk = switch (ctx.design.element) {
            case BLACK_FLAME, ICE, BLACK_LIGHTNING, STAR, DARKNESS, CURSE, VOID, BLOOD,
                    SOUL, SPACE -> true;
            default -> false;
        };
        long day = level.getDayTime() / 24000L;
        // Always lands strictly after the current time. At day time 30000, day is 1 and the target
        // is 54000 for morning or 66000 for night.
        long target = (day + 1) * 24000L + (dusk ? 18000L : 6000L);
        // The target is set on every level, so all dimensions keep one shared clock.
        for (ServerLevel each : level.getServer().getAllLevels()) each.setDayTime(target);
        finish(ctx, SoundEvents.BEACON_POWER_SELECT);
    }

    /* ========== terraform ========== */

    /**
     * Write a new surface over the ground at the spot the caster looked at. The old blocks are
     * kept, and given back when the scar expires.
     */
    public static void terraform(SpellContext ctx) {
        if (!enabled(ctx)) return;
        ServerLevel level = ctx.level;
        Vec3 aim = SpellExecutor.center(ctx, true);
        BlockPos center = BlockPos.containing(aim);
        // The config bounds the radius from above. A spell radius of 4 asks for 8, and a config of
        // 16 leaves it at 8. The floor of 3 applies only to the spell's share, so a config below 3
        // can shrink it further.
        int radius = Math.min(Math.min(MAX_TERRAFORM_RADIUS, cfg().worldTerraformRadius),
                Math.max(3, Math.round(ctx.spell.radius * 2.0F)));
        BlockState made = palette(ctx.design.element).defaultBlockState();

        Map<BlockPos, BlockState> changed = new HashMap<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only the disc of that radius is touched, not the square around it.
                if (dx * dx + dz * dz > radius * radius) continue;
                BlockPos top = surface(level, center, dx, dz);
                if (top == null) continue;
                BlockState old = level.getBlockState(top);
                // Blocks that already are the palette block are not recorded, so an expired scar
                // never "restores" ground that was that block to begin with.
                if (old.hasBlockEntity() || old.getDestroySpeed(level, top) < 0F || old.isAir()
                        || old.is(made.getBlock())) continue;
                // A false result from the grief hook means the block may not be touched here; it
                // is skipped and not recorded.
                if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
                        .grief(ctx.instance, level, ctx.caster, top.getX(), top.getY(), top.getZ()).isFalse()) continue;
                changed.put(top.immutable(), old);
                // Flag 2 sends the change to clients without updating neighbours.
                level.setBlock(top, made, 2);
            }
        }
        // Nothing is stored and nothing is credited when no block could be changed.
        if (changed.isEmpty()) {
            refuse(ctx.caster, "trnightmare.spellcraft.world.no_ground");
            return;
        }
        SCARS.add(new Scar(level, changed, made, clock + Math.max(200, cfg().worldTerraformTicks)));
        if (ctx.design.type != SpellType.UTILITY) {
            // Non-utility designs also leave a field over the changed ground.
            ctx.spell.radius = radius;
            ctx.spell.duration = Math.max(ctx.spell.duration, 10.0F);
            SpellcraftField.spawn(ctx, aim);
        }
        finish(ctx, SoundEvents.DEEPSLATE_BREAK);
    }

    @Nullable
    private static BlockPos surface(ServerLevel level, BlockPos center, int dx, int dz) {
        int x = center.getX() + dx;
        int z = center.getZ() + dz;
        // The heightmap gives the first free Y above the column, so one less is the top block.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        if (Math.abs(top - center.getY()) > 12) return null;   // not the ground you are standing on
        return new BlockPos(x, top, z);
    }

    private static void finish(SpellContext ctx, SoundEvent sound) {
        Vec3 at = ctx.caster.position();
        // Called only once a world spell has worked; the volume of 3 carries the sound well past
        // the caster.
        ctx.level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, 3.0F, 0.8F);
        SpellExecutor.send(ctx, 2, at, at, 6.0F, 24);
        SpellProgression.landed(ctx);
    }

    /* ========== pocket world ========== */

    /** Whether a living thing owns an open room and is standing in the realm dimension. */
    public static boolean inOwnRealm(LivingEntity entity) {
        Realm realm = REALMS.get(entity.getUUID());
        return realm != null && entity.level().dimension() == REALM;
    }

    /**
     * Fold a room up and carry the caster and whoever is near into it. The room pulses its
     * element at those inside until the time runs out or the owner leaves.
     */
    public static void realm(SpellContext ctx) {
        if (!enabled(ctx)) return;
        if (!(ctx.caster instanceof ServerPlayer owner)) return;
        MinecraftServer server = owner.getServer();
        ServerLevel realmLevel = server == null ? null : server.getLevel(REALM);
        // Refused when the realm dimension is not loaded, when cast from inside the realm, or when
        // the caster already owns an open room.
        if (realmLevel == null || ctx.level == realmLevel || REALMS.containsKey(owner.getUUID())) {
            refuse(owner, "trnightmare.spellcraft.world.realm_busy");
            return;
        }

        int slot;
        // The lowest slot not in use is taken, so slots stay small and one freed by a closed room
        // is reused first.
        for (slot = 0; SLOTS.contains(slot); slot++);
        SLOTS.add(slot);
        // Rooms are never smaller than 8 or shorter than 100 ticks.
        int radius = Math.max(8, cfg().worldRealmRadius);
        Realm realm = new Realm(owner, ctx.design.copy(), ctx.spell.copy(), slot, radius,
                clock + Math.max(100, cfg().worldRealmTicks));
        REALMS.put(owner.getUUID(), realm);
        // REALMS and SLOTS hold the room before anyone is moved, so a tick during the teleports
        // already sees it.
        build(realmLevel, realm);

        // Who is in it: the caster, plus nearby allies — or enemies, for an offensive design.
        boolean aimAtEnemies = ctx.design.type == SpellType.OFFENSIVE;
        List<LivingEntity> caught = new ArrayList<>();
        caught.add(owner);
        // The search box is the caster's bounding box grown by at least 4 blocks.
        double reach = Math.max(4.0F, ctx.spell.radius * 1.5F);
        for (LivingEntity found : ctx.level.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(reach),
                e -> e != owner && e.isAlive() && !e.isSpectator()
                        && capturable(ctx, e, aimAtEnemies))) caught.add(found);

        Vec3 center = realm.center();
        int index = 0;
        for (LivingEntity living : caught) {
            CompoundTag ret = new CompoundTag();
            ret.putString("dimension", living.level().dimension().location().toString());
            ret.putDouble("x", living.getX());
            ret.putDouble("y", living.getY());
            ret.putDouble("z", living.getZ());
            ret.putFloat("yaw", living.getYRot());
            ret.putFloat("pitch", living.getXRot());
            // The way home is kept twice: on the entity, where it outlives a logout or restart for
            // rescue, and on the room, which close walks.
            living.getPersistentData().put(RETURN, ret);
            realm.returns.put(living.getUUID(), ret);
            // The owner stands in the middle; the rest are spread so two bodies are not inside each other.
            double angle = index * 2.39;   // golden angle
            double out = living == owner ? 0.0 : Math.min(5.0, 2.5 + index * 0.4);
            SpawnPointHelper.teleportToAcrossDimensions(living, REALM,
                    center.x + Math.cos(angle) * out, center.y, center.z + Math.sin(angle) * out,
                    living.getYRot(), living.getXRot());
            index++;
        }
        SpellProgression.landed(ctx);
        owner.displayClientMessage(Component.translatable("trnightmare.spellcraft.world.realm_open",
                ctx.design.name).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /** Whether a thing is something a room may carry off. */
    private static boolean capturable(SpellContext ctx, LivingEntity entity, boolean aimAtEnemies) {
        // An offensive design takes only entities that are not friendly; any other design takes
        // only friendly ones.
        if (ctx.friendly(entity) == aimAtEnemies) return false;
        if (entity.getType().is(TensuraEntityTags.NO_FORCED_MOVE)) return false;
        if (RuleBreakerImmunity.active(entity)) return false;
        if (entity instanceof Player player && player.isCreative()) return false;
        return cfg().worldRealmBosses || !entity.getType().is(Tags.EntityTypes.BOSSES);
    }

    // ----- building -----

    private static void build(ServerLevel level, Realm realm) {
        BlockState floor = palette(realm.design.element).defaultBlockState();
        BlockState trim = accent(realm.design.element).defaultBlockState();
        BlockState light = glow(realm.design.element).defaultBlockState();
        BlockState wall = Blocks.BARRIER.defaultBlockState();

        int cx = realm.slot * SLOT_SPACING;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        RealmPlans.build(realm.design.shapeStyle, realm.radius, realm.design.name.hashCode(),
                (x, y, z, kind) -> {
                    BlockState state;
                    // Kind 1 is trim, 2 is light, 3 is a barrier wall; any other kind is floor.
                    switch (kind) {
                        case 1 -> state = trim;
                        case 2 -> state = light;
                        case 3 -> state = wall;
                        default -> state = floor;
                    }
                    BlockState placed = state;
                    // The plan's x and z are offsets from the room's centre column, and its y is
                    // an offset from REALM_Y.
                    level.setBlock(pos.set(cx + x, REALM_Y + y, z), placed, 2);
                });
    }

    /** Take a room down again, clearing every block in its volume. */
    private static void tear(ServerLevel level, Realm realm) {
        int cx = realm.slot * SLOT_SPACING;
        // The area cleared reaches two blocks past the room's radius. Radius 8 clears a disc of
        // radius 10 from 3 below to 26 above REALM_Y.
        int r = realm.radius + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > (r + 1) * (r + 1)) continue;
                for (int y = -3; y <= 26; y++) {
                    // Air is skipped so an empty volume costs only reads.
                    if (!level.getBlockState(pos.set(cx + dx, REALM_Y + y, dz)).isAir()) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    // ----- closing a room -----

    /**
     * Fold a room up and send everyone still in the realm back to where they stood; the rest
     * only lose their stored way home.
     */
    public static void close(UUID ownerId, MinecraftServer server) {
        // The room leaves REALMS first, so a second close for the same owner does nothing.
        Realm realm = REALMS.remove(ownerId);
        if (realm == null) return;
        for (Map.Entry<UUID, CompoundTag> entry : realm.returns.entrySet()) {
            Entity found = find(server, entry.getKey());
            // Only those still in the realm dimension are moved; anyone who has left it keeps
            // their place and just loses the stored tag.
            if (found instanceof LivingEntity living && living.level().dimension() == REALM) {
                sendBack(living, entry.getValue(), server);
            } else if (found != null) {
                found.getPersistentData().remove(RETURN);   // nothing left to return for
            }
        }
        ServerLevel level = server.getLevel(REALM);
        if (level != null) tear(level, realm);
        // The slot is freed only after its blocks are cleared, so a new room never builds over the
        // old one.
        SLOTS.remove(realm.slot);
    }

    private static void sendBack(LivingEntity living, CompoundTag ret, MinecraftServer server) {
        // The tag is dropped before the teleport, so a later login in the realm does not send the
        // entity home a second time.
        living.getPersistentData().remove(RETURN);
        ResourceKey<Level> key = Level.OVERWORLD;
        ResourceLocation id = ResourceLocation.tryParse(ret.getString("dimension"));
        if (id != null) {
            ResourceKey<Level> parsed = ResourceKey.create(Registries.DIMENSION, id);
            // If the stored dimension cannot be read or is not loaded, the overworld is used, at
            // the stored coordinates.
            if (server.getLevel(parsed) != null) key = parsed;   // never send anyone to a dimension that is gone
        }
        SpawnPointHelper.teleportToAcrossDimensions(living, key,
                ret.getDouble("x"), ret.getDouble("y"), ret.getDouble("z"),
                ret.getFloat("yaw"), ret.getFloat("pitch"));
    }

    @Nullable
    private static Entity find(MinecraftServer server, UUID id) {
        // Players are looked up directly; other entities need a search of every level.
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /** Carry a fallen or escaped thing back into its room, and pulse the room's element now and then. */
    private static void tickRealm(MinecraftServer server, ServerLevel level, Realm realm) {
        Vec3 center = realm.center();
        // Only entities in the realm dimension are checked; anyone who has left it is not pulled
        // back.
        for (UUID id : List.copyOf(realm.returns.keySet())) {
            Entity found = level.getEntity(id);
            if (!(found instanceof LivingEntity living)) continue;
            // Anyone more than 3 blocks past the radius, or 3 blocks below the floor level, is put
            // back at the centre. Their fall distance is cleared so the return does not hurt them.
            if (living.position().distanceTo(center) > realm.radius + 3.0 || living.getY() < REALM_Y - 3) {
                living.teleportTo(center.x, center.y, center.z);
                living.resetFallDistance();
            }
        }
        // Pulses follow the global clock, not the room's opening time, so the first may come
        // sooner than 40 ticks in.
        if (clock % PULSE_TICKS != 0) return;
        SpellContext ctx = SpellScrollItem.context(level, realm.owner, realm.design, realm.spell);
        // Without a context there is no pulse this time, but the room stays open.
        if (ctx != null) {
            SpellExecutor.burst(ctx.withPower(PULSE_POWER), center, realm.radius + 2.0F, 1.0F, false);
        }
    }

    /**
     * A player who logs in inside the realm with no open room holding them is sent back to
     * their stored way home, or to the world spawn.
     */
    private static void rescue(ServerPlayer player) {
        if (player.level().dimension() != REALM) return;
        // A player still listed by an open room stays where they are; that room will send them
        // back when it closes.
        for (Realm open : REALMS.values()) if (open.returns.containsKey(player.getUUID())) return;
        MinecraftServer server = player.getServer();
        if (server == null) return;
        CompoundTag ret = player.getPersistentData().getCompound(RETURN);
        if (ret.contains("dimension")) {
            sendBack(player, ret, server);
        } else {
            BlockPos spawn = server.overworld().getSharedSpawnPos();
            SpawnPointHelper.teleportToAcrossDimensions(player, Level.OVERWORLD,
                    spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5,
                    player.getYRot(), player.getXRot());
        }
    }

    /* ========== ticking ========== */

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        clock++;
        MinecraftServer server = event.getServer();
        if (!SCARS.isEmpty()) {
            // Restoring happens once the clock reaches the deadline, and the scar is then dropped
            // whether or not any block was given back.
            SCARS.removeIf(scar -> {
                if (clock < scar.until) return false;
                scar.changed.forEach((pos, old) -> {
                    // Give the floor back only if nothing has made it into something else since.
                    if (scar.level.getBlockState(pos).is(scar.made.getBlock()))
                        scar.level.setBlock(pos, old, 2);
                });
                return true;
            });
        }
        if (REALMS.isEmpty()) return;
        ServerLevel level = server.getLevel(REALM);
        // The loop runs over a copy because close removes from REALMS.
        for (Realm realm : List.copyOf(REALMS.values())) {
            // A room closes when its time is up, when its owner is dead or removed, or when the
            // owner leaves the realm dimension.
            boolean alive = clock < realm.until && realm.owner.isAlive() && !realm.owner.isRemoved()
                    && realm.owner.level().dimension() == REALM;
            if (!alive || level == null) {
                close(realm.owner.getUUID(), server);
                continue;
            }
            tickRealm(server, level, realm);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) rescue(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;
        // The player's own room is closed first, sending everyone it holds back.
        close(player.getUUID(), player.getServer());
        // Someone else's room may be holding this player: drop them from it and send them back.
        for (Realm realm : REALMS.values()) {
            CompoundTag ret = realm.returns.remove(player.getUUID());
            if (ret != null && player.level().dimension() == REALM) {
                sendBack(player, ret, player.getServer());
            }
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A body that has died is not coming home from anywhere.
        player.getPersistentData().remove(RETURN);
        // With the way home dropped from both places, no room will try to carry this player out
        // later.
        for (Realm realm : REALMS.values()) realm.returns.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Close every room and restore every scar before the server stops.
        for (UUID id : List.copyOf(REALMS.keySet())) close(id, event.getServer());
        // Scars are restored here whatever their deadline, using the same check as an expiry.
        for (Scar scar : SCARS) {
            scar.changed.forEach((pos, old) -> {
                if (scar.level.getBlockState(pos).is(scar.made.getBlock())) scar.level.setBlock(pos, old, 2);
            });
        }
        // The static state would otherwise carry into the next server started in the same game
        // session.
        SCARS.clear();
        SLOTS.clear();
        clock = 0;
    }
}

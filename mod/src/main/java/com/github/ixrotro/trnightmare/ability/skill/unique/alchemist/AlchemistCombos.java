package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Combined alchemy methods: each construction remembers where it stood and which method raised it,
 * and a second method cast soon after near it runs a combination from {@link #TABLE} instead.
 */
public final class AlchemistCombos {

    /** Everything a combination needs to know about the construction left by the first cast. */
    public record Link(AlchemyMethod method, long time, Vec3 center, Vec3 facing,
                       @Nullable TransmutationData.Construct construct,
                       @Nullable LivingEntity target, BlockState material, int surface, int span, int top) {

        @Nullable public TransmutationData.Construct construct() { return construct; }

        @Nullable public LivingEntity target() { return target; }
    }

    /** Carries out a confirmed combination; returns whether it was cast. */
    @FunctionalInterface
    public interface Action {
        boolean run(AlchemistCasting.Ctx ctx, Link link);
    }

    /** One pairing: {@code first} then {@code second}, within {@link AlchemistConfig#comboRadius} blocks, inside the combo window. */
    public record Combo(String id, AlchemyMethod first, AlchemyMethod second, boolean fallback, Action action) {

        /** Lang key of its display name ({@code trnightmare.alchemist.combo.<id>}). */
        public String langKey() { return "trnightmare.alchemist.combo." + id; }
    }

    /** A combination armed for the second cast: the recipe and the construction it will consume. */
    public record Match(Combo combo, Link link) {}

    private static final List<Combo> TABLE = new ArrayList<>();

    /** The last construction each player left behind. */
    private static final Map<UUID, Link> LAST = new HashMap<>();

    /** Pending impaling beds waiting for their target to land. */
    private static final List<Watch> WATCHES = new ArrayList<>();

    // ================================================== TABLE

    static {
        // Registration order fixes each combination's index, which is sent with its flourish
        // effect.
        register(new Combo("thorn_rampart", AlchemyMethod.WALL, AlchemyMethod.SPIKE_LINE, true,
                AlchemistCombos::thornRampart));
        register(new Combo("sealed_pit", AlchemyMethod.PIT, AlchemyMethod.CAGE, true,
                AlchemistCombos::sealedPit));
        register(new Combo("impaling_bed", AlchemyMethod.PILLAR_LAUNCH, AlchemyMethod.SPIKE_LINE, true,
                AlchemistCombos::impalingBed));
        register(new Combo("thorned_wall", AlchemyMethod.SPIKE_LINE, AlchemyMethod.WALL, false,
                AlchemistCombos::thornedWall));
    }

    private AlchemistCombos() {}

    // ================================================== PUBLIC

    /** Add a combination; an entry with the same two methods is replaced. */
    public static void register(Combo combo) {
        // The replaced entry is removed and the new one goes to the end, so indices sent to
        // clients shift for every later entry.
        TABLE.removeIf(c -> c.first() == combo.first() && c.second() == combo.second());
        TABLE.add(combo);
    }

    /**
     * This is an unmodifiable snapshot; later registrations do not show up in it.
     */
    public static List<Combo> table() { return List.copyOf(TABLE); }

    /** Position of a combination in the table, sent along with its flourish effect. */
    public static int index(Combo combo) { return Math.max(0, TABLE.indexOf(combo)); }

    /** Remember the player's latest construction as the first half of a combination. */
    public static void record(ServerPlayer player, Link link) {
        // Each player has at most one link; a newer construction overwrites the old one.
        LAST.put(player.getUUID(), link);
    }

    /** Drop a player's pending link. */
    public static void forget(UUID player) { LAST.remove(player); }

    /** Drop every pending link and impaling bed. */
    public static void clearAll() {
        // Both collections are shared across all players and levels.
        LAST.clear();
        WATCHES.clear();
    }

    /** The combination this second cast completes, if any; a link whose window has run out is dropped. */
    @Nullable
    public static Match match(ServerPlayer player, AlchemyMethod second, AlchemistCasting.Aim aim, boolean gate) {
        Link link = LAST.get(player.getUUID());
        if (link == null) return null;
        AlchemistConfig cfg = AlchemistConfig.get();
        // The window is stretched by the casting time of the second spell (gate or chant).
        long window = Math.round(Math.max(0, cfg.comboWindowSeconds) * 20) + Math.max(0, gate ? cfg.gateCastTicks : cfg.chantTicks);
        // A link is dropped only once the elapsed ticks exceed the window, so a cast on exactly
        // the last tick still matches. For example, a 3 second window with 20 chant ticks gives 60
        // + 20 = 80 ticks, and negative config values count as 0.
        if (player.level().getGameTime() - link.time() > window) {
            LAST.remove(player.getUUID());
            return null;
        }
        for (Combo combo : TABLE) {
            // Only the first table entry with this method pair is returned. Since register keeps
            // one entry per pair, the table order decides nothing else here. The radius is at
            // least 1 block.
            if (combo.first() == link.method() && combo.second() == second && near(player, link, aim, Math.max(1, cfg.comboRadius))) {
                return new Match(combo, link);
            }
        }
        return null;
    }

    private static boolean near(ServerPlayer player, Link link, AlchemistCasting.Aim aim, double radius) {
        double r2 = radius * radius;
        Vec3 c = link.center();
        if (aim.point().distanceToSqr(c) <= r2 || aim.ground().distanceToSqr(c) <= r2) return true;
        // Also accept a construction lying close to the line from the player to the aim point.
        Vec3 a = player.position();
        Vec3 ab = aim.point().subtract(a);
        double len = ab.lengthSqr();
        // This projects the construction onto the segment from the player to the aim point,
        // clamped to its two ends. With a player at the origin, an aim point at (10,0,0) and a
        // construction at (5,0,2), t is 0.5 and the distance is 2. Below 1e-6 squared length the
        // player's own position is used.
        double t = len < 1e-6 ? 0 : Mth.clamp(c.subtract(a).dot(ab) / len, 0, 1);
        return a.add(ab.scale(t)).distanceToSqr(c) <= r2;
    }

    /** Consume the link and cast the combination; the flourish plays only when it succeeds. */
    public static boolean run(AlchemistCasting.Ctx ctx, Match match) {
        // The link is removed before the action runs, so even a combination that fails uses up the
        // first half.
        LAST.remove(ctx.player().getUUID());
        boolean ok = match.combo().action().run(ctx, match.link());
        if (ok) flourish(ctx, match);
        return ok;
    }

    // ================================================== FLOURISH

    private static void flourish(AlchemistCasting.Ctx ctx, Match match) {
        ServerPlayer player = ctx.player();
        AlchemistCasting.message(player,
                Component.translatable("trnightmare.alchemist.combo",
                        Component.translatable(match.combo().langKey())).withStyle(ChatFormatting.GOLD));
        Vec3 at = match.link().center();
        AlchemistFxPacket.send(ctx.level(), player.getId(), 14, at, ctx.aim().ground(), 2.2F, 26, index(match.combo()));
        ctx.level().playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 1.4F);
        ctx.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    // ================================================== THE TABLE

    private static boolean alive(ServerLevel level, @Nullable TransmutationData.Construct construct) {
        return construct != null && TransmutationData.get(level).alive(construct);
    }

    /** The block the construction was made of, or the fallback block when it is unknown. */
    private static BlockState material(Link link) {
        return link.material().isAir() ? AlchemistTerrain.fallbackBlock() : link.material();
    }

    /**
     * Wall then spike line: spikes grow out of the wall's face on the side of the aim point.
     */
    private static boolean thornRampart(AlchemistCasting.Ctx ctx, Link wall) {
        if (!alive(ctx.level(), wall.construct())) return false;

        // The face on the aim point's side of the wall gets the spikes.
        Vec3 to = ctx.aim().point().subtract(wall.center());
        // A dot product of exactly 0, with the aim on the wall's plane, counts as the front side.
        double side = (to.x * wall.facing().x + to.z * wall.facing().z) >= 0 ? 1 : -1;
        Direction dir = Direction.getNearest(wall.facing().x * side, 0, wall.facing().z * side);

        double mp = EquivalentExchange.mp(ctx.player(), ctx.instance(), ctx.cfg().spikeMagicules);
        // Magicules are checked before placing but spent only if at least one spike grew.
        if (!EquivalentExchange.afford(ctx.player(), mp)) return false;

        if (faceSpikes(ctx, wall, dir) <= 0) return false;
        EquivalentExchange.spend(ctx.player(), mp);
        return true;
    }

    /**
     * Spike line then wall: raise a wall and grow spikes out of its front face.
     */
    private static boolean thornedWall(AlchemistCasting.Ctx ctx, Link spikes) {
        Link wall = AlchemistEarth.raiseWall(ctx);
        if (wall == null) return false;
        Direction out = Direction.getNearest(wall.facing().x, 0, wall.facing().z);
        // This combination reports success whenever the wall rose, whether or not any spike grew,
        // and charges nothing extra for the spikes.
        faceSpikes(ctx, wall, out);
        return true;
    }

    /**
     * Shared by {@link #thornRampart} and {@link #thornedWall}: grows spikes in {@code dir} from
     * up to 16 checkerboard-spaced wall blocks with free space in front of them, hurting and
     * knocking back what they hit. Returns the number of spikes raised.
     */
    private static int faceSpikes(AlchemistCasting.Ctx ctx, Link wall, Direction dir) {
        TransmutationData.Construct construct = wall.construct();
        if (construct == null) return 0;
        ServerLevel level = ctx.level();
        AlchemistConfig cfg = ctx.cfg();
        // Occupied cells of the construct; a root needs a free cell in front of it.
        Set<Long> cells = new HashSet<>();
        for (TransmutationData.Entry entry : construct.entries()) {
            // These cells let roots whose front cell is part of the construct itself be skipped,
            // so spikes only grow from an exposed face.
            if (!entry.placed().isAir()) cells.add(entry.pos().asLong());
        }
        List<BlockPos> roots = new ArrayList<>();
        // Roots: still-standing placed blocks on even checkerboard parity, not over undestroyable originals.
        for (TransmutationData.Entry entry : construct.entries()) {
            BlockPos pos = entry.pos();
            // The parity test also works for negative coordinates, because & 1 gives 1 for odd
            // two's-complement values. The last condition skips blocks that were broken or changed
            // since the wall was raised.
            if (entry.placed().isAir()
                    || (!entry.original().isAir() && !entry.original().canBeReplaced())
                    || ((pos.getX() + pos.getY() + pos.getZ()) & 1) != 0
                    || cells.contains(pos.relative(dir).asLong())
                    || !level.getBlockState(pos).equals(entry.placed())) continue;
            roots.add(pos);
            // At most 16 roots are taken, in the construct's entry order.
            if (roots.size() >= 16) break;
        }
        if (roots.isEmpty()) return 0;
        AlchemistTerrain.Plan plan = AlchemistEarth.plan(ctx);
        BlockState mat = material(wall);
        int len = Math.max(1, cfg.comboSpikeLength);
        List<AABB> boxes = new ArrayList<>();
        for (BlockPos root : roots) {
            int k = 1;
            while (k <= len && AlchemistTerrain.place(plan, root.relative(dir, k), mat, false)) k++;
            // When k stays 1, nothing grew from this root and it gets no hit box.
            if (k > 1) boxes.add(AABB.encapsulatingFullBlocks(root.relative(dir), root.relative(dir, k - 1)).inflate(0.45));
        }
        if (plan.isEmpty()) return 0;
        float hardness = plan.hardness();
        AlchemistTerrain.commit(plan, AlchemyMethod.SPIKE_LINE, AlchemistEarth.duration(ctx, cfg.spikeDurationSeconds), 1);
        float amount = AlchemistEarth.damage(ctx, cfg.spikeDamage, hardness);
        Set<Integer> hit = new HashSet<>();
        int rgb = AlchemistTerrain.color(level, mat);
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> ElectromasterWorld.valid(ctx.player(), e))) {
                // Each entity is hurt once, even if it stands in several overlapping spike boxes.
                if (hit.add(target.getId())) {
                    AlchemistEarth.hurt(ctx, target, amount);
                    // Knock back unless the target resists forced movement.
                    if (!ArtSupport.noForcedMove(target)) {
                        target.push(dir.getStepX() * 0.8, 0.25, dir.getStepZ() * 0.8);
                        // This flags the entity so its changed velocity is sent to clients.
                        target.hurtMarked = true;
                    }
                }
            }
            // Only even-indexed spikes send an effect, which is half of them, rounded up.
            if (i % 2 == 0) {
                Vec3 c = box.getCenter();
                AlchemistFxPacket.send(level, ctx.player().getId(), 2, new Vec3(c.x, box.minY + 0.45, c.z),
                        new Vec3(c.x, box.maxY - 0.45, c.z), 0.8F, 20, rgb);
            }
        }
        Vec3 c = wall.center();
        level.playSound(null, c.x, c.y, c.z, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.PLAYERS, 1.3F, 0.6F);
        return boxes.size();
    }

    /**
     * Pit then cage: a lid one block above the pit's surface, spanning the pit plus one block
     * on every side.
     */
    private static boolean sealedPit(AlchemistCasting.Ctx ctx, Link pit) {
        ServerLevel level = ctx.level();
        if (!alive(level, pit.construct())) return false;
        AlchemistConfig cfg = ctx.cfg();
        double mp = EquivalentExchange.mp(ctx.player(), ctx.instance(), cfg.cageMagicules);
        if (!EquivalentExchange.afford(ctx.player(), mp)) return false;

        int cx = Mth.floor(pit.center().x);
        int cz = Mth.floor(pit.center().z);
        int s = pit.surface();
        // The lid extends one block past the pit on each side. With span 2, r is 3 and the lid is
        // 7 by 7 at surface + 1.
        int r = Math.max(0, pit.span()) + 1;
        AlchemistTerrain.Plan plan = AlchemistEarth.plan(ctx);
        BlockState lid = material(pit);
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                AlchemistTerrain.place(plan, new BlockPos(cx + dx, s + 1, cz + dz), lid, false);
        if (plan.isEmpty()) return false;
        EquivalentExchange.spend(ctx.player(), mp);

        // The multiplier is at least 1, so the seal never lasts shorter than a plain cage.
        int life = (int) Math.round(AlchemistEarth.duration(ctx, cfg.cageDurationSeconds)
                * Math.max(1, cfg.comboSealDurationMultiplier));
        TransmutationData.Construct seal = AlchemistTerrain.commit(plan, AlchemyMethod.CAGE, life, AlchemistEarth.cageHits(ctx));
        // The pit lasts as long as its lid.
        TransmutationData.get(level).prolong(pit.construct(), level.getGameTime() + life);

        // The first strong target trapped inside gets a shatter scheduled on the lid.
        AABB inside = new AABB(cx - r + 1, s - Math.max(1, pit.top()) - 1, cz - r + 1, cx + r, s + 1, cz + r);
        for (LivingEntity trapped : level.getEntitiesOfClass(LivingEntity.class, inside,
                e -> ElectromasterWorld.valid(ctx.player(), e))) {
            // Only the first strong target found gets a shatter.
            if (AlchemistEarth.strong(trapped)) {
                AlchemistEarth.scheduleShatter(ctx, seal, trapped);
                break;
            }
        }

        Vec3 c = new Vec3(cx + 0.5, s + 1.0, cz + 0.5);
        // The effect size 2r + 1 matches the lid width.
        AlchemistFxPacket.send(level, ctx.player().getId(), 2, c, c.add(0, 1, 0), r * 2F + 1, 20, AlchemistTerrain.color(level, lid));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 1.4F, 0.5F);
        return true;
    }

    /**
     * Pillar launch then spike line: spikes on top of the pillar, and the launched target takes
     * boosted spike damage if it lands on them within 100 ticks.
     */
    private static boolean impalingBed(AlchemistCasting.Ctx ctx, Link pillar) {
        ServerLevel level = ctx.level();
        LivingEntity target = pillar.target();
        // The target must still be alive and in this level. The alive check also guarantees
        // pillar.construct() is non-null below.
        if (target == null || !target.isAlive() || target.level() != level || !alive(level, pillar.construct())) return false;
        AlchemistConfig cfg = ctx.cfg();
        double mp = EquivalentExchange.mp(ctx.player(), ctx.instance(), cfg.spikeMagicules);
        if (!EquivalentExchange.afford(ctx.player(), mp)) return false;

        int bx = Mth.floor(pillar.center().x);
        int bz = Mth.floor(pillar.center().z);
        int span = Math.max(0, pillar.span());
        int top = pillar.top();
        AlchemistTerrain.Plan plan = AlchemistEarth.plan(ctx);
        BlockState mat = material(pillar);
        for (int dx = -1; dx <= span + 1; dx++) {
            for (int dz = -1; dz <= span + 1; dz++) {
                boolean core = dx >= 0 && dx <= span && dz >= 0 && dz <= span;
                // The pillar's footprint, offsets 0 to span, is fully covered. The one-block ring
                // around it gets only even-parity cells. With span 1, that is a 2 by 2 core plus 6
                // of the 12 ring cells.
                if (!core && ((bx + dx + bz + dz) & 1) != 0) continue;
                AlchemistTerrain.place(plan, new BlockPos(bx + dx, top, bz + dz), mat, false);
            }
        }
        if (plan.isEmpty()) return false;
        EquivalentExchange.spend(ctx.player(), mp);

        // The bed lasts as long as the pillar, at least 60 ticks.
        long now = level.getGameTime();
        // If the pillar is about to expire, this also extends the pillar itself to 60 ticks from
        // now.
        long left = Math.max(60, pillar.construct().expire() - now);
        float hardness = plan.hardness();
        AlchemistTerrain.commit(plan, AlchemyMethod.SPIKE_LINE, (int) left, 1);
        TransmutationData.get(level).prolong(pillar.construct(), now + left);
        // The bed multiplier is at least 1.
        float damage = AlchemistEarth.damage(ctx, cfg.spikeDamage, hardness) * (float) Math.max(1, cfg.comboSpikeBedMultiplier);
        // The box covers the ring too and reaches 2.4 blocks above the spike layer.
        AABB bed = new AABB(bx - 1, top, bz - 1, bx + span + 2, top + 2.4, bz + span + 2);
        // The target has 100 ticks from now to land.
        WATCHES.add(new Watch(ctx, target, bed, now + 100, damage));

        Vec3 c = new Vec3(bx + 0.5 + span * 0.5, top, bz + 0.5 + span * 0.5);
        AlchemistFxPacket.send(level, ctx.player().getId(), 2, c, c.add(0, 1, 0), span + 3, 20, AlchemistTerrain.color(level, mat));
        level.playSound(null, c.x, c.y, c.z, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.PLAYERS, 1.3F, 0.5F);
        return true;
    }

    /** A launched target over an impaling bed: the damage is dealt once, when it lands. */
    private record Watch(AlchemistCasting.Ctx ctx, LivingEntity target, AABB bed, long until, float damage) {}

    /** Hurt targets that land on their bed; drop watches that expired or whose target is gone. */
    public static void tick(MinecraftServer server) {
        if (WATCHES.isEmpty()) return;
        Iterator<Watch> it = WATCHES.iterator();
        while (it.hasNext()) {
            Watch watch = it.next();
            LivingEntity target = watch.target();
            ServerLevel level = watch.ctx().level();
            // Watches belonging to another server instance, or whose target died or changed
            // dimension, are dropped as well.
            if (level.getServer() != server || !target.isAlive() || target.level() != level || level.getGameTime() > watch.until()) {
                it.remove();
                continue;
            }
            // A target still rising faster than 0.05 blocks per tick is ignored, so the launch
            // itself does not trigger the bed.
            if (!target.getBoundingBox().intersects(watch.bed()) || target.getDeltaMovement().y > 0.05) continue;
            // The watch is removed before hurting, so the damage is dealt only once.
            it.remove();
            AlchemistEarth.hurt(watch.ctx(), target, watch.damage());
            // Resetting fall distance keeps the landing from also dealing fall damage.
            target.fallDistance = 0;
            Vec3 at = target.position();
            AlchemistFxPacket.send(level, watch.ctx().player().getId(), 7, at.add(0, 0.4, 0), Vec3.ZERO, 1.2F, 20, 0);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.PLAYERS, 1.5F, 0.4F);
        }
    }
}

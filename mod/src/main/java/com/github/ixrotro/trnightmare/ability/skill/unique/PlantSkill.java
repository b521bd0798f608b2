/*
 * Implements a toggleable unique skill with two server-side attack modes and a soul-harvest system
 * that runs on kills. Pressing the skill targets a living entity: mode 0 roots it, spawns a
 * VineTrapEntity anchored on nearby ground or on the caster, then deals Fatal Poison damage and
 * poison; mode 1 spawns a ring of homing pellets that launch one tick apart and carry the same
 * damage and poison. Toggling only switches harvesting: onKill counts Majin kills and, while
 * toggled, records a slain player's human soul and may trade base max magicule for the mapped
 * skill. Collected souls live as a string list in the skill instance tag, where soulCount reads
 * them for the damage multipliers. Config is re-read through cfg() on each use.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.HumanSoulHelper;
import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.entity.plant.FriendlinessPelletProjectile;
import com.github.ixrotro.trnightmare.entity.plant.VineTrapEntity;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Plant (unique skill).
 *
 * <ul>
 *   <li><b>Mode 0 — Vine Trap.</b> Targets a living entity, roots it with
 *       {@link com.github.ixrotro.trnightmare.registry.NightmareMobEffects#VINE_ROOTED} and spawns a
 *       {@link VineTrapEntity} anchored on nearby ground (or on the caster when no ground is found),
 *       then deals Fatal Poison damage and applies lethal poison.</li>
 *   <li><b>Mode 1 — Friendliness Pellets.</b> Spawns a ring of homing pellets in front of the caster
 *       that launch one after another toward the target, dealing Fatal Poison damage and poison.</li>
 * </ul>
 *
 * <p>While toggled on, killing a player with a human soul trait collects that soul (tracked via
 * {@link #TAG_SOULS}) and, if the killer can pay
 * {@link NightmareUniqueSkillConfig.Plant#soulSkillMaxMagiculeCost} from base max magicule, grants the
 * {@link HumanSoulHelper human-soul skill} mapped to that trait. Majin-aligned kills are counted under
 * {@link #TAG_MAJIN_KILLS}. Collected souls scale damage dealt and taken for holders of this skill or
 * the Asriel Dreemurr ultimate skill.</p>
 */
public class PlantSkill extends Skill {

    /** {@link CompoundTag} list of collected {@link SoulTrait} names (a Set, so no duplicates). */
    public static final String TAG_SOULS = "PlantSouls";
    /** Running count of Majin-aligned kills. */
    public static final String TAG_MAJIN_KILLS = "PlantMajinKills";

    /**
     * Mode indices shared by getModeId, getMagiculeCost and onPressed; with only two modes,
     * nextMode just swaps them and ignores the backwards flag.
     */
    public static final int MODE_VINE_TRAP = 0;
    public static final int MODE_FRIENDLINESS_PELLETS = 1;

    /** Total number of distinct human souls that can be collected. */
    public static final int MAX_SOULS = 7;

    /**
     * Used when the registry returns no config or the config has no plant section, so cfg() never
     * returns null.
     */
    private static final NightmareUniqueSkillConfig.Plant FALLBACK = new NightmareUniqueSkillConfig.Plant();

    /**
     * Sideways offset of the two outer vines when they grow from the caster; the anchors sit this
     * far either side of the centre root point.
     */
    private static final double CASTER_VINE_SPREAD = 0.35D;
    /**
     * Minimum spacing between chosen ground blocks, compared squared (2.25) against
     * BlockPos.distSqr: face neighbours (1) and diagonal neighbours (2) are rejected, blocks two
     * apart (4) are accepted.
     */
    private static final double MIN_ANCHOR_SPACING = 1.5D;

    private static final double PELLET_RING_RADIUS = 1.8D;
    /**
     * Launch delay of the first pellet; pellet i waits this many ticks plus i.
     */
    private static final int PELLET_HOVER_TICKS = 10;
    private static final float PELLET_SPEED = 1.2F;
    private static final float PELLET_HOMING = 0.25F;
    private static final int PELLET_LIFETIME = 60;

    public PlantSkill() {
        super(SkillType.UNIQUE);
    }

    public static NightmareUniqueSkillConfig.Plant cfg() {
        // Looked up on each call, so every cost, damage and duration reflects the current config.
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.plant != null ? root.plant : FALLBACK;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/plant.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backwards) {
        return currentMode == MODE_VINE_TRAP ? MODE_FRIENDLINESS_PELLETS : MODE_VINE_TRAP;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_VINE_TRAP -> "plant.vine_trap";
            case MODE_FRIENDLINESS_PELLETS -> "plant.friendliness_pellets";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_VINE_TRAP -> cfg().vineTrapMagiculeCost;
            case MODE_FRIENDLINESS_PELLETS -> cfg().pelletMagiculeCost;
            default -> 0.0D;
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 0.8F);
        if (entity instanceof Player player) {
            // Passing true shows the text on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("trnightmare.plant.harvest.on").withStyle(ChatFormatting.RED), true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.plant.harvest.off").withStyle(ChatFormatting.GREEN), true);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs only on the server; on the client a press does nothing.
        if (!(entity.level() instanceof ServerLevel level)) return;
        switch (mode) {
            case MODE_VINE_TRAP -> vineTrap(instance, entity, level, mode);
            case MODE_FRIENDLINESS_PELLETS -> friendlinessPellets(instance, entity, level, mode);
            default -> { }
        }
    }

    // ── Mode 0 — Vine Trap ──────────────────────────────────────────────────────

    private void vineTrap(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        NightmareUniqueSkillConfig.Plant c = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.vineTrapRange, true, true);
        // The target is checked before the energy check, so a press with no target only shows a
        // message.
        if (target == null) { noTarget(entity); return; }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Vines rise from solid ground near the foe; with none found they grow from the caster instead.
        List<BlockPos> ground = findVineBlocks(level, target, c.vineTrapSearchRadius,
                c.vineTrapSearchDepth, c.vineTrapMaxVines);

        List<Vec3> anchors = new ArrayList<>();
        // An empty search result switches to vines growing from the caster.
        boolean fromCaster = ground.isEmpty();
        if (fromCaster) {
            // Root point at 60% of the caster's height.
            Vec3 root = entity.position().add(0.0D, entity.getBbHeight() * 0.6D, 0.0D);
            Vec3 toTarget = target.position().subtract(root);
            // Rotates the horizontal part of the aim 90° in the XZ plane: aiming along +Z (0,y,4)
            // gives side (-4,0,0), scaled to (-0.35,0,0). When the target sits straight above or
            // below, the side vector is near zero and falls back to the X axis.
            Vec3 side = new Vec3(-toTarget.z, 0.0D, toTarget.x);
            side = side.lengthSqr() < 1.0E-6D ? new Vec3(CASTER_VINE_SPREAD, 0.0D, 0.0D)
                    : side.normalize().scale(CASTER_VINE_SPREAD);
            // Three anchors in order: one side, centre, other side.
            anchors.add(root.add(side));
            anchors.add(root);
            anchors.add(root.subtract(side));
        } else {
            for (BlockPos block : ground) {
                BlockState state = level.getBlockState(block);
                // Random jitter of up to ±0.25 blocks on X and Z, so the vines do not line up on
                // block centres.
                double jx = (level.random.nextDouble() - 0.5D) * 0.5D;
                double jz = (level.random.nextDouble() - 0.5D) * 0.5D;
                // Anchor on the top face of the block, which is one block above its Y.
                Vec3 top = new Vec3(block.getX() + 0.5D + jx, block.getY() + 1.0D, block.getZ() + 0.5D + jz);
                anchors.add(top);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        top.x, top.y + 0.1D, top.z, 14, 0.25D, 0.1D, 0.25D, 0.15D);
            }
        }

        // Refresh any trap already clamped on this foe.
        level.getEntitiesOfClass(VineTrapEntity.class, target.getBoundingBox().inflate(2.0D),
                v -> v.getTarget() == target).forEach(Entity::discard);

        // Seconds to ticks at 20 per second; 3 seconds gives 60 ticks, and that tick count is also
        // the trap entity's lifetime.
        int rootTicks = c.vineTrapRootSeconds * 20;
        boolean rooted = TensuraMobEffect.addEffect(target, new MobEffectInstance(
                NightmareMobEffects.VINE_ROOTED, rootTicks, 0, false, false, true), entity, this, mode);
        // The trap entity appears only if the root effect was applied; the damage and poison below
        // happen either way.
        if (rooted) {
            VineTrapEntity.spawn(level, target, anchors, fromCaster, rootTicks);
        }

        // Skill-tagged Fatal Poison damage, then lasting poison.
        target.hurt(poisonSource(entity, entity, instance, mode), c.vineTrapDamage);
        applyLethalPoison(entity, target, c.vineTrapPoisonSeconds, this, mode);

        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ROOTS_PLACE, SoundSource.PLAYERS, 1.5F, 0.6F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.CAVE_VINES_PLACE, SoundSource.PLAYERS, 1.2F, 0.8F);

        // Cooldown and mastery are reached only after a target was found and the energy check
        // passed.
        instance.setCoolDown(c.vineTrapCooldown, mode);
        addMasteryPoint(instance, entity);
    }

    /** Blocks around the target with a sturdy top face and a non-colliding block above. */
    private static List<BlockPos> findVineBlocks(ServerLevel level, LivingEntity target, int radius, int depth, int max) {
        // Scans a box of radius blocks horizontally, from depth below to two above the target's
        // block; radius 3 and depth 2 give 7×5×7 = 245 positions.
        BlockPos center = target.blockPosition();
        Vec3 feet = target.position();
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -depth, -radius),
                center.offset(radius, 2, radius))) {
            BlockPos above = pos.above();
            // A candidate needs a sturdy top face and an empty collision shape directly above, so
            // a vine can stand on it.
            if (level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)
                    && level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                // betweenClosed reuses one mutable position, so each kept position must be copied.
                candidates.add(pos.immutable());
            }
        }
        // Closest to the foe's feet first.
        candidates.sort(Comparator.comparingDouble(p -> feet.distanceToSqr(p.getX() + 0.5D, p.getY() + 1.0D, p.getZ() + 0.5D)));
        List<BlockPos> picked = new ArrayList<>();
        for (BlockPos pos : candidates) {
            // Greedy pick in distance order: a block is kept only if it is spaced from every block
            // already picked. If max is 0, the list is empty and the caster fallback is used.
            if (picked.size() >= max) break;
            if (picked.stream().noneMatch(prev -> prev.distSqr(pos) < MIN_ANCHOR_SPACING * MIN_ANCHOR_SPACING)) {
                picked.add(pos);
            }
        }
        return picked;
    }

    // ── Mode 1 — Friendliness Pellets ───────────────────────────────────────────

    private void friendlinessPellets(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, int mode) {
        NightmareUniqueSkillConfig.Plant c = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.pelletRange, true, true);
        if (target == null) { noTarget(entity); return; }
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Hover ring in front of the caster, perpendicular to the aim line.
        Vec3 eye = entity.getEyePosition();
        // Unit vector from the caster's eyes to the centre of the target's box.
        Vec3 forward = target.getBoundingBox().getCenter().subtract(eye).normalize();
        // Right vector of the ring plane; aiming straight up or down makes the cross product zero,
        // so the X axis is used instead.
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 1.0E-6D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        // Completes an orthonormal basis with forward and right, so the ring lies perpendicular to
        // the aim line.
        Vec3 up = right.cross(forward).normalize();
        // Ring centre 1.2 blocks ahead of the eyes.
        Vec3 center = eye.add(forward.scale(1.2D));

        // At least one pellet spawns even if the configured count is zero or negative.
        int count = Math.max(1, c.pelletCount);
        for (int i = 0; i < count; i++) {
            // Angles spread evenly: with 4 pellets they are 0°, 90°, 180°, 270°, so pellet 0 sits
            // 1.8 blocks to the right and pellet 1 sits 1.8 blocks up.
            double angle = (2.0D * Math.PI * i) / count;
            Vec3 spot = center
                    .add(right.scale(Math.cos(angle) * PELLET_RING_RADIUS))
                    .add(up.scale(Math.sin(angle) * PELLET_RING_RADIUS));
            // Each pellet carries factories rather than fixed values: the damage source is built
            // at hit time with the projectile as direct entity, and the hit effect poisons
            // whatever was struck.
            FriendlinessPelletProjectile pellet = new FriendlinessPelletProjectile(level, entity)
                    .damage(c.pelletDamage)
                    .sourceFactory((owner, projectile) -> poisonSource(owner, projectile, instance, mode))
                    .hitEffect((owner, struck, projectile) ->
                            applyLethalPoison(owner, struck, c.pelletPoisonSeconds, this, mode))
                    .homing(target, PELLET_HOMING)
                    .speed(PELLET_SPEED)
                    // Stagger launches by one tick per pellet.
                    .launchDelay(PELLET_HOVER_TICKS + i)
                    .lifetime(PELLET_LIFETIME);
            pellet.setPos(spot.x, spot.y, spot.z);
            level.addFreshEntity(pellet);
        }

        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5F, 1.8F);

        instance.setCoolDown(c.pelletCooldown, mode);
        addMasteryPoint(instance, entity);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private static void noTarget(LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.plant.no_target").withStyle(ChatFormatting.GRAY), true);
        }
    }

    /** Fatal Poison damage source tagged with the skill instance and mode. */
    public static DamageSource poisonSource(LivingEntity owner, @Nullable Entity direct,
                                            ManasSkillInstance instance, int mode) {
        // Indirect source: the owner is credited as the attacker, while direct is the entity that
        // made contact.
        DamageSource source = TensuraDamageTypes.getIndirectEntityDamageSource(
                owner.level(), TensuraDamageTypes.FATAL_POISON, owner, direct);
        // The cast requires the returned source to implement TensuraDamageSource; the ability
        // instance and mode are then attached to it.
        TensuraDamageSource tensura = (TensuraDamageSource) source;
        tensura.tensura$setAbilityInstance(instance);
        tensura.tensura$setAbilityMode(mode);
        return source;
    }

    /** Fatal Poison at the configured amplifier, applied through {@link TensuraMobEffect#addEffect}. */
    public static void applyLethalPoison(LivingEntity owner, LivingEntity target, int seconds,
                                         ManasSkill skill, int mode) {
        // Dead targets are skipped, such as one already killed by the damage dealt just before.
        if (!target.isAlive()) return;
        // Seconds convert to ticks; the flags mean not ambient, particles visible, icon shown.
        MobEffectInstance instance = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON),
                seconds * 20, cfg().lethalPoisonAmplifier, false, true, true);
        TensuraMobEffect.addEffect(target, instance, owner, skill, mode);
    }

    // ── Soul collection ─────────────────────────────────────────────────────────

    /** Distinct human soul traits this plant has collected. */
    public static Set<SoulTrait> collectedSouls(ManasSkillInstance instance) {
        // EnumSet drops duplicates and iterates in enum declaration order.
        Set<SoulTrait> out = EnumSet.noneOf(SoulTrait.class);
        ListTag list = instance.getOrCreateTag().getList(TAG_SOULS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            SoulTrait trait = SoulTrait.fromId(list.getString(i));
            // Stored entries that are not human souls are dropped, so the count covers human souls
            // only.
            if (trait.isHumanSoul()) out.add(trait);
        }
        return out;
    }

    /** Records {@code soul}; {@code true} only when it was a newly-collected human soul. */
    public static boolean addCollectedSoul(ManasSkillInstance instance, SoulTrait soul) {
        Set<SoulTrait> collected = collectedSouls(instance);
        // Returns false without writing for a non-human trait or one already held.
        if (!soul.isHumanSoul() || !collected.add(soul)) return false;
        // The list is rebuilt from the whole set, so the stored list stays free of duplicates and
        // follows enum order.
        ListTag list = new ListTag();
        collected.forEach(trait -> list.add(StringTag.valueOf(trait.name())));
        CompoundTag tag = instance.getOrCreateTag();
        tag.put(TAG_SOULS, list);
        instance.markDirty();
        return true;
    }

    /** Running count of Majin-aligned kills credited to this plant instance. */
    public static int majinKills(ManasSkillInstance instance) {
        // A missing key reads as 0.
        return instance.getOrCreateTag().getInt(TAG_MAJIN_KILLS);
    }

    /** Distinct souls collected by whoever carries the plant or Asriel Dreemurr — {@code 0} otherwise. */
    public static int soulCount(LivingEntity entity) {
        ManasSkillInstance plant = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.PLANT.get()).orElse(null);
        // The plant is checked first: if it is held and usable, its count wins even when Asriel
        // Dreemurr is also held.
        if (plant != null && plant.canInteractSkill(entity)) {
            return collectedSouls(plant).size();
        }
        ManasSkillInstance asriel = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.ASRIEL_DREEMURR.get()).orElse(null);
        if (asriel != null && asriel.canInteractSkill(entity)) {
            // Without a stored soul list, Asriel counts as holding every soul.
            return asriel.getOrCreateTag().contains(TAG_SOULS) ? collectedSouls(asriel).size() : MAX_SOULS;
        }
        return 0;
    }

    /** Multiplier on damage the holder deals — souls sharpen the blow, capped by config. */
    public static float damageDealtMultiplier(int souls) {
        NightmareUniqueSkillConfig.Plant c = cfg();
        // Grows per soul as a power: a per-soul factor of 1.1 with 3 souls gives 1.331, then the
        // cap is applied; 0 souls gives 1.0 unless the cap is lower.
        return (float) Math.min(c.soulDamageMultiplierCap,
                Math.pow(c.soulDamageMultiplierPerSoul, souls));
    }

    /** Multiplier on damage the holder takes — souls dull the blow, floored by config. */
    public static float damageTakenFactor(int souls) {
        NightmareUniqueSkillConfig.Plant c = cfg();
        // Shrinks per soul: a divisor of 1.2 with 2 souls gives 1/1.44 ≈ 0.694; the result never
        // falls below the configured floor.
        return (float) Math.max(c.soulDamageTakenFloor,
                1.0D / Math.pow(c.soulDamageDivisorPerSoul, souls));
    }

    /** Counts Majin kills and, while toggled, harvests a slain player's human soul. */
    public static void onKill(LivingEntity killer, LivingEntity victim) {
        ManasSkillInstance plant = SkillAPI.getSkillsFrom(killer).getSkill(UniqueSkills.PLANT.get()).orElse(null);
        // Killers without the plant skill are ignored entirely.
        if (plant == null) return;

        // Majin kills are counted whether or not harvesting is toggled.
        if (TensuraStorages.getExistenceFrom(victim).getAlignment() == Alignment.MAJIN) {
            // Read-increment-write on the instance tag; markDirty is needed so the change is
            // saved.
            plant.getOrCreateTag().putInt(TAG_MAJIN_KILLS, majinKills(plant) + 1);
            plant.markDirty();
        }

        // Harvesting needs the skill toggled on and a player victim; mobs never yield souls.
        if (!plant.isToggled() || !(victim instanceof Player player)) return;

        SoulTrait trait = ISoulData.get(player).getSoulTrait();
        // A player whose trait is not a human soul yields nothing.
        if (trait.isHumanSoul()) {
            harvestSoul(killer, plant, trait);
        }
    }

    private static void harvestSoul(LivingEntity killer, ManasSkillInstance plant, SoulTrait trait) {
        Component soulName = Component.translatable(trait.getTranslationKey());

        // Message and effects appear only for a newly collected soul; the skill grant below is
        // still tried when the soul was already held.
        if (addCollectedSoul(plant, trait)) {
            message(killer, Component.translatable("trnightmare.plant.soul_collected",
                    soulName, collectedSouls(plant).size(), MAX_SOULS).withStyle(ChatFormatting.RED));
            if (killer.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.SOUL, killer.getX(), killer.getY() + 1.0D, killer.getZ(),
                        30, 0.4D, 0.6D, 0.4D, 0.05D);
                level.playSound(null, killer.getX(), killer.getY(), killer.getZ(),
                        SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2.0F, 0.6F);
            }
        }

        // Learning the mapped skill costs a slice of base max magicule.
        ManasSkill skill = HumanSoulHelper.skillFor(trait);
        // Stops before any cost when the trait maps to no skill or the killer already has it.
        if (skill == null || SkillUtils.hasSkill(killer, skill)) return;

        double cost = cfg().soulSkillMaxMagiculeCost;
        double max = EnergyHelper.getBaseMaxMagicule(killer);
        // With a cost of 5000 and a base max of 4000, the killer only gets a message and nothing
        // changes.
        if (max < cost) {
            message(killer, Component.translatable("trnightmare.plant.soul_skill.too_weak",
                    skill.getName(), (long) cost).withStyle(ChatFormatting.GRAY));
            return;
        }
        // Base max magicule is lowered before the skill is granted: 20000 with cost 5000 becomes
        // 15000.
        EnergyHelper.setMaxMagicule(killer, max - cost);
        SoulSkillGrants.learnFree(killer, skill);

        message(killer, Component.translatable("trnightmare.plant.soul_skill.absorbed",
                skill.getName(), (long) cost).withStyle(ChatFormatting.DARK_RED));
    }

    private static void message(LivingEntity entity, Component text) {
        // Passing false sends the text to chat, unlike the toggle messages, which go to the action
        // bar.
        if (entity instanceof Player player) player.displayClientMessage(text, false);
    }
}

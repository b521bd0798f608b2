package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.huntress.Dust;
import com.github.ixrotro.trnightmare.config.ability.skill.HuntressConfig;
import com.github.ixrotro.trnightmare.entity.crescent.CrescentRoseFxEntity;
import com.github.ixrotro.trnightmare.gear.CrescentRoseItem;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.HuntressDustOpenPacket;
import com.github.ixrotro.trnightmare.network.play2client.PetalFormPacket;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Huntress. Two modes:
 * <ul>
 *   <li>{@link #MODE_PETAL_BURST} (mode 0) – a petal dash that damages entities
 *       along its path and spends Magicule.</li>
 *   <li>{@link #MODE_DUST} (mode 1) – opens the Dust picker
 *       ({@link HuntressDustOpenPacket}) and stores the chosen {@link Dust}.</li>
 * </ul>
 *
 * <p>{@link #onDamageEntity} applies the scythe damage bonus per {@link HuntressConfig}.
 */
public class HuntressSkill extends Skill implements EveryTickSkill {

    /**
     * Petal dash mode index.
     */
    public static final int MODE_PETAL_BURST = 0;

    /** Dust picker mode index. */
    public static final int MODE_DUST = 1;

    /** Items that get the scythe damage bonus. */
    public static final TagKey<Item> SCYTHES =
            TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("trnightmare", "scythes"));

    // --- Skill-tag keys ------------------------------------------------------

    private static final String TAG_DUST = "HuntressDust";
    /**
     * Remaining burst charges; absent means full.
     */
    private static final String TAG_CHARGES = "PetalCharges";
    /**
     * Game time at which spent charges refill.
     */
    private static final String TAG_REFILL = "PetalRefill";

    // --- Live runtime state ---------------------------------------------------

    /** Peak recent speed (blocks/sec) + the last measurement, per user — drives the scythe damage bonus. */
    private record Momentum(float peak, long at, Vec3 last, long seen) { }
    /**
     * Static and keyed by UUID, so it is shared by every user and level. Entries here are removed
     * only when the skill is forgotten.
     */
    private static final Map<UUID, Momentum> MOMENTUM = new HashMap<>();

    /** Active petal dashes, per user. */
    private static final Map<UUID, Dash> DASHES = new HashMap<>();

    /**
     * Lifecycle: active through until, then a one-time brake (finished), a landing (settled), and
     * removal 10 ticks after until.
     */
    private static final class Dash {
        final long start;
        final boolean steer;
        final Set<Integer> struck = new HashSet<>();
        long until;
        boolean held;
        boolean finished, settled;
        int slowTicks, stuckTicks;
        long cloudAt;
        /**
         * -1 so the first tickDash call always runs.
         */
        long tickedAt = -1;
        long drainAt;                 // when the next per-second hold cost is owed
        Vec3 dir, last, prev;         // prev = previous core position
        Dash(long start, long until, Vec3 dir, Vec3 last, boolean steer) {
            this.start = start; this.until = until; this.dir = dir; this.last = last; this.prev = last; this.steer = steer;
            held = steer;                    // a dash that can't steer isn't held
            // The first hold cost comes due one second after the start.
            this.drainAt = start + 20L;
        }
    }

    public HuntressSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/huntress.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * Both directions toggle, so reverse makes no difference.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        // Two modes only (0=Petal Burst, 1=Dust); toggles either way.
        return current == MODE_PETAL_BURST ? MODE_DUST : MODE_PETAL_BURST;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_PETAL_BURST -> "huntress.petal_burst";
            case MODE_DUST -> "huntress.dust";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return mode == MODE_PETAL_BURST ? HuntressConfig.get().petalCost : 0.0D;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Only on the server, for a non-temporary skill, when the config enables it, and only for
        // players.
        if (!entity.level().isClientSide() && !instance.isTemporarySkill()
                && HuntressConfig.get().grantsCrescentRose && entity instanceof Player player) {
            // A user who already carries a Crescent Rose gets neither a second one nor the
            // message.
            if (player.getInventory().hasAnyMatching(s -> s.getItem() instanceof CrescentRoseItem)) return;
            ItemStack rose = new ItemStack(NightmareTools.CRESCENT_ROSE.get());
            // With a full inventory the item is dropped instead.
            if (!player.getInventory().add(rose)) player.drop(rose, false);
            player.displayClientMessage(
                    Component.translatable("trnightmare.huntress.crescent_rose").withStyle(ChatFormatting.RED),
                    false);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        MOMENTUM.remove(entity.getUUID());
        // Clients are told to drop the petal form only if a dash was actually in progress.
        if (DASHES.remove(entity.getUUID()) != null && !entity.level().isClientSide())
            NightmareNetwork.sendToAllTrackingAndSelf(new PetalFormPacket(entity.getId(), false), entity);
    }

    public static boolean isScythe(ItemStack stack) {
        return !stack.isEmpty() && stack.is(SCYTHES);
    }

    /** @return the user's selected dust, or null if they don't know the skill. */
    @Nullable
    public static Dust dustOf(LivingEntity entity) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.HUNTRESS.get()).orElse(null);
        if (instance == null) return null;
        // CompoundTag.getInt returns 0 for a missing key, so users who never picked get index 0.
        return Dust.byIndex(instance.getOrCreateTag().getInt(TAG_DUST));
    }

    /** Stores {@code index} as the user's selected dust. */
    public static void selectDust(ServerPlayer player, int index) {
        // Out-of-range indices are ignored and nothing is stored.
        if (index < 0 || index >= Dust.count()) return;
        SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.HUNTRESS.get()).ifPresent(instance -> {
            instance.getOrCreateTag().putInt(TAG_DUST, index);
            instance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
            player.displayClientMessage(
                    Component.translatable("trnightmare.huntress.dust.selected",
                                    Component.translatable("trnightmare.huntress.dust." + Dust.byIndex(index).id()))
                            .withStyle(style -> style.withColor(Dust.byIndex(index).color)), true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_MIDDLE.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.2F);
        });
    }

    // --- Scythe momentum + per-tick upkeep ----------------------------------

    /** Peak recent speed (blocks/sec) for {@code entity} — drives the scythe-swing damage scaling. */
    public static float speedOf(LivingEntity entity) {
        Momentum m = MOMENTUM.get(entity.getUUID());
        return m == null ? 0.0F : m.peak();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are updated through tickEveryTick; only non-players update here.
        if (entity instanceof Player) return;
        update(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        update(instance, entity);
    }

    private void update(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on the server.
        if (!(entity.level() instanceof ServerLevel level)) return;
        HuntressConfig cfg = HuntressConfig.get();
        long now = level.getGameTime();

        // Momentum window: peak recent speed, kept for speedMemoryTicks.
        Momentum m = MOMENTUM.get(entity.getUUID());
        Vec3 pos = entity.position();
        // Updates at most once per game tick, even when both tick hooks fire. Speed is blocks per
        // second: 0.5 blocks moved over 1 tick gives 0.5 * 20 / 1 = 10.
        if (m == null || m.seen() != now) {
            float speed = m == null ? 0.0F
                    : (float) (pos.distanceTo(m.last()) * 20.0 / Math.max(1L, now - m.seen()));
            // A lower reading keeps the old peak only while that peak is at most speedMemoryTicks
            // old. Once the window passes, the peak drops to the current speed and its timestamp
            // restarts.
            boolean keepPeak = m != null && speed < m.peak()
                    && (now - m.at()) <= cfg.speedMemoryTicks;
            MOMENTUM.put(entity.getUUID(), keepPeak
                    ? new Momentum(m.peak(), m.at(), pos, now)
                    : new Momentum(speed, m == null ? now : now, pos, now));
        }

        // Recharge burst charges (timer starts once spent).
        CompoundTag tag = instance.getOrCreateTag();
        // A config value of 0 or less still allows one charge.
        int max = Math.max(1, cfg.petalCharges);
        // Refills only after a charge has been spent, since the tag is absent until then. It
        // restores every charge at once, not one at a time.
        if (tag.contains(TAG_CHARGES) && tag.getInt(TAG_CHARGES) < max
                && now >= tag.getLong(TAG_REFILL)) {
            tag.putInt(TAG_CHARGES, max);
            instance.markDirty();
        }

        // Follow any active petal dash.
        Dash dash = DASHES.get(entity.getUUID());
        if (dash != null) tickDash(level, entity, dash, cfg, now);
    }

    // --- Petal burst ---------------------------------------------------------

    /** Chest-center of {@code entity}. */
    private static Vec3 core(LivingEntity entity) {
        return entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }

    private static void tickDash(ServerLevel level, LivingEntity entity, Dash dash, HuntressConfig cfg, long now) {
        // Suspend fall damage while a dash is tracked: the dash can end while airborne.
        entity.fallDistance = 0.0F;
        // Fall distance is cleared before this guard, so both hook calls keep it at zero.
        if (dash.tickedAt == now) return;   // runs once per game tick even if both tick hooks fire
        dash.tickedAt = now;

        if (now <= dash.until) {
            // Active: keep steering toward the look direction (softly clamped so a
            // held dash can't dive/rocket hard) and hold velocity through gravity.
            if (dash.steer) {
                Vec3 look = entity.getLookAngle();
                Vec3 want = new Vec3(look.x, Mth.clamp(look.y, -0.6, 0.8), look.z).normalize();
                // Moves 35% of the way toward the aim each tick, smoothing the turn.
                dash.dir = dash.dir.lerp(want, 0.35).normalize();
            }
            // Holding past the base dash burns Magicule every second; when out of
            // energy the dash ends now and settles normally.
            if (dash.held && now > dash.start + cfg.petalDashTicks && now >= dash.drainAt) {
                dash.drainAt = now + 20L;
                if (EnergyHelper.isOutOfEnergy(entity, 0.0, cfg.petalHoldCostPerSecond))
                    dash.until = now;
            }
            // Velocity is overwritten every tick, so gravity never builds up during the active
            // phase.
            entity.setDeltaMovement(dash.dir.scale(cfg.petalSpeed));
            entity.hurtMarked = true;
            double moved = followPath(level, entity, dash, now);
            // End an unheld dash after 3 ticks of barely moving (blocked by a wall);
            // the first tick after the start never counts.
            dash.stuckTicks = now > dash.start + 1 && moved < 0.05 ? dash.stuckTicks + 1 : 0;
            // A held dash never ends this way; it ends by release, by running out of energy, or at
            // until.
            if (!dash.held && dash.stuckTicks >= 3) dash.until = now;
            return;
        }

        // Braking happens once, on the first tick after the active phase.
        if (!dash.finished) {
            dash.finished = true;
            // Brake when the dash ends so deltaMovement doesn't carry the full dash speed on.
            entity.setDeltaMovement(dash.dir.scale(cfg.petalSpeed * 0.2));
            entity.hurtMarked = true;
        }

        if (!dash.settled) {
            // Follow gravity to the ground; settle on sustained stall (terrain) or a
            // safety timeout.
            double moved = followPath(level, entity, dash, now);
            // Settles after 2 consecutive ticks below half dash speed, or on a timeout 10 ticks
            // after until.
            dash.slowTicks = moved < cfg.petalSpeed * 0.5 ? dash.slowTicks + 1 : 0;
            if (dash.slowTicks >= 2 || now > dash.until + 10L) {
                dash.settled = true;
                NightmareNetwork.sendToAllTrackingAndSelf(new PetalFormPacket(entity.getId(), false), entity);
                // Landing pop: the petals scatter.
                CrescentRoseFxEntity.swap(level, core(entity));
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        net.minecraft.sounds.SoundEvents.AZALEA_LEAVES_BREAK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 1.1F);
            }
        }

        // The entry stays until 10 ticks past the end of the dash, even if it settled earlier, so
        // fall damage stays suspended for that whole stretch.
        if (dash.settled && now > dash.until + 10L) {
            DASHES.remove(entity.getUUID());
        }
    }

    /**
     * Lays the petal trail from the last trail point to the current core (or a
     * petal cloud when stalled), strikes nearby entities, and returns the distance
     * moved since the previous tick.
     */
    private static double followPath(ServerLevel level, LivingEntity entity, Dash dash, long now) {
        Vec3 here = core(entity);
        // Distance moved is measured from the previous tick's core. The trail instead runs from
        // the last trail point, which only advances once the core is more than 0.2 blocks away
        // (0.04 = 0.2 squared).
        double moved = here.distanceTo(dash.prev);
        dash.prev = here;
        if (here.distanceToSqr(dash.last) > 0.04) {
            CrescentRoseFxEntity.trail(level, dash.last, here);
            dash.last = here;
            dash.cloudAt = now + 6L;
        } else if (now >= dash.cloudAt) {   // stalled: puff a cloud every 6 ticks
            CrescentRoseFxEntity.swap(level, here);
            dash.cloudAt = now + 6L;
        }
        strike(level, entity, dash);
        return moved;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        return mode == MODE_PETAL_BURST;   // only the burst mode is held
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks,
                          int keyNumber, int mode) {
        if (entity.level().isClientSide() || mode != MODE_PETAL_BURST) return;
        Dash dash = DASHES.get(entity.getUUID());
        if (dash != null && dash.held) {                   // key released: the held dash ends
            dash.held = false;
            // A short tap still gets the full base dash. A release after that point ends the dash
            // on the current tick.
            dash.until = Math.max(entity.level().getGameTime(), dash.start + HuntressConfig.get().petalDashTicks);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Mode 1 = Dust: open the picker with the current selection.
        if (mode == MODE_DUST) {
            if (entity instanceof ServerPlayer player) {
                Dust current = dustOf(player);
                // A null selection opens the picker at index 0.
                NightmareNetwork.sendTo(new HuntressDustOpenPacket(current == null ? 0 : current.ordinal()), player);
            }
            return;
        }
        if (mode != MODE_PETAL_BURST) return;
        // Energy is checked before any charge is spent.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        HuntressConfig cfg = HuntressConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        int max = Math.max(1, cfg.petalCharges);
        // No stored charges yet: start full.
        int charges = tag.contains(TAG_CHARGES) ? tag.getInt(TAG_CHARGES) : max;
        // A stored count of 0 or less is treated as full.
        if (charges <= 0) charges = max;

        long now = entity.level().getGameTime();
        charges--;
        if (charges <= 0) {
            // Last charge spent: lock the skill for the cooldown window, then reset.
            tag.putInt(TAG_CHARGES, max);
            // A negative configured cooldown is treated as 0.
            instance.setCoolDown(Math.max(0, cfg.petalCooldown), mode);
        } else {
            tag.putInt(TAG_CHARGES, charges);
            // Seconds are converted to ticks, 20 per second.
            tag.putLong(TAG_REFILL, now + cfg.petalRefillSeconds * 20L);
        }
        instance.markDirty();

        dash(entity, cfg, now, instance.isMastered(entity));
        addMasteryPoint(instance, entity);
    }

    private static void dash(LivingEntity entity, HuntressConfig cfg, long now, boolean mastered) {
        Vec3 look = entity.getLookAngle();
        boolean upward = entity.isShiftKeyDown();

        Vec3 dir;
        if (upward) {
            // Back flip: backward and slightly up; the look pitch is ignored.
            Vec3 back = new Vec3(-look.x, 0.0, -look.z);
            // Looking straight up or down leaves no horizontal component, so the dash falls back
            // to -Z. Adding 0.15 to a unit horizontal vector and then normalizing gives a rise of
            // about 8.5 degrees.
            dir = (back.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, -1.0) : back.normalize()).add(0.0, 0.15, 0.0);
        } else {
            // Forward along the aim, with the pitch clamped.
            dir = new Vec3(look.x, Mth.clamp(look.y, -0.4, 0.55), look.z);
        }
        dir = dir.normalize();

        Vec3 from = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
        entity.setDeltaMovement(dir.scale(cfg.petalSpeed));
        entity.hurtMarked = true;            // force the motion to the client
        // Reset fall distance right away, before the first tickDash runs.
        entity.fallDistance = 0.0F;

        // Only a Mastered forward dash steers and can be held up to petalHoldMaxTicks.
        boolean steer = mastered && !upward;
        // A steering dash runs for at least petalHoldMaxTicks unless released. Any other dash
        // lasts at least 1 tick.
        long until = now + (steer ? Math.max(cfg.petalDashTicks, cfg.petalHoldMaxTicks)
                : Math.max(1, cfg.petalDashTicks));
        // Replaces any dash this user already has in progress.
        DASHES.put(entity.getUUID(), new Dash(now, until, dir, from, steer));

        // Form the petals on clients.
        NightmareNetwork.sendToAllTrackingAndSelf(new PetalFormPacket(entity.getId(), true), entity);
        // The petals burst outward at lift-off; trail fx spawns as you move.
        CrescentRoseFxEntity.swap(entity.level(), from);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                net.minecraft.sounds.SoundEvents.ENDER_DRAGON_FLAP, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.6F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                net.minecraft.sounds.SoundEvents.AZALEA_LEAVES_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.8F);
    }

    /** Damages living entities near the dashing user, each at most once per dash. */
    private static void strike(ServerLevel level, LivingEntity entity, Dash dash) {
        ItemStack weapon = entity.getMainHandItem();
        // Everything within 1.2 blocks of the user's box that this dash hasn't struck yet.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(1.2),
                e -> e != entity && e.isAlive() && !e.isSpectator() && !entity.isAlliedTo(e)
                        && !dash.struck.contains(e.getId()))) {
            // Creative players are skipped without being marked, so they are rechecked every tick.
            if (target instanceof Player player && player.getAbilities().instabuild) continue;
            // Marked before hurt(), so a target whose hurt() returns false is still never tried
            // again this dash.
            dash.struck.add(target.getId());
            DamageSource source = entity instanceof Player player
                    ? level.damageSources().playerAttack(player)
                    : level.damageSources().mobAttack(entity);
            float damage = (float) entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
            damage = EnchantmentHelper.modifyDamage(level, weapon, target, source, damage);
            // Without this, recent i-frames on the target would absorb the hit.
            target.invulnerableTime = 0;     // clear i-frames so the dash hit lands
            if (target.hurt(source, damage)) {
                EnchantmentHelper.doPostAttackEffects(level, target, source);
                if (!weapon.isEmpty()) weapon.getItem().hurtEnemy(weapon, target, entity);
                // Knock the target along the current dash direction and up.
                target.setDeltaMovement(target.getDeltaMovement()
                        .add(dash.dir.scale(0.6)).add(0.0, 0.25, 0.0));
                target.hurtMarked = true;
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.2F);
            }
        }
    }

    // --- Scythe damage bonus ---------------------------------------------------

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only direct hits by the user themselves are scaled; any other source passes through
        // unchanged. The method always returns true.
        if (source.getEntity() != entity || source.getDirectEntity() != entity) return true;
        HuntressConfig cfg = HuntressConfig.get();
        boolean mastered = instance.isMastered(entity);
        float damage = amount.get();
        // Scythe bonus (larger when Mastered) whenever a scythe is wielded.
        if (isScythe(entity.getMainHandItem())) {
            // Multiplicative: a bonus of 0.25 makes damage 1.25 times larger.
            damage *= (float) (1.0 + (mastered ? cfg.scytheBonusMastered : cfg.scytheBonus));
        }
        // Mastered + skill in slot: damage scales with the run-up (peak
        // recent speed), capped.
        if (mastered && isInSlot(entity, instance)) {
            // Example: speed 10 with speedDamagePerBlock 0.05 gives 1.5, which is then capped at
            // speedDamageCap. The cap is floored at 1, so this factor never lowers damage. It
            // multiplies on top of the scythe bonus.
            damage *= (float) Math.min(Math.max(1.0, cfg.speedDamageCap),
                    1.0 + speedOf(entity) * cfg.speedDamagePerBlock);
        }
        amount.set(damage);
        return true;
    }
}

/*
 * Implements an ultimate skill with six selectable modes, plus two nested helpers that apply
 * passive effects and attacker retaliation while the skill is toggled on. Toggling on enables both
 * helpers and zeroes the tick counters. onTick then refreshes Presence Sense, runs the Heaven Shot
 * loop, counts down the Dignir chant and grants mastery every tenth tick. onPressed dispatches on
 * the active mode, and the two damage-event handlers read state written elsewhere: per-skill state
 * lives in the skill instance's tag, while helper state lives in the entity's persistent data,
 * where static handlers can reach it.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.MegiddoBubbleEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Lord of Myth (Ultimate)
 *   Mode 0 (Gate Wall)    — stub; magicule damage taken by the owner is absorbed by the stored barrier HP.
 *   Mode 1 (Scan)         — stub.
 *   Mode 2 (Kings Grasp)  — plays the teleport sound (look target up to 200 blocks, or mastered + shift:
 *                            overworld spawn) and sets the cooldown.
 *   Mode 3 (Heaven Shot)  — mystic-book-gated toggle; while active, every 10 ticks a Megiddo bubble is
 *                            spawned at the gate and beams a random nearby hostile. MP is paid per shot.
 *   Mode 4 (Dignir Store) — mastered-only; consumes the held weapon and stores its "EP value".
 *   Mode 5 (Dignir Fire)  — mastered-only; fires the stored EP as a Megiddo beam, otherwise starts a
 *                            2-second chant.
 */
public class LordOfMythSkill extends Skill {

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/lord_of_myth.png");

    /**
     * Keys into the skill instance's own tag, shared by the toggle, tick, press and damage
     * handlers, so each key must match in every method that reads or writes it.
     */
    private static final String NBT_HEAVEN_ACTIVE = "lom_heaven_active";
    private static final String NBT_HEAVEN_GATE_ID = "lom_heaven_gate_id";
    private static final String NBT_TICK = "lom_tick";
    /**
     * Barrier HP pool drained by onOwnerHurt as it absorbs magicule damage; a missing key reads as
     * 0, which means no absorption.
     */
    private static final String NBT_GATEWALL_HP = "lom_gatewall_hp";
    /**
     * Running EP total that storeWeaponEP adds to and fireDignir resets to 0 after a shot.
     */
    private static final String NBT_DIGNIR_EP = "lom_dignir_stored_ep";
    /**
     * Chant flag plus remaining ticks; onTick decrements the TTL once per tick while the flag is
     * set.
     */
    private static final String NBT_DIGNIR_CHANTING = "lom_dignir_chanting";
    private static final String NBT_DIGNIR_CHANT_TTL = "lom_dignir_chant_ttl";
    /**
     * Kept apart from NBT_TICK so the Heaven Shot firing rhythm is independent of the mastery
     * counter.
     */
    private static final String NBT_HEAVEN_TICK = "lom_heaven_tick";
    /**
     * MP per Heaven Shot bubble; mastery halves it from 600 to 300.
     */
    private static final double HEAVEN_SHOT_COST_BASE = 600.0;
    private static final double HEAVEN_SHOT_COST_MASTERED = 300.0;
    /**
     * Ticks between Heaven Shot attempts; at 20 ticks per second this is two attempts per second.
     */
    private static final int HEAVEN_SHOT_PERIOD = 10;
    /**
     * Half-width added on every side of the gate's block box when searching for targets.
     */
    private static final double HEAVEN_RADIUS_BASE = 32.0;
    private static final double HEAVEN_RADIUS_MASTERED = 48.0;
    /**
     * Chant length in ticks, 2 seconds at 20 ticks per second.
     */
    private static final int DIGNIR_CHANT_TIME = 40;
    /**
     * Divisor turning stored EP into bubble charge; for example, 35,000 EP gives charge 100.
     */
    private static final double DIGNIR_FIRE_TO_CHARGE = 350.0;

    public LordOfMythSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override public ResourceLocation getSkillIcon() { return ICON; }

    public double getObtainingEpCost() { return 800_000D; }

    /**
     * Any entity may toggle; the toggled state then gates canTick.
     */
    @Override public boolean canBeToggled(ManasSkillInstance i, LivingEntity e) { return true; }
    // Only tick while toggled on.
    public boolean canTick(ManasSkillInstance i, LivingEntity e) { return i.isToggled(); }

    /**
     * 6 modes → arrow through all 6 in order (wraps).
     *   0 Gate Wall
     *   1 Scan
     *   2 Kings Grasp
     *   3 Heaven Shot
     *   4 Dignir Store
     *   5 Dignir Fire
     */
    public int getModes(ManasSkillInstance i) { return 6; }

    /**
     * Wraps in both directions using instance.getModes(). With 6 modes, forward from 5 gives 0,
     * and reverse from 0 gives 5.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) return mode == 0 ? instance.getModes() - 1 : mode - 1;
        return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    /**
     * Any mode outside 0..5 gets an empty name.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.lord_of_myth.gate_wall");
            case 1 -> Component.translatable("trnightmare.skill.mode.lord_of_myth.scan");
            case 2 -> Component.translatable("trnightmare.skill.mode.lord_of_myth.kings_grasp");
            case 3 -> Component.translatable("trnightmare.skill.mode.lord_of_myth.heaven_shot");
            case 4 -> Component.translatable("trnightmare.skill.mode.lord_of_myth.dignir_store");
            case 5 -> Component.translatable("trnightmare.skill.mode.lord_of_myth.dignir_fire");
            default -> Component.empty();
        };
    }

    /**
     * Mastery is read once here, so Enkidu's mastered flag is a snapshot that only changes on the
     * next toggle; Presence Sense re-reads mastery every tick instead.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        boolean mastered = instance.isMastered(entity);
        SupremePresenceDiscernment.enable(entity, mastered);
        Enkidu.enable(entity, mastered);

        // Reset Dignir / Heaven state flags in the skill tag.
        CompoundTag tag = instance.getOrCreateTag();
        // Zeroing both counters makes the first onTick land on tick 0, so a mastery point and a
        // Heaven Shot attempt are both due immediately after toggling on.
        tag.putInt(NBT_TICK, 0);
        tag.putInt(NBT_HEAVEN_TICK, 0);
        // Clears any chant left over from an earlier session so the countdown cannot carry across
        // toggles.
        tag.putBoolean(NBT_DIGNIR_CHANTING, false);
        tag.putInt(NBT_DIGNIR_CHANT_TTL, 0);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Helpers are disabled first; SupremePresenceDiscernment.disable restores the pre-skill
        // Presence Sense level.
        SupremePresenceDiscernment.disable(entity);
        Enkidu.disable(entity);

        // If Heaven Shot was active, tear down the gate as well.
        CompoundTag tag = instance.getOrCreateTag();
        // Teardown needs a Player because toggleHeavenShotOff takes one; non-player owners skip
        // it.
        if (tag.getBoolean(NBT_HEAVEN_ACTIVE) && entity instanceof Player p) {
            toggleHeavenShotOff(p, instance);
        }
        // Drop any in-progress Dignir chant so it cannot be resumed.
        tag.putBoolean(NBT_DIGNIR_CHANTING, false);
        tag.putInt(NBT_DIGNIR_CHANT_TTL, 0);
    }

    /**
     * Runs only while toggled, per canTick. The order is: effect refresh, Heaven Shot, chant
     * countdown, then mastery counter.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        boolean mastered = instance.isMastered(entity);
        // Re-applied every tick with a 210-tick duration, so the effect never lapses while the
        // skill stays on.
        SupremePresenceDiscernment.maintain(entity, mastered);

        if (entity instanceof Player p) {
            maintainHeavenShot(p, instance, mastered);
        }

        CompoundTag tag = instance.getOrCreateTag();

        // --- Dignir chant progress -----------------------------------------------------------
        if (tag.getBoolean(NBT_DIGNIR_CHANTING)) {
            // Trace: startDignirChant sets 40; each tick subtracts 1 until 0, and the next tick
            // takes the else branch. The ready message therefore arrives on the 41st tick after
            // the chant starts.
            int ttl = tag.getInt(NBT_DIGNIR_CHANT_TTL);
            if (ttl > 0) {
                tag.putInt(NBT_DIGNIR_CHANT_TTL, ttl - 1);
            } else {
                tag.putBoolean(NBT_DIGNIR_CHANTING, false);
                entity.level().playSound(null, entity.blockPosition(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.4F);
                if (entity instanceof Player p) {
                    // The true argument places the message on the action bar rather than in chat.
                    p.displayClientMessage(Component.translatable("trnightmare.skill.lom.dignir.ready")
                            .withStyle(ChatFormatting.GOLD), true);
                }
            }
        }

        // --- Mastery XP tick ---------------------------------------------------------------
        int t = tag.getInt(NBT_TICK);
        // Checked before the increment, so ticks 0, 10, 20 and so on each grant one mastery point.
        if (t % 10 == 0) instance.addMasteryPoint(entity);
        tag.putInt(NBT_TICK, t + 1);
    }

    /**
     * The mode is read through SkillInstanceCompat.getActiveMode rather than the mode argument.
     * Branches that return skip the arm swing at the end, while branches that break or finish
     * still swing.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Non-players do nothing here, not even the swing.
        if (!(entity instanceof Player p)) return;
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            // --- Mode 0: Gate Wall ------------------------------------------------------------
            case 0 -> {
                // The 10,000 magicule check runs before spawnGateWall; failing it leaves no
                // cooldown and skips the swing.
                if (LegacySkillHelper.outOfMagicule(entity, 10_000D)) {
                    p.displayClientMessage(Component.translatable("tensura.skill.no_magicule")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                spawnGateWall(p, instance);
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
            }
            // --- Mode 1: Scan (stub) ---------------------------------------------------------
            case 1 -> {
                // Only unmastered owners are bound by the 60-tick cooldown; mastered owners can
                // scan every press.
                if (!instance.isMastered(entity)) {
                    if (SkillInstanceCompat.onCooldownAny(instance)) {
                        p.displayClientMessage(Component.translatable("tensura.skill.cooldown")
                                .withStyle(ChatFormatting.GRAY), true);
                        return;
                    }
                    SkillInstanceCompat.setCooldownForInstance(instance, 60);
                }
                p.displayClientMessage(Component.translatable("trnightmare.skill.lom.scan.placeholder")
                        .withStyle(ChatFormatting.GRAY), true);
                entity.level().playSound(null, entity.blockPosition(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1F, 1.25F);
            }
            // --- Mode 2: Kings Grasp ----------------------------------------------------------
            case 2 -> {
                // Any active cooldown blocks both Kings Grasp branches.
                if (SkillInstanceCompat.onCooldownAny(instance)) {
                    p.displayClientMessage(Component.translatable("tensura.skill.cooldown")
                            .withStyle(ChatFormatting.GRAY), true);
                    return;
                }
                // The mastered + sneaking path targets the overworld spawn point and breaks out.
                // If the server or overworld is missing, it falls through to the look-target path
                // below.
                if (instance.isMastered(p) && p.isShiftKeyDown() && p.getServer() != null) {
                    // Overworld spawn.
                    ServerLevel overworld = p.getServer().getLevel(Level.OVERWORLD);
                    if (overworld != null) {
                        BlockPos spawn = overworld.getSharedSpawnPos();
                        overworld.playSound(null, spawn, SoundEvents.ENDERMAN_TELEPORT,
                                SoundSource.PLAYERS, 1F, 1F);
                        SkillInstanceCompat.setCooldownForInstance(instance, 60);
                        break;
                    }
                }
                // Ray is cast 200 blocks along the view, ignoring fluids.
                BlockHitResult hit = LegacySkillHelper.getPlayerPOVHitResult(p.level(), p,
                        ClipContext.Fluid.NONE, 200F);
                // Steps one block out from the struck face, giving the cell in front of the hit
                // block.
                BlockPos dest = hit.getBlockPos().relative(hit.getDirection());
                p.level().playSound(null, p.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                        SoundSource.PLAYERS, 1F, 1F);
                // Mastery halves the look-target cooldown from 120 to 60 ticks.
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(p) ? 60 : 120);
            }
            // --- Mode 3: Heaven Shot ----------------------------------------------------------
            case 3 -> {
                // A false result shows the offhand requirement and breaks, so the owner swings but
                // no cooldown is set.
                if (!toggleHeavenShot(p, instance)) {
                    p.displayClientMessage(Component.translatable("trnightmare.skill.heaven_shot.require_offhand")
                            .withStyle(ChatFormatting.DARK_PURPLE), true);
                    break;
                }
                // The short 3-tick cooldown follows either a successful toggle on or a successful
                // toggle off.
                SkillInstanceCompat.setCooldownForInstance(instance, 3);
            }
            // --- Mode 4: Dignir Store ---------------------------------------------------------
            case 4 -> {
                // Unmastered owners get a message and return, which also skips the swing.
                if (!instance.isMastered(p)) {
                    p.displayClientMessage(Component.translatable("trnightmare.skill.lom.dignir.mastery_only")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                // A rejected or worthless item breaks without a cooldown, so the owner can retry
                // at once with another item.
                if (!storeWeaponEP(p, instance)) {
                    p.displayClientMessage(Component.translatable("trnightmare.skill.lom.dignir.need_weapon")
                            .withStyle(ChatFormatting.GRAY), true);
                    break;
                }
                SkillInstanceCompat.setCooldownForInstance(instance, 20);
            }
            // --- Mode 5: Dignir Fire ----------------------------------------------------------
            case 5 -> {
                if (!instance.isMastered(p)) {
                    p.displayClientMessage(Component.translatable("trnightmare.skill.lom.dignir.mastery_only")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                // fireDignir returns false both while chanting and when nothing is stored. An
                // empty store therefore shows the empty message and then starts the chant, while a
                // press mid-chant is ignored by startDignirChant's own guard.
                if (!fireDignir(p, instance)) {
                    // Nothing fired: start the charge chant (2 seconds).
                    startDignirChant(p, instance);
                    break;
                }
                SkillInstanceCompat.setCooldownForInstance(instance, 60);
            }
            default -> {}
        }
        // Reached by every branch that breaks or completes, including the default for unknown
        // modes.
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    // =======================================================================================
    // MODE 0 — GATE WALL (stub).
    // =======================================================================================
    private void spawnGateWall(Player player, ManasSkillInstance skill) {
    }

    /**
     * Absorbs only while stored HP is positive and the damage counts as magicule damage. Example:
     * 30 HP against 50 damage leaves 20 damage and 0 HP and plays the break sound; 100 HP against
     * 40 damage leaves 0 damage and 60 HP.
     */
    @SubscribeEvent
    public void onOwnerHurt(LivingIncomingDamageEvent e) {
        LivingEntity ent = e.getEntity();
        SkillAPI.getSkillsFrom(ent).getSkill(this).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            double hp = tag.getDouble(NBT_GATEWALL_HP);
            // The return exits only the lambda; the event proceeds unchanged.
            if (hp <= 0) return;
            if (!isMagiculeDamage(e.getSource())) return;

            float dmg = e.getAmount();
            double absorbed = Math.min(hp, dmg);
            e.setAmount(dmg - (float) absorbed);
            hp -= absorbed;
            // Clamped at 0 so the stored pool never goes negative.
            tag.putDouble(NBT_GATEWALL_HP, Math.max(0, hp));
            ent.level().playSound(null, ent.blockPosition(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.4F, 1.2F);
            // The break sound plays only for players, on the hit that empties the pool.
            if (hp <= 0 && ent instanceof Player pp) {
                ent.level().playSound(null, ent.blockPosition(),
                        SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1F, 0.6F);
            }
        });
    }

    /**
     * Any one of magic, spiritual, water, cold or wind tags qualifies, so mixed sources count as
     * soon as one matches.
     */
    private boolean isMagiculeDamage(DamageSource source) {
        return DamageSourceCompat.isMagic(source) ||
                TensuraDamageHelper.isSpiritual(source) ||
                TensuraDamageHelper.isWaterDamage(source) ||
                TensuraDamageHelper.isCold(source) ||
                TensuraDamageHelper.isWindDamage(source);
    }

    // =======================================================================================
    // MODE 3 — HEAVEN SHOT (Megiddo Flame gate / bubble / beams)
    // =======================================================================================

    private boolean hasMysticBook(Player player) {
        ItemStack off = player.getOffhandItem();
        return false;
    }

    /**
     * The book check gates both directions, and the boolean returned is whichever branch ran,
     * which onPressed uses to pick the message or the cooldown.
     */
    private boolean toggleHeavenShot(Player player, ManasSkillInstance instance) {
        if (!hasMysticBook(player)) return false;
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(NBT_HEAVEN_ACTIVE)) {
            return toggleHeavenShotOff(player, instance);
        } else {
            return toggleHeavenShotOn(player, instance);
        }
    }

    // Stub gate spawn: creates no entity.
    private boolean toggleHeavenShotOn(Player player, ManasSkillInstance instance) {
        return false;
    }

    /**
     * Clears the active flag and the stored gate id, then plays the deactivate sound. It returns
     * true so callers treat turning off as success.
     */
    private boolean toggleHeavenShotOff(Player player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        int id = tag.getInt(NBT_HEAVEN_GATE_ID);
        tag.putBoolean(NBT_HEAVEN_ACTIVE, false);
        tag.remove(NBT_HEAVEN_GATE_ID);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1F, 0.9F);
        return true;
    }

    /**
     * Bails out early in order: inactive, no book, gate gone, not a firing tick, no target, not
     * enough MP. Each bail after the tick check still advances the counter.
     */
    private void maintainHeavenShot(Player player, ManasSkillInstance instance, boolean mastered) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(NBT_HEAVEN_ACTIVE)) return;
        if (!hasMysticBook(player)) {
            toggleHeavenShotOff(player, instance);
            return;
        }
        // A missing id reads as 0 and is treated as no gate. The lookup is in the player's current
        // level, so a gate elsewhere resolves to null and Heaven Shot shuts off.
        int id = tag.getInt(NBT_HEAVEN_GATE_ID);
        Entity gate = id != 0 ? player.level().getEntity(id) : null;
        if (gate == null) {
            toggleHeavenShotOff(player, instance);
            return;
        }
        // Beam every 10 ticks.
        int tick = tag.getInt(NBT_HEAVEN_TICK);
        // Tested before the increment, so ticks 0, 10, 20 fire. A period with no target or no MP
        // waits the full 10 ticks before trying again.
        boolean timeToFire = (tick % HEAVEN_SHOT_PERIOD) == 0;
        tag.putInt(NBT_HEAVEN_TICK, tick + 1);
        if (!timeToFire) return;

        double radius = mastered ? HEAVEN_RADIUS_MASTERED : HEAVEN_RADIUS_BASE;
        // The gate's one-block box inflated on every side gives a cube 65 blocks wide at the base
        // radius, or 97 when mastered.
        AABB box = new AABB(gate.blockPosition()).inflate(radius);
        // Matches any living entity other than the owner that is not allied to the owner, passive
        // or not.
        List<LivingEntity> list = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && e != player && !e.isAlliedTo(player));
        if (list.isEmpty()) return;
        // Uniformly random choice among the matches, so targets vary from shot to shot.
        LivingEntity target = list.get(player.getRandom().nextInt(list.size()));

        double mpCost = mastered ? HEAVEN_SHOT_COST_MASTERED : HEAVEN_SHOT_COST_BASE;
        // MP is checked only after a target exists, so an empty area costs nothing.
        if (LegacySkillHelper.outOfMagicule(player, mpCost)) return;

        // A 3-size, 60-tick bubble with charge 10, or 20 when mastered, and a chain of 1. The MP
        // cost is also recorded on the bubble, placed at the gate's position.
        MegiddoBubbleEntity bubble = new MegiddoBubbleEntity(player.level(), player);
        bubble.setSize(3.0F);
        bubble.setLife(60);
        bubble.setCharge(mastered ? 20 : 10);
        bubble.setChainCharge(1);
        bubble.setMpCost(mpCost);
        bubble.setSkill(instance);
        bubble.setPos(gate.getX(), gate.getY(), gate.getZ());
        player.level().addFreshEntity(bubble);
        // Beam at the chosen target if it is still alive.
        if (target.isAlive()) bubble.startNewBeam(target);

        player.level().playSound(null, gate.getX(), gate.getY(), gate.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6F, 1.2F);
    }

    // =======================================================================================
    // MODE 4 — DIGNIR STORE
    // =======================================================================================
    private boolean storeWeaponEP(Player player, ManasSkillInstance instance) {
        // Accepts tiered tools and weapons, bows and crossbows via ProjectileWeaponItem, and
        // tridents. The value is computed before anything is consumed, so a zero-value item is
        // refused and kept.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return false;
        if (!(held.getItem() instanceof TieredItem) && !(held.getItem() instanceof ProjectileWeaponItem) &&
                !(held.getItem() instanceof TridentItem)) return false;
        double ep = weaponEPValue(held);
        if (ep <= 0) return false;
        CompoundTag tag = instance.getOrCreateTag();
        double stored = tag.getDouble(NBT_DIGNIR_EP);
        // Adds to the existing total, so several stores accumulate into one larger shot.
        tag.putDouble(NBT_DIGNIR_EP, stored + ep);
        // Removes exactly one item, even from a larger stack.
        held.shrink(1);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ANVIL_DESTROY, SoundSource.PLAYERS, 0.9F, 0.7F);
        player.displayClientMessage(Component.translatable("trnightmare.skill.lom.dignir.stored",
                (long) ep).withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    /**
     * Example: an item with max durability 100 and 20 damage gives 80 × 250 = 20,000; two
     * enchantments add 10,000; a netherite tier adds 50,000, for 80,000 in total. Items without
     * durability contribute only the enchantment and tier parts.
     */
    private double weaponEPValue(ItemStack stack) {
        double base = 0D;
        if (stack.getMaxDamage() > 0) {
            int dur = stack.getMaxDamage() - stack.getDamageValue();
            base += Math.max(0, dur) * 250D;
        }
        // Counts enchantment entries, so enchantment levels do not change the value.
        if (stack.isEnchanted()) base += 5_000D * stack.getEnchantments().size();
        if (stack.getItem() instanceof TieredItem ti && ti.getTier() == Tiers.NETHERITE) {
            base += 50_000D;
        }
        return base;
    }

    // =======================================================================================
    // MODE 5 — DIGNIR FIRE
    // =======================================================================================
    private boolean fireDignir(Player player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // Refusing while chanting makes a press mid-chant fall through to startDignirChant, which
        // then returns early.
        if (tag.getBoolean(NBT_DIGNIR_CHANTING)) return false;
        double stored = tag.getDouble(NBT_DIGNIR_EP);
        if (stored <= 0) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.lom.dignir.empty")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // Stored EP sets the bubble's charge, clamped to 10..200.
        int charge = (int) Math.max(10, Math.min(200, stored / DIGNIR_FIRE_TO_CHARGE));
        MegiddoBubbleEntity bubble = new MegiddoBubbleEntity(player.level(), player);
        bubble.setSize(4.0F);
        bubble.setLife(80);
        bubble.setCharge(charge);
        bubble.setChainCharge(3);
        bubble.setMpCost(0D);
        bubble.setSkill(instance);
        // Spawned 1.2 blocks above the player's feet, roughly at chest height.
        bubble.setPos(player.getX(), player.getY() + 1.2, player.getZ());
        player.level().addFreshEntity(bubble);
        // Beam at the first living non-allied target in front of the player.
        Vec3 look = player.getLookAngle();
        // Searches a box 40 blocks out on every side of the player. The beam goes to the first
        // match in the list the level returns, not necessarily the nearest.
        List<LivingEntity> targets = player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(40.0),
                e -> e.isAlive() && !e.isAlliedTo(player) && e != player && inFront(look, player.position(), e.position()));
        if (!targets.isEmpty()) bubble.startNewBeam(targets.get(0));
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1F, 0.9F);
        player.displayClientMessage(Component.translatable("trnightmare.skill.lom.dignir.fired",
                (int) stored).withStyle(ChatFormatting.DARK_PURPLE), false);
        // The store is emptied even when no target was found, so a shot into empty space still
        // spends all stored EP.
        tag.putDouble(NBT_DIGNIR_EP, 0);
        return true;
    }

    /**
     * Both vectors are unit length, so a dot product above 0.25 means within about 75 degrees of
     * the look direction. A target at the exact origin normalizes to a zero vector, giving 0, and
     * is excluded.
     */
    private boolean inFront(Vec3 look, Vec3 origin, Vec3 target) {
        Vec3 dir = target.subtract(origin).normalize();
        return look.dot(dir) > 0.25;
    }

    private void startDignirChant(Player player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        // The guard stops repeated presses from resetting the countdown to 40.
        if (tag.getBoolean(NBT_DIGNIR_CHANTING)) return;
        tag.putBoolean(NBT_DIGNIR_CHANTING, true);
        tag.putInt(NBT_DIGNIR_CHANT_TTL, DIGNIR_CHANT_TIME);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1F, 0.7F);
        player.displayClientMessage(Component.translatable("trnightmare.skill.lom.dignir.chant")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    // =======================================================================================
    // SUPREME PRESENCE DISCERNMENT helper.
    // =======================================================================================
    static final class SupremePresenceDiscernment {
        private SupremePresenceDiscernment() {}
        /**
         * Keys in the entity's persistent data rather than the skill tag, so the saved level
         * survives the skill's own tag resets.
         */
        private static final String NBT_ACTIVE     = "TRN_SPD_active";
        private static final String NBT_PREV_SENSE = "TRN_SPD_prevSense";

        /**
         * The prior amplifier is captured only on the first enable, with -1 for none. Re-enabling
         * while active keeps that value instead of recording the skill's own boosted effect.
         */
        static void enable(LivingEntity ent, boolean mastered) {
            CompoundTag data = ent.getPersistentData();
            if (!data.getBoolean(NBT_ACTIVE)) {
                data.putBoolean(NBT_ACTIVE, true);
                // Remember any existing Presence Sense level so it can be restored on disable.
                int prev = -1;
                MobEffectInstance exist = ent.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
                if (exist != null) prev = exist.getAmplifier();
                data.putInt(NBT_PREV_SENSE, prev);
            }
            TensuraEffectsCompat.sync(ent);
        }
        /**
         * The amplifier is 4 when mastered and 3 otherwise, with particles, ambient and icon all
         * hidden. Because it is re-added each tick, a change in mastery takes effect on the next
         * tick.
         */
        static void maintain(LivingEntity ent, boolean mastered) {
            // Refreshed from onTick while the skill is toggled on.
            ent.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE),
                    210, mastered ? 4 : 3, false, false, false));
        }
        /**
         * Does nothing unless enable ran. Otherwise it removes the skill's effect and, if one
         * existed before, re-adds the saved level for 400 ticks rather than its old remaining
         * time.
         */
        static void disable(LivingEntity ent) {
            CompoundTag data = ent.getPersistentData();
            if (!data.getBoolean(NBT_ACTIVE)) return;
            ent.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE));
            int prev = data.getInt(NBT_PREV_SENSE);
            if (prev >= 0) {
                ent.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE),
                        400, prev, false, false, false));
            }
            // Removing both keys lets the next enable capture the level afresh.
            data.remove(NBT_ACTIVE);
            data.remove(NBT_PREV_SENSE);
            TensuraEffectsCompat.sync(ent);
        }
    }

    // =======================================================================================
    // ENKIDU helper — retaliation status/slow + mastered Infinite Imprisonment.
    // =======================================================================================
    @EventBusSubscriber(modid = "trnightmare")
    public static final class Enkidu {
        private Enkidu() {}

        /**
         * Flags in the owner's persistent data, read by the static handler. The mastered flag is a
         * snapshot taken at enable.
         */
        private static final String TAG_ENKIDU_ENABLED  = "lom_enkidu_enabled";
        private static final String TAG_ENKIDU_MASTERED = "lom_enkidu_mastered";

        static void enable(LivingEntity owner, boolean mastered) {
            CompoundTag tag = owner.getPersistentData();
            tag.putBoolean(TAG_ENKIDU_ENABLED, true);
            tag.putBoolean(TAG_ENKIDU_MASTERED, mastered);
        }
        static void disable(LivingEntity owner) {
            CompoundTag tag = owner.getPersistentData();
            tag.putBoolean(TAG_ENKIDU_ENABLED, false);
            tag.putBoolean(TAG_ENKIDU_MASTERED, false);
        }

        /**
         * Registered through the class's EventBusSubscriber annotation. It never changes the
         * damage amount; it only applies effects to the responsible entity, which for projectiles
         * is the shooter rather than the projectile.
         */
        @SubscribeEvent
        public static void onOwnerAttacked(LivingIncomingDamageEvent evt) {
            if (!(evt.getEntity() instanceof LivingEntity)) return;
            LivingEntity owner = evt.getEntity();
            CompoundTag tag = owner.getPersistentData();
            if (!tag.getBoolean(TAG_ENKIDU_ENABLED)) return;

            LivingEntity attacker = evt.getSource().getEntity() instanceof LivingEntity le
                    ? le : null;
            if (attacker == null || !attacker.isAlive()) return;

            // Tier 0 gives 40 ticks at amplifier 2, tier 1 gives 50 at 3, tier 2 gives 60 at 4,
            // and tier 3 gives 70 with amplifier capped at 4 instead of 5.
            int tier = computeTier(attacker);
            int duration = 40 + tier * 10;
            int amp = Math.min(4, tier + 2);
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, amp, false, true, true));
            attacker.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, duration, amp, false, true, true));
            // Mastered owners also apply a 400-tick Infinite Imprisonment at amplifier 0 on every
            // hit taken.
            if (tag.getBoolean(TAG_ENKIDU_MASTERED)) {
                attacker.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT),
                        400, 0, false, true, true));
            }
        }

        /**
         * Non-player attackers count as 0 EP, so only isTrueHero can raise them above tier 0.
         * Players reach tier 3 at 500,000 EP or with either awakened status, tier 2 at 200,000 and
         * tier 1 at 50,000.
         */
        private static int computeTier(LivingEntity attacker) {
            double ep = attacker instanceof Player playerAttacker
                    ? TensuraPlayerCapability.getCurrentEP(playerAttacker) : 0D;
            boolean awakened = TensuraPlayerCapability.isTrueHero(attacker) ||
                    (attacker instanceof Player demonLordCandidate
                            && TensuraPlayerCapability.isTrueDemonLord(demonLordCandidate)) ||
                    (ep >= 500_000D);
            if (awakened) return 3;
            if (ep >= 200_000D) return 2;
            if (ep >= 50_000D)  return 1;
            return 0;
        }
    }
}

/*
 * A close-combat doll that, on the server, lunges at its target and can fire one learned
 * Battlewill skill. tick() runs the dash: it starts a hop when the target is between 3 blocks and
 * the dash range, counts down dashTicks, and strikes with a temporary damage bonus on contact.
 * onSecond() runs the art behind its own seconds-based cooldown and distance, sight and charge
 * checks, and waits while a dash is in flight. Interaction either equips a weapon or swaps the art
 * from a manual, and the art's id is the only state this class adds to the save data.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.item.misc.BattlewillManualItem;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The battle doll: a close-combat fighter that can learn a Battlewill art.
 *
 * <ul>
 * <li><b>Dash</b> — a hop toward the target that lands a bonus-damage strike on contact.</li>
 * <li><b>Art</b> — given a {@code battlewill} manual it learns that Battlewill as its art and uses it
 *     on its target on cooldown. Giving it another manual swaps the art.</li>
 * </ul>
 */
public class BattleDollEntity extends AbstractDollEntity {

    public BattleDollEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Fixed modifier id, so addOrUpdateTransientModifier replaces an existing bonus instead of
     * stacking one, and dashStrike can remove it by the same id.
     */
    private static final ResourceLocation DASH_BONUS =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "battle_doll_dash");
    /**
     * Contact window in ticks: if the target is not within reach before this runs out, the dash
     * ends with no strike.
     */
    private static final int DASH_TICKS = 10;

    /**
     * Config is fetched on every call instead of being kept in a field.
     */
    private static GolemancyConfig cfg() { return GolemancyConfig.get(); }

    /** The art taught from a manual. */
    @Nullable
    private ResourceLocation art;
    private int dashCooldown;  // ticks
    private int dashTicks;     // >0 while a dash is in flight
    /**
     * Decremented in onSecond, not tick, and reset to 0 when a new art is learned so the new art
     * can fire on the next second.
     */
    private int artCooldown;   // seconds, for the art's own use

    @Override public DollType dollType() { return DollType.BATTLE; }

    /**
     * Base stats come from the battle-specific config entries; the shared stat application lives
     * in the superclass.
     */
    @Override protected double baseHealth() { return cfg().battleHealth; }
    @Override protected double baseDamage() { return cfg().battleDamage; }
    @Override protected double baseArmor() { return cfg().battleArmor; }
    @Override protected double typeDrainMultiplier() { return cfg().battleDrainMultiplier; }

    /**
     * Runs the shared stat setup first, then overrides speed and knockback resistance, which the
     * superclass may also have set.
     */
    @Override public void applyStats() {
        super.applyStats();
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        // Speed is floored at 0.1, so a config value of 0.05 or below still yields 0.1 and the
        // doll can move.
        if (speed != null) speed.setBaseValue(Math.max(0.1, cfg().battleSpeed));
        AttributeInstance kbr = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kbr != null) kbr.setBaseValue(0.4); // hard to flinch — keeps dashing/striking
    }

    /** Battlewill art learned from a manual, if any. */
    @Nullable
    public ManasSkill art() {
        // The stored id is resolved through the skill registry on every call; with no id set, the
        // registry is not consulted at all.
        return art == null ? null : SkillAPI.getSkillRegistry().get(art);
    }

    // -------------------------------------------------------------------- interaction

    @Override
    protected boolean takesHeldItem(ItemStack stack) {
        // Only weapons go into the doll's hands; manuals are read in interactDoll and never held.
        return MagisteelGolemEntity.isWeapon(stack);
    }

    @Override
    protected InteractionResult interactDoll(Player player, InteractionHand hand, ItemStack stack) {
        // The new weapon is a one-item copy, the player's stack shrinks unless in creative, and
        // the previous main-hand item goes back through give.
        if (MagisteelGolemEntity.isWeapon(stack)) { // arm with a weapon
            if (!level().isClientSide()) {
                ItemStack old = getMainHandItem();
                setItemSlot(EquipmentSlot.MAINHAND, stack.copyWithCount(1));
                if (!player.getAbilities().instabuild) stack.shrink(1);
                give(player, old);
                playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.0f, 1.2f);
                player.displayClientMessage(Component.translatable(
                        "trnightmare.golemancy.doll.msg.armed", getMainHandItem().getHoverName())
                        .withStyle(ChatFormatting.AQUA), true);
            }
            // The client also returns success, so both sides agree the interaction was handled.
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        if (stack.getItem() instanceof BattlewillManualItem) { // learn the art
            // The manual is only read for its skill and is never consumed or stored.
            if (!level().isClientSide()) study(player, SubordinateLearning.bookSkill(stack));
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // PASS leaves any other item to the remaining interaction handling.
        return InteractionResult.PASS;
    }

    /** Swap the art to a Battlewill skill. The manual stays with you. */
    private void study(Player player, @Nullable ManasSkill skill) {
        // The instanceof check also rejects a null skill, e.g. an unreadable manual.
        if (!(skill instanceof Battlewill)) {
            player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.no_art")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        ManasSkill current = art();
        // Identity comparison works because both sides come from the same skill registry.
        if (current == skill) {
            player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.knows_art",
                    SubordinateLearning.name(skill)).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Swap, not stack: forget the old art first.
        if (current != null) SkillAPI.getSkillsFrom(this).forgetSkill(current);
        // Cleared before learning, so a failed learn leaves the doll with no art instead of an id
        // pointing at the skill it just forgot.
        this.art = null; // cleared before re-learning
        // A skill the doll already holds is not learned again; the error is shown only when it
        // neither knows nor can learn the skill.
        if (!SubordinateLearning.knows(this, skill) && !SubordinateLearning.learn(this, skill)) {
            player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.cannot_learn",
                    SubordinateLearning.name(skill)).withStyle(ChatFormatting.RED), true);
            return;
        }
        // The id is stored only after the skill is confirmed known, which keeps art() consistent
        // with the doll's skill storage.
        this.art = skill.getRegistryName();
        artCooldown = 0;
        pulse();
        playSound(SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.9f);
        player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.learned_art",
                SubordinateLearning.name(skill)).withStyle(ChatFormatting.GOLD), true);
    }

    // -------------------------------------------------------------------- AI

    @Override
    protected void onSecond(ServerLevel level) {
        // The cooldown counts down even without a target, so it can expire while the doll is idle.
        if (artCooldown > 0) artCooldown--;
        LivingEntity target = getTarget();
        ManasSkill skill = art();
        // Yields to a running skill and to a dash in flight, so the art never overlaps either.
        if (skill == null || target == null || !target.isAlive() || artCooldown > 0
                || usingSkill() || dashTicks > 0) return;
        // Squared distance against 64, i.e. a range of 8 blocks.
        if (distanceToSqr(target) > 8 * 8) return;
        if (!hasLineOfSight(target)) return; // don't waste the art on a wall
        // Charge is checked here but drained only if beginSkill succeeds.
        if (charge() < cfg().battleArtChargeCost) return;

        var skills = SkillAPI.getSkillsFrom(this);
        var instOpt = skills.getSkill(skill);
        if (instOpt.isEmpty()) return;
        var inst = instOpt.get();
        // Besides the doll's own artCooldown, the skill instance's cooldown is respected.
        if (inst.onCoolDown(0)) return; // the art's own cooldown rules itself out
        if (beginSkill(inst, target, 0)) {
            drainCharge(cfg().battleArtChargeCost);
            // Floored at one second; a config value of 0 gives 1, so the art can never fire on two
            // consecutive seconds.
            artCooldown = Math.max(1, cfg().battleArtCooldownSeconds);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Dash logic runs only on the server, and not while dormant or still assembling.
        if (level().isClientSide() || isDormant() || assembleTicks() > 0) return;
        // Counted in ticks, which is why the reset below multiplies seconds by 20.
        if (dashCooldown > 0) dashCooldown--;

        LivingEntity target = getTarget();
        // This branch always returns, so no new dash can start while one is in flight.
        if (dashTicks > 0) { // mid-dash: strike once we're on top of the target
            dashTicks--;
            // Contact means within 2.6 blocks (squared 6.76); the strike happens once and ends the
            // dash.
            if (target != null && target.isAlive() && distanceToSqr(target) < 2.6 * 2.6) {
                dashTicks = 0;
                dashStrike(target);
            }
            return;
        }
        if (target == null || !target.isAlive() || dashCooldown > 0) return;
        if (usingSkill() || !onGround()) return;
        double dist = distanceTo(target);
        // The upper bound is at least 3.5, so the window is never empty: a configured range of 2
        // still allows dashes between 3 and 3.5 blocks.
        if (dist < 3.0 || dist > Math.max(3.5, cfg().battleDashRange)) return;
        if (!hasLineOfSight(target)) return;
        if (charge() < cfg().battleDashChargeCost) return;

        // Lunge toward the target: horizontal to close, a touch of upward hop.
        Vec3 toward = target.position().subtract(position());
        Vec3 flat = new Vec3(toward.x, 0, toward.z);
        // Guards normalize() against a near-zero vector when the target is straight above or
        // below.
        if (flat.lengthSqr() < 0.0001) return;
        // Power grows with distance and is capped at 1.6: at 5 blocks it is 0.55 + 0.55 = 1.10,
        // and the cap is reached near 9.5 blocks.
        double power = Math.min(1.6, 0.55 + dist * 0.11);
        Vec3 dir = flat.normalize().scale(power);
        // Horizontal speed comes from power; the vertical 0.28 is the fixed small hop.
        setDeltaMovement(dir.x, 0.28, dir.z);
        hasImpulse = true;
        lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        drainCharge(cfg().battleDashChargeCost);
        dashTicks = DASH_TICKS;
        // For example, a configured 3 seconds gives 60 ticks; the floor of one second gives at
        // least 20.
        dashCooldown = Math.max(1, cfg().battleDashCooldownSeconds) * 20;
        level().broadcastEntityEvent(this, (byte) 74);
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.3f);
    }

    /** Dash strike on contact: a heavier hit, then bleed off most of the momentum. */
    private void dashStrike(LivingEntity target) {
        AttributeInstance attack = getAttribute(Attributes.ATTACK_DAMAGE);
        // A multiplier of 1.5 gives an extra 0.5, which ADD_MULTIPLIED_TOTAL turns into a 50%
        // larger hit; multipliers of 1 or less add nothing.
        double extra = Math.max(0.0, cfg().battleDashDamageMultiplier - 1.0);
        if (attack != null && extra > 0)
            attack.addOrUpdateTransientModifier(new AttributeModifier(
                    DASH_BONUS, extra, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        doHurtTarget(target); // through the vanilla attack path
        // Removed right after the hit, so only this one attack carries the bonus.
        if (attack != null) attack.removeModifier(DASH_BONUS);
        // Keeps 20% of the lunge momentum so the doll stops near the target instead of sliding
        // past.
        setDeltaMovement(getDeltaMovement().scale(0.2));
    }

    @Override
    protected void onHitTarget(LivingEntity target) {
        // Swings the main hand and picks the sweep sound when armed or the weak sound when
        // empty-handed.
        swing(InteractionHand.MAIN_HAND);
        playSound(!getMainHandItem().isEmpty() ? SoundEvents.PLAYER_ATTACK_SWEEP : SoundEvents.PLAYER_ATTACK_WEAK,
                1.0f, 1.1f);
    }

    // -------------------------------------------------------------------- save

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Written only when an art is set; a missing key reads back as no art.
        if (art != null) tag.putString("Art", art.toString());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // tryParse gives null for a malformed id, so a bad saved string simply leaves the doll
        // without an art.
        art = tag.contains("Art") ? ResourceLocation.tryParse(tag.getString("Art")) : null;
    }
}

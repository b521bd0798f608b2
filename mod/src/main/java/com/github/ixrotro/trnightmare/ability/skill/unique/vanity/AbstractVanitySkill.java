/*
 * Defines the shared behaviour of the Vanity skill forms and turns a numeric mode into either a
 * built-in action or a learned creation. Modes below BASE_MODES are built in; higher modes are
 * looked up in the instance's creation list through VanityModes, so the mode count grows as
 * creations are learned. Costs, scrolling and press, hold and release input all resolve the entry
 * first and then hand it to VanityCasting. Lifecycle and combat hooks mostly run on the server
 * only and forward to VanityHelper, VanityLearner and VanityPassives. Subclasses must supply
 * vainglory() and may override luzbel().
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The shared core of Vanity: the mode layout, the costs and the event hooks.
 * <p>
 * Mode indices: 0 = Analytical Appraisal, 1 = Vanitas, 2 = Data Mining, then the learned creations.
 */
public abstract class AbstractVanitySkill extends Skill {
    /** Mode 0 — Analytical Appraisal. */
    public static final int MODE_APPRAISAL = 0;
    /** Mode 1 — Vanitas; sends the grimoire snapshot. */
    public static final int MODE_VANITAS = 1;
    /** Mode 2 — Data Mining. */
    public static final int MODE_MINING = 2;
    /** Index where the learned creations begin. */
    public static final int BASE_MODES = 3;

    protected AbstractVanitySkill() {
        // Every Vanity form is registered with the unique skill type.
        super(SkillType.UNIQUE);
    }

    /** True for vainglory mode. */
    public abstract boolean vainglory();

    /** True for the Luzbel form, whose own modes 3-5 (Mirror, World, Incarnate) precede the creations. */
    public boolean luzbel() {
        return false;
    }

    /** Index where the learned creations begin for this instance: after Luzbel's own modes when it has them. */
    public static int baseModes(ManasSkillInstance instance) {
        // A Luzbel instance gives 3 + 3 = 6; any other skill, including a non-Vanity one, gives 3.
        return instance.getSkill() instanceof AbstractVanitySkill skill && skill.luzbel() ? BASE_MODES + 3 : BASE_MODES;
    }

    /** The tier the user can reach right now. */
    public VanityTier tier(ManasSkillInstance instance, LivingEntity entity) {
        // The tier depends only on the form's vainglory flag and whether this entity has mastered
        // the instance.
        return VanityTier.of(vainglory(), instance.isMastered(entity));
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // With no learned creations there are exactly three modes; each creation entry adds one.
        return BASE_MODES + VanityModes.entries(instance).size();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The floor of 1 keeps the modulo below from dividing by zero when the instance reports no
        // modes.
        int max = Math.max(1, instance.getModes());
        // Cycling wraps at both ends: with 5 modes, reverse from 0 gives (0 + 4) % 5 = 4, and
        // forward from 4 gives 0.
        return reverse ? (mode + max - 1) % max : (mode + 1) % max;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_APPRAISAL -> "vanity.analytical_appraisal";
            case MODE_VANITAS -> "vanity.vanitas";
            case MODE_MINING -> "vanity.data_mining";
            default -> {
                VanityModes.Entry entry = VanityModes.entry(instance, mode);
                // An index with no stored entry maps to the empty id; otherwise the id comes from
                // the entry tag's "id" key.
                yield entry == null ? "vanity.empty" : "vanity.creation." + entry.tag().getString("id");
            }
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Every creation shows its own name, coloured by kind. The built-in modes keep their translated labels.
        if (mode >= BASE_MODES) {
            VanityModes.Entry entry = VanityModes.entry(instance, mode);
            if (entry == null) return Component.translatable("trnightmare.skill.mode.vanity.empty");
            ChatFormatting color = switch (entry.kind()) {
                case SPELL -> ChatFormatting.AQUA;
                case CUSTOM -> ChatFormatting.GOLD;
                // Every kind other than SPELL and CUSTOM falls through to light purple.
                default -> ChatFormatting.LIGHT_PURPLE;
            };
            return Component.literal(entry.tag().getString("name")).setStyle(Style.EMPTY.withColor(color));
        }
        // Built-in labels are built from the mode id, so mode 1 uses the key
        // "trnightmare.skill.mode.vanity.vanitas".
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Creations cost what their previewed cast costs.
        if (mode == MODE_MINING) return VanityMining.cost();
        if (mode < BASE_MODES) return 0;
        VanityModes.Entry entry = VanityModes.entry(instance, mode);
        if (entry == null) return 0;
        // The cost is recomputed from a fresh preview on every query, so it follows the creation's
        // current output settings.
        return VanityCasting.preview(instance, entity, entry).magiculeCost();
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // None of the built-in modes, Mining included, costs aura.
        if (mode < BASE_MODES) return 0;
        VanityModes.Entry entry = VanityModes.entry(instance, mode);
        if (entry == null) return 0;
        return VanityCasting.preview(instance, entity, entry).auraCost();
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Scrolling adjusts a creation's output, only in vainglory mode and never on a custom creation.
        if (!vainglory() || mode < BASE_MODES) return false;
        VanityModes.Entry entry = VanityModes.entry(instance, mode);
        return entry != null && entry.kind() != VanityModes.Kind.CUSTOM;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double direction, int mode) {
        // Scrolling is applied only on the server, and the raw scroll direction is passed on
        // unchanged.
        if (entity.level().isClientSide() || mode < BASE_MODES) return;
        VanityCasting.scrollOutput(this, instance, entity, mode, direction);
    }

    @Override
    protected boolean canActivateInRaceLimit(ManasSkillInstance instance, int mode) {
        // Only the appraisal still works past the race limit.
        return mode == MODE_APPRAISAL;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery value disables toggling, and the same test also gates ticking and the
        // learn hook.
        return instance.getMastery() >= 0D;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Not gated on the toggle.
        return instance.getMastery() >= 0D;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All per-tick work happens server-side through VanityHelper.
        if (entity.level().isClientSide()) return;
        VanityHelper.tick(this, instance, entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            VanityHelper.learnerToggled(entity, true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) VanityHelper.learnerToggled(entity, false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The parent's learn handling runs first; the Vanity setup is then skipped on the client
        // and when mastery is negative.
        if (!entity.level().isClientSide() && instance.getMastery() >= 0D) VanityHelper.onLearn(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Unlike learning, forgetting is not gated on mastery.
        if (!entity.level().isClientSide()) VanityHelper.onForget(this, instance, entity);
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // The active passive decides whether the damage goes through; client-side it always does.
        if (entity.level().isClientSide()) return true;
        VanityPassives.Handler handler = VanityPassives.active(this, instance, entity);
        // With no active passive the damage always goes through.
        return handler == null || handler.onBeingDamaged(instance, entity, source, amount);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        // The learner sees a hit only while the skill is toggled and a damage amount is present.
        if (instance.isToggled() && amount.isPresent()) VanityLearner.onHit(this, instance, entity, source, amount.get());
        // The active passive runs after the learner.
        VanityPassives.Handler handler = VanityPassives.active(this, instance, entity);
        // Short-circuiting means the passive is never consulted when there is no handler or no
        // amount, and the hook then returns true.
        return handler == null || !amount.isPresent() || handler.onTakenDamage(instance, entity, source, amount);
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Touching oneself is excluded, and the hook always returns true, so it never cancels the
        // touch.
        if (!entity.level().isClientSide() && instance.isToggled() && target != entity) {
            VanityLearner.observe(this, instance, entity, target);
        }
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Effects with no source entity or applied by the entity to itself are never learned from.
        if (!entity.level().isClientSide() && instance.isToggled() && effect.isPresent()
                && source != null && source != entity) {
            VanityLearner.onEffect(this, instance, entity, source, effect.get());
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // The cast drop runs only on the server, but VanityHelper.onDeath runs on both sides, and
        // the death is never cancelled here.
        if (!entity.level().isClientSide()) VanityCasting.drop(entity);
        VanityHelper.onDeath(instance, entity);
        return true;
    }

    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean endPortal) {
        // There is no side check here because the hook is given a ServerPlayer.
        VanityHelper.onRespawn(this, instance, player);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_APPRAISAL -> VanityHelper.appraisal(this, instance, entity);
            case MODE_VANITAS -> {
                // Only players receive the snapshot; for any other entity the press does nothing.
                if (entity instanceof ServerPlayer player) VanityActions.sendSnapshot(player, true);
            }
            case MODE_MINING -> VanityMining.press(this, instance, entity);
            default -> {
                // Spells and held creations act on hold and release, not on a press.
                VanityModes.Entry entry = VanityModes.entry(instance, mode);
                // Only creations that are neither spells nor held are cast on a press; a missing
                // entry does nothing.
                if (entry == null || entry.kind() == VanityModes.Kind.SPELL || VanityCasting.isHeld(entry)) return;
                VanityCasting.cast(this, instance, entity, mode, entry);
            }
        }
    }

    /** Held creations are kept up while the key is down; spells are chanted. */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int duration, int mode) {
        if (mode < BASE_MODES) return false;
        VanityModes.Entry entry = VanityModes.entry(instance, mode);
        if (entry == null) return false;

        // On the client a held creation reports true so the hold continues, and the server's
        // hold() result decides the actual outcome.
        if (VanityCasting.isHeld(entry)) return entity.level().isClientSide() || VanityCasting.hold(this, instance, entity, mode, entry, duration);
        // Creations that are neither held nor spells do not respond to holding.
        if (entry.kind() != VanityModes.Kind.SPELL) return false;

        if (entity.level().isClientSide()) return true;
        // The chant receives the hold duration so far, and its result decides whether the hold
        // continues.
        return VanityCasting.chant(this, instance, entity, mode, entry, duration);
    }

    /** Letting go ends a held creation or releases a chanted spell. */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int key, int mode) {
        if (entity.level().isClientSide() || mode < BASE_MODES) return;
        VanityModes.Entry entry = VanityModes.entry(instance, mode);
        // The held check comes first, so a creation that counts as held is let go rather than
        // released as a spell.
        if (entry != null && VanityCasting.isHeld(entry)) VanityCasting.letGo(entity);
        else if (entry != null && entry.kind() == VanityModes.Kind.SPELL) VanityCasting.release(this, instance, entity, mode, entry, heldTicks);
    }

    /** Whether the skill is marked as evolving. */
    public static boolean isEvolving(ManasSkillInstance instance) {
        // The tag is created when absent, so an instance that was never marked reads the flag as
        // false.
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getBoolean("vanity_evolving");
    }
}

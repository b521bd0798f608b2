/*
 * A two-mode unique skill whose behaviour lives in EndorseRaguelHelper: mode 0 casts Encore and
 * mode 1 presses Stockpile, and every helper call that takes a profile receives the one from
 * profile(). While the skill can tick, it refreshes the Encore barrier and, when slotted for
 * Stockpile, the stockpile aura. Outgoing hits spend the stockpile to raise damage, and forgetting
 * the skill clears the barrier and zeroes the stockpile. Acquisition cost and maximum mastery are
 * read from the unique-skill config on every call.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Endorse: Encore and Stockpile modes. */
public class EndorseSkill extends Skill {

    /**
     * These indices are the only values handled by the mode switches, matching getModes returning
     * 2.
     */
    public static final int MODE_ENCOUR = 0;
    public static final int MODE_STOCKPILE = 1;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/endorse.png");

    public EndorseSkill() { this(SkillType.UNIQUE); }

    /**
     * Lets a subclass reuse this skill under another skill type.
     */
    protected EndorseSkill(SkillType type) { super(type); }

    /**
     * Subclasses override this to run the same Encore and Stockpile logic under a different helper
     * profile.
     */
    protected EndorseRaguelHelper.Profile profile() { return EndorseRaguelHelper.Profile.ENDORSE; }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() { return ICON; }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).endorse.mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).endorse.maxMastery;
    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 2; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance skillInstance, int currentMode,
                        boolean reverse) {
        // With two modes, stepping either way lands on the other mode.
        return reverse ? (currentMode + 1) % 2 : (currentMode + 1) % 2;
    }

    public boolean canScroll(ManasSkillInstance skillInstance, LivingEntity entity, int currentMode) {
        return true;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ENCOUR -> Component.translatable("trnightmare.skill.mode.endorse.encore");
            case MODE_STOCKPILE -> Component.translatable("trnightmare.skill.mode.endorse.stockpile");
            default -> Component.empty();
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking stops only when mastery is negative, which halts both the barrier and the aura
        // updates.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The barrier ticks in either mode; only the aura depends on the Stockpile slot.
        EndorseRaguelHelper.tickEncoreBarrier(instance, entity);
        if (isInSlot(entity, instance, MODE_STOCKPILE)) {
            EndorseRaguelHelper.tickStockpileAuraNow(entity, EndorseRaguelHelper.getStockpile(instance));
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses act only on the server, so client presses change no helper state.
        if (entity.level().isClientSide()) return;
        // A press is ignored if the skill is not in the slot for the pressed mode.
        if (!this.isInSlot(entity, instance, mode)) return;
        switch (mode) {
            case MODE_ENCOUR -> EndorseRaguelHelper.castEncore(instance, entity, profile());
            case MODE_STOCKPILE -> EndorseRaguelHelper.pressStockpile(instance, entity, profile());
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity,
                                   LivingEntity target, DamageSource source,
                                   Changeable<Float> damage) {
        // Stockpile flame hits and hits made while the stockpile is being consumed
        // don't draw on the stockpile again.
        if (EndorseRaguelHelper.isStockpileFlameDamage(entity)
                || EndorseRaguelHelper.isConsumingStockpile(instance)) {
            return true;
        }
        // With the skill unslotted or the stockpile at zero or below, the damage passes through
        // unchanged.
        if (!this.isInSlot(entity, instance) || EndorseRaguelHelper.getStockpile(instance) <= 0) {
            return true;
        }
        // The helper spends stockpile and returns the raised damage from the current amount, which
        // then replaces the event's value.
        float boosted = EndorseRaguelHelper.consumeStockpileOnHit(instance, entity, target,
                damage.get(), profile());
        damage.set(boosted);
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Base forget logic runs first; the helper state is then cleared so relearning starts with
        // no barrier and an empty stockpile.
        super.onForgetSkill(instance, entity);
        EndorseRaguelHelper.clearEncoreBarrier(entity);
        EndorseRaguelHelper.setStockpile(instance, 0);
    }
}

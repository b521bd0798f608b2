/*
 * Implements a unique skill with three modes: seal (0), key (1) and cancel (2). Toggling it on or
 * off adds or removes a thought-acceleration modifier, and while toggled it boosts the owner's
 * magic, holy and spiritual damage. The constructor registers a held movement-speed modifier, and
 * hasLemeField tests for that modifier to decide whether physical, fire and water damage is
 * absorbed for magicule. When the skill is mastered, cooldown slot 2 gates cancelling incoming
 * ability damage. All tuning values come from a config section that is loaded lazily and cached.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Objects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class LemegetonSkill extends Skill {
    /**
     * The same id is passed to both toggle callbacks, so the modifier added on toggle-on is the
     * one removed on toggle-off.
     */
    protected static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "lemegeton_accel");
    /**
     * hasLemeField finds the field by this id, so the held modifier and that check must keep using
     * this constant.
     */
    protected static final ResourceLocation DECCEL = ResourceLocation.fromNamespaceAndPath("trnightmare", "lemegeton_slow");
    private NightmareUniqueSkillConfig.Lemegeton cfg;

    /**
     * Reads the config section from the registry on the first call, then returns the cached
     * reference on every later call.
     */
    private NightmareUniqueSkillConfig.Lemegeton getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.Lemegeton;
        }
        return cfg;
    }

    /**
     * ADD_MULTIPLIED_TOTAL with -0.5 multiplies the final speed by (1 - 0.5), so a total speed of
     * 0.1 becomes 0.05 while the modifier is present.
     */
    public LemegetonSkill() {
        super(SkillType.UNIQUE);
        addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, DECCEL, -0.5D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return this.getCfg().mpAcquirement;
    }

    /**
     * Toggling is refused only while mastery is below zero.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery() >= 0.0;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
    }

    /**
     * The count of 3 must match the indices handled in getModeId, nextMode and getMagiculeCost.
     */
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        String modeId;
        switch (mode) {
            case 0 -> modeId = "lemegeton.seal";
            case 1 -> modeId = "lemegeton.key";
            case 2 -> modeId = "lemegeton.cancel";
            default -> modeId = super.getModeId(instance, mode);
        }
        return modeId;
    }

    /**
     * When mastered, the modes cycle forward from 2 back to 0 and in reverse from 0 to 2. When not
     * mastered, mode 1 goes to 0 and any other mode, including 2, goes to 1.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (instance.isMastered(entity)) {
            if (!reverse) {
                return mode == 2 ? 0 : mode + 1;
            } else {
                return mode == 0 ? 2 : mode - 1;
            }
        } else {
            // Until mastered, only seal and key are available
            return mode == 1 ? 0 : 1;
        }
    }


    /**
     * For key this is only the start cost. The per-damage charge uses magiculeCostKey in
     * onTakenDamage. Indices outside 0 to 2 cost 50.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        switch (mode) {
            case 0:
                return this.getCfg().magiculeCostSeal;
            case 1:
                return this.getCfg().magiculeStartCostKey;
            case 2:
                return this.getCfg().magiculeCostCancel;
            default:
                return 50.0D;
        }
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/lemegeton.png");
    }

    /**
     * Returning false drops the hit and true lets it through. The check reads only cooldown slot
     * 2, so it works whichever mode is selected and whether or not the skill is toggled, provided
     * the skill is slotted and mastered.
     */
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        if (!instance.onCoolDown(2) && isInSlot(entity) && isMastered(instance, entity)) {
            if (source.getEntity() != null) {
                if (source instanceof TensuraDamageSource tSource) {
                    ManasSkillInstance targetInstance = tSource.tensura$getAbilityInstance();
                    if (targetInstance != null) {
                        // Cancel the incoming ability and put all of its modes on cooldown
                        this.addMasteryPoint(instance, entity);
                        for (int c = 0; c < targetInstance.getModes(); c++) {
                            // Math.max never shortens a longer existing cooldown. With an existing
                            // 10 and a cancelDuration of 5, the cooldown stays at 10.
                            targetInstance.setCoolDown(Math.max(targetInstance.getCoolDown(c), this.getCfg().cancelDuration), c);
                        }
                        // Putting slot 2 on cooldown keeps one cancel from firing again on the
                        // next hit.
                        instance.setCoolDown(this.getCfg().cancelCooldown, 2);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Each qualifying hit is multiplied and earns one mastery point. With a multiplier of 1.5, a
     * 10-damage hit becomes 15. It always returns true, so the hit goes ahead.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && (TensuraDamageHelper.isTensuraMagic(source) || TensuraDamageHelper.isHoly(source) || TensuraDamageHelper.isSpiritual(source))) {
            amount.set(amount.get() * this.getCfg().damageMultiplier);
            this.addMasteryPoint(instance, owner);
        }
        return true;
    }

    /**
     * Temporary copies grant nothing. Only players receive Concentrator, and it is tagged
     * NoMagiculeCost and marked dirty before it is learned.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getMastery() >= 0.0 && !instance.isTemporarySkill()) {
            Skill sin = ExtraSkills.CONCENTRATOR.get();
            if (entity instanceof Player) {
                TensuraSkillInstance ins = new TensuraSkillInstance(sin);
                ins.getOrCreateTag().putBoolean("NoMagiculeCost",true);
                ins.markDirty();
                SkillHelper.learnSkill(entity, ins);
            }
        }
    }

    /**
     * Only mode 1 ever returns true. The energy check runs only when heldTicks is exactly 20, so
     * every other tick returns true without checking.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        if (mode == 1) {
            if (heldTicks == 20 && EnergyHelper.isOutOfEnergy(living, instance, mode)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Only physical, fire and water hits are handled, and only while the field modifier is
     * present. Every other hit returns true untouched.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (hasLemeField(owner) && (TensuraDamageHelper.isPhysicalAttack(source) || TensuraDamageHelper.isFireDamage(source) || TensuraDamageHelper.isWaterDamage(source))) {
            // The field pays magicule per point of damage; if short, only the affordable part is cancelled
            float damageCanceled = amount.get();
            double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(owner, damageCanceled * this.getCfg().magiculeCostKey);
            if (lackedMagicule > 0.0) {
                // Example with a hit of 10 and magiculeCostKey of 5: the cost is 50 and 20 is
                // lacking, so 10 - 20/5 = 6 is cancelled and the amount becomes 4.
                damageCanceled = (float) ((double) damageCanceled - lackedMagicule / this.getCfg().magiculeCostKey);
                amount.set(amount.get() - damageCanceled);
                return true;
            }

            // Reached only when nothing is lacking. This is the path that cancels the whole hit.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static so that callers outside a skill instance can test for the field. Entities without a
     * movement-speed attribute have no field.
     */
    public static boolean hasLemeField(LivingEntity entity) {
        AttributeInstance attributeInstance = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attributeInstance == null) {
            return false;
        }

        return attributeInstance.getModifier(DECCEL) != null;
    }

    /**
     * Runs on the server only. Modes 1 and 2 run the energy check but do nothing else here.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        if (level.isClientSide()) {
            return;
        }

        // Looks for a living entity up to 30 blocks away, and only in seal mode.
        LivingEntity sealTarget = mode == 0 ? ObjectSelectionHelper
                .getTargetingEntity(LivingEntity.class, entity, 30.0D, 0.5D, true, true)
                : null;

        // Returning before the energy check means a seal press with no target costs nothing.
        if (mode == 0 && sealTarget == null) {
            return;
        }

        if (!EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            if (mode == 0) {
                LivingEntity target = sealTarget;
                IExistence existence = TensuraStorages.getExistenceFrom(target);
                // Only spiritual targets weaker than the configured share of the user's EP can be sealed
                if (target instanceof Player && RaceUtils.isSpiritual(target) && !(EnergyHelper.getBaseMaxEP(target) >= EnergyHelper.getBaseMaxEP(entity) * (this.getCfg().sealPlayerPercentage / 100.0F)) || RaceUtils.isSpiritual(target) && !(existence.getEP() >= TensuraStorages.getExistenceFrom(entity).getEP() * (this.getCfg().sealMobPercentage / 100.0F))) {
                    // Re-sealing an entity already owned by the user skips taming, particles and
                    // sound, but the cooldown below is still set.
                    if (!Objects.equals(existence.getTemporaryOwner(), entity.getUUID())) {
                        existence.setTemporaryOwner(entity.getUUID());
                        if (entity instanceof Player player && target instanceof TamableAnimal animal) {
                            animal.tame(player);
                        }

                        entity.swing(InteractionHand.MAIN_HAND, true);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.HEART);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.0F);
                    }

                    // Set whenever the threshold check passes, even if ownership did not change.
                    instance.setCoolDown(this.getCfg().sealCooldown, 0);
                }
            }
        }
    }

    /**
     * Releasing in key mode starts the key cooldown, however long the key was held.
     */
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == 1) {
            instance.setCoolDown(this.getCfg().keyCooldown, 1);
        }
    }
}

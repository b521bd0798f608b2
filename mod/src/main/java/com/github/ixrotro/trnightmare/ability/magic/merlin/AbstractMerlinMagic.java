/*
 * Base class for instant-cast Merlin spells of the MISC magic type. Activation needs
 * MerlinMagicHelper.holdsMerlin, and the magicule cost is always the subclass's baseCost.
 * castInstant runs the fixed order begin (ready, then pay), build a MerlinCast, swing, echo,
 * MerlinMagicHelper.mirror, finish. Subclasses supply cost, cooldown, range and the echo effect,
 * and can use begin, ready and finish directly for other cast shapes.
 */
package com.github.ixrotro.trnightmare.ability.magic.merlin;

import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractMerlinMagic extends Magic {
    /**
     * Packed RGB int passed to withColor for the spell name.
     */
    public static final int MERLIN_VIOLET = 0xC9A2FF;

    protected AbstractMerlinMagic() { super(Magic.MagicType.MISC); }

    /**
     * Fetched on every call, so each cast reads the config values current at that moment.
     */
    protected static MerlinMagicConfig cfg() { return MerlinMagicConfig.get(); }

    /**
     * An id whose path is "exterminate_ray" gives
     * trnightmare:textures/ability/magic/merlin/exterminate_ray.png, and an unregistered spell
     * falls back to merlin.png.
     */
    @Override public ResourceLocation getSkillIcon() {
        ResourceLocation id = this.getRegistryName();
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/merlin/" + (id == null ? "merlin" : id.getPath()) + ".png");
    }

    @Override @Nullable public MutableComponent getColoredName() {
        // A null name from the parent is returned as null rather than colored.
        MutableComponent name = super.getName();
        return name == null ? null : name.withColor(MERLIN_VIOLET);
    }

    @Override public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Short-circuit order: the Merlin-holding check runs before the parent's own activation
        // checks.
        return MerlinMagicHelper.holdsMerlin(entity) && super.canActivateSkill(instance, entity, mode);
    }

    @Override public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public int getDefaultCastTime() { return 0; }

    /**
     * Ignores entity and mode, so every mode costs the same baseCost.
     */
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return baseCost(); }

    protected abstract double baseCost();
    protected abstract int cooldownSeconds();
    /**
     * Default reach handed to MerlinCast.of in castInstant; subclasses override it with config
     * values.
     */
    protected double castRange() { return 48.0D; }

    /**
     * Both flags default to true; a subclass turns them off by overriding, as teleportation does.
     */
    public boolean weavable() { return true; }
    public boolean mirrored() { return true; }
    /**
     * No-op by default; castInstant calls it with the caster's own cast just before passing that
     * cast to mirror.
     */
    public void echo(ManasSkillInstance instance, MerlinCast cast) { }

    /**
     * Server-side only; a mode on cooldown blocks unless the instance may ignore it, and
     * denyNonMerlin gets the final veto. Nothing is paid here, so callers can validate before
     * charging.
     */
    protected boolean ready(ManasSkillInstance instance, LivingEntity caster, int mode) {
        if (!(caster.level() instanceof ServerLevel)) return false;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(caster, mode)) return false;
        return !MerlinMagicHelper.denyNonMerlin(caster);
    }

    /**
     * Cooldown and veto are checked before paying, so a blocked cast spends nothing; a failed
     * payment plays the fail sound at the caster for everyone nearby (null player).
     */
    protected boolean begin(ManasSkillInstance instance, LivingEntity caster, int mode, double cost) {
        if (!ready(instance, caster, mode)) return false;
        if (!MerlinMagicHelper.pay(caster, instance, cost)) {
            caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return false;
        }
        return true;
    }

    protected void finish(ManasSkillInstance instance, LivingEntity caster, int mode, int cooldownSeconds) {
        // A cooldown of 0 or less sets no cooldown at all.
        if (cooldownSeconds > 0) instance.setCoolDown(cooldownSeconds, mode);
        instance.addMasteryPoint(caster);
        // Marked dirty after mastery and cooldown change so the instance state is saved and
        // synced.
        instance.markDirty();
        MerlinMagicHelper.recordCast(caster, this);
    }

    protected void castInstant(ManasSkillInstance instance, LivingEntity caster, int mode) {
        if (!begin(instance, caster, mode, baseCost())) return;
        MerlinCast cast = MerlinCast.of(caster, castRange(), 1.0F, false);
        caster.swing(InteractionHand.MAIN_HAND, true);
        echo(instance, cast);
        MerlinMagicHelper.mirror(this, instance, cast);
        finish(instance, caster, mode, cooldownSeconds());
    }
}

/*
 * Runs after BarrierEntity.getDamageSource returns and, only for FlareCircleEntity barriers whose
 * skill instance holds an OniPyreSkill, sets the mystic flag on the returned source through
 * NightmareDamageSource. Because that setter marks the same object and returns it, setReturnValue
 * hands back the source that was already built, now flagged.
 */
package com.github.ixrotro.trnightmare.mixin;

import com.github.ixrotro.trnightmare.ability.battlewill.OniPyreSkill;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tags damage dealt by Oni-Pyre FlareCircle pillars as Mystic, by hooking the return of
 * BarrierEntity.getDamageSource when the pillar's skill is an OniPyreSkill.
 */
@Mixin(value = BarrierEntity.class, remap = false)
public class OniPyreFlareCircleMixin {

    @Inject(method = "getDamageSource(Lnet/minecraft/resources/ResourceKey;F)Lnet/minecraft/world/damagesource/DamageSource;",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void markOniPyreDamage(ResourceKey<DamageType> damageType, float damage,
                                    CallbackInfoReturnable<DamageSource> cir) {
        // The hook is woven into every barrier type, so each of the following checks returns early
        // and leaves other barriers' sources as they were.
        BarrierEntity self = (BarrierEntity) (Object) this;
        if (!(self instanceof FlareCircleEntity pillar)) return;
        // A pillar with no skill instance is skipped here, before getSkill() is used a second time
        // for the type check.
        if (pillar.getSkill() == null) return;
        if (!(pillar.getSkill().getSkill() instanceof OniPyreSkill)) return;

        DamageSource out = cir.getReturnValue();
        // The pattern match also fails on a null return value, which is then left unchanged.
        if (out instanceof NightmareDamageSource nds) {
            cir.setReturnValue(nds.nightmare$setMystic());
        }
    }
}

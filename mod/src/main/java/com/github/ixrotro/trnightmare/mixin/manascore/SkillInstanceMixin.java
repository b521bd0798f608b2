/*
 * Changes how a skill instance names itself and how it passes damage to its skill. Before
 * getDisplayName or getChatDisplayName runs, the instance is bound in ManasSkillNameHelper so the
 * skill-level name lookups can see it. A non-blank custom name read from the instance tag ends the
 * call early with a literal component, and the RETURN injections clear the binding otherwise.
 * onBeingDamaged is replaced outright so that a NightmareDamageSource can be turned mystic before
 * the skill receives it.
 */
package com.github.ixrotro.trnightmare.mixin.manascore;

import com.github.ixrotro.trnightmare.feature.ego.helper.ManasSkillNameHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public class SkillInstanceMixin {

	/**
	 * The AssertionError bodies only satisfy the compiler; Mixin links calls on these shadows to
	 * the target class's own methods.
	 */
	@Shadow
	public ManasSkill getSkill() {
		throw new AssertionError();
	}

	@Shadow
	public CompoundTag getOrCreateTag() {
		throw new AssertionError();
	}

	@Inject(at = @At("HEAD"), method = "getDisplayName", cancellable = true)
	private void trnightmare$namedManasDisplayName(CallbackInfoReturnable<MutableComponent> cir) {
		ManasSkillInstance self = (ManasSkillInstance) (Object) this;
		ManasSkillNameHelper.bind(self);

		String customName = ManasSkillNameHelper.resolveCustomName(this.getOrCreateTag());
		if (customName != null && !customName.isBlank()) {
			// The clear is needed here because ending the call at HEAD with setReturnValue skips
			// the RETURN injection below, which would otherwise leave this instance bound in the
			// helper.
			ManasSkillNameHelper.clear();
			cir.setReturnValue(Component.literal(customName));
		}
	}

	@Inject(at = @At("HEAD"), method = "getChatDisplayName", cancellable = true)
	private void trnightmare$namedManasChatDisplayName(boolean useBracketsOnDefault, CallbackInfoReturnable<MutableComponent> cir) {
		ManasSkillInstance self = (ManasSkillInstance) (Object) this;
		ManasSkillNameHelper.bind(self);

		String customName = ManasSkillNameHelper.resolveCustomName(this.getOrCreateTag());
		if (customName != null && !customName.isBlank()) {
			ManasSkillNameHelper.clear();
			cir.setReturnValue(Component.literal(customName));
		}
	}

	/**
	 * Fires at each normal return, which is only reached when no custom name was found, and drops
	 * the binding made at HEAD so a later skill-level lookup does not see a stale instance.
	 */
	@Inject(at = @At("RETURN"), method = "getDisplayName")
	private void trnightmare$clearNamedManasDisplayName(CallbackInfoReturnable<MutableComponent> cir) {
		ManasSkillNameHelper.clear();
	}

	@Inject(at = @At("RETURN"), method = "getChatDisplayName")
	private void trnightmare$clearNamedManasChatDisplayName(boolean useBracketsOnDefault, CallbackInfoReturnable<MutableComponent> cir) {
		ManasSkillNameHelper.clear();
	}

	/**
	 * Overwrite replaces the whole method; every path still delegates to the skill's
	 * onBeingDamaged with this instance and differs only in which damage source it passes.
	 */
	@Overwrite
    public boolean onBeingDamaged(LivingEntity living, DamageSource source, float amount) {
		ManasSkillInstance self = (ManasSkillInstance)(Object) this;
		if(source instanceof NightmareDamageSource nSource) {
			// An already mystic Nightmare source is passed on unchanged.
			if(nSource.nightmare$isMystic()) {
				return getSkill().onBeingDamaged(self, living, source, amount);
			} else {
				// A non-physical Nightmare source is passed on as the value of
				// nightmare$setMystic() only when its causing entity is living and has Mystic Aura
				// toggled; physical hits and any other source fall through to the plain call at
				// the end.
				if(!TensuraDamageHelper.isPhysicalAttack(source)) {
					if(source.getEntity() != null && source.getEntity() instanceof LivingEntity attacker) {
						if(SkillUtils.isSkillToggled(attacker, ExtraSkills.MYSTIC_AURA.get())) {
							return getSkill().onBeingDamaged(self, living, nSource.nightmare$setMystic(), amount);
						}
					}
				}

			}
		}

        return this.getSkill().onBeingDamaged(self, living, source, amount);
    }
}

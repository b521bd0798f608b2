/*
 * Keeps the transformation's on/off state as a boolean in the skill instance's tag, which press,
 * tick and end all read. press either ends an active form or, when off cooldown and with energy,
 * starts it by adding the timed visage effect, the modifiers and the restore. tick must be called
 * regularly while the skill is held: it ends the form once ChironCore.visage reports false, and
 * otherwise reapplies the modifiers every 20 ticks. Every modifier shares one id, so clear can
 * remove them all, and the flag lets the toll and cooldown apply only once per activation.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.ChironFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * The Centaur Visage. Pressing toggles the form: taking it grants the visage
 * effect, attribute modifiers and a partial restore of health and energy;
 * ending it (by pressing again or when the effect lapses) applies a toll of
 * paralysis (unless mastered), fragility and weakness, then the cooldown.
 */
public final class ChironForm {

    /**
     * end returns early when this flag is false, so a manual end followed by the lapse check in
     * tick cannot apply the toll twice.
     */
    private static final String TAG_ACTIVE = "ChironVisageActive";

    /**
     * An attribute instance holds at most one modifier per id, so add replaces rather than stacks,
     * and remove finds it by this id alone.
     */
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "chiron_visage");

    private ChironForm() {
    }

    public static void press(ManasSkillInstance inst, LivingEntity caster, ServerLevel level) {
        CompoundTag tag = inst.getOrCreateTag();
        if (tag.getBoolean(TAG_ACTIVE)) {
            end(inst, caster); // pressing again ends it (toll applies)
            return;
        }
        // These checks only gate starting the form; ending it through the branch above is allowed
        // even while on cooldown or out of energy.
        if (inst.onCoolDown(0) || EnergyHelper.isOutOfEnergy(caster, inst, 0)) return;

        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        boolean mastered = inst.isMastered(caster);
        // The duration is turned into ticks at 20 per second, so a configured 30 seconds gives a
        // 600-tick visage effect.
        int seconds = mastered ? c.visageSecondsMastered : c.visageSeconds;

        tag.putBoolean(TAG_ACTIVE, true);
        inst.markDirty();

        caster.addEffect(new MobEffectInstance(
                NightmareMobEffects.CHIRON_VISAGE, seconds * 20, 0, false, false, true));
        apply(caster);

        // restore a share of health, magicule and aura, never lowering current values
        float restore = (float) c.visageRestore;
        // The restore runs after apply, so cap and capAura already include the visage energy
        // multiplier.
        caster.heal(caster.getMaxHealth() * restore);
        IExistence ex = TensuraStorages.getExistenceFrom(caster);
        double cap = EnergyHelper.getMaxMagicule(caster);
        double capAura = EnergyHelper.getMaxAura(caster);
        // Example with restore 0.25, cap 2000 and 1800 magicule: 1800 + 500 is capped at 2000; the
        // outer max keeps a current value that was already above the cap.
        ex.setMagicule(Math.max(ex.getMagicule(), Math.min(cap, ex.getMagicule() + cap * restore)));
        ex.setAura(Math.max(ex.getAura(), Math.min(capAura, ex.getAura() + capAura * restore)));
        ex.markDirty();

        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.6f, 0.7f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.PARROT_IMITATE_ENDER_DRAGON, SoundSource.PLAYERS, 1.2f, 0.6f);

        ChironFxPacket.send(level, caster.getId(), 1, 30,
                caster.position(), caster.position(), caster.getBbHeight(), 1f);

        // Mastery is earned only by a successful activation, not by ending the form.
        inst.addMasteryPoint(caster);
    }

    private static void apply(LivingEntity caster) {
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        add(caster, Attributes.ATTACK_DAMAGE, c.visageAttack, AttributeModifier.Operation.ADD_VALUE);
        add(caster, Attributes.ARMOR, c.visageArmor, AttributeModifier.Operation.ADD_VALUE);
        add(caster, Attributes.MOVEMENT_SPEED, c.visageSpeed, AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL scales the final value by one plus the amount, so a configured
        // multiplier of 2.0 passes 1.0 and doubles the maximum.
        add(caster, TensuraAttributes.MAX_MAGICULE, c.visageEnergyMultiplier - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        add(caster, TensuraAttributes.MAX_AURA, c.visageEnergyMultiplier - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (caster instanceof Player) {
            add(caster, NeoForgeMod.CREATIVE_FLIGHT, 1.0, AttributeModifier.Operation.ADD_VALUE);
        }
    }

    public static void tick(ManasSkillInstance inst, LivingEntity caster) {
        CompoundTag tag = inst.getOrCreateTag();
        if (!tag.getBoolean(TAG_ACTIVE)) return;
        if (!ChironCore.visage(caster)) {
            // the visage effect is gone — end the form with its toll
            end(inst, caster);
            return;
        }
        // add rewrites a modifier only when it is missing or its amount differs from the config,
        // so this refresh restores modifiers removed elsewhere and picks up changed config values.
        if (caster.tickCount % 20 == 0) {
            apply(caster);
        }
    }

    /** Ends the form and applies the toll. */
    public static void end(ManasSkillInstance inst, LivingEntity caster) {
        CompoundTag tag = inst.getOrCreateTag();
        if (!tag.getBoolean(TAG_ACTIVE)) return;

        tag.putBoolean(TAG_ACTIVE, false);
        inst.markDirty();
        // clear runs before the toll, so the new effects are added after the visage effect is
        // removed.
        clear(caster);

        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        boolean mastered = inst.isMastered(caster);
        int tollTicks = c.visageTollSeconds * 20;

        // the toll: paralysis only when unmastered; fragility (weaker when mastered) and weakness always
        if (!mastered) {
            caster.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), tollTicks, 0, false, false, true));
        }
        caster.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), tollTicks, mastered ? 1 : 2, false, false, true));
        caster.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, tollTicks, 2, false, false, true));

        // The cooldown starts at the end of the form, so the time spent transformed does not count
        // toward it.
        inst.setCoolDown(c.visageCooldownSeconds, 0);
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.chiron.visage.end"), true);
        }
    }

    /** Removes the visage effect and every attribute modifier of the form. */
    public static void clear(LivingEntity caster) {
        caster.removeEffect(NightmareMobEffects.CHIRON_VISAGE);
        remove(caster, Attributes.ATTACK_DAMAGE);
        remove(caster, Attributes.ARMOR);
        remove(caster, Attributes.MOVEMENT_SPEED);
        remove(caster, TensuraAttributes.MAX_MAGICULE);
        remove(caster, TensuraAttributes.MAX_AURA);
        remove(caster, NeoForgeMod.CREATIVE_FLIGHT);
        // clamp energy to the restored maximums
        IExistence ex = TensuraStorages.getExistenceFrom(caster);
        // Removing the energy multiplier lowers the maximums, so current values are clamped: 1800
        // magicule under a doubled maximum of 2000 drops to 1000 once the maximum returns to 1000.
        ex.setMagicule(Math.min(ex.getMagicule(), EnergyHelper.getMaxMagicule(caster)));
        ex.setAura(Math.min(ex.getAura(), EnergyHelper.getMaxAura(caster)));
        ex.markDirty();
        // stop flying unless something else still allows it
        if (caster instanceof Player p
                && !p.isCreative() && !p.isSpectator() && !p.mayFly()
                && p.getAbilities().flying) {
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
    }

    private static void add(LivingEntity caster, Holder<Attribute> attribute, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance instance = caster.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(ID);
        // Only the amount is compared, because each attribute is always given the same operation
        // by apply.
        if (existing == null || existing.amount() != amount) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(ID, amount, op));
        }
    }

    private static void remove(LivingEntity caster, Holder<Attribute> attribute) {
        AttributeInstance instance = caster.getAttribute(attribute);
        if (instance != null) instance.removeModifier(ID);
    }
}

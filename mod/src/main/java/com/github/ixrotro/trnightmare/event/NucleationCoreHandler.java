package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.NihilityHelper;
import com.github.ixrotro.trnightmare.item.NucleationCoreItem;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.enchantment.SlottingHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Fires Nucleation Core elemental damage riders on weapon strikes.
 *
 * <p>Each dragon core slotted into the weapon (via {@link SlottingHelper#getContents(ItemStack)})
 * adds its own elemental damage. With all four cores present and Azathoth in a skill slot, the
 * strike also attempts a Soul Nucleation, consuming Nihility.
 *
 * <p>A thread-local depth counter keeps the rider damage from re-triggering this handler.
 */
public final class NucleationCoreHandler {

    /** Nesting depth while riders are being applied, so our own damage calls don't re-trigger them. */
    private static final ThreadLocal<Integer> APPLYING = ThreadLocal.withInitial(() -> 0);

    /**
     * Holds only static hooks, so it is never instantiated.
     */
    private NucleationCoreHandler() {}

    /**
     * Public entry point for a weapon strike; applies the riders of every Nucleation Core slotted
     * into {@code weapon}.
     */
    public static void applyFromWeaponStrike(LivingEntity attacker, Entity target, ItemStack weapon, float originalDamage) {
        // A strike that dealt no damage adds no riders.
        if (originalDamage <= 0) return;
        // Riders and debuffs are applied only on the logical server.
        if (target.level().isClientSide()) return;

        // Accept any LivingEntity target.
        if (!(target instanceof LivingEntity living)) return;
        // Dead or missing attackers and self-hits get no riders.
        if (attacker == null || !attacker.isAlive() || living == attacker) return;

        // Carrier detection: any Tensura special-slot stack on the melee weapon that's a Nucleation Core.
        if (weapon == null || weapon.isEmpty()) return;
        // Cheap exit before walking the slotted stacks.
        if (SlottingHelper.getContentSize(weapon) <= 0) return;

        // Two cores of the same dragon set the same flag, so duplicates never double that dragon's
        // riders.
        boolean storm = false, scorch = false, frost = false, earth = false;
        for (ItemStack slotted : SlottingHelper.getContents(weapon)) {
            if (slotted.getItem() instanceof NucleationCoreItem nci) {
                switch (nci.dragonType()) {
                    case VELDORA -> storm = true;
                    case VELGRYND -> scorch = true;
                    case VELZARD -> frost = true;
                    case VELGAIA -> earth = true;
                }
            }
        }
        // All four cores add 3×50 + 200 + 200 + 2×100 = 750 extra damage per strike, before
        // resistances.
        if (!storm && !scorch && !frost && !earth) return;
        // Bail if we're already inside an apply pass (which would re-trigger via our own damage call).
        if (APPLYING.get() > 0) return;

        // The depth is raised before any hurt() call, so damage events raised by the riders return
        // at the check above.
        APPLYING.set(APPLYING.get() + 1);
        try {
            if (storm) {
                applyElemental(living, attacker, TensuraDamageTypes.WATER_ELEMENTAL, 50.0f);
                applyElemental(living, attacker, TensuraDamageTypes.WIND_ELEMENTAL, 50.0f);
                applyElemental(living, attacker, TensuraDamageTypes.LIGHTNING_ELEMENTAL, 50.0f);
            }
            if (scorch) {
                applyElemental(living, attacker, TensuraDamageTypes.FIRE_ELEMENTAL, 200.0f);
            }
            if (frost) {
                applyElemental(living, attacker, TensuraDamageTypes.ICE_ELEMENTAL, 200.0f);
            }
            if (earth) {
                applyElemental(living, attacker, TensuraDamageTypes.EARTH_ELEMENTAL, 100.0f);
                applyElemental(living, attacker, TensuraDamageTypes.GRAVITY_ELEMENTAL, 100.0f);
            }

            boolean allFour = storm && scorch && frost && earth;
            // Soul Nucleation needs all four cores and a Player wielder; other wielders get only
            // the elemental riders.
            if (allFour && attacker instanceof Player player) {
                trySoulNucleation(player, living);
            }
        } finally {
            // Runs even if a hurt() call throws, so later strikes on this thread are never locked
            // out.
            APPLYING.set(0);
        }
    }

    private static void applyElemental(LivingEntity target, LivingEntity attacker, ResourceKey<DamageType> type, float amount) {
        // Non-positive amounts skip both the i-frame reset and the hit.
        if (amount <= 0.0f) return;
        // Bypass the i-frame cooldown so back-to-back riders fire.
        target.invulnerableTime = 0;
        target.hurt(TensuraDamageHelper.getAbilityDamageSource(type, attacker, null), amount);
    }

    private static void trySoulNucleation(Player player, LivingEntity target) {
        // Azathoth must be learned and currently slotted; otherwise no Nihility is taken.
        Optional<ManasSkillInstance> azatOpt = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) UltimateSkills.AZATHOTH.get());
        if (azatOpt.isEmpty()) return;
        ManasSkillInstance azat = azatOpt.get();
        if (!(azat.getSkill() instanceof Skill asSkill)) return;
        if (!asSkill.isInSlot(player, azat)) return;
        // Soul Nucleation is paid for with Nihility; without enough, nothing happens.
        if (!NihilityHelper.tryConsume(azat, AzathothHelper.cfg().soulNucleationNihility, player)) return;
        // The black hole and debuffs follow only a successful payment.
        AzathothHelper.spawnSoulNucleationBlackHole(player, azat);
        // Debuff package: 200 ticks (10s) each, amplifier 0.
        MobEffectInstance burn = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 200, 0, false, false, true);
        MobEffectInstance chill = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CHILL), 200, 0, false, false, true);
        MobEffectInstance overheat = new MobEffectInstance(NightmareMobEffects.OVERHEAT, 200, 0, false, false, true);
        MobEffectInstance antiSkill = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 200, 0, false, false, true);
        // Each debuff is applied with the player and Azathoth recorded as its source.
        TensuraMobEffect.addEffect(target, burn, player, azat.getSkill());
        TensuraMobEffect.addEffect(target, chill, player, azat.getSkill());
        TensuraMobEffect.addEffect(target, overheat, player, azat.getSkill());
        TensuraMobEffect.addEffect(target, antiSkill, player, azat.getSkill());
    }
}

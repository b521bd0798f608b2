/*
 * Grants the unique and ultimate skills of a killed player to the killing player, as long as the
 * killer holds a mastered Azathoth, and charges each skill against the killer's base max magicule
 * and max aura. onKill checks the gates first, then records the victim in a weak map so that only
 * the first call for a given victim grants anything. It then walks the victim's learned skills in
 * id order, and each one must pass isExclusive, the two id sets and affordable before a fresh
 * default instance is learned and the maxima are cut. cfg builds a default config when none is
 * registered.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Lets the owner of a mastered Azathoth permanently acquire the unique and ultimate skills
 * of players they kill. Each acquired skill is paid for out of the owner's base max magicule
 * and max aura, split in proportion to the two pools.
 */
public final class AzathothExclusiveAcquisitionHelper {
    /**
     * Boolean key put in each acquired instance's tag to mark it as a permanent acquisition.
     */
    public static final String TAG_PERMANENT = "tensura_koala_permanent_acquisition";

    /**
     * Holds the victims already handled. Weak keys let dead entities be garbage collected, and the
     * synchronized put works as a test-and-set.
     */
    private static final Map<LivingEntity, Boolean> PROCESSED = new WeakHashMap<>();
    /**
     * Skill ids that are never acquired, whatever the config says.
     */
    private static final Set<String> EXCLUDED = Set.of(
            "trnightmare:akashic_records",
            "trnightmare:veldora_lord_of_storms",
            "trnightmare:velgrynd_lord_of_scorch",
            "trnightmare:velzard_lord_of_frost",
            "trnightmare:velgaia_lord_of_earth");
    /**
     * Skill ids that are skipped only while protectExclusiveSkills is on.
     */
    private static final Set<String> COPY_PROTECTED = Set.of(
            "tensura:creator",
            "trnightmare:astral_light",
            "trnightmare:akashic_records",
            "dateaslime:zaphkiel",
            "dateaslime:metatron",
            "dateaslime:michael",
            "dateaslime:camael");

    private AzathothExclusiveAcquisitionHelper() {}

    public static void onKill(LivingEntity owner, LivingEntity killed) {
        NightmareUltSkillConfig.Azathoth config = cfg();
        if (!config.exclusiveAcquisitionEnabled) return;
        if (!(owner instanceof ServerPlayer) || !(killed instanceof ServerPlayer)) return;
        // The victim must already be dead and the killer still alive, and a self-kill does
        // nothing.
        if (owner == killed || killed.isAlive() || !owner.isAlive()) return;
        if (SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.AZATHOTH.get()).filter(i -> i.isMastered(owner)).isEmpty()) return;
        synchronized (PROCESSED) {
            // put returns the earlier value, so a non-null result means this victim was already
            // processed and a repeated kill event grants nothing.
            if (PROCESSED.put(killed, Boolean.TRUE) != null) return;
        }
        SkillStorage ownerStorage = SkillAPI.getSkillsFrom(owner);
        // Copied before sorting so the victim's own storage is not reordered. Sorting by id string
        // fixes the order, which matters because each grant shrinks the pools left for later
        // skills.
        List<ManasSkillInstance> learned = new ArrayList<>(SkillAPI.getSkillsFrom(killed).getLearnedSkills());
        learned.sort(Comparator.comparing(instance -> String.valueOf(instance.getSkillId())));
        for (ManasSkillInstance learnedInstance : learned) {
            if (!isExclusive(learnedInstance) || learnedInstance.isTemporarySkill() || learnedInstance.getMastery() < 0) continue;
            String id = String.valueOf(learnedInstance.getSkillId());
            if (EXCLUDED.contains(id)) continue;
            if (config.protectExclusiveSkills && isCopyProtected(learnedInstance.getSkillId())) continue;
            // Skills the owner already has are skipped, so the owner is never charged for a
            // duplicate.
            if (ownerStorage.getSkill(learnedInstance.getSkillId()).isPresent()) continue;

            if (!(learnedInstance.getSkill() instanceof Skill sourceSkill)) continue;

            double cost = sourceSkill.getDefaultAcquiringMagiculeCost() * config.exclusiveAcquisitionCostMultiplier;
            // Re-read on every pass, so each cost is weighed against pools that earlier grants
            // have already reduced.
            double maxMagicule = EnergyHelper.getBaseMaxMagicule(owner);
            double maxAura = EnergyHelper.getBaseMaxAura(owner);
            double total = maxMagicule + maxAura;
            if (!affordable(cost, total, config.exclusiveAcquisitionLimit)) continue;

            ManasSkillInstance acquired = sourceSkill.createDefaultInstance();
            // A new default instance is learned, not the victim's own instance.
            acquired.setRemoveTime(-1);
            acquired.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            acquired.getOrCreateTag().putBoolean(TAG_PERMANENT, true);
            // The cost is charged only when learning succeeds, so a refused skill costs nothing.
            if (!SkillHelper.learnSkill(owner, acquired)) continue;

            // The cost is split between the two pools in proportion to their size.
            EnergyHelper.setMaxMagicule(owner, Math.max(0.0D, maxMagicule - cost * maxMagicule / total));
            // Example: magicule 600 and aura 400 give a total of 1000, so a cost of 200 takes 120
            // from magicule (leaving 480) and 80 from aura (leaving 320). Each result is clamped
            // at zero.
            EnergyHelper.setMaxAura(owner, Math.max(0.0D, maxAura - cost * maxAura / total));
            IExistence ex = TensuraStorages.getExistenceFrom(owner);
            if (ex != null) {
                // Current magicule and aura are clamped down to the new maxima, so neither is left
                // above its cap.
                ex.setMagicule(Math.min(ex.getMagicule(), EnergyHelper.getMaxMagicule(owner)));
                ex.setAura(Math.min(ex.getAura(), EnergyHelper.getMaxAura(owner)));
                ex.markDirty();
            }
        }
    }

    private static boolean isExclusive(ManasSkillInstance instance) {
        return instance.getSkill() instanceof Skill skill
                && (skill.getType() == Skill.SkillType.UNIQUE || skill.getType() == Skill.SkillType.ULTIMATE);
    }

    private static boolean isCopyProtected(ResourceLocation id) {
        return id != null && COPY_PROTECTED.contains(id.toString());
    }

    private static boolean affordable(double cost, double total, double limit) {
        // The cost must be finite and positive, and below both the total and total times limit.
        // Because total > cost > 0, the division in onKill is safe. Example: with total 1000 and
        // limit 0.5, a cost of 499 passes and 500 fails.
        return Double.isFinite(cost) && Double.isFinite(total) && cost > 0.0D && total > cost && cost < total * limit;
    }

    private static NightmareUltSkillConfig.Azathoth cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // Falls back to a freshly constructed Azathoth config when the registry returns no root or
        // no Azathoth section.
        return root != null && root.Azathoth != null ? root.Azathoth : new NightmareUltSkillConfig.Azathoth();
    }
}

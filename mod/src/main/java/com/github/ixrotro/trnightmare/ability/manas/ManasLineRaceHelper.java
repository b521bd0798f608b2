/*
 * Classifies players by race into the Manas line and keeps their two intrinsic skills, Conceptual
 * Existence (CE) and Divine Wisdom Core (DWC), consistent with race and naming.
 * tickManasLineSkills runs four steps in a fixed order: drop DWC when the rank-and-name test
 * fails, give CE to Manas-line players who are not due for promotion, promote CE to DWC when the
 * test passes, and remove CE from players outside the Manas line. Mastery moves with the skill in
 * promotion and, for Manas-line players, in demotion, keeping the higher of the two values.
 */
package com.github.ixrotro.trnightmare.ability.manas;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Manas 계열 종족 판별과 [Conceptual Existence] / [Divine Wisdom Core] 정리.
 */
public final class ManasLineRaceHelper {

    private ManasLineRaceHelper() {}

    /** Manas 계열 종족(Body Double, Parallel Existence, Einherjar, Manas)인지. */
    public static boolean isManasLineRace(@Nullable ManasRace race) {
        // A null race counts as not Manas-line; races are compared by registry name.
        if (race == null) return false;
        ResourceLocation id = race.getRegistryName();
        return NightmareRaces.BODY_DOUBLE.equals(id)
                || NightmareRaces.PARALLEL_EXISTENCE.equals(id)
                || NightmareRaces.EINHERJAR.equals(id)
                || NightmareRaces.MANAS.equals(id);
    }

    public static boolean isManasLineRace(Player player) {
        return isManasLineRace(TensuraPlayerCapability.getRace(player));
    }

    /**
     * Manas 이전 단계 종족(Body Double, Parallel Existence, Einherjar)인지. rank Manas 는 제외한다.
     */
    public static boolean isPreManasLineRace(Player player) {
        ManasRace race = TensuraPlayerCapability.getRace(player);
        if (race == null) return false;
        ResourceLocation id = race.getRegistryName();
        return NightmareRaces.BODY_DOUBLE.equals(id)
                || NightmareRaces.PARALLEL_EXISTENCE.equals(id)
                || NightmareRaces.EINHERJAR.equals(id);
    }

    /** 신체 빙의 스킬 사용 불가. */
    public static boolean isPossessionBlocked(Player player) {
        return isManasLineRace(player);
    }

    public static boolean isNamed(Player player) {
        // A null or blank (whitespace-only) existence name counts as unnamed.
        String name = TensuraStorages.getExistenceFrom(player).getName();
        return name != null && !name.isBlank();
    }

    /**
     * Manas 계열이 아니면 [Conceptual Existence] 제거.
     */
    public static void stripInvalidConceptualExistence(ServerPlayer player) {
        ManasSkill ce = (ManasSkill) IntrinsicSkills.CONCEPTUAL_EXISTENCE.get();
        Skills storage = SkillAPI.getSkillsFrom(player);
        // Nothing to do when CE is absent; the race check runs only for holders.
        if (storage.getSkill(ce).isEmpty()) return;

        if (isManasLineRace(player)) return;

        storage.forgetSkill(ce);
        storage.markDirty();
    }

    /**
     * rank Manas + 이름 있음 → [Conceptual Existence] 제거 후 [Divine Wisdom Core] 로 흡수.
     */
    public static void evolveConceptualExistenceToDwc(ServerPlayer player) {
        // Requires both DivineWisdomCoreHelper.isManasRace and a non-blank name; otherwise both
        // skills are left alone.
        if (!DivineWisdomCoreHelper.isManasRace(player) || !isNamed(player)) return;

        ManasSkill ce = (ManasSkill) IntrinsicSkills.CONCEPTUAL_EXISTENCE.get();
        ManasSkill dwc = (ManasSkill) IntrinsicSkills.DIVINE_WISDOM_CORE.get();
        Skills storage = SkillAPI.getSkillsFrom(player);

        Optional<ManasSkillInstance> dwcOpt = storage.getSkill(dwc);
        Optional<ManasSkillInstance> ceOpt = storage.getSkill(ce);

        // CE 없이 DWC 만 있으면 이미 승격된 상태.
        if (ceOpt.isEmpty() && dwcOpt.isPresent()) return;

        // Falls back to 0.0 when CE is absent, which here means DWC is also absent and is learned
        // fresh.
        double mastery = ceOpt.map(ManasSkillInstance::getMastery).orElse(0.0);

        if (dwcOpt.isPresent()) {
            // Keeps the higher value: CE 120 with DWC 80 raises DWC to 120; CE 50 with DWC 80
            // leaves 80.
            if (dwcOpt.get().getMastery() < mastery) {
                dwcOpt.get().setMastery(mastery);
                dwcOpt.get().markDirty();
            }
        } else {
            ManasSkillInstance dwcInst = dwc.createDefaultInstance();
            dwcInst.setMastery(mastery);
            SkillHelper.learnSkill(player, dwcInst, -1);
        }

        // CE is forgotten only after DWC holds the mastery.
        ceOpt.ifPresent(ig -> storage.forgetSkill(ce));
        storage.markDirty();
    }

    /**
     * Manas 계열이면서 (rank Manas + 이름 있음) 이 아니면 CE 가 있어야 함.
     */
    public static void ensureConceptualExistence(ServerPlayer player) {
        if (!isManasLineRace(player)) return;
        // Named rank-Manas players are skipped so CE is not re-added just before the promotion
        // step removes it.
        if (DivineWisdomCoreHelper.isManasRace(player) && isNamed(player)) return;

        ManasSkill ce = (ManasSkill) IntrinsicSkills.CONCEPTUAL_EXISTENCE.get();
        Skills storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(ce).isPresent()) return;

        SkillHelper.learnSkill(player, ce.createDefaultInstance(), -1);
        storage.markDirty();
    }

    /**
     * rank Manas + 이름 조건 미충족 시 [Divine Wisdom Core] 제거.
     * Manas 계열이면 숙련도를 Conceptual Existence 로 옮긴다.
     */
    public static void stripInvalidDivineWisdomCore(ServerPlayer player) {
        ManasSkill ce = (ManasSkill) IntrinsicSkills.CONCEPTUAL_EXISTENCE.get();
        ManasSkill dwc = (ManasSkill) IntrinsicSkills.DIVINE_WISDOM_CORE.get();
        Skills storage = SkillAPI.getSkillsFrom(player);

        Optional<ManasSkillInstance> dwcOpt = storage.getSkill(dwc);
        if (dwcOpt.isEmpty()) return;

        // DWC stays while the rank-and-name test passes.
        if (DivineWisdomCoreHelper.isManasRace(player) && isNamed(player)) return;

        // Mastery is read first because the DWC instance is dropped from storage on the next line.
        double mastery = dwcOpt.get().getMastery();
        storage.forgetSkill(dwc);

        // Only Manas-line players get the mastery back as CE; others lose DWC and its mastery.
        if (isManasLineRace(player)) {
            Optional<ManasSkillInstance> ceOpt = storage.getSkill(ce);
            if (ceOpt.isPresent()) {
                if (ceOpt.get().getMastery() < mastery) {
                    ceOpt.get().setMastery(mastery);
                    ceOpt.get().markDirty();
                }
            } else {
                ManasSkillInstance ceInst = ce.createDefaultInstance();
                ceInst.setMastery(mastery);
                SkillHelper.learnSkill(player, ceInst, -1);
            }
        }
        storage.markDirty();
    }

    /**
     * DWC strip → CE 보장 → (rank Manas + 이름) CE→DWC 승격 → CE strip.
     */
    public static void tickManasLineSkills(ServerPlayer player) {
        // Demotion comes first so any CE it creates or updates already exists when
        // ensureConceptualExistence checks, and the CE strip comes last so it sees what the
        // earlier steps left.
        stripInvalidDivineWisdomCore(player);
        ensureConceptualExistence(player);
        evolveConceptualExistenceToDwc(player);
        stripInvalidConceptualExistence(player);
    }
}

package com.github.ixrotro.trnightmare.ability.manas;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.data.TensuraSkillTags;

import net.minecraft.server.level.ServerPlayer;

/**
 * Great Sage Analysis 식 복사 조건: 일시 스킬·음수 숙련도·약탈 불가 스킬은 제외, 고유·공통·엑스트라 스킬만 허용.
 */
public final class ManasGreatSageAnalysisHelper {

    private ManasGreatSageAnalysisHelper() {}

    /**
     * 모방 중에 이 스킬을 얻을 수 있는지.
     */
    public static boolean matchesGreatSageAnalysisCopy(ManasSkillInstance instance) {
        // Temporary skills and negative mastery are rejected first. NO_PLUNDERING then wins over
        // any tier tag below.
        if (instance.isTemporarySkill() || instance.getMastery() < 0) return false;
        if (instance.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        if (instance.is(TensuraSkillTags.INTRINSIC_SKILLS)) return true;
        if (instance.is(TensuraSkillTags.COMMON_SKILLS)) return true;
        return instance.is(TensuraSkillTags.EXTRA_SKILLS);
    }

    /**
     * 선택한 스킬을 Manas 본체에 배우기.
     *
     * @return 실제로 학습했으면 true
     */
    public static boolean tryLearnOnManas(ServerPlayer manas, ManasSkillInstance picked) {
        if (!matchesGreatSageAnalysisCopy(picked)) return false;
        // A skill the Manas already owns is not relearned, so its current mastery stays untouched.
        if (SkillAPI.getSkillsFrom(manas).getSkill(picked.getSkill()).isPresent()) return false;
        // A fresh default instance is learned, so the source's mastery is not carried over.
        return SkillHelper.learnSkill(manas, picked.getSkill().createDefaultInstance(), -1);
    }
}

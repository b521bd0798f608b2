// Stand-in for nightmareutils' MobSkillSpawnListApi: grants a profile's skills (by id, and by id-path token) to an entity.
package dev.shadowako.nightmareutils.api.otherworlder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.Locale;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class MobSkillSpawnListApi {
    private MobSkillSpawnListApi() {}

    public static int grantFromProfile(LivingEntity entity, OtherworlderProfile profile) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        int granted = 0;
        for (String id : profile.skillIds) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
            if (skill != null && storage.learnSkill(skill)) granted++;
        }
        for (String token : profile.skillNameTokens) {
            String t = token.toLowerCase(Locale.ROOT);
            for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
                if (id.getPath().contains(t) && storage.learnSkill(SkillAPI.getSkillRegistry().get(id))) granted++;
            }
        }
        return granted;
    }
}

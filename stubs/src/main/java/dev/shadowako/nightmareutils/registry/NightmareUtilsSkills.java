// Stand-in for nightmareutils' skills: the Sentient skill, put into the skill registry on first use.
package dev.shadowako.nightmareutils.registry;

import dev.shadowako.nightmareutils.service.SentientSkillService;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.function.Supplier;
import net.minecraft.core.Registry;

public final class NightmareUtilsSkills {
    public static final Supplier<ManasSkill> SENTIENT = new Supplier<>() {
        private ManasSkill skill;

        @Override public synchronized ManasSkill get() {
            if (skill == null) {
                skill = SkillAPI.getSkillRegistry().get(SentientSkillService.SENTIENT_ID);
                if (skill == null) skill = Registry.register(SkillAPI.getRegistry(), SentientSkillService.SENTIENT_ID, new ManasSkill());
            }
            return skill;
        }
    };

    private NightmareUtilsSkills() {}
}

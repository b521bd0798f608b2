package com.github.ixrotro.trnightmare.event;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Grants every boss {@linkplain ResistanceSkills#SPIRITUAL_ATTACK_NULLIFICATION
 * Spiritual Attack Nullification} when it joins a server level.
 *
 * <p>Drives on the {@code #trnightmare:bosses} tag. The skill is learned if
 * missing, a negative mastery is lifted to 0, and the skill is toggled on.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class BossNullificationEvents {

    /** Every boss, from the central tag. */
    public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "bosses"));

    private BossNullificationEvents() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Skills are only granted on the server side.
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Non-living entities and anything outside the bosses tag are skipped.
        if (!(event.getEntity() instanceof LivingEntity boss) || !boss.getType().is(BOSSES)) {
            return;
        }
        ManasSkill skill = ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get();
        Skills skills = SkillAPI.getSkillsFrom(boss);
        ManasSkillInstance inst = skills.getSkill(skill).orElse(null);
        if (inst == null) {
            // Teach it, then normalize the instance below.
            SkillHelper.learnSkill(boss, skill);
            // Looked up again after learning. If learning did not add the skill, the lookup is
            // still empty and the method returns below.
            inst = skills.getSkill(skill).orElse(null);
        }
        if (inst == null) {
            return;
        }
        boolean changed = false;
        // Lift a negative mastery to zero; a higher mastery is left alone.
        if (inst.getMastery() < 0) {
            inst.setMastery(0.0);
            changed = true;
        }
        // Make sure the skill is toggled on.
        if (!inst.isToggled()) {
            inst.setToggled(true);
            changed = true;
        }
        if (changed) {
            // Marked dirty only on a real change, so a boss that joins again, for example on chunk
            // reload, with the skill already set is left alone.
            skills.markDirty();
        }
    }
}

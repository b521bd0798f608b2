/*
 * Serves as the base class for nuclear magics: it reads their config from the registry and
 * supplies a mastery gate. An entity has nuclear mastery if it has mastered either the nuclear
 * flame or the nuclear cannon skill. lacksNuclearMastery combines that test with failure feedback
 * for subclasses to call.
 */
package com.github.ixrotro.trnightmare.ability.magic.nuclear;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareNuclearMagicConfig;
import com.github.ixrotro.trnightmare.registry.magic.FireMagics;
import com.github.ixrotro.trnightmare.registry.magic.NuclearMagics;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class NuclearMagic extends Magic {

    /**
     * The config is looked up from ConfigRegistry on every call instead of being cached in a
     * field.
     */
    public NightmareNuclearMagicConfig DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareNuclearMagicConfig.class);
    }

    public NuclearMagic() {
        super(MagicType.MISC);
    }

    public static boolean hasNuclearMastery(LivingEntity entity) {
        return mastered(entity, NuclearMagics.NUCLEAR_FLAME.get())
                || mastered(entity, FireMagics.NUCLEAR_CANNON.get());
    }

    /**
     * This returns false when the entity does not have the skill at all.
     */
    private static boolean mastered(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(instance -> instance.isMastered(entity)).orElse(false);
    }

    /**
     * It returns true when the caster is blocked. On the server it also shows a red message to
     * players and plays the cast-fail sound at the entity; on the client it only returns the
     * result.
     */
    protected static boolean lacksNuclearMastery(LivingEntity entity) {
        if (hasNuclearMastery(entity)) return false;
        if (!entity.level().isClientSide()) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.magic.nuclear.requires_mastery"
                ).withStyle(ChatFormatting.RED), true);
            }
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1f, 1f);
        }
        return true;
    }
}

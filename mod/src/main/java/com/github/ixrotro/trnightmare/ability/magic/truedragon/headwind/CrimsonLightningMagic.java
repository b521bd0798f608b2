package com.github.ixrotro.trnightmare.ability.magic.truedragon.headwind;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.storm.DarkLightningMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Headwind-blessing variant of {@link DarkLightningMagic}.
 *
 * <p>Everything dark lightning does, with its own config section and the crimson
 * effect variant; learnable only while the headwind blessing is held.
 */
public class CrimsonLightningMagic extends DarkLightningMagic {
    /**
     * Learnable only with the headwind blessing, even though this class extends DarkLightningMagic
     * rather than HeadwindMagic.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return HeadwindMagic.blessed(entity);
    }

    @Override
    protected NightmareTrueDragonMagicConfig.Lightning cfg() {
        // Returns the same Lightning type as the parent, so all inherited logic reads this section
        // unchanged.
        return NightmareTrueDragonMagicConfig.get().Headwind.CrimsonLightning;
    }

    @Override
    protected int fxVariant() {
        // Selects the crimson effect variant.
        return 2;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // One key per mode index, so every mode needs a matching translation entry.
        return Component.translatable("trnightmare.magic.crimson_lightning.mode." + mode);
    }
}

package com.github.ixrotro.trnightmare.client;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Standalone model of the skill crystal (trnightmare:item/skill_crystal), wrapped around the
 * baked original on every model bake (ClientModEvents#onModifyBakingResult).
 * The wrapper renders the baked crystal unchanged.
 */
public class SkillCrystalBakedModel extends BakedModelWrapper<BakedModel> {
    public SkillCrystalBakedModel(BakedModel original) {
        super(original);
    }

    /** The wrapped, originally baked model. */
    public BakedModel original() {
        return this.originalModel;
    }
}

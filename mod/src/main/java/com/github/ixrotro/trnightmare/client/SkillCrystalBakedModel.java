package com.github.ixrotro.trnightmare.client;

import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Standalone model of the skill crystal (trnightmare:item/skill_crystal), wrapped around the
 * baked original on every model bake (ClientModEvents#onModifyBakingResult).
 * NOTE: rebuilt stand-in: the wrapper currently renders the baked crystal unchanged; the
 * original's per-skill decoration is not known and not reproduced.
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

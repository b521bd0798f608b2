// Stand-in for Tensura's GluttonyMistProjectile: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.magic.beam;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GluttonyMistProjectile extends io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile {
    public GluttonyMistProjectile(EntityType<? extends GluttonyMistProjectile> type, Level level) { super(type, level); }
}

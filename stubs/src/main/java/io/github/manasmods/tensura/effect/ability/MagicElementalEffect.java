// Stand-in for Tensura's MagicElementalEffect: the effect of having turned into a magic element.
package io.github.manasmods.tensura.effect.ability;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Vector3f;

public class MagicElementalEffect extends TensuraMobEffect {
    public MagicElementalEffect(MobEffectCategory category, int color) { super(category, color); }

    /** Particles of the element's colour around the entity. */
    public static void doVisualEffect(LivingEntity entity, Element element) {
        int c = element.getColor();
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, new DustParticleOptions(new Vector3f(((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F), 1.0F), 1.0);
    }
}

package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * A {@link EvolutionCondition.NbtIntCountCondition} keyed to one Chastiefol form's tracker.
 * It passes outright while the entity's Chastiefol rank does not allow that form; otherwise
 * the tracked count has to reach the required value.
 */
public class ChastiefolFormUseCondition extends EvolutionCondition.NbtIntCountCondition {

    private final ChastiefolForm form;

    public ChastiefolFormUseCondition(ResourceLocation id, ChastiefolForm form,
                                      String tagKey, int required) {
        super(id, tagKey, required);
        this.form = form;
    }

    @Override
    public boolean check(LivingEntity entity) {
        // The rank is read on every check, so a rank change affects the result at once; the
        // tracked count is read only when the form is allowed.
        return !ChastiefolForm.rankOf(entity).allows(form) || super.check(entity);
    }
}

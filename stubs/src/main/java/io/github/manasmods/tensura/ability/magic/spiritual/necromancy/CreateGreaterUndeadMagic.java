// Stand-in for Tensura's CreateGreaterUndeadMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.spiritual.necromancy;

import io.github.manasmods.tensura.ability.magic.Element;

public class CreateGreaterUndeadMagic extends io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic {
    public CreateGreaterUndeadMagic() { super(Element.DARKNESS, SpiritLevel.LORD); }

    /** Marks the summoned undead with its summoner and the summoning mode. */
    public void addAdditionalSummonData(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity owner, io.github.manasmods.tensura.entity.human.undead.UndeadHumanoidEntity undead, int mode) {
        var existence = io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(undead);
        existence.setSummoner(owner.getUUID());
        existence.setSummonedAbility(this, mode);
        existence.markDirty();
    }
    public void onPostSummon(io.github.manasmods.manascore.skill.api.ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity owner, io.github.manasmods.tensura.entity.human.undead.UndeadHumanoidEntity undead, int mode) {}
}

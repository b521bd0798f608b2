// Stand-in for Tensura's PossessionSkill: leaves the body as a spirit and possesses another body.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.IntrinsicSkillConfig;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class PossessionSkill extends Skill {
    public static final IntrinsicSkillConfig.Possession CONFIG = ConfigRegistry.getConfig(IntrinsicSkillConfig.class).Possession;

    public PossessionSkill() { super(SkillType.INTRINSIC); }

    /** A body can be taken when it allows possession and its weighted strength is below the player's EP. */
    public static boolean canPossess(LivingEntity target, ServerPlayer player, ManasSkill skill, double resistanceMultiplier, double hpMultiplier,
                                     double shpMultiplier, double epMultiplier, boolean ignoreResistance) {
        if (target.getType().is(TensuraEntityTags.NO_POSSESSION) || target instanceof ServerPlayer) return false;
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        double strength = target.getHealth() * hpMultiplier + ex.getSpiritualHealth() * shpMultiplier + EnergyHelper.getMaxEP(target) * epMultiplier;
        if (!ignoreResistance) strength *= resistanceMultiplier;
        return strength < EnergyHelper.getMaxEP(player);
    }

    /** Makes the player a spirit; {@code despawnTicks} is how long the left body lasts. */
    public static void turnSpiritual(ManasSkillInstance instance, ServerPlayer player, IExistence existence, int despawnTicks) {
        existence.setSpiritualForm(true);
        existence.markDirty();
        instance.getOrCreateTag().putInt("BodyDespawnTick", despawnTicks);
        instance.markDirty();
    }

    /** Moves the player into the target's body, taking its place; the target is removed. */
    public static boolean possess(ManasSkillInstance instance, ServerPlayer player, IExistence existence, LivingEntity target, double maxAttack, double maxHealth) {
        player.teleportTo(target.getX(), target.getY(), target.getZ());
        player.setHealth((float) Math.min(target.getHealth(), maxHealth));
        existence.setSpiritualForm(false);
        existence.markDirty();
        target.discard();
        return true;
    }

    /** Copies health, attack and skills of the host onto the possessing player. */
    public static void copyStatsAndSkills(ServerPlayer host, ServerPlayer possessor, double maxAttack, float maxHealth) {
        possessor.setHealth(Math.min(host.getHealth(), maxHealth));
        var attack = possessor.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.setBaseValue(Math.min(host.getAttributeBaseValue(Attributes.ATTACK_DAMAGE), maxAttack));
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(host).getLearnedSkills()) SkillAPI.getSkillsFrom(possessor).learnSkill(instance.copy());
    }

    /** A press of the ability key the skill sits on uses possession, with that skill as the chosen one. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) { onPressed(instance, entity, instance.getSkill()); }

    /** Called when the possession key is used with the chosen skill. */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, ManasSkill skill) {}
}

/*
 * Reacts to ego hooks for the Paladin personality. Kills can raise admiration, social points or
 * animosity, some through random rolls. Each tick, threshold 4 or more keeps one
 * degradation-resistance modifier on the user, and a lower threshold removes it.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

public class PaladinEgo extends Ego {

    /**
     * Read once when the class loads and returned by DefaultConfig.
     */
    public static final NightmarePersonalityConfig.Paladin CONFIG =
            ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Paladin;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }


    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance ins, DamageSource source, LivingEntity killed, LivingEntity player) {
        // The super result is ignored, and this always returns true.
        super.onKill(egoInstance, ins, source,killed, player);
        if (killed instanceof ArchDaemonEntity) egoInstance.gainAdmiration(3);
        // The && stops early, so the random float is drawn only for Majin kills. A draw of 0.95 or
        // more is about a 5% chance.
        var surviveMajins = TensuraStorages.getExistenceFrom(killed).getAlignment() == Alignment.MAJIN && player.getRandom().nextFloat() >= 0.95 ;
        if (surviveMajins) {egoInstance.gainAdmiration(player);}
        // Base max EP of 100,000 or more, then a draw of 0.9 or more, which is about a 10% chance.
        var surviveStrongMobs = EnergyHelper.getBaseMaxEP(killed) >= 100000 && player.getRandom().nextFloat() >= 0.9 ;
        if (surviveStrongMobs){egoInstance.increaseSocialPoints();}
        // A baby kill adds 5 animosity, even if an earlier line in this method already changed
        // admiration.
        if (killed.isBaby()) egoInstance.gainAnimosity(5);
        return true;
    }

    @Override
    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance ins, LivingEntity player) {
        super.onTick(egoInstance, ins, player);
        // Runs every tick, so the modifier follows the threshold both up and down.
        if (egoThreshold(egoInstance) >= 4){
            AttributeInstance att1 =  player.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
            if (att1 != null) {
                // Replacing under a fixed id keeps a single +1 on the attribute, so repeated ticks
                // do not stack it.
                att1.addOrReplacePermanentModifier(new AttributeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare","paladin_degradation"),
                        1, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            // The same id is used, so only this personality's modifier is removed. Entities
            // without the attribute are skipped in both branches.
            AttributeInstance att1 =  player.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
            if (att1 != null) {
                att1.removeModifier(
                        ResourceLocation.fromNamespaceAndPath("trnightmare","paladin_degradation"));
            }
        }
    }


}

/*
 * Defines the lowest tier of the ogre line as fixed answers to the AbstractOgreEntity hooks:
 * evolution state 0, magicule 300 to 600 and aura 1,500 to 2,500. The next type is
 * ENLIGHTENED_OGRE, tied to a threshold of 100,000. This is the only ogre class here that
 * overrides onNamed, so a naming first goes through the kijin check before the usual path.
 * createAttributes supplies the base stats for the type.
 */
package com.github.ixrotro.trnightmare.main.entity.ogre;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;
import com.github.ixrotro.trnightmare.registry.entity.OgreEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class OgreEntity extends AbstractOgreEntity {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/humanoids/angels/normal_placeholder.png");

    public OgreEntity(EntityType<? extends PlayerLikeEntity> type, Level level) { super(type, level); }

    @Override public ResourceLocation angelTexture() { return TEXTURE; }

    @Override protected int evolutionState() { return 0; }
    @Override protected double minMagicule() { return 300; }
    @Override protected double maxMagicule() { return 600; }
    @Override protected double minAura() { return 1500; }
    @Override protected double maxAura() { return 2500; }
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return OgreEntityRegistration.ENLIGHTENED_OGRE.get(); }
    /**
     * Skills this tier grants itself, which are different from the ones listed for its next step
     * below.
     */
    @Override protected List<String> skillIdsForGrant() { return List.of("tensura:strength", "tensura:strengthen_body"); }
    @Override protected double nextEvolutionThreshold() { return 100000; }
    /**
     * The same two ids that MysticOniEntity returns from skillIdsForGrant.
     */
    @Override protected List<String> nextEvolutionSkills() { return List.of("tensura:steel_strength", "tensura:self_regeneration"); }

    @Override
    protected void onNamed(Player owner, String name) {
        // Naming may turn the ogre into a kijin instead of the regular naming path
        if (maybeBecomeKijin(owner, name)) return;
        // Reached only when maybeBecomeKijin returned false, so the kijin path and the ordinary
        // naming path never both run for a single naming.
        super.onNamed(owner, name);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // These are the lowest values of the three ogre classes. The first argument is 26,
        // spiritual health is 75 with regeneration 5, and jump strength is 0.5 against 0.75 and
        // 0.95 in the higher tiers.
        return AbstractTrAngelEntity.createAttributes(26.0f, 2.0d, 0.1d)
                .add(Attributes.JUMP_STRENGTH, 0.5d).add(Attributes.ATTACK_SPEED, 4.1d).add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 75.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 5.0);
    }

}

/*
 * Defines a boss on the flying sentient boss base, with stats and skills taken from one static
 * definition. createAttributes copies five of its values into the attribute builder, definition()
 * gives the same object to the inherited code, and texturePathUnderHumanoids names its skin. No
 * tick logic or instance state is added.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Flying boss built from a fixed definition. Its skills center on spatial manipulation and
 * perception, plus reflection and magic jamming.
 */
public class TrSentientBossFreyEntity extends AbstractTrFlyingSentientBossEntity {
    /**
     * One shared instance for every Frey; the same values feed createAttributes and definition(),
     * so an edit here changes both.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Frey",
            "neutral",
            3_500.0,
            5_000.0,
            45.0,
            1_948_734.0,
            2_000_000.0,
            List.of(
                    "tensura:reflector",
                    "tensura:magic_jamming",
                    "tensura:universal_perception",
                    "tensura:spatial_manipulation",
                    "tensura:spatial_attack_resistance"),
            List.of(),
            false,
            null,
            40.0,
            0.28,
            80.0);

    public TrSentientBossFreyEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Unlike Agera and Arios, armor is passed through with no floor of 2.
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        // Same object on every call, so the inherited code never sees differing values.
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/frey.png";
    }

}

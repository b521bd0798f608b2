/*
 * Giant, the entry tier of the giant angels: it grants a four-skill list and reports evolution
 * state 0. Its attribute builder rolls magicule and aura within fixed ranges. Naming one, which
 * the parent's onPreNamed routes here only when a naming player is present, replaces it with an
 * Ancient Giant.
 */
package com.github.ixrotro.trnightmare.entity.giant;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.registry.entity.GiantEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Giant. Evolution tier 0 (the entry tier). Magicules rolled 6k–8k and aura 4k–6k when the attributes
 * are built. Evolves to an Ancient Giant when a player names one of these (see {@link #onNamed}).
 */
public class GiantEntity extends AbstractGiantEntity {

    protected static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/humanoids/angels/normal_placeholder.png");

    public GiantEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static List<String> grantSkillIds() {
        return List.of(
                "tensura:steel_strength",
                "tensura:strengthen_body",
                "tensura:giantification",
                "tensura:magic_resistance"
        );
    }

    @Override
    public ResourceLocation angelTexture() {
        return TEXTURE;
    }

    @Override
    protected List<String> skillIdsForGrant() {
        return grantSkillIds();
    }

    @Override
    protected int evolutionState() {
        return 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Magicule 6k–8k, aura 4k–6k.
        Random rand = new Random();
        // nextInt(2_001) returns 0 to 2000 inclusive, so magicule lands in 6000..8000 and aura in
        // 4000..6000; a roll of 1234 gives 7234 magicule. The values are baked into the returned
        // builder, so they change per call of this method, not per spawned giant.
        double mp = 6_000.0D + rand.nextInt(2_001);
        double ap = 4_000.0D + rand.nextInt(2_001);
        return AbstractTrAngelEntity.createAttributes(50.0F, 6.0D, 0.10D)
                .add(Attributes.ATTACK_SPEED, 3.5D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.40D)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 200.0D)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 5.0D)
                .add(TensuraAttributes.MAX_MAGICULE, mp)
                .add(TensuraAttributes.MAX_AURA, ap);
    }

    /** Naming this giant evolves it into an Ancient Giant (state 1). */
    @Override
    protected void onNamed(Player owner, String name) {
        // Example: a player names a Giant "Rex". It is discarded, and an Ancient Giant named Rex
        // appears at full health with the Ancient skills plus the sentient skill. That player's
        // UUID becomes its permanent owner, temporary owner and summoner.
        this.replaceWith(GiantEntityRegistration.ANCIENT_GIANT.get(),
                owner == null ? null : owner.getUUID(), name, AncientGiantEntity.grantSkillIds());
    }
}

/*
 * Defines a fixed-stat, half-size boss whose kill grants a custom advancement. Attributes come
 * from the static definition. die() lets the base class run the death first, then on the server
 * finds the killing player and awards the advancement's "trigger" criterion.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class TrSentientBossMariabellRossoEntity extends AbstractTrNightmareSentientBossEntity {

    /** Awarded to the player who kills her, via its "trigger" criterion. */
    public static final ResourceLocation KING_OF_THIS_WORLD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "king_of_this_world");

    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Mariabell Rosso", "neutral",
            500.0, 1500.0, 0.0,
            200000.0, 500000.0,
            List.of("tensura:greed"),
            List.of(), false, null,
            12.0, 0.23, 40.0);

    public TrSentientBossMariabellRossoEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Armor is floored at 2.0, and scale 0.5 is half the attribute's default of 1.0, so the
        // entity is shrunk to half size.
        return baseAttributes(DEF.maxHealth(), Math.max(2.0, DEF.armor()), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange()).add(Attributes.SCALE, 0.5);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/mariabell.png";
    }

    @Override
    public void die(DamageSource source) {
        // Captured before super.die so that a repeat call on an already dead entity, or a call the
        // base class ends without setting dead, can be told apart from the call that kills her.
        boolean wasDead = this.dead;
        super.die(source);
        // Only award on the call that actually killed her.
        if (wasDead || !this.dead || this.level().isClientSide()) {
            return;
        }
        // Prefers the entity behind the damage source; if that is not a server player, falls back
        // to the kill credit, which may still name a player, e.g. when she dies to environmental
        // damage after a player's hit. Otherwise no one is awarded.
        ServerPlayer killer = source.getEntity() instanceof ServerPlayer player ? player
                : getKillCredit() instanceof ServerPlayer creditPlayer ? creditPlayer : null;
        if (killer == null) {
            return;
        }
        // The lookup returns null if the server has no advancement loaded under this id, in which
        // case nothing is awarded.
        AdvancementHolder advancement = killer.server.getAdvancements().get(KING_OF_THIS_WORLD);
        if (advancement != null) {
            killer.getAdvancements().award(advancement, "trigger");
        }
    }
}

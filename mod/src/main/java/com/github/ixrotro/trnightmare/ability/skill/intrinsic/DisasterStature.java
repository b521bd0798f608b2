/*
 * Keeps two transient attribute modifiers, one on scale and one on attack damage, matched to
 * whether the entity's race is a FairyPrince and DisasterSkill reports a variant for it. Every
 * 20th server tick of a player, login and respawn all call update. update either clears both
 * modifiers or works out target values from DisasterConfig. Both paths write through set, which
 * leaves an unchanged modifier alone. Transient modifiers are not saved with the entity, so login
 * and respawn re-apply them at once.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.DisasterConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king.FairyPrince;
import com.github.ixrotro.trnightmare.race.nanatsuraces.fairyclan.king.TrueFairyKingRace;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.TensuraRace;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the Disaster variant's size and attack modifiers to Fairy Prince
 * players, and removes them when no variant is active.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DisasterStature {

    /**
     * Fixed ids let set find and replace this class's own modifier instead of stacking a new one
     * on each update.
     */
    private static final ResourceLocation SIZE_ID =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "disaster_variant_size");
    private static final ResourceLocation ATTACK_ID =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "disaster_variant_attack");

    private DisasterStature() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Runs on the server only, once per second, so a variant change can take up to 20 ticks to
        // show.
        if (!player.level().isClientSide() && player.tickCount % 20 == 0) update(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        update(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        update(event.getEntity());
    }

    /** Applies or removes the stature on this entity (server side). */
    public static void update(LivingEntity entity) {
        // An entity with no race gives null, which fails the FairyPrince test below and leads to
        // removal.
        Object current = RaceAPI.getRaceFrom(entity).getRace()
            .map(ManasRaceInstance::getRace).orElse(null);
        boolean prince = current instanceof FairyPrince;
        // The variant is only looked up for princes; everyone else goes straight to removal.
        DisasterSkill.Variant variant = prince ? DisasterSkill.variantOf(entity) : null;
        // No variant means both modifiers are removed, and set does nothing if they are already
        // absent.
        if (variant == null) {
            set(entity, Attributes.SCALE, SIZE_ID, null);
            set(entity, Attributes.ATTACK_DAMAGE, ATTACK_ID, null);
            return;
        }
        DisasterConfig cfg = DisasterConfig.get();
        // The true fairy king uses its own size for the king variant.
        double size = switch (variant) {
            // current is the race object itself, so the TrueFairyKingRace test picks between the
            // two king sizes.
            case KING -> current instanceof TrueFairyKingRace ? cfg.trueKingSize : cfg.kingSize;
            case GLOXINIA -> cfg.gloxiniaSize;
            case DAHLIA -> cfg.dahliaSize;
        };
        // The attack value is a total damage multiplier; for example 2.5 becomes an
        // ADD_MULTIPLIED_TOTAL amount of 1.5, so final damage is multiplied by 2.5.
        double attack = switch (variant) {
            case KING -> cfg.kingAttack;
            case GLOXINIA -> cfg.gloxiniaAttack;
            case DAHLIA -> cfg.dahliaAttack;
        };
        // Offset by the race's own additive scale so the total lands on the configured size.
        AttributeInstance scale = entity.getAttribute(Attributes.SCALE);
        AttributeModifier race = scale != null ? scale.getModifier(TensuraRace.DEFAULT_RACE_ID) : null;
        // Worked example: configured size 3.0 with a race ADD_VALUE of 0.5 gives 3.0 - 1.0 - 0.5 =
        // 1.5, and the default base 1.0 + 0.5 + 1.5 = 3.0. A race modifier using any other
        // operation counts as 0.
        double raceSize = race != null && race.operation() == AttributeModifier.Operation.ADD_VALUE
            ? race.amount() : 0.0;
        set(entity, Attributes.SCALE, SIZE_ID,
            new AttributeModifier(SIZE_ID, size - 1.0 - raceSize, AttributeModifier.Operation.ADD_VALUE));
        set(entity, Attributes.ATTACK_DAMAGE, ATTACK_ID,
            new AttributeModifier(ATTACK_ID, attack - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * A null modifier means remove; otherwise the modifier replaces the one stored under id.
     */
    private static void set(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                            @Nullable AttributeModifier modifier) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = entity.getAttribute(attribute);
        // Entities that lack the attribute are skipped silently.
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(id);
        if (modifier == null) {
            if (current != null) instance.removeModifier(id);
            return;
        }
        // Only touch the instance when something changed.
        if (current != null && Math.abs(current.amount() - modifier.amount()) < 1.0E-6
            && current.operation() == modifier.operation()) return;
        // The old modifier is removed before adding, because vanilla rejects adding an id that is
        // already present. Changed values reach this point only when they differ by more than 1e-6
        // or use another operation.
        instance.removeModifier(id);
        instance.addTransientModifier(modifier);
    }

}

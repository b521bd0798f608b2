// Stand-in for Tensura's RaceUtils: checks on an entity's race and existence (spiritual, undead, flight...).
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Answers race checks from entity-type tags, the existence storage and the DefaultRace flags of
 * the entity's ManasCore race.
 */
public final class RaceUtils {
    private RaceUtils() {}

    private static @Nullable ManasRace race(LivingEntity entity) { return RaceAPI.getRaceFrom(entity).getRace().map(ManasRaceInstance::getRace).orElse(null); }

    public static boolean isSpiritual(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).isSpiritualForm() || entity.getType().is(TensuraEntityTags.SPIRITUAL)
                || race(entity) instanceof DefaultRace r && r.isSpiritual();
    }
    public static boolean isUndead(LivingEntity entity) { return entity.getType().is(EntityTypeTags.UNDEAD); }
    public static boolean isAffectedByHolyExposure(@Nullable Entity entity) {
        return entity instanceof LivingEntity living && (isUndead(living) || living.getType().is(TensuraEntityTags.DAEMONS) || race(living) instanceof DefaultRace r && r.isMajin());
    }
    public static boolean isAlreadyAwakened(LivingEntity entity, IExistence existence) { return existence.isTrueDemonLord() || existence.isTrueHero(); }
    /** Flight that does not come from creative mode; the flags allow elytra, skills and race flight. */
    public static boolean canStillFly(Player player, boolean allowElytra, boolean allowSkill, boolean allowRace) {
        // In this stub, allowSkill and allowRace are ignored. Only creative mode, spectator mode,
        // or elytra gliding when allowElytra is set give true.
        return player.isCreative() || player.isSpectator() || allowElytra && player.isFallFlying();
    }
    /** Physical damage taken by spiritual beings is reduced. */
    public static float getPhysicalAttackInputMultiplier(DamageSource source) {
        return source.getEntity() instanceof LivingEntity attacker && TensuraDamageHelper.isPhysicalAttack(source) && isSpiritual(attacker) ? 0.5F : 1.0F;
    }
}

// Stand-in for Tensura's AttributeHandler: keeps existence values in line with energy attributes.
package io.github.manasmods.tensura.handler;

import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class AttributeHandler {
    public static final double DEMON_LORD_SEED_MAGICULE = 100_000.0;

    private AttributeHandler() {}

    /** A player whose base magicule reaches the threshold gains the demon lord seed. */
    public static void applyDemonLordSeedAndSkills(Player player, IExistence existence, double baseMagicule) {
        if (!existence.isDemonLordSeed() && baseMagicule >= DEMON_LORD_SEED_MAGICULE) {
            existence.setDemonLordSeed(true);
            existence.markDirty();
        }
    }

    /** Clamps the stored magicule and aura to the entity's maxima and records its EP. */
    public static void updateEntityExistence(LivingEntity entity, ServerLevel level, IExistence existence) {
        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(entity)));
        existence.setAura(Math.min(existence.getAura(), EnergyHelper.getMaxAura(entity)));
        existence.setEP(existence.getMagicule() + existence.getAura());
        existence.markDirty();
    }
}

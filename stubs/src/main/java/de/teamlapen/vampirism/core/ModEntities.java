// Stand-in for Vampirism's ModEntities: the minion entity types.
package de.teamlapen.vampirism.core;

import de.teamlapen.vampirism.entity.minion.HunterMinionEntity;
import de.teamlapen.vampirism.entity.minion.VampireMinionEntity;
import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Builds both minion types eagerly and never registers them, unlike Vampirism, which registers its
 * entity types.
 */
public final class ModEntities {
    private static final EntityType<VampireMinionEntity> VAMPIRE_MINION_TYPE = EntityType.Builder.<VampireMinionEntity>of(VampireMinionEntity::new, MobCategory.CREATURE).sized(0.6f, 1.95f).build("vampire_minion");
    private static final EntityType<HunterMinionEntity> HUNTER_MINION_TYPE = EntityType.Builder.<HunterMinionEntity>of(HunterMinionEntity::new, MobCategory.CREATURE).sized(0.6f, 1.95f).build("hunter_minion");
    public static final Supplier<EntityType<VampireMinionEntity>> VAMPIRE_MINION = () -> VAMPIRE_MINION_TYPE;
    public static final Supplier<EntityType<HunterMinionEntity>> HUNTER_MINION = () -> HUNTER_MINION_TYPE;

    private ModEntities() {}
}

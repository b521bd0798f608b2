// Stand-in for Minecraft's DefaultAttributes: attribute suppliers per entity type (vanilla ones here, the mod's put by the host's attribute event).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    static {
        put(EntityType.PLAYER, Player.createAttributes().build());
        put(EntityType.ENDER_DRAGON, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200).build());
        put(EntityType.IRON_GOLEM, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 100).add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.ATTACK_DAMAGE, 15).build());
        put(EntityType.WITHER, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 300).add(Attributes.MOVEMENT_SPEED, 0.6).add(Attributes.FLYING_SPEED, 0.6).add(Attributes.ARMOR, 4).build());
        put(EntityType.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        put(EntityType.CAT, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 3).build());
        put(EntityType.COW, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10).add(Attributes.MOVEMENT_SPEED, 0.2).build());
        put(EntityType.PIG, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10).add(Attributes.MOVEMENT_SPEED, 0.25).build());
        put(EntityType.SHEEP, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 8).add(Attributes.MOVEMENT_SPEED, 0.23).build());
        put(EntityType.CHICKEN, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 4).add(Attributes.MOVEMENT_SPEED, 0.25).build());
        AttributeSupplier zombie = Zombie.createAttributes().build(), monster = Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build();
        put(EntityType.ZOMBIE, zombie); put(EntityType.HUSK, zombie); put(EntityType.DROWNED, zombie);
        // All these types share one generic monster supplier, unlike the game, which gives each
        // its own values (a Warden has far more health, for one).
        for (EntityType<? extends LivingEntity> t : java.util.List.of(EntityType.CREEPER, EntityType.ENDERMAN, EntityType.GHAST, EntityType.PHANTOM, EntityType.PILLAGER,
                EntityType.SHULKER, EntityType.SKELETON, EntityType.SLIME, EntityType.SPIDER, EntityType.WARDEN, EntityType.WITCH, EntityType.WITHER_SKELETON)) put(t, monster);
    }
    /**
     * A type with no entry gets a fresh set of plain living-entity attributes here, unlike the
     * game, whose lookup gives null for such a type.
     */
    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.getOrDefault(type, LivingEntity.createLivingAttributes().build()); }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    /** The host's entity-attribute event lands here. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}

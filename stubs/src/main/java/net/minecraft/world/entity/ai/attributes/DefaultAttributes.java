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
        AttributeSupplier zombie = Zombie.createAttributes().build(), monster = Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).build();
        put(EntityType.ZOMBIE, zombie); put(EntityType.HUSK, zombie); put(EntityType.DROWNED, zombie);
        for (EntityType<? extends LivingEntity> t : java.util.List.of(EntityType.CREEPER, EntityType.ENDERMAN, EntityType.GHAST, EntityType.PHANTOM, EntityType.PILLAGER,
                EntityType.SHULKER, EntityType.SKELETON, EntityType.SLIME, EntityType.SPIDER, EntityType.WARDEN, EntityType.WITCH, EntityType.WITHER_SKELETON)) put(t, monster);
    }
    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.getOrDefault(type, LivingEntity.createLivingAttributes().build()); }
    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    /** The host's entity-attribute event lands here. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}

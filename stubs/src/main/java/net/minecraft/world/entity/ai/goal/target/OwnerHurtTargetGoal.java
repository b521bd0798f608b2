// Stand-in for Minecraft's OwnerHurtTargetGoal: targets whatever the owner hurt.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class OwnerHurtTargetGoal extends TargetGoal {
    private final TamableAnimal tameAnimal;
    private LivingEntity ownerLastHurt;
    private int timestamp;
    public OwnerHurtTargetGoal(TamableAnimal animal) { super(animal, false); tameAnimal = animal; setFlags(EnumSet.of(Flag.TARGET)); }
    @Override public boolean canUse() {
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) return false;
        LivingEntity o = tameAnimal.getOwner();
        if (o == null) return false;
        ownerLastHurt = o.getLastHurtMob();
        return o.getLastHurtMobTimestamp() != timestamp && canAttack(ownerLastHurt, TargetingConditions.DEFAULT) && tameAnimal.wantsToAttack(ownerLastHurt, o);
    }
    @Override public void start() { mob.setTarget(ownerLastHurt); LivingEntity o = tameAnimal.getOwner(); if (o != null) timestamp = o.getLastHurtMobTimestamp(); super.start(); }
}

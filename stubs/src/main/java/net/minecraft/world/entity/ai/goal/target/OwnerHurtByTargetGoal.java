// Stand-in for Minecraft's OwnerHurtByTargetGoal: targets whoever hurt the owner.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class OwnerHurtByTargetGoal extends TargetGoal {
    private final TamableAnimal tameAnimal;
    private LivingEntity ownerLastHurtBy;
    private int timestamp;
    public OwnerHurtByTargetGoal(TamableAnimal animal) { super(animal, false); tameAnimal = animal; setFlags(EnumSet.of(Flag.TARGET)); }
    @Override public boolean canUse() {
        if (!tameAnimal.isTame() || tameAnimal.isOrderedToSit()) return false;
        LivingEntity o = tameAnimal.getOwner();
        if (o == null) return false;
        ownerLastHurtBy = o.getLastHurtByMob();
        return o.getLastHurtByMobTimestamp() != timestamp && canAttack(ownerLastHurtBy, TargetingConditions.DEFAULT) && tameAnimal.wantsToAttack(ownerLastHurtBy, o);
    }
    @Override public void start() { mob.setTarget(ownerLastHurtBy); LivingEntity o = tameAnimal.getOwner(); if (o != null) timestamp = o.getLastHurtByMobTimestamp(); super.start(); }
}

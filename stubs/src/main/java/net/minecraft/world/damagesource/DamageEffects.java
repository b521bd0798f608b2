// Stand-in for Minecraft's DamageEffects: the hurt effect kind of a damage type.
package net.minecraft.world.damagesource;

public enum DamageEffects { HURT, THORNS, DROWNING, BURNING, POKING, FREEZING }

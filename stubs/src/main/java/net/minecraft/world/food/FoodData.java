// Stand-in for Minecraft's FoodData: the members this mod calls, plain state, no game engine.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20; private float saturationLevel = 5f, exhaustionLevel;
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { foodLevel = v; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float v) { saturationLevel = v; }
    public void eat(int nutrition, float saturation) { foodLevel = Math.min(foodLevel + nutrition, 20); saturationLevel = Math.min(saturationLevel + saturation, foodLevel); }
    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }
}

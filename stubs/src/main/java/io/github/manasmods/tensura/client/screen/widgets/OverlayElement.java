// Stand-in for Tensura's OverlayElement: position, size and scale of one HUD element.
package io.github.manasmods.tensura.client.screen.widgets;

public class OverlayElement {
    private float posX, posY, width, height, scale = 1.0F;
    private Runnable renderer = () -> {};

    public Runnable getRenderer() { return renderer; }
    public void setRenderer(Runnable renderer) { this.renderer = renderer; }

    public float getPosX() { return posX; }
    public void setPosX(float posX) { this.posX = posX; }
    public float getPosY() { return posY; }
    public void setPosY(float posY) { this.posY = posY; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
}

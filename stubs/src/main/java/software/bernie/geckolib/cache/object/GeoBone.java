// Stand-in for GeckoLib's GeoBone: a named bone with rotation, position, scale and visibility, and child bones.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float rotX, rotY, rotZ, posX, posY, posZ, scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden, childrenHidden;

    public GeoBone(GeoBone parent, String name) { this.parent = parent; this.name = name; if (parent != null) parent.children.add(this); }
    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public void setRotX(float v) { rotX = v; }
    public void setRotY(float v) { rotY = v; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public void setPosX(float v) { posX = v; }
    public void setPosY(float v) { posY = v; }
    /**
     * Nothing here ever sets hidden, so this always returns false. GeckoLib's GeoBone lets
     * setHidden change it.
     */
    public boolean isHidden() { return hidden; }
}

// Stand-in for GeckoLib's DataTicket: a typed key for per-frame animation data.
package software.bernie.geckolib.constant.dataticket;

public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> type;
    public DataTicket(String id, Class<? extends D> type) { this.id = id; this.type = type; }
    public String id() { return id; }
    public String toString() { return id; }
}

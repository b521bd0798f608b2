// Stand-in for Vampirism's MinionArgument: names a lord's minion by slot id.
package de.teamlapen.vampirism.command.arguments;

public class MinionArgument {
    public static class MinionId {
        public final String lordName;
        public final int id;
        public final String name;

        public MinionId(String lordName, int id, String name) { this.lordName = lordName; this.id = id; this.name = name; }
    }
}

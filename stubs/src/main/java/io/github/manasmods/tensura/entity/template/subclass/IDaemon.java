// Stand-in for Tensura's IDaemon: marks a daemon.
package io.github.manasmods.tensura.entity.template.subclass;

public interface IDaemon {
}

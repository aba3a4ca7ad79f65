/**
 * Created first in GameCanvas' static initializer; it has no members.
 */
public final class Bootstrap {
}

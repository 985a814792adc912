/* Stand-in for the host server's monitoring constants: not the host's code, only what the bundle uses. */
package coldfusion.monitor.util;

/**
 * The host's monitoring key names; the bundle uses none of them.
 */
public interface MonitorConstants {
}

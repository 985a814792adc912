/* Stand-in for the host server's variable scope: not the host's code, only what the bundle calls. */
package coldfusion.runtime;

/**
 * A scope is a struct of named variables; clone gives an independent copy.
 */
public class Scope extends Struct {
}

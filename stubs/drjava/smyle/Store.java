// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle;

/**
 * A store of named tables, read and changed through snapshots.
 */
public interface Store
{
    Snapshot mutableSnapshot();
}

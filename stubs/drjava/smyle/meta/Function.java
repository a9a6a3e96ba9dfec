// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.meta;

/**
 * A function from A to B.
 */
public interface Function<A, B>
{
    B of( A a );
}

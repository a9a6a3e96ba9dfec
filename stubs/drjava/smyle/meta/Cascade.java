// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.meta;

/**
 * Applies first, then second to its result.
 */
public class Cascade<A, B> implements Function<Object, B>
{
    private final Function first;
    private final Function<A, B> second;

    public Cascade( Function<?, A> first, Function<A, B> second )
    {
        this.first = first;
        this.second = second;
    }

    public B of( Object o )
    {
        return second.of( (A) first.of( o ) );
    }
}

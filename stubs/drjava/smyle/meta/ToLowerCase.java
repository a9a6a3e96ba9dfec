// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.meta;

/**
 * Lowercases a string; a null field stays null.
 */
public class ToLowerCase implements Function<String, String>
{
    public static final ToLowerCase INSTANCE = new ToLowerCase();

    private ToLowerCase() { }

    public String of( String s )
    {
        return s == null ? null : s.toLowerCase();
    }
}

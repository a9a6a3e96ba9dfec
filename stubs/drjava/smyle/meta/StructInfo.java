// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.meta;

import org.artsProject.mcop.Demarshaller;
import org.artsProject.mcop.core.TypeDef;

/**
 * Describes a struct type: its MCOP type description, how to read it back from a buffer, its
 * class, and (set after construction) the type info of each field that is itself a struct.
 */
public class StructInfo<T>
{
    public final TypeDef typeDef;
    public final Demarshaller<T> demarshaller;
    public final Class<T> type;
    public StructInfo[] fieldTypes;

    /**
     * The fourth argument is null in every generated call in the tree; nothing here reads it.
     */
    public StructInfo( TypeDef typeDef, Demarshaller<T> demarshaller, Class<T> type, Object unused )
    {
        this.typeDef = typeDef;
        this.demarshaller = demarshaller;
        this.type = type;
    }
}

// Stand-in for the Smyle store library (not served): only the members package jam calls.
package drjava.smyle.meta;

import org.artsProject.mcop.Buffer;

/**
 * Base of generated structs. Fields are reached by id through getField and setField, and
 * writeType marshals the struct into a buffer.
 */
public abstract class Struct<T extends Struct<T>>
{
    public abstract Object getField( int fieldId );

    public abstract void setField( int fieldId, Object value );

    public abstract void writeType( Buffer buf );
}

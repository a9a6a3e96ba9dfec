/*
 * Builds a query over Records through chained calls: each equality method adds a clause to the
 * inherited clauses list, and each orderBy method appends a field to the inherited order list.
 * reverse flips the inherited direction flag, and matches and _createMatchingElement hand the work
 * to the generic Filter logic using this record type.
 */
package jam;

import drjava.smyle.meta.Cascade;
import drjava.smyle.meta.ComparableBoolean;
import drjava.smyle.meta.Filter;
import drjava.smyle.meta.Struct;
import drjava.smyle.meta.ToLowerCase;

public class Record_filter extends Filter<Record>
{
    public Record_filter idEquals( String idEquals )
    {
        // Matches records whose id is equal to the given value through the f_id descriptor.
        clauses.add( new FunctionEquals<String>( this, Record.f_id, idEquals ) );
        return this;
    }
    public Record_filter idEqualsIgnoreCase( String idEqualsIgnoreCase )
    {
        // Lowercases both sides: the stored id goes through a Cascade with ToLowerCase, and the
        // argument is lowercased here, so "AbC" matches a stored "abc"; a null argument throws
        // NullPointerException at once.
        clauses.add( new FunctionEquals<String>( this, new Cascade<String, String>( Record.f_id, ToLowerCase.INSTANCE ), idEqualsIgnoreCase.toLowerCase() ) );
        return this;
    }
    public Record_filter dataEquals( String dataEquals )
    {
        clauses.add( new FunctionEquals<String>( this, Record.f_data, dataEquals ) );
        return this;
    }
    public Record_filter dataEqualsIgnoreCase( String dataEqualsIgnoreCase )
    {
        clauses.add( new FunctionEquals<String>( this, new Cascade<String, String>( Record.f_data, ToLowerCase.INSTANCE ), dataEqualsIgnoreCase.toLowerCase() ) );
        return this;
    }
    public Record_filter spaceEquals( String spaceEquals )
    {
        clauses.add( new FunctionEquals<String>( this, Record.f_space, spaceEquals ) );
        return this;
    }
    public Record_filter spaceEqualsIgnoreCase( String spaceEqualsIgnoreCase )
    {
        clauses.add( new FunctionEquals<String>( this, new Cascade<String, String>( Record.f_space, ToLowerCase.INSTANCE ), spaceEqualsIgnoreCase.toLowerCase() ) );
        return this;
    }
    public Record_filter toolEquals( String toolEquals )
    {
        clauses.add( new FunctionEquals<String>( this, Record.f_tool, toolEquals ) );
        return this;
    }
    public Record_filter toolEqualsIgnoreCase( String toolEqualsIgnoreCase )
    {
        clauses.add( new FunctionEquals<String>( this, new Cascade<String, String>( Record.f_tool, ToLowerCase.INSTANCE ), toolEqualsIgnoreCase.toLowerCase() ) );
        return this;
    }
    public Record_filter engineEquals( String engineEquals )
    {
        clauses.add( new FunctionEquals<String>( this, Record.f_engine, engineEquals ) );
        return this;
    }
    public Record_filter engineEqualsIgnoreCase( String engineEqualsIgnoreCase )
    {
        clauses.add( new FunctionEquals<String>( this, new Cascade<String, String>( Record.f_engine, ToLowerCase.INSTANCE ), engineEqualsIgnoreCase.toLowerCase() ) );
        return this;
    }
    public Record_filter encryptedEquals( boolean encryptedEquals )
    {
        // The boolean is turned into the ComparableBoolean constant so that it compares like the
        // value f_encrypted returns from getField.
        clauses.add( new FunctionEquals<ComparableBoolean>( this, Record.f_encrypted, encryptedEquals ? ComparableBoolean.TRUE : ComparableBoolean.FALSE ) );
        return this;
    }
    public Record_filter orderById()
    {
        // Appends to the ordering list in call order, so orderById().orderByTool() records id
        // before tool.
        order.add( Record.f_id );
        return this;
    }
    public Record_filter orderByData()
    {
        order.add( Record.f_data );
        return this;
    }
    public Record_filter orderBySpace()
    {
        order.add( Record.f_space );
        return this;
    }
    public Record_filter orderByTool()
    {
        order.add( Record.f_tool );
        return this;
    }
    public Record_filter orderByEngine()
    {
        order.add( Record.f_engine );
        return this;
    }
    public Record_filter orderByEncrypted()
    {
        order.add( Record.f_encrypted );
        return this;
    }
    public Record_filter reverse()
    {
        // Toggles rather than sets, so calling reverse twice restores the original direction.
        this.reverse = ! this.reverse;
        return this;
    }
    /**
     * Supplies a blank Record for the superclass to use when it needs a new element.
     */
    protected Record createElement()
    {
        return new Record();
    }
    public Struct _createMatchingElement()
    {
        return super._createMatchingElement();
    }
    public boolean matches( Struct e )
    {
        // Casts to Record, so passing any other struct type throws ClassCastException.
        return super.matches( (Record) e );
    }
}

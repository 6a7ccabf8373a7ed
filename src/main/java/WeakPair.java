/** 
Class representing a key,value pair as an entry in a weak table 
(internal use only). 
*/
final class WeakPair extends Value
{
	private WeakPair( final WeakTable table, final Value key, final Value value, final byte dummy )
	{  
		// The hash is taken from the strong key before weakening, so hashCode stays the same after
		// the key is cleared.
		this.key = WeakTable.weaken(key);
		this.hash = key.hashCode();
		this.value = value;
	}
	private Value key;
	private Value value;
	private int hash;
	public final Value key()
	{
		return key.strongValue();
	}
	public final Value strongValue()
	{
		Value v = key.strongValue();
		// Once the key is gone, the stored value is replaced by NIL, dropping the reference to it,
		// and NIL is returned.
		if ( v.isNil() )
			return value = NIL;
		return value.strongValue();
	}
	WeakPair( final WeakTable table, final Value k, final Value v )
	{
		this( table, k, v, (byte) 0 );
	}
	public final int getTypeId()                      
	{                                       
		return -1;
	}
	public final String typeName()                      
	{ 
		// The null return is reached only if illegalOperation returns.
		illegalOperation("typename", "weak entry");
		return null;
	}
	public final String toString()	
	{ 
		return "weak<" + key.strongValue() + "," + strongValue() + ">";    
	}
	public final int hashCode()
	{
		return hash;
	}
	public final boolean matches( final Value key )
	{
		return this.key.matches( key );
	}
	public final boolean isCleared()
	{
		// True when either the key or the value has been cleared.
		return !( !key.isCleared() && !value.isCleared() );
	}
}

package utils;

// Mutable container for a single reference.
public class cReference<E> {

	E ref;

	public cReference(E s){ref = s;};
	public E Get(){return ref;};
	public void Set(E newRef){ref = newRef;};
	/**
	 * Throws NullPointerException when the held reference is null.
	 */
	@Override
	public String toString(){ return ref.toString(); }

}

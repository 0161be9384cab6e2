package utils;

// Mutable container for a single reference.
public class __<E> {

	E ref;

	public __(E s){ref = s;};
	public E g(){return ref;};
	public void s(E newRef){ref = newRef;};
	/**
	 * Throws NullPointerException when the held reference is null.
	 */
	@Override
	public String toString(){ return ref.toString(); }

}

/*
 * Finds the constants of an enum type by their exact names; the one constant passed in serves only
 * to reach the type's constants. getListFromString turns a line separated by spaces or commas into
 * the matching constants, in order.
 */
package prisavex;

import java.util.InputMismatchException;
import java.util.LinkedList;
import java.util.List;

public class enumMan<T extends Enum<T>> {
    
    T _enum;
    public enumMan(T pEnum)
    {
        _enum = pEnum;
    }

    public Boolean isDefined(String pVal)
    {
        for(T e : (T[]) _enum.getClass().getEnumConstants())
        {
            if (e.name().equals(pVal)) {return true;}
        }
        
        return false;
    }
    
    
    public int getOrdinal(String pVal)
    {
        
        for(T e : (T[]) _enum.getClass().getEnumConstants())
        {
            if (e.name().equals(pVal)) { return e.ordinal();}
        }        
        
        // An unknown name, or one in a different case, throws InputMismatchException.
        throw new InputMismatchException(String.format("Unknown value: %1$s ", pVal));
    }
    
/**
 * parses a set of values in a line to a particular enums list
 */
    public List<T> getListFromString(String pInput) {
        
        // Splits at every single space or comma, so "a, b" gives an empty token between the names,
        // and getOrdinal rejects it with an exception.
        String[] tmp = pInput.split("[ ,]");
        List<T> res = new LinkedList<>();
        
        for(String str : tmp)
        {
	    // getEnumConstants lists constants in declaration order, so the ordinal indexes back to
	    // the same constant.
	    res.add(((T[]) _enum.getClass().getEnumConstants())[this.getOrdinal(str)]);
        }        
        
        return res;
    }

}

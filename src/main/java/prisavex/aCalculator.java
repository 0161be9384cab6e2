/*
 * Abstract counterpart of ICalculator, with package-private methods and no Number bound on T;
 * doubleCalc implements it for Double.
 */
package prisavex;

public abstract class aCalculator<T>
{
 
    abstract T gainVal(int val);
    abstract T Sum(T valA, T valB);
    abstract T Sub(T valA, T valB);
    abstract T Mul(T valA, T valB);
    abstract T intMul(int valA, T valB);
    abstract T lCosX(T pLength, double pAngle);
    abstract T lSinX(T pLength, double pAngle);
    
    abstract double atan2(T pY2, T pY1, T pX2, T pX1);
    
    abstract T hypotenuse(T pA, T pB);

}

/*
 * Declares arithmetic and trigonometry over one Number type, so geometry code can be written
 * without fixing the numeric representation.
 */
package prisavex;

public interface ICalculator<T extends Number>
{
 
    T gainVal(int val);
    T Sum(T valA, T valB);
    T Sub(T valA, T valB);
    T Mul(T valA, T valB);
    T intMul(int valA, T valB);
    T lCosX(T pLength, double pAngle);
    T lSinX(T pLength, double pAngle);
    double atan2(T pY2, T pY1, T pX2, T pX1);
    T hypotenuse(T pA, T pB);

}

/*
 * Implements aCalculator with plain double arithmetic. lSinX and lCosX scale a length by the sine
 * or cosine of an angle in radians. atan2 returns the direction from (x1, y1) to (x2, y2), and
 * hypotenuse returns the Euclidean length.
 */
package prisavex;

public class doubleCalc extends aCalculator<Double>
{

    @Override
    public Double gainVal(int val) {
        return (double)val;
    }

    @Override
    public Double Sum(Double a, Double b) {
        return a + b;
    }

    @Override
    public Double Sub(Double a, Double b)
    {
        return a - b;
    }

    @Override
    public Double Mul(Double a, Double b)
    {
        return (a*b);
    }

    @Override
    public Double intMul(int a, Double b)
    {
        return (a*b);
    }

    @Override
    public Double lSinX(Double l, double x) 
    {
        return (l * Math.sin(x));        
    }

    @Override
    public Double lCosX(Double l, double x) 
    {
        return (l * Math.cos(x));
    }

    @Override
    public double atan2(Double y2, Double y1, Double x2, Double x1) 
    {
        // Arguments come as y2, y1, x2, x1; e.g. (4, 0, 3, 0) gives Math.atan2(4, 3).
        return Math.atan2(y2 - y1, x2 - x1);
    }

    @Override
    public Double hypotenuse(Double pX, Double pY) 
    {
        return Math.sqrt(Math.pow(pX, 2) + Math.pow(pY, 2));
    }
    
    

    
}

package prisavex;

/**
 * Long arithmetic; overflow wraps silently and a null argument throws when unboxed.
 */
public class longCalc extends aCalculator<Long> {
	@Override
	public Long Sum(Long a, Long b) {
		return a + b;
	}
	@Override
	public Long Sub(Long a, Long b) {
		return a - b;
	}
	@Override
	public Long Mul(Long a, Long b) {
		return a * b;
	}
	@Override
	public Long intMul(int a, Long b) {
		return a * b;
	}

	/**
	 * multiply value in long format with the sine of an angle
	 * @param l long value to be multiplied
	 * @param x angle in radians
	 * @return result rounded from sin(x) * l
	 */
	@Override
	public Long lSinX(Long l, double x) {
		// Math.round rounds half up, e.g. 1000 with π/6 gives 500.
		return Math.round(l * Math.sin(x));
	}

	@Override
	public Long lCosX(Long l, double x) {
		return Math.round(l * Math.cos(x));
	}

	@Override
	public double atan2(Long y2, Long y1, Long x2, Long x1) {
		return Math.atan2(y2 - y1, x2 - x1);
	}

	@Override
	public Long hypotenuse(Long x, Long y) {
		// Computed in double, so values beyond 2^53 lose precision; 3 and 4 give 5.
		return Math.round(Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));		
	}

	@Override
	public Long gainVal(int val) {
		return Long.valueOf(val);
	}
}

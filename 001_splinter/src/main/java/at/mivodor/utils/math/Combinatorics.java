package at.mivodor.utils.math;

public final class Combinatorics {

	private Combinatorics() {
	}

	/**
	 * The binomial coefficient C(n, k), computed in double so that large n do not overflow.
	 * 
	 * @return C(n, k), or 0 when k < 0 or k > n
	 */
	public static double combinations(int n, int k) {
		if (k < 0 || k > n) {
			return 0;
		}
		double r = 1;
		for (int i = 1; i <= k; i++) {
			// Each step gives C(n - k + i, i), an integer, so the division is exact: C(5, 2) goes
			// 4 / 1 = 4, then 4 * 5 / 2 = 10.
			r = r * (n - k + i) / i;
		}
		return r;
	}
}

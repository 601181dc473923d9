// Stand-in for the partner library's quadratic solver: real roots of a*x^2 + b*x + c.
package fr.cea.impact.core.utils;

public class SecondDegreResolver {

	private int count;
	private double x1;
	private double x2;

	public SecondDegreResolver(double a, double b, double c) {
		double delta = b * b - 4 * a * c;
		if (delta < 0) {
			count = 0;
		} else if (delta == 0) {
			count = 1;
			x1 = x2 = -b / (2 * a);
		} else {
			count = 2;
			double sq = Math.sqrt(delta);
			x1 = (-b - sq) / (2 * a);
			x2 = (-b + sq) / (2 * a);
		}
	}

	public int getCountOfRealSolution() {
		return count;
	}

	public double getX1() {
		return x1;
	}

	public double getX2() {
		return x2;
	}
}

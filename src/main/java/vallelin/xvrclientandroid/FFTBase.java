package vallelin.xvrclientandroid;

/**
 * Discrete Fourier transform of any length, computed directly, so frames of 160 samples work as well
 * as powers of two.
 */
public class FFTBase {

    /**
     * Replaces the sequence in real and imaginary with its inverse transform, without the 1/n
     * scaling.
     */
    public static void inverseTransform(double[] real, double[] imaginary) {
        int n = real.length;
        double[] outReal = new double[n];
        double[] outImaginary = new double[n];
        for (int k = 0; k < n; k++) {
            double sumReal = 0;
            double sumImaginary = 0;
            for (int t = 0; t < n; t++) {
                double angle = 2 * Math.PI * (((long) t * k) % n) / n;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                sumReal += real[t] * cos - imaginary[t] * sin;
                sumImaginary += real[t] * sin + imaginary[t] * cos;
            }
            outReal[k] = sumReal;
            outImaginary[k] = sumImaginary;
        }
        System.arraycopy(outReal, 0, real, 0, n);
        System.arraycopy(outImaginary, 0, imaginary, 0, n);
    }
}

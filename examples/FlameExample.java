import java.util.Arrays;

import belbevo.FlameJni;

/**
 * Calls the four functions of FlameJni on one small matrix and one small system.
 */
public class FlameExample {

    public static void main(String[] args) {
        // [3 0 0; 0 4 0], column-major
        double[] m = {3, 0, 0, 4, 0, 0};
        System.out.println("norm2 = " + FlameJni.flameSvdNorm2(m, 2, 3));
        System.out.println("cond2 = " + FlameJni.flameSvdCond2Norm(m, 2, 3));

        // [2 1 1; 4 -6 0; -2 7 2] x = (7, -8, 18), column-major; x = (1, 2, 3)
        double[] a = {2, 4, -2, 1, -6, 7, 1, 0, 2};
        double[] b = {7, -8, 18};
        System.out.println("flameLU  x = " + Arrays.toString(FlameJni.flameLU(a, b, new double[3])));
        System.out.println("flameLU2 x = " + Arrays.toString(FlameJni.flameLU2(a, b, new double[3], 1, 0)));
    }
}

/*
 * Tests FlameJni's native wrappers on a 2x3 wide matrix and a 3x3 system whose solution is known.
 * Tests pass clones of the shared constants, so that comparing the inputs afterwards shows whether
 * a call changed them in place. The solver tests expect the caller's result array back, unchanged
 * inputs on success, and null for singular or zero-pivot cases.
 */
package belbevo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class FlameJniTest {

    // [3 0 0; 0 4 0] in column-major order; read as 3x2 it would give norm 5
    private static final double[] WIDE = {3, 0, 0, 4, 0, 0};

    // [2 1 1; 4 -6 0; -2 7 2] in column-major order, with x = (1, 2, 3)
    private static final double[] A = {2, 4, -2, 1, -6, 7, 1, 0, 2};
    /**
     * B is A times X: row one gives 2+2+3=7, row two 4-12+0=-8, row three -2+14+6=18.
     */
    private static final double[] B = {7, -8, 18};
    private static final double[] X = {1, 2, 3};

    @Test
    public void loadsTheBundledLibrary() throws Exception {
        // The call runs first, so the file check sees whatever loading it triggers.
        FlameJni.flameSvdNorm2(WIDE.clone(), 2, 3);
        File home = new File(System.getProperty("user.home"));
        assertTrue(new File(home, ".insane/jni/libinsaneflame.so").isFile());

        // A failed extraction must leave no file that a later start would reuse
        Method extract = FlameJni.class.getDeclaredMethod("extractFile", String.class, String.class);
        extract.setAccessible(true);
        File broken = new File(home, ".insane/jni/libabsent.so");
        // Reflection wraps whatever extractFile throws in InvocationTargetException.
        assertThrows(InvocationTargetException.class, () -> extract.invoke(null, "natives/libabsent.so", broken.getPath()));
        assertFalse(broken.exists());
    }

    @Test
    public void norm2() {
        // The singular values of this matrix are 4 and 3, so the 2-norm is 4 and the condition
        // number 4/3.
        assertEquals(4, FlameJni.flameSvdNorm2(WIDE.clone(), 2, 3), 1e-12);
    }

    @Test
    public void cond2Norm() {
        assertEquals(4.0 / 3, FlameJni.flameSvdCond2Norm(WIDE.clone(), 2, 3), 1e-12);
    }

    @Test
    public void svdEdgeCases() {
        double[] rankOne = {1, 2, 2, 4};
        // The second column is twice the first, so the smallest singular value is 0 and the
        // condition number is infinite.
        assertEquals(Double.POSITIVE_INFINITY, FlameJni.flameSvdCond2Norm(rankOne, 2, 2));
        assertArrayEquals(new double[] {1, 2, 2, 4}, rankOne);
    }

    @Test
    public void luSolves() {
        double[] a = A.clone(), b = B.clone(), result = new double[3];
        assertSame(result, FlameJni.flameLU(a, b, result));
        assertArrayEquals(X, result, 1e-12);
        assertArrayEquals(A, a);
        assertArrayEquals(B, b);
    }

    @Test
    public void lu2SolvesWithoutPivoting() {
        double[] a = A.clone(), r = B.clone(), result = new double[3];
        assertSame(result, FlameJni.flameLU2(a, r, result, 1, 0));
        assertArrayEquals(X, result, 1e-12);
        assertArrayEquals(A, a);
        assertArrayEquals(B, r);
    }

    @Test
    public void luPivotsSingularityAndRandom() {
        assertNull(FlameJni.flameLU(new double[] {1, 2, 2, 4}, new double[] {1, 1}, new double[2]));

        double[] swap = {0, 1, 1, 0};
        // The leading entry is zero: with 0 as fourth argument the system solves to (3, 2), while
        // with 1, as in the no-pivoting test, it returns null.
        assertArrayEquals(new double[] {3, 2}, FlameJni.flameLU2(swap, new double[] {2, 3}, new double[2], 0, 0), 1e-12);
        assertNull(FlameJni.flameLU2(swap, new double[] {2, 3}, new double[2], 1, 0));

        double[] r = B.clone();
        // This call changes r, so the loop checks A times x against the new r rather than against
        // X.
        double[] x = FlameJni.flameLU2(A.clone(), r, new double[3], 0, 1);
        assertFalse(Arrays.equals(B, r));
        for (int i = 0; i < 3; i++) {
            assertEquals(r[i], A[i] * x[0] + A[i + 3] * x[1] + A[i + 6] * x[2], 1e-12);
        }
    }
}

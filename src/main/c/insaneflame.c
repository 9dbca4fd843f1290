/*
 * JNI functions of belbevo.FlameJni, calling libFLAME.
 * Matrices come from Java in column-major order, as FLAME stores them.
 */
#include <stdlib.h>
#include <jni.h>
#include <FLAME.h>

/* FLAME's constants and global state must exist before any of its routines runs. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  FLA_Init();
  return JNI_VERSION_1_6;
}

/* FLAME overwrites what it works on, so it gets a copy and the Java array stays unchanged. */
static double *copyArray(JNIEnv *env, jdoubleArray array, jsize length)
{
  double *buffer = malloc(length * sizeof(double));
  (*env)->GetDoubleArrayRegion(env, array, 0, length, buffer);
  return buffer;
}

/* A row stride of 1 and a column stride of m view the buffer as column-major m x n. */
static void wrap(double *buffer, dim_t m, dim_t n, FLA_Obj *obj)
{
  FLA_Obj_create_without_buffer(FLA_DOUBLE, m, n, obj);
  FLA_Obj_attach_buffer(buffer, 1, m, obj);
}

/* The largest and the smallest singular value of the m x n matrix a. */
static void singularValues(JNIEnv *env, jdoubleArray a, jint m, jint n, double *largest, double *smallest)
{
  dim_t k = m < n ? m : n;
  double *abuf = copyArray(env, a, m * n);
  double *sbuf = malloc(k * sizeof(double));
  FLA_Obj A, s;
  wrap(abuf, m, n, &A);
  wrap(sbuf, k, 1, &s);
  // No vectors are asked for, so U and V are never touched and A stands in for both
  FLA_Svd(FLA_SVD_VECTORS_NONE, FLA_SVD_VECTORS_NONE, A, s, A, A);
  // FLA_Svd sorts the values largest first
  *largest = sbuf[0];
  *smallest = sbuf[k - 1];
  FLA_Obj_free_without_buffer(&A);
  FLA_Obj_free_without_buffer(&s);
  free(abuf);
  free(sbuf);
}

JNIEXPORT jdouble JNICALL Java_belbevo_FlameJni_flameSvdNorm2(JNIEnv *env, jclass cls, jdoubleArray a, jint lda, jint ldb)
{
  double largest, smallest;
  singularValues(env, a, lda, ldb, &largest, &smallest);
  return largest;
}

JNIEXPORT jdouble JNICALL Java_belbevo_FlameJni_flameSvdCond2Norm(JNIEnv *env, jclass cls, jdoubleArray a, jint lda, jint ldb)
{
  double largest, smallest;
  singularValues(env, a, lda, ldb, &largest, &smallest);
  return largest / smallest;
}

/*
 * Solve A x = r for the n x n matrix a, n being the length of r, and write x into result.
 * Returns result, or NULL when the factorisation meets a zero pivot.
 */
static jdoubleArray solve(JNIEnv *env, jdoubleArray a, jdoubleArray r, jdoubleArray result, int pivot, int random)
{
  jsize n = (*env)->GetArrayLength(env, r);
  double *abuf = copyArray(env, a, n * n);
  double *rbuf = copyArray(env, r, n);
  double *xbuf = malloc(n * sizeof(double));
  jdoubleArray solved = NULL;
  FLA_Obj A, R, X, p;
  wrap(abuf, n, n, &A);
  wrap(rbuf, n, 1, &R);
  wrap(xbuf, n, 1, &X);
  // FLAME allocates the pivots itself, as their integer type is its own
  FLA_Obj_create(FLA_INT, n, 1, 0, 0, &p);
  if (random)
  {
    FLA_Random_matrix(R);
    // The caller is told which system was solved
    (*env)->SetDoubleArrayRegion(env, r, 0, n, rbuf);
  }
  // Anything but FLA_SUCCESS is the index of a zero pivot: A is singular
  if ((pivot ? FLA_LU_piv(A, p) : FLA_LU_nopiv(A)) == FLA_SUCCESS)
  {
    if (pivot)
    {
      FLA_LU_piv_solve(A, p, R, X);
    }
    else
    {
      FLA_LU_nopiv_solve(A, R, X);
    }
    (*env)->SetDoubleArrayRegion(env, result, 0, n, xbuf);
    solved = result;
  }
  FLA_Obj_free_without_buffer(&A);
  FLA_Obj_free_without_buffer(&R);
  FLA_Obj_free_without_buffer(&X);
  FLA_Obj_free(&p);
  free(abuf);
  free(rbuf);
  free(xbuf);
  return solved;
}

JNIEXPORT jdoubleArray JNICALL Java_belbevo_FlameJni_flameLU(JNIEnv *env, jclass cls, jdoubleArray a, jdoubleArray b, jdoubleArray result)
{
  return solve(env, a, b, result, 1, 0);
}

/* flags 0 is partial pivoting, any other value LU without pivoting; rand not 0 makes r random first. */
JNIEXPORT jdoubleArray JNICALL Java_belbevo_FlameJni_flameLU2(JNIEnv *env, jclass cls, jdoubleArray a, jdoubleArray r, jdoubleArray result, jint flags, jint rand)
{
  return solve(env, a, r, result, flags == 0, rand != 0);
}

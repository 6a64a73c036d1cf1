/*
 * Provides in-place helpers for float-array matrices of two kinds: 2D affine transforms stored in
 * the first six slots as rows (a, b, tx) and (c, d, ty), and 4x4 matrices. The 2D helpers set,
 * rotate, scale and translate such a transform. toMatrix4 expands one into a row-major 4x4, and
 * copyTransposed converts between that order and the column-major order that multiply reads.
 */
package rs.lib.mp.pixi

import kotlin.math.cos
import kotlin.math.sin

object MatrixUtils {
    /**
     * Each call returns a new array, so callers may change the result freely.
     */
    fun identity3(): FloatArray {
        return floatArrayOf(
            1F, 0F, 0F,
            0F, 1F, 0F,
            0F, 0F, 1F
        )
    }
    fun identity4(): FloatArray {
        return floatArrayOf(
            1F, 0F, 0F, 0F,
            0F, 1F, 0F, 0F,
            0F, 0F, 1F, 0F,
            0F, 0F, 0F, 1F
        )
    }


    /**
     * Only the first six slots are written, so any longer array keeps its other entries.
     */
    fun setIdentity2d(m: FloatArray) {
        m[0] = 1f; m[3] = 0f
        m[1] = 0f; m[4] = 1f
        m[2] = 0f; m[5] = 0f
    }

    /**
     * Computes r = lhs × rhs for column-major 4x4 matrices, building each result column as the lhs
     * columns weighted by that rhs column's entries. r must not be lhs, because writing a column
     * overwrites lhs entries that later columns still read.
     */
    fun multiply(r: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        for (c in 0 until 4) {
            val off = c*4
            val v1 = rhs[off]
            var r0 = lhs[0]*v1
            var r1 = lhs[1]*v1
            var r2 = lhs[2]*v1
            var r3 = lhs[3]*v1
            for (r in 1 until 4) {
                val v2 = rhs[off+r]
                val o2 = r*4
                r0 += lhs[o2+0]*v2
                r1 += lhs[o2+1]*v2
                r2 += lhs[o2+2]*v2
                r3 += lhs[o2+3]*v2
            }
            r[off]   = r0
            r[off+1] = r1
            r[off+2] = r2
            r[off+3] = r3
        }
    }

    /**
     * Pre-multiplies by the rotation [cos −sin; sin cos], so the translation turns too and the
     * rotation acts after the existing transform. For example, with cosA 0 and sinA 1, tx 5, ty 0
     * becomes tx 0, ty 5.
     */
    fun rotate(m: FloatArray, sinA: Float, cosA: Float) {
        val a00 = m[0]
        val a10 = m[3]

        val a01 = m[1]
        val a11 = m[4]

        val a02 = m[2]
        val a12 = m[5]

        m[0] = a00*cosA - a10*sinA
        m[3] = a00*sinA + a10*cosA

        m[1] = a01*cosA - a11*sinA
        m[4] = a01*sinA + a11*cosA

        m[2] = a02*cosA - a12*sinA
        m[5] = a02*sinA + a12*cosA
    }

    /**
     * Scales whole rows, tx and ty included, so the scale also acts after the existing transform.
     */
    fun scale(m: FloatArray, sx: Float, sy: Float) {
        m[0] *= sx
        m[3] *= sy

        m[1] *= sx
        m[4] *= sy

        m[2] *= sx
        m[5] *= sy
    }

    /**
     * Source entry at row k, column c is written to row c, column k, and the two offsets let it
     * work inside larger arrays.
     */
    fun copyTransposed(mTrans: FloatArray, dstOff: Int, m: FloatArray, srcOff: Int) {
        var c = 0
        while (c < 4) {
            var srcIdx = srcOff + c*4
            mTrans[dstOff + c   ] = m[srcIdx++]
            mTrans[dstOff + c + 4] = m[srcIdx++]
            mTrans[dstOff + c + 8] = m[srcIdx++]
            mTrans[dstOff + c + 12] = m[srcIdx]
            c++
        }
    }

    fun setTransform(m: FloatArray,
                     a: Float, c: Float,
                     b: Float, d: Float,
                     tx: Float, ty: Float) {
        m[0] = a; m[3] = c
        m[1] = b; m[4] = d
        m[2] = tx; m[5] = ty
    }

    fun translate(m: FloatArray, tx: Float, ty: Float) {
        m[2] = m[2] + tx
        m[5] = m[5] + ty
    }

    /**
     * The new first row is cosT·row0 − sinA·row1 and the new second row is sinT·row0 + cosA·row1,
     * so with equal angles the result matches rotate.
     */
    fun rotateAndTranslate(m: FloatArray, angle: Float, translateAngle: Float) {
        val sinA = sin(angle)
        val cosA = cos(angle)
        val sinT = sin(translateAngle)
        val cosT = cos(translateAngle)

        val a00 = m[0]
        val a10 = m[3]

        val a01 = m[1]
        val a11 = m[4]

        val a02 = m[2]
        val a12 = m[5]

        setTransform(m,
            a00*cosT - a10*sinA, a00*sinT + a10*cosA,
            a01*cosT - a11*sinA, a01*sinT + a11*cosA,
            cosT*a02 - sinA*a12, a02*sinT + a12*cosA)
    }

    /**
     * Produces a row-major 4x4: the 2D linear part fills the top-left 2x2, tx and ty go to slots 3
     * and 7, and z and w stay identity.
     */
    fun toMatrix4(mat3: FloatArray, mat4: FloatArray) {
        mat4[15] = 1f
        mat4[14] = 0f
        mat4[13] = 0f
        mat4[12] = 0f
        mat4[11] = 0f
        mat4[10] = 1f
        mat4[9]  = 0f
        mat4[8]  = 0f
        mat4[7]  = mat3[5]
        mat4[6]  = 0f
        mat4[5]  = mat3[4]
        mat4[4]  = mat3[3]
        mat4[3]  = mat3[2]
        mat4[2]  = 0f
        mat4[1]  = mat3[1]
        mat4[0]  = mat3[0]
    }
}

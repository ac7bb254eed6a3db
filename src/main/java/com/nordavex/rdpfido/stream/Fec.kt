package com.nordavex.rdpfido.stream

/**
 * Systematic Reed-Solomon erasure coding over GF(2^8) (polynomial 0x11D) with a
 * Cauchy generator matrix, using table arithmetic.
 */
object Fec {
    const val MAX_SHARDS = 128

    private val mul = Array(256) { ByteArray(256) }
    private val inv = IntArray(256)

    init {
        val exp = IntArray(512)
        val log = IntArray(256)
        var x = 1
        for (i in 0 until 255) {
            exp[i] = x
            log[x] = i
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        // Doubling the table lets exp[log[a] + log[b]] skip the mod 255, since the index sum is at
        // most 508.
        for (i in 255 until 512) exp[i] = exp[i - 255]
        log[0] = 0 // unused; mul() guards zero
        for (a in 0 until 256) for (b in 0 until 256) {
            mul[a][b] = if (a == 0 || b == 0) 0 else exp[log[a] + log[b]].toByte()
        }
        inv[0] = 0
        // Since a^255 = 1 for non-zero a, the inverse is exp[255 - log a]; for example, inv[1] =
        // exp[255] = exp[0] = 1.
        for (a in 1 until 256) inv[a] = exp[255 - log[a]]
    }

    fun mul(a: Int, b: Int): Int = mul[a][b].toInt() and 0xFF
    fun inv(a: Int): Int = inv[a]

    // Cauchy generator 1 / (x_i ⊕ y_j) with x_i = dataCount + i, y_j = j. x and y come
    // from disjoint ranges, so x_i ⊕ y_j is never zero.
    private fun cauchy(j: Int, i: Int, dataCount: Int): Int = inv[((dataCount + j) xor i) and 0xFF]

    // dst[i] ^= mul[c][src[i]] for i < n   (mul-table row hoisted out of the loop)
    private fun addMulRow(dst: ByteArray, src: ByteArray, c: Int, n: Int) {
        // A zero coefficient adds nothing and 1 is plain XOR, so both skip the table lookup.
        if (c == 0) return
        if (c == 1) {
            for (i in 0 until n) dst[i] = (dst[i].toInt() xor src[i].toInt()).toByte()
            return
        }
        val row = mul[c]
        for (i in 0 until n) {
            dst[i] = (dst[i].toInt() xor row[src[i].toInt() and 0xFF].toInt()).toByte()
        }
    }

    // dst[i] = mul[c][dst[i]] for i < n
    private fun mulRow(dst: ByteArray, c: Int, n: Int) {
        val row = mul[c]
        for (i in 0 until n) dst[i] = row[dst[i].toInt() and 0xFF]
    }

    /** [data] and [parity] are parallel arrays of equal-length rows. */
    fun encode(data: Array<ByteArray>, dataCount: Int, parity: Array<ByteArray>, parityCount: Int,
               shardSize: Int) {
        for (i in 0 until parityCount) {
            val pr = parity[i]
            pr.fill(0, 0, shardSize)
            for (j in 0 until dataCount) addMulRow(pr, data[j], cauchy(i, j, dataCount), shardSize)
        }
    }

    /**
     * Recover missing data shards in place. [shards] holds dataCount+parityCount rows,
     * flagged as present or not in [present]; missing data rows are overwritten with the
     * recovered data. Each missing data shard is reconstructed from the intact parity
     * shards by Gaussian elimination over GF(2^8).
     * Returns true if all data shards can be recovered.
     */
    fun decode(shards: Array<ByteArray>, present: BooleanArray, dataCount: Int,
               parityCount: Int, shardSize: Int): Boolean {
        // The cap of 128 keeps x_i = dataCount + j and y_j = j inside one byte and fits the fixed
        // 128-entry index buffers.
        if (dataCount <= 0 || dataCount + parityCount > MAX_SHARDS) return false

        val missing = IntArray(MAX_SHARDS)
        var missingCount = 0
        for (i in 0 until dataCount) if (!present[i]) missing[missingCount++] = i
        if (missingCount == 0) return true

        val parityIdx = IntArray(MAX_SHARDS)
        var k = 0
        for (j in 0 until parityCount) {
            // Only as many intact parities as there are missing shards are taken; the rest are
            // left unused.
            if (k == missingCount) break
            if (present[dataCount + j]) parityIdx[k++] = j
        }
        if (k < missingCount) return false // need ≥ missingCount intact parities

        // rhs[r] = present-parity value ⊕ contribution of the intact data shards.
        val rhs = Array(missingCount) { ByteArray(shardSize) }
        for (r in 0 until missingCount) {
            val j = parityIdx[r]
            // Copying into rhs leaves the parity rows in shards unchanged.
            shards[dataCount + j].copyInto(rhs[r], 0, 0, shardSize)
            for (i in 0 until dataCount) {
                // In GF(2^8), addition and subtraction are both XOR, so adding each known term
                // cancels it out of the parity sum.
                if (present[i]) addMulRow(rhs[r], shards[i], cauchy(j, i, dataCount), shardSize)
            }
        }

        // Dense coefficient matrix M[r][c] = generator(parityIdx[r], missing[c]).
        val m = IntArray(missingCount * missingCount)
        for (r in 0 until missingCount) {
            for (c in 0 until missingCount) {
                m[r * missingCount + c] = cauchy(parityIdx[r], missing[c], dataCount)
            }
        }

        // Gauss-Jordan: reduce M to identity, applying every row op to rhs. Afterwards
        // rhs[r] equals the missing data shard missing[c] for the row where pivot column = c.
        for (c in 0 until missingCount) {
            // Partial pivot; fail if the column has no non-zero entry.
            var piv = -1
            for (r in c until missingCount) if (m[r * missingCount + c] != 0) { piv = r; break }
            // A Cauchy submatrix is invertible, so this return is only reached when the inputs
            // break the index ranges.
            if (piv < 0) return false
            if (piv != c) {
                for (col in 0 until missingCount) {
                    val t = m[piv * missingCount + col]; m[piv * missingCount + col] = m[c * missingCount + col]; m[c * missingCount + col] = t
                }
                val tmp = rhs[piv]; rhs[piv] = rhs[c]; rhs[c] = tmp
            }
            // Normalize pivot row.
            val base = c * missingCount
            val d = m[base + c]
            val dInv = inv(d)
            // When the pivot is already 1, scaling is skipped, which saves a full pass over the
            // shard.
            if (dInv != 1) {
                for (col in 0 until missingCount) m[base + col] = mul(m[base + col], dInv)
                mulRow(rhs[c], dInv, shardSize)
            }
            // Eliminate column c from every other row.
            for (r in 0 until missingCount) {
                if (r == c) continue
                val f = m[r * missingCount + c]
                if (f == 0) continue
                val rb = r * missingCount
                // Because subtraction is XOR, row r becomes row r minus f times the pivot row,
                // which clears column c.
                for (col in 0 until missingCount) m[rb + col] = m[rb + col] xor mul(f, m[base + col])
                addMulRow(rhs[r], rhs[c], f, shardSize)
            }
        }

        // After reduction M is the identity in column order, so rhs[c] belongs at missing[c].
        for (c in 0 until missingCount) rhs[c].copyInto(shards[missing[c]])
        return true
    }
}

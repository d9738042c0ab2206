package com.misano.app.viewmodel

class UserCountsCombiner {
    /**
     * Returns the three arguments unchanged as a Triple, in argument order.
     */
    suspend operator fun invoke(f: Int, w: Int, d: Int) = Triple(f, w, d)
}

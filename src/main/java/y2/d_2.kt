package y2

import java.util.concurrent.atomic.AtomicInteger

object d_2 {
    /**
     * Tunnel ids: the core keys its runs by them, so each call gives a new one.
     */
    object g {
        private val last = AtomicInteger()

        /**
         * Starts at 1 and wraps to negative after Int.MAX_VALUE calls.
         */
        fun b(): Int = last.incrementAndGet()
    }
}

package E2

/**
 * Hands each tunnel instance its own state repository, so a new run starts with no exit code.
 */
object A_2 {
    /**
     * A new m_2 per call, so a later run never sees an earlier run's exit code.
     */
    fun a(): m_2 = m_2()
}

package E2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The tunnel's state: the core's exit code, null until the core has reported.
 */
class m_2 {
    /**
     * StateFlow drops a value equal to the current one, so the same code set twice emits once.
     */
    private val exitCode = MutableStateFlow<Int?>(null)

    fun N(code: Int) {
        exitCode.value = code
    }

    fun E(): Flow<Int?> = exitCode
}

package com.telverio.androidsdk.data

/**
 * Lazily creates a single instance with double-checked locking; the creator is dropped after use
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    /**
     * Volatile so the unlocked read sees a fully published instance.
     */
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val current = instance
        if (current != null) {
            return current
        }

        return synchronized(this) {
            val locked = instance
            if (locked != null) {
                locked
            } else {
                // Only the first caller's argument is used; later arguments are ignored once the
                // instance exists.
                val created = creator!!(arg)
                instance = created
                // Dropping the creator releases whatever its lambda captured.
                creator = null
                created
            }
        }
    }
}

/*
 * Creates one instance lazily, with double-checked locking. The read outside the lock is the fast
 * path once the instance exists. The second check inside the lock keeps two racing threads from
 * both calling creator.
 */
package com.valnoren.fastattendance.managers

/**
 * Base of the managers' companions: the creator is called once, with the first argument given, and
 * every later getInstance returns that same instance.
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {

    /**
     * Volatile so a thread reading outside the lock sees the instance another thread set.
     */
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }
}

/*
 * Contract that hosting activities implement so fragments can push, pop and replace screens.
 */
package com.valnoren.fastattendance.shared

import androidx.fragment.app.Fragment

interface FragmentNavigation {
    fun pushFragment(fragment: Fragment)

    fun popFragment()

    fun popFragment(depth: Int)

    fun replaceFragment(fragment: Fragment)
}

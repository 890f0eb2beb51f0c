/*
 * An abstract Fragment base that adds no behaviour of its own.
 */
package app.call.view

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment()

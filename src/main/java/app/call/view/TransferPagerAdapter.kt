/*
 * Supplies the given fragments as ViewPager pages, with a page title chosen by position. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
 */
package app.call.view

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import se.diggi.unified.R

class TransferPagerAdapter(private val context: Context, fragmentManager: FragmentManager, private val fragments: List<Fragment>): FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        return fragments.count()
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Titles depend only on position, so the list order must be users, queues, then dial pad;
        // any position from 2 on gets the dial pad title.
        return when(position){
            0 -> context.getString(R.string.users)
            1 -> context.getString(R.string.queues)
            else -> context.getString(R.string.dialpad)
        }
    }

    /**
     * position must be below fragments.count(), which getCount() reports.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

}

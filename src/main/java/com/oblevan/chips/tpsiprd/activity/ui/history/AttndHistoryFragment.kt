/*
 * Shows attendance records in a vertical RecyclerView built from a list the fragment owns.
 * onCreateView inflates the view binding, onViewCreated attaches the layout manager and adapter,
 * and onDestroyView releases the binding. loadAttend appends sample records to the list that was
 * handed to the adapter.
 */
package com.oblevan.chips.tpsiprd.activity.ui.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oblevan.chips.tpsiprd.adapter.AttendanceAdapter
import com.oblevan.chips.tpsiprd.databinding.FragmentAttndHistoryBinding
import com.oblevan.chips.tpsiprd.model.Attendance
import com.oblevan.chips.tpsiprd.util.NinjaDateUtil

class AttndHistoryFragment : Fragment() {

    /**
     * Nullable so the binding can be dropped when the view is destroyed while the fragment lives
     * on.
     */
    private var _binding: FragmentAttndHistoryBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!
    /**
     * Belongs to the fragment, not the view, so its entries outlive view recreation.
     */
    private var attendList: MutableList<Attendance> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val attndHistoryViewModel = ViewModelProvider(this).get(AttndHistoryViewModel::class.java)

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentAttndHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Safe calls make these steps do nothing if the binding is already null.
        _binding?.rvAttend?.layoutManager = LinearLayoutManager(activity)
        // Null when no activity is attached, which leaves the RecyclerView without an adapter.
        val attndAdapter = activity?.let { AttendanceAdapter(it, attendList) }
        _binding?.rvAttend?.adapter = attndAdapter
    }

    /**
     * Each call appends eleven entries with distinct ids and the current date-time, so repeated
     * calls duplicate ids.
     */
    fun loadAttend(){
        attendList.add(Attendance("TPSIPRD000002121","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002122","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002123","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002124","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002125","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002126","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002127","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002128","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002129","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002130","Test name 01", NinjaDateUtil.curDateTime,true))
        attendList.add(Attendance("TPSIPRD000002131","Test name 01", NinjaDateUtil.curDateTime,true))

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the old view hierarchy; binding must not be read after this until onCreateView
        // runs again.
        _binding = null
    }
}

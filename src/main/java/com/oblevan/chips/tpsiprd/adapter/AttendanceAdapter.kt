/*
 * Feeds a RecyclerView with Attendance rows. Each row inflates LayoutAttendanceViewBinding, and
 * the holder copies the id and timestamp into text views and shows the status icon only when
 * isAttendance is true. Replacing the public attendanceList does not refresh the list by itself,
 * so callers must notify the adapter after changing it.
 */
package com.oblevan.chips.tpsiprd.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.oblevan.chips.tpsiprd.databinding.LayoutAttendanceViewBinding
import com.oblevan.chips.tpsiprd.model.Attendance

class AttendanceAdapter(
    val context: Context,
    var attendanceList: List<Attendance>
): RecyclerView.Adapter<AttendanceAdapter.AttendanceVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendanceVH {
        return AttendanceVH(
            LayoutAttendanceViewBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: AttendanceVH, position: Int) {
        holder.bindData(attendanceList[position], position)
    }

    override fun getItemCount(): Int {
        return attendanceList.size
    }

    inner class AttendanceVH(val tBinding: LayoutAttendanceViewBinding): RecyclerView.ViewHolder(tBinding.root){
        fun bindData(attend: Attendance, position: Int){
            tBinding.tvTraineeId.text = attend.id
            tBinding.tvTimeStamp.text = attend.timestamp
            // Both branches set visibility because holders are recycled; without the GONE branch,
            // a row reused from a present trainee would keep its icon.
            if(attend.isAttendance)
                tBinding.ivStatus.visibility = View.VISIBLE
            else
                tBinding.ivStatus.visibility = View.GONE
        }
    }
}

/*
 * Shows a list of Employee records as cards. updateData swaps in a new list and asks the
 * RecyclerView to redraw. onCreateViewHolder inflates one card per holder, and onBindViewHolder
 * fills it with the employee's name in a custom font and a profile picture loaded by Picasso.
 * Tapping a card opens ViewEmployeeActivity with that employee as the "employee" extra.
 */
package com.rallerix.timetracker.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.squareup.picasso.Picasso
import com.rallerix.timetracker.R
import com.rallerix.timetracker.ViewEmployeeActivity
import com.rallerix.timetracker.models.pojo.Employee
import com.rallerix.timetracker.recycler.ItemClickListener
import com.rallerix.timetracker.recycler.RecyclerViewHolder

class RecyclerViewAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * Starts empty, so no rows appear until updateData is called.
     */
    private var arrayList = ArrayList<Employee>()

    companion object {
        private const val IMAGE_URL_BASE = "http://uploads.example/mobile_app/timetracker/API/uploads/"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.cardview_list, null)
        return RecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        val employee: Employee =  arrayList[position]
        // The picture address is the base URL, then "profile/", then the employee's profImage
        // value.
        val imageUrl: String = IMAGE_URL_BASE + "profile/" + employee.profImage
        val name: String = employee.name

        holder.txtName.text = name

        val typeface = Typeface.createFromAsset(context.assets, "fonts/walkway.ttf")
        holder.txtName.typeface = typeface

        // The placeholder drawable is shown until the picture has loaded.
        Picasso.with(context).load(imageUrl).placeholder(R.drawable.no_profile_icon).into(holder.imageView)

        holder.setClickListener(object : ItemClickListener {
            override fun OnClick(view: View, position: Int, isLongClick: Boolean) {
                // Looks up the employee by the position the click callback passes in, not the
                // position captured at bind time.
                context.startActivity(Intent(context, ViewEmployeeActivity::class.java).putExtra("employee", arrayList[position]))
            }
        })
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    fun updateData(arrayList: ArrayList<Employee>) {
        // Keeps the caller's list by reference, and notifyDataSetChanged redraws every row.
        this.arrayList = arrayList
        notifyDataSetChanged()
    }
}

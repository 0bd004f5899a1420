// Stand-in for the EasyAdapter library, which no registry serves: one item layout, a fixed item count and a binder.
package com.shprot.easy.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class EasyAdapter(
    private val itemLayoutRes: Int,
    private val itemCount: Int,
    private val binder: (holder: EasyViewHolder) -> Unit
) : RecyclerView.Adapter<EasyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = EasyViewHolder(LayoutInflater.from(parent.context).inflate(itemLayoutRes, parent, false))

    override fun onBindViewHolder(holder: EasyViewHolder, position: Int) = binder(holder)

    override fun getItemCount() = itemCount
}

class EasyViewHolder(view: View) : RecyclerView.ViewHolder(view)

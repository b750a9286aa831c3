/*
 * Lists categories as rows and expands only the tapped one into its configs. A category tap stores
 * that position as selected, tells categoryClickListener and redraws every row, so the row
 * expanded earlier collapses. A config tap reports the category position and the config to the two
 * listeners. setData replaces the list but not selected, so the old position stays expanded.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.briritra.free.R
import com.briritra.free.mainApp.ServersActivity
import com.briritra.free.mainApp.api.Data
import listeners.CategoryClickListener

/** One row per category; the selected one also lists its configs. */
class ServersAdapter : RecyclerView.Adapter<ServersAdapter.Holder>() {

    var categoryClickListener: CategoryClickListener? = null
    var configSelectedListener: ServersActivity.ConfigSelectedListener? = null
    private var data: List<Data.ParsedCategory> = ArrayList()
    /** Position of the selected category, -1 for none. */
    private var selected = -1

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.categoryName)
        val configs: LinearLayout = view.findViewById(R.id.categoryConfigs)
    }

    fun setData(list: ArrayList<Data.ParsedCategory>) {
        data = list
        notifyDataSetChanged()
    }

    fun refresh() = notifyDataSetChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = data[position]
        holder.name.text = category.name
        holder.name.setOnClickListener {
            // Read at tap time rather than taken from the bound position, because rows may have
            // moved since binding.
            selected = holder.bindingAdapterPosition
            categoryClickListener?.onCategoryClick(selected)
            notifyDataSetChanged()
        }
        // Holders are recycled, so rows left from an earlier bind are cleared first; without this
        // a collapsed row could still show another category's configs.
        holder.configs.removeAllViews()
        if (position != selected) return
        val inflater = LayoutInflater.from(holder.itemView.context)
        // A category whose configs are null expands to nothing.
        for (config in category.configs.orEmpty()) {
            val row = inflater.inflate(R.layout.item_config, holder.configs, false) as TextView
            row.text = config.name
            row.setOnClickListener {
                categoryClickListener?.onItemClick(holder.bindingAdapterPosition)
                configSelectedListener?.onConfigSelected(config)
            }
            holder.configs.addView(row)
        }
    }

    override fun getItemCount() = data.size
}

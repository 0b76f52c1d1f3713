/*
 * Lets a RecyclerView hold a NativeView as its item view.
 */
package fi.selbenix.ads

import androidx.recyclerview.widget.RecyclerView

internal class NativeViewHolder(val nativeView: NativeView) : RecyclerView.ViewHolder(nativeView)

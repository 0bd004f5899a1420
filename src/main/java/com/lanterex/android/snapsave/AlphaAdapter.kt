package com.lanterex.android.snapsave

import android.support.annotation.LayoutRes
import com.shprot.easy.adapter.EasyAdapter
import com.shprot.easy.adapter.EasyViewHolder

/**
 * @param itemLayoutRes Item layout resource for an adapter
 * @param itemCount item count for a layout
 * @param binder a view binder, where you can setup binding for particular view holders
 */
class AlphaAdapter(
    @LayoutRes itemLayoutRes: Int,
    itemCount: Int,
    binder: (holder: EasyViewHolder) -> Unit = {}
) : EasyAdapter(itemLayoutRes, itemCount, binder)

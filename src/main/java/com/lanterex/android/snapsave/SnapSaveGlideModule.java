package com.lanterex.android.snapsave;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/** Makes Glide's compiler generate GlideApp. */
@GlideModule
public final class SnapSaveGlideModule extends AppGlideModule {
}

package com.mivorio.dev137436.app235593;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder builder) {
		// Decoding prefers ARGB_8888, at four bytes per pixel.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}

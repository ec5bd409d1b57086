package com.belvalia.ringtonesofnaruto;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder)
	{
		// Decodes images in full 32-bit ARGB_8888, trading memory for quality.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

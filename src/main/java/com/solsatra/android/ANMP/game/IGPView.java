/*
 * Lays out three equal-height coloured text bands in a vertical column, one per promotion string,
 * and forwards a tap on any band to IGP.openPromotion.
 */
package com.solsatra.android.ANMP.game;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * IGP's screen: its three promotions, one placeholder band each; a tap opens that promotion.
 */
final class IGPView
		extends LinearLayout
		implements View.OnClickListener
{
	private IGP igp;

	IGPView(IGP igp)
	{
		super(igp);
		this.igp = igp;
		setOrientation(VERTICAL);
		int[] words = {R.string.igp_promotion1, R.string.igp_promotion2, R.string.igp_promotion3};
		int[] colours = {0xff3060a0, 0xff30a060, 0xffa06030};
		for (int index = 0; index < words.length; index++)
		{
			TextView band = new TextView(igp);
			band.setText(words[index]);
			band.setGravity(Gravity.CENTER);
			band.setBackgroundColor(colours[index]);
			band.setOnClickListener(this);
			// Height 0 with weight 1 gives each band a third of the height.
			addView(band, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
		}
	}

	public final void onClick(View v)
	{
		// The bands are the only children and are added in order, so indexOfChild gives 0, 1 or 2,
		// the promotion's index.
		this.igp.openPromotion(indexOfChild(v));
	}
}

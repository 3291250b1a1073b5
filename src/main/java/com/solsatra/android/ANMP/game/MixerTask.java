/*
 * Runs one mixer pass over the six sound engines. Each engine is updated, and each channel flagged
 * for stopping is stopped along with its current layer channel. Then all stop flags are cleared.
 */
package com.solsatra.android.ANMP.game;

final class MixerTask
		implements Runnable
{
	public final void run()
	{
		try
		{
			if (GLMediaPlayer.engines != null) {

				for (int i = 0; i < 6; i++)
				{
					SoundEngine se = GLMediaPlayer.engines[i];
					se.update();

					int j;
					for (j = 0; j < se.channelCount; j++) {
						// Once isMixing turns false, the remaining stops are skipped, but the
						// flags below are still cleared.
						if (!GLMediaPlayer.isMixing) {
							break;
						}

						if (se.stopRequested[j])
						{
							se.channels[j].stop();
							if (se.hasLayers) {
								se.layerChannels[se.currentLayer][j].stop();
							}
						}
					}
					for (j = se.channelCount - 1; j >= 0; j--) {
						se.stopRequested[j] = false;
					}
				}
			}
		}
		catch (Exception ex) {}
		GLMediaPlayer.isMixing = false;
	}
}

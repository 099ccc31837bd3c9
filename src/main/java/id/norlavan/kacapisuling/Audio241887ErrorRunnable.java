/*
 * Handles a failed track info lookup by dismissing the Audio241887 progress dialog and showing a
 * long toast saying track info is unavailable.
 */
package id.norlavan.kacapisuling;

import android.widget.Toast;

final class Audio241887ErrorRunnable implements Runnable
{
   private final Audio241887 audio;

   Audio241887ErrorRunnable(Audio241887 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(Audio241887.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

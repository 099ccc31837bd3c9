/*
 * Handles a failed track info lookup by dismissing the Audio293480 progress dialog and showing a
 * long toast saying track info is unavailable.
 */
package id.norlavan.kacapisuling;

import android.widget.Toast;

final class Audio293480ErrorRunnable implements Runnable
{
   private final Audio293480 audio;

   Audio293480ErrorRunnable(Audio293480 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(Audio293480.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

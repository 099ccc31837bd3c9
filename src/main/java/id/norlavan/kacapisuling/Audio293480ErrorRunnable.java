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
      audio.removeDialog(3);
      // Closes dialog 3 and shows a toast. The duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
   }
}

/*
 * Plays music tracks bundled under /bin through one shared MMAPI Player held in static state.
 * startTrack checks the sound setting and index, closes any previous player, then creates,
 * configures and starts a new one. stopTrack halts a started player and records its track and loop
 * count in lastTrack and lastLoops.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Encapsulates MIDP Manager and Player. */
public class MusicPlayer {
  private static final String[] TRACKS = { "main.mid", "1.mid", "2.mid", "3.mid", "4.mid", "5.mid" };
  private static final int TRACK_COUNT = TRACKS.length;
  private static Player player = null;
  
  static public int currentTrack;
  static public int loopCount;
  static public int lastTrack;
  static public int lastLoops;
  private static final String[][] MIME_TYPES =
	       {	
	        { "mid", "audio/midi"   },
	        { "amr", "audio/amr"    },
	        { "wav", "audio/x-wav"  },
	        { "aac", "audio/3gp"    },
	       }; 

  public MusicPlayer() {
    // -1 marks that no track is current.
    currentTrack = -1;
  }
   
   /**
    * Scans the suffix table from its end and returns the MIME type of the first matching
    * extension, or null if none matches; for example "1.mid" gives "audio/midi".
    */
   private static String mimeTypeFor(String filename) {
     int i = MIME_TYPES.length; 
     while (--i >= 0) {
       if (filename.endsWith(MIME_TYPES[i][0])) {
         return MIME_TYPES[i][1];
       }
     }
     return null;
   }

  private static Player createPlayer(int track) throws Exception {
    java.lang.Class cls = "".getClass();
  	String filetype = mimeTypeFor(TRACKS[track]);
    Player player = Manager.createPlayer(cls.getResourceAsStream("/bin/" + TRACKS[track]), filetype);
    // The player is realized and prefetched here, so start() only has to begin playback.
    player.realize();
    player.prefetch();
    return player;
  }
  
  private static boolean isTrackPlayable(int track) {
    return false;
  }
  
  public static void playTrack(int track) {
    // A loop count of -1 asks MMAPI to repeat the track without end.
    startTrack(track, -1);
  }
  
  public static void startTrack(int track, int loops) {
    if (!Settings.soundOn) {
      return;
    }
    // Valid indices are 0 to TRACK_COUNT - 1 (0 to 5); anything else is ignored silently.
    if (0 > track || track > TRACK_COUNT - 1) {
      return;
    }
    if (player != null && !isTrackPlayable(track)
     && isTrackPlayable(currentTrack)) {
      return;
    }
    try {
      if (player != null) {
        // Closing first releases the old player's resources before the new one is built.
        player.close();
      }
      player = createPlayer(track);
      currentTrack = track;
      loopCount = loops;
      player.addPlayerListener(new PlayerListener() {
        public void playerUpdate(Player player, String event, Object eventData) {
          if (event.equals(PlayerListener.STOPPED) && MusicPlayer.isTrackAllowed(currentTrack)) {
            currentTrack = -1;
            loopCount = -1;
          }
        }
      });
      player.setLoopCount(loops);
      player.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static void stopTrack() {
    try {
      if (player != null && player.getState() == Player.STARTED) {
        // Track and loops are captured before stop(), because the STOPPED listener may reset
        // currentTrack and loopCount.
        int track = currentTrack;
        int loops = loopCount;
        player.stop();
        if (isTrackPlayable(track)) {
          lastTrack = track;
          lastLoops = loops;
        } else {
          lastTrack = -1;
          lastLoops = -1;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static boolean isTrackAllowed(int track) {
    return isTrackPlayable(track);
  }
}

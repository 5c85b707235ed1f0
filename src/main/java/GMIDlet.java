/*
 * Starts the game once and holds static helpers that the rest of the game calls. startApp reads
 * application properties, then sets up the display, the layout and the game thread, in that order.
 * Other helpers decode packed resources from a DataInputStream: string tables, images whose later
 * animation frames are byte patches of the first frame, and the sound table that loadSounds fills
 * for playSound. stopSound and playSound share currentPlayer and currentSound, and wrapText splits
 * text into lines by bitmap-font widths.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements PlayerListener {
   /**
    * Set by the first startApp call; isAppPropertyOn reads properties through it, and playSound
    * registers it as each player's listener.
    */
   public static GMIDlet midlet;

   public static Date startTime;
   public static String version = null;
   public static boolean bundledMaps;
   public static boolean bundledStages;
   public static boolean bundledPalettes;
   public static boolean defaultSound;
   public static boolean hasDefaultSound;
   public static boolean ready;
   public static boolean soundMuted;
   public static boolean debugMode = false; // draws entity boxes and states
   public static int fpsOverlay;
   /**
    * Six slots filled by loadSounds and indexed by sound id. Each holds either a byte[] of sampled
    * audio whose last byte indexes MIME_TYPES, or a short[3] of note, duration and volume for
    * Manager.playTone.
    */
   public static Object[] soundClips;
   private static final String[] MIME_TYPES;
   public static Player currentPlayer;
   public static int currentSound = -1;

   static {
      startTime = new Date();
      Runtime.getRuntime();
      MIME_TYPES = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
      currentSound = -1;
      System.currentTimeMillis();
   }

   public final void startApp() throws MIDletStateChangeException {
      // Later calls, such as a resume after pauseApp, skip setup.
      if (midlet == null) {
         midlet = this;
         bundledMaps = false;
         bundledStages = false;
         bundledPalettes = false;
         ready = false;
         version = midlet.getAppProperty("MIDlet-Version");
         defaultSound = this.isAppPropertyOn("Default-Sound");
         hasDefaultSound = midlet.getAppProperty("Default-Sound") != null;

         MainCanvas.initScreen(Display.getDisplay(this));
         Bootstrap.initLayout();
         GameFlow.startGameThread();
      }
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      stopSound();
      System.gc();
      this.notifyDestroyed();
   }

   /**
    * Only the exact string OFF counts as off: ON or off give true, while OFF or a missing property
    * give false.
    */
   public final boolean isAppPropertyOn(String key) {
      String value = midlet.getAppProperty(key);
      return value != null && !value.equals("OFF");
   }

   /**
    * Reads a signed 16-bit count, then that many modified-UTF-8 strings.
    */
   public static final String[] readStringArray(DataInputStream in) throws IOException {
      short count = in.readShort();
      String[] strings = new String[count];
      int i = 0;

      while (i < count) {
         strings[i] = in.readUTF();
         ++i;
      }

      return strings;
   }

   // Reads an image or an animation; later animation frames are stored as byte patches of the first frame.
   public static final void readImageFrames(DataInputStream in, Image[] images, byte[] frameInfo, int index, int frame) throws IOException {
      // Layout: a flags byte (2 marks an animation; 4 sets the high bit of frameInfo[index] and
      // writes -1 to frameInfo[index + 1]), a 16-bit length, and the base image bytes. An
      // animation then has a 16-bit frame count and one patch list for each later frame. A patch
      // list is a count followed by records of a 16-bit offset and a byte, three bytes each, hence
      // skipBytes(count * 3). A length of 0 reads nothing more.
      byte flags = in.readByte();
      short dataLength = in.readShort();
      int singleImage = 0;
      if ((flags & 2) == 0) {
         singleImage = 1;
         frame = 0;
      }

      if (dataLength != 0) {
         byte[] data = new byte[dataLength];
         in.readFully(data);
         short frameCount = 1;
         if (singleImage == 0) {
            frameCount = in.readShort();
         }

         int count;
         // A negative frame decodes every frame into the slots from index onward. Each frame
         // restarts from a fresh copy of the base, so its patches are relative to frame 0, not to
         // the previous frame.
         if (frame < 0) {
            int imageIndex = index;
            byte[] frameData = new byte[dataLength];

            for (int frameNo = 0; frameNo < frameCount; ++frameNo) {
               System.arraycopy(data, 0, frameData, 0, data.length);
               if (frameNo > 0) {
                  // A count byte of 0 escapes to a 16-bit count, as in the single-frame path.
                  count = unsignedByte(in.readByte());
                  if (count == 0) {
                     count = in.readShort();
                  }
                  int patch = 0;

                  while (patch < count) {
                     int offset = in.readShort();
                     frameData[offset] = in.readByte();
                     ++patch;
                  }
               }

               if (images[imageIndex] == null) {
                  Image image = Image.createImage(frameData, 0, frameData.length);

                  try {
                     Thread.sleep(50L);
                  } catch (InterruptedException e) {
                     ;
                  }

                  images[imageIndex] = image;
               }

               ++imageIndex;
            }
         } else {
            // Otherwise only the requested frame goes into images[index]. For frame 3, the loop
            // skips the lists of frames 1 and 2 and applies the list of frame 3; the loop below
            // then skips frames 4 onward, so the stream ends after the last list.
            int skipped = 0;
            if (frame > 0) {
               while (true) {
                  ++skipped;
                  if (skipped >= frame) {
                     count = unsignedByte(in.readByte());
                     if (count == 0) {
                        count = in.readShort();
                     }

                     for (int patch = 0; patch < count; ++patch) {
                        int offset = in.readShort();
                        data[offset] = in.readByte();
                     }
                     break;
                  }

                  count = unsignedByte(in.readByte());
                  if (count == 0) {
                     count = in.readShort();
                  }

                  in.skipBytes(count * 3);
               }
            }

            if (images[index] == null) {
               Image image = Image.createImage(data, 0, data.length);

               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
                  ;
               }

               images[index] = image;
            }

            ++skipped;

            for (int frameNo = skipped; frameNo < frameCount; ++frameNo) {
               // A count byte of 0 escapes to a 16-bit count here too.
               count = unsignedByte(in.readByte());
               if (count == 0) {
                  count = in.readShort();
               }
               in.skipBytes(count * 3);
            }
         }

         frameInfo[index] = (byte)frameCount;
         if ((flags & 4) != 0) {
            frameInfo[index] = (byte)(frameInfo[index] | 128);
         }

         if ((flags & 4) != 0) {
            frameInfo[index + 1] = -1;
         }

      }
   }

   public static final int unsignedByte(byte value) {
      return value < 0 ? 256 + value : value;
   }

   public static final void stopSound() {
      // Each release step has its own try, so a failure in one still lets the rest run.
      if (currentSound >= 0 && currentPlayer != null) {
         try {
            currentPlayer.stop();
         } catch (Exception e) {
         }

         try {
            currentPlayer.deallocate();
         } catch (Exception e) {
         }

         try {
            currentPlayer.close();
         } catch (Exception e) {
         }

         currentPlayer = null;
      }

      currentSound = -1;
      // GameUtil.currentMusic mirrors the current sound id here; -1 means nothing is playing.
      GameUtil.currentMusic = -1;
   }

   public static final void playSound(int soundId) {
      // Sound plays only while GameUtil.soundEnabled is true.
      if (GameUtil.soundEnabled) {
         try {
            if (soundClips != null && soundId >= 0 && soundId < soundClips.length && soundClips[soundId] != null) {
               // State 400 is Player.STARTED. Ids 0 and 1 keep playing if asked for again; any
               // other request stops and releases the last player, playing or finished, and starts
               // over.
               if (currentSound >= 0 && currentPlayer != null) {
                  if (currentPlayer.getState() == 400 && currentSound == soundId && (soundId == 0 || soundId == 1)) {
                     return;
                  }

                  stopSound();
               }

               if (soundClips[soundId] instanceof byte[]) {
                  Player player = null;
                  byte[] clip = (byte[])soundClips[soundId];
                  // The last byte of a sampled clip selects its MIME type.
                  ByteArrayInputStream input = new ByteArrayInputStream(clip, 0, clip.length - 1);

                  try {
                     player = Manager.createPlayer(input, new StringBuffer().append("audio/").append(MIME_TYPES[clip[clip.length - 1]]).toString());
                     player.realize();
                     player.prefetch();
                     player.addPlayerListener(midlet);
                     // Ids 0, 1, 4 and 5 loop forever (-1); other ids play once.
                     int loopCount = soundId != 1 && soundId != 0 && soundId != 5 && soundId != 4 ? 1 : -1;
                     player.setLoopCount(loopCount);
                     VolumeControl volume = (VolumeControl)((Controllable)player).getControl("VolumeControl");
                     if (volume != null) {
                        volume.setLevel(50);
                     }

                     player.start();
                     currentSound = soundId;
                     currentPlayer = player;

                     try {
                        input.close();
                     } catch (IOException e) {
                        ;
                     }
                  } catch (Exception e) {
                     try {
                        player.close();
                     } catch (Exception e2) {
                        ;
                     }

                     try {
                        input.close();
                     } catch (IOException e2) {
                        ;
                     }
                  }
               } else {
                  // Tones play through Manager without a Player, so currentSound and currentPlayer
                  // stay cleared.
                  short[] tone = (short[])soundClips[soundId];

                  try {
                     Manager.playTone(tone[0], tone[1], tone[2]);
                  } catch (Exception e) {
                     ;
                  }
               }

            } else {
               // A missing clip for id 1 stops whatever is playing; other missing ids leave it
               // alone, and neither changes GameUtil.currentMusic.
               if (soundId == 1 && currentSound >= 0) {
                  stopSound();
               }

               return;
            }
         } catch (Exception e) {
            ;
         }

         GameUtil.currentMusic = soundId;
      }
   }

   /**
    * Layout: a 16-bit record count, then for each record a format byte, the clip, a 16-bit slot
    * count, the slot bytes and one ignored 16-bit value. Format 4 is a 16-bit length and length +
    * 1 bytes, the last of which is the MIME index. Format 5 is a note byte, a 16-bit duration and
    * a volume byte. Any other format ends the read.
    */
   public static final void loadSounds(DataInputStream in) throws IOException {
      soundClips = new Object[6];
      int remaining = in.readShort();

      while (remaining-- > 0) {
         try {
            byte format = in.readByte();
            Object clip;
            switch (format) {
               case 4:
                  short length = in.readShort();
                  clip = new byte[length + 1];
                  in.readFully((byte[])clip);
                  break;
               case 5:
                  short[] tone = new short[3];
                  tone[0] = in.readByte();
                  tone[1] = in.readShort();
                  tone[2] = in.readByte();
                  clip = tone;
                  break;
               default:
                  return;
            }

            int slots = in.readShort();

            while (slots-- > 0) {
               // A slot outside 0..5 throws; the empty catch swallows it, and the loop goes on
               // with the next record.
               byte slot = in.readByte();
               soundClips[slot] = clip;
            }

            in.readShort();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Events are ignored, so a clip that ends by itself keeps currentSound and currentPlayer until
    * the next stopSound.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
   }

   /**
    * Each character adds its glyph width plus the font spacing. A '*' forces a break and is
    * dropped; once the width passes maxWidth, the line ends at the last space, which is also
    * dropped. With 6 px per character and maxWidth 20, "go to bed" overflows at position 3, cuts
    * back to the space at 2, and yields "go", "to" and "bed".
    */
   public static final String[] wrapText(String text, int maxWidth, int font) {
      Vector lines = new Vector();
      int start = 0;
      int lastSpace = 1;
      int pos = 0;
      int width = 0;

      while (true) {
         while (start >= text.length()) {
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
         }

         boolean forcedBreak = false;
         if (pos < text.length()) {
            if (text.charAt(pos) == '*') {
               forcedBreak = true;
            }

            if (text.charAt(pos) == ' ') {
               lastSpace = pos;
            }

            width += BitmapFont.charWidth(font, text.charAt(pos)) + BitmapFont.glyphSpacing[font];
         }

         if (width > maxWidth || forcedBreak || pos >= text.length()) {
            int end = pos;
            if (width > maxWidth) {
               end = lastSpace;
            }

            // With no space since start, the line is cut two characters after start so the scan
            // moves on.
            if (start > end) {
               end = start + 2;
            }

            lines.addElement(text.substring(start, end));
            start = end + 1;
            pos = end;
            width = 0;
         }

         ++pos;
      }
   }
}

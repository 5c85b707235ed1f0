import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameAssets
{
    /** Loaded images; entries from 62 on hold the variants with reversed scanlines. */
    public static Image[] images = new Image[124];
    public static short[] imageWidths = new short[124];
    public static String[] imagePaths = new String[62];
    public static byte[] imagePalettes = new byte[62];
    public static byte[] imageRefCounts = new byte[62];
    public static int[] imageFlags = GameUtil.newBitArray(62);

    static
    {
        if (true)
        {
            imagePaths[8] = "/f1.png";
            imagePaths[9] = imagePaths[8];
            imagePaths[5] = "/f2.png";
            imagePaths[44] = "/p1.png";
            imagePaths[51] = "/l1.png";
            imagePaths[52] = "/l2.png";
            imagePaths[1] = "/l6.png";
            imagePaths[2] = "/l5.png";
            imagePaths[3] = "/l4.png";
            imagePaths[4] = "/h1.png";
            imagePaths[10] = "/j1.png";
            imagePaths[11] = imagePaths[10];
            imagePaths[15] = "/e1.png";
            imagePaths[12] = "/e2.png";
            imagePaths[17] = "/e3.png";
            imagePaths[18] = "/e4.png";
            imagePaths[46] = "/e5.png";
            imagePaths[38] = "/e6.png";
            imagePaths[21] = "/e7.png";
            imagePaths[23] = "/t1.png";
            imagePaths[35] = imagePaths[23];
            imagePaths[36] = imagePaths[23];
            imagePaths[37] = imagePaths[23];
            imagePaths[25] = "/t2.png";
            imagePaths[26] = "/t3.png";
            imagePaths[24] = "/t4.png";
            imagePaths[27] = "/t1o.png";
            imagePaths[28] = "/t2o.png";
            imagePaths[50] = "/t3o.png";
            imagePaths[45] = "/t4o.png";
            imagePaths[47] = "/bg.png";
            imagePaths[29] = imagePaths[47];
            imagePaths[30] = imagePaths[47];
            imagePaths[31] = imagePaths[47];
            imagePaths[32] = imagePaths[47];
            imagePaths[33] = imagePaths[47];
            imagePaths[20] = imagePaths[47];
            imagePaths[61] = imagePaths[47];
            imagePaths[48] = "/bg1o.png";
            imagePaths[49] = imagePaths[48];
            imagePaths[59] = imagePaths[48];
            imagePaths[60] = imagePaths[48];
            imagePaths[39] = "/s1.png";
            imagePaths[40] = "/s2.png";
            imagePaths[19] = "/npcs.png";
            imagePaths[34] = "/h2.png";
            imagePaths[53] = "/w1.png";
            imagePaths[54] = imagePaths[53];
            imagePaths[55] = imagePaths[53];
            imagePaths[56] = imagePaths[53];
            imagePaths[57] = imagePaths[53];
            imagePaths[58] = "/js.png";
            imagePalettes[11] = 0x01;
            imagePalettes[29] = 0x0B;
            imagePalettes[30] = 0x0C;
            imagePalettes[31] = 0x0D;
            imagePalettes[32] = 0x0E;
            imagePalettes[33] = 0x0F;
            imagePalettes[20] = 0x10;
            imagePalettes[61] = 0x11;
            imagePalettes[35] = 0x15;
            imagePalettes[36] = 0x16;
            imagePalettes[37] = 0x17;
            imagePalettes[54] = 0x1F;
            imagePalettes[55] = 0x20;
            imagePalettes[56] = 0x21;
            imagePalettes[57] = 0x22;
            imagePalettes[49] = 0x29;
            imagePalettes[59] = 0x2A;
            imagePalettes[60] = 0x2B;
            imagePalettes[9] = 0x33;
            GameUtil.setBit(GameAssets.imageFlags, 10, 1);
            GameUtil.setBit(GameAssets.imageFlags, 11, 1);
            GameUtil.setBit(GameAssets.imageFlags, 15, 1);
            GameUtil.setBit(GameAssets.imageFlags, 12, 1);
            GameUtil.setBit(GameAssets.imageFlags, 17, 1);
            GameUtil.setBit(GameAssets.imageFlags, 46, 1);
            GameUtil.setBit(GameAssets.imageFlags, 21, 1);
            GameUtil.setBit(GameAssets.imageFlags, 19, 1);
        }
    }
    
    public static final Image getImage(int index)
    {
        // Image not loaded? Load it!
        if (GameAssets.images[index] == null)
        {
            final boolean makeReversed = GameUtil.getBit(GameAssets.imageFlags, index) != 0;

            if (makeReversed || GameAssets.imagePalettes[index] != 0)
            {
                GameAssets.allocatePngBuffer(65536);

                // Load source image.
                GameAssets.loadSpecialImage(index, makeReversed, GameAssets.imagePalettes[index]);

                // Reversed copy made? Load the plain image too.
                if (makeReversed && GameAssets.imagePalettes[index] == 0)
                {
                    GameAssets.loadImage(index);
                }
                else if (makeReversed && GameAssets.imagePalettes[index] != 0)
                {
                    GameAssets.loadSpecialImage(index, false, GameAssets.imagePalettes[index]);
                }

                GameAssets.freePngBuffer();
            }
            else
            {
                GameAssets.loadImage(index);
            }
        }

        ++GameAssets.imageRefCounts[index];

        return GameAssets.images[index];
    }

    public static final void releaseImage(int index)
    {
        if (index >= 0 && index < GameAssets.imageRefCounts.length)
        {
            --GameAssets.imageRefCounts[index];
        }
        else
        {
            new StringBuffer().append("Trying to unload an image that is outside m_imageRef's bounds.").append(index).toString();
        }
    }

    /**
     * Releases images 51 and 52 together with their variants.
     */
    public static final void clearSwappableImages()
    {
        for (int iLoop = 0; iLoop < 62; ++iLoop)
        {
            switch (iLoop)
            {
                case 51:
                case 52:
                    GameAssets.images[iLoop] = null;
                    GameAssets.images[iLoop + 62] = null;
                    break;
                default:
                    ;
            }

        }
    }

    public static final void loadImage(int index)
    {
        // Image already Loaded?
        if (GameAssets.images[index] != null)
            return;
        try
        {
            GameAssets.images[index] = Image.createImage(imagePaths[index]);
        }
        catch (Exception e)
        {
            new StringBuffer().append("Failed to load PNG image: ").append(imagePaths[index]).append(":").append(index).toString();
        }
    }
    private static byte[] pngBuffer = null;

    public static final void loadSpecialImage(int index, boolean makeReversed, byte paletteId)
    {
        try
        {
           GameAssets.parsePngChunks(GameUtil.openResource(GameAssets.imagePaths[index]));

            if (makeReversed)
            {
                GameAssets.reversePngScanlines();
                index += 62;
            }
            
            if (paletteId != 0)
            {
                if (GMIDlet.bundledPalettes)
                {
                    GameAssets.readPngPalette(GameUtil.seekToKey(GameUtil.openResource("all.pal"), paletteId));
                }
                else
                {
                    GameAssets.readPngPalette(GameUtil.openResource(paletteId + ".pal"));
                }

                int crcStart = pngPlteOffset + 4;
                int crcEnd = 8 + pngPlteOffset + readBigEndianInt(pngBuffer, pngPlteOffset);

                writeBigEndianInt(GameAssets.crc32(GameAssets.pngBuffer, crcStart, crcEnd - crcStart), GameAssets.pngBuffer, crcEnd);
            }

            GameAssets.images[index] = GameAssets.createPngImage();
            GameAssets.imageWidths[index] = (short) GameAssets.images[index].getWidth();
        }
        catch (Exception e)
        {
            new StringBuffer().append("Failed to load Special image: ").append(GameAssets.imagePaths[index >= 62 ? index - 62 : index]).append(":").append(index).toString();
        }
    }
    public static boolean loadingDisabled = false;
    public static boolean cacheEnabled = false;
    public static final byte[] spriteImage = new byte[129];
    public static final byte[] spriteBoxX = new byte[129];
    public static final byte[] spriteBoxY = new byte[129];
    public static final byte[] spriteBoxWidth = new byte[129];
    public static final byte[] spriteBoxHeight = new byte[129];
    public static final short[] stateFirstFrame = new short[129];
    public static final short[] frameIndices = new short[3600];
    public static final short[] frameFirstComponent = new short[3001];
    public static final short[] componentSpriteIndices = new short[18000];
    public static final byte[] componentOffsetX = new byte[18000];
    public static final byte[] componentOffsetY = new byte[18000];
    public static final short[] frameOffsets = new short[3000];
    public static final byte[] frameDurations = new byte[3000];
    public static final short[] spriteSrcX = new short[3200];
    public static final short[] spriteSrcY = new short[3200];
    public static final byte[] spriteSrcWidth = new byte[3200];
    public static final byte[] spriteSrcHeight = new byte[3200];

    public static final void loadEntityData()
    {
        short animStates = 0;
        short animFrames = 0;
        short animSprite = 0;
        short animComponent = 0;
        DataInputStream dataInputStream = null;

        try
        {
            dataInputStream = GameUtil.openResource("/Entity.dat");
            int animState = 0;
            int count = 0;
            int componentCount = 0;

            for (int iState = 0; iState < 129; ++iState)
            {
                if ((animState = dataInputStream.readByte()) == -1)
                {
                    animState = 128;
                }

                // State Data
                GameAssets.spriteImage[animState] = dataInputStream.readByte();
                GameAssets.spriteBoxX[animState] = dataInputStream.readByte();
                GameAssets.spriteBoxY[animState] = dataInputStream.readByte();
                GameAssets.spriteBoxWidth[animState] = dataInputStream.readByte();
                GameAssets.spriteBoxHeight[animState] = dataInputStream.readByte();
                GameAssets.stateFirstFrame[animState] = animStates;
                count = dataInputStream.readShort();
                for (int iFrame = 0; iFrame < count; ++iFrame)
                {
                    GameAssets.frameIndices[animStates] = (short) (animFrames + dataInputStream.readShort());
                    ++animStates;
                }


                // Loading frames.
                count = dataInputStream.readShort();
                for (int iFrame = 0; iFrame < count; ++iFrame)
                {
                    GameAssets.frameOffsets[animFrames] = (short) (animFrames - iFrame + dataInputStream.readShort());
                    GameAssets.frameDurations[animFrames] = dataInputStream.readByte();
                    componentCount = dataInputStream.readByte();
                    GameAssets.frameFirstComponent[animFrames] = animComponent;

                    for (int iComponent = 0; iComponent < componentCount; ++iComponent)
                    {
                        GameAssets.componentSpriteIndices[animComponent] = (short) (animSprite + dataInputStream.readShort());
                        GameAssets.componentOffsetX[animComponent] = dataInputStream.readByte();
                        GameAssets.componentOffsetY[animComponent] = dataInputStream.readByte();
                        ++animComponent;
                    }

                    ++animFrames;
                }

                // Loading sprite coordinates.
                count = dataInputStream.readShort();
                for (int iSprite = 0; iSprite < count; ++iSprite)
                {
                    GameAssets.spriteSrcX[animSprite] = dataInputStream.readShort();
                    GameAssets.spriteSrcY[animSprite] = dataInputStream.readShort();
                    GameAssets.spriteSrcWidth[animSprite] = dataInputStream.readByte();
                    GameAssets.spriteSrcHeight[animSprite] = dataInputStream.readByte();

                    ++animSprite;
                }
            }

            dataInputStream.close();
        }
        catch (Exception e)
        {
            if (e.toString().equals("java.io.EOFException"))
            {
                // Everything went fine.

            }
            else
            {
                e.printStackTrace();
            }

            // The file ends before all 129 states on the usual path, so the stream is closed here.
            try
            {
                dataInputStream.close();
            }
            catch (Exception e2)
            {
            }
        }

        GameAssets.frameFirstComponent[animFrames] = animComponent;

        new StringBuffer().append("    - Animation states: ").append(animStates).toString();
        new StringBuffer().append("    - Animation frames: ").append(animFrames).toString();
        new StringBuffer().append("    - Animation sprite: ").append(animSprite).toString();
        new StringBuffer().append("    - Animation frame components: ").append(animComponent).toString();
    }
    public static final byte[] fontGlyphCounts = new byte[5];
    public static final byte[] fontStyles = new byte[5];
    public static final byte[][] fontGlyphChars = new byte[5][80];
    public static final short[][] fontGlyphCodes = new short[5][80];
    public static final byte[][] fontGlyphX = new byte[5][80];
    public static final byte[][] fontGlyphY = new byte[5][80];
    public static final byte[][] fontGlyphWidths = new byte[5][80];

    public static final void loadFontData()
    {
        try
        {
            DataInputStream dataInputStream = GameUtil.openResource("/Font.dat");

            for (int iFont = 0; iFont < 5; ++iFont)
            {
                GameAssets.fontGlyphCounts[iFont] = dataInputStream.readByte();
                GameAssets.fontStyles[iFont] = 0;

                // Glyph loop.
                for (int iChar = 0; iChar < GameAssets.fontGlyphCounts[iFont]; ++iChar)
                {
                    GameAssets.fontGlyphChars[iFont][iChar] = dataInputStream.readByte();
                    GameAssets.fontGlyphCodes[iFont][iChar] = dataInputStream.readShort();
                    GameAssets.fontGlyphX[iFont][iChar] = dataInputStream.readByte();
                    GameAssets.fontGlyphY[iFont][iChar] = dataInputStream.readByte();
                    GameAssets.fontGlyphWidths[iFont][iChar] = dataInputStream.readByte();
                }
            }

            dataInputStream.close();
        }
        catch (Exception exception)
        {
        }

        // Setup individual fonts' styles.
        GameAssets.fontStyles[1] = 1;

        // Image 5, referenced three times.
        GameAssets.getImage(5);
        GameAssets.getImage(5);
        GameAssets.getImage(5);
    }
    private static byte[] signatureBuffer = new byte[8];
    private static byte[] chunkType = new byte[4];
    private static int pngIdatOffset = -1;
    private static int pngPlteOffset = -1;
    private static int pngWidth = 0;
    private static int pngHeight = 0;
    private static int pngLength = 0;
    private static int[] crcTable = null;

    public static final void allocatePngBuffer(int bufSize)
    {
        System.gc();
        GameAssets.crcTable = new int[256];
        GameAssets.pngBuffer = new byte[bufSize];

        for (int iLoop = 0; iLoop < 256; ++iLoop)
        {
            int c = iLoop;

            for (int k = 0; k < 8; ++k)
            {
                if ((c & 1) != 0)
                {
                    c = 0xEDB88320 ^ c >>> 1;
                }
                else
                {
                    c >>>= 1;
                }
            }

            GameAssets.crcTable[iLoop] = c;
        }
    }

    public static final void freePngBuffer()
    {
        GameAssets.pngBuffer = null;
        GameAssets.crcTable = null;
        System.gc();
    }

    public static final Image createPngImage()
    {
        return Image.createImage(GameAssets.pngBuffer, 0, GameAssets.pngLength);
    }

    public static final void readPngPalette(DataInputStream dataInputStream) throws IOException
    {
        int length = GameAssets.readBigEndianInt(GameAssets.pngBuffer, GameAssets.pngPlteOffset);

        dataInputStream.readFully(GameAssets.pngBuffer, 8 + GameAssets.pngPlteOffset, 4 + length);
        dataInputStream.close();
    }

    /**
     * Reverses the bytes of each scanline in the stored IDAT data, then rewrites the Adler-32 and CRC checksums.
     */
    public static final void reversePngScanlines()
    {
        int idatLength;
        int pos;
        int adler32Output;
        int right;
        int i;
        int dataOffset = GameAssets.pngIdatOffset + 8 + 2;
        int left;
        int leftIndex;

        {
            int s1 = 1;
            int s2 = 0;
            int blockLength = 0;
            int blockStart = 0;
            int rowStart = 1;

            for (int y1 = 0; y1 < GameAssets.pngHeight; ++y1)
            {
                if (rowStart >= blockStart + blockLength)
                {
                    blockStart += blockLength;
                    dataOffset += blockLength + 5;
                    blockLength = GameAssets.pngBuffer[dataOffset - 3] << 8 & 0xFF00 | GameAssets.pngBuffer[dataOffset - 4] & 255;
                }

                s2 += s1;
                right = rowStart + (GameAssets.pngWidth - 1);

                for (left = rowStart; left < right; --right)
                {
                    leftIndex = dataOffset + (left - blockStart) + (left >= blockStart + blockLength ? 5 : 0);
                    i = dataOffset + (right - blockStart) + (right >= blockStart + blockLength ? 5 : 0);
                    byte k = GameAssets.pngBuffer[leftIndex];
                    GameAssets.pngBuffer[leftIndex] = GameAssets.pngBuffer[i];
                    GameAssets.pngBuffer[i] = k;
                    s1 += GameAssets.pngBuffer[leftIndex] & 255;
                    s2 += s1;
                    ++left;
                }

                for (i = GameAssets.pngWidth / 2; i < GameAssets.pngWidth; ++i)
                {
                    pos = rowStart + i;
                    s1 += GameAssets.pngBuffer[dataOffset + (pos - blockStart) + (pos >= blockStart + blockLength ? 5 : 0)] & 255;
                    s2 += s1;
                }

                s1 = (s1 & 0xFFFF) + (s1 >>> 16) * 15;
                s2 = (s2 & 0xFFFF) + (s2 >>> 16) * 15;
                rowStart += GameAssets.pngWidth + 1;
            }

            int idatData = GameAssets.pngIdatOffset;

            idatLength = GameAssets.readBigEndianInt(GameAssets.pngBuffer, idatData);
            idatData += 8;

            if (s1 >= 65521)
            {
                s1 -= 65521;
            }

            s2 = (s2 & 0xFFFF) + (s2 >>> 16) * 15;
            if (s2 >= 65521)
            {
                s2 -= 65521;
            }

            adler32Output = s2 << 16 | s1;
            GameAssets.writeBigEndianInt(adler32Output, GameAssets.pngBuffer, idatData + idatLength - 4);
        }

        GameAssets.writeBigEndianInt(GameAssets.crc32(GameAssets.pngBuffer, GameAssets.pngIdatOffset + 8 - 4, 4 + idatLength), GameAssets.pngBuffer, 8 + GameAssets.pngIdatOffset + idatLength);
    }

    public static final void parsePngChunks(DataInputStream dataInputStream) throws IOException
    {
        GameAssets.pngIdatOffset = -1;
        GameAssets.pngPlteOffset = -1;
        int chunkLength = 0;
        int iCRC = 0;
        byte signature[] = GameAssets.signatureBuffer;
        GameAssets.pngLength = 0;
        int bytesRead;
        byte ident[] = GameAssets.chunkType;

        // Collect PNG image.
        while ((bytesRead = dataInputStream.read(GameAssets.pngBuffer, GameAssets.pngLength, GameAssets.pngBuffer.length - GameAssets.pngLength)) > 0)
        {
            GameAssets.pngLength += bytesRead;
        }
        dataInputStream.close();

        // Copy the PNG signature.
        System.arraycopy(GameAssets.pngBuffer, 0, signature, 0, signature.length);
        int offset = signature.length;
        do
        {
            chunkLength = readBigEndianInt(GameAssets.pngBuffer, offset);
            System.arraycopy(GameAssets.pngBuffer, offset + 4, ident, 0, 4);
            offset += 8;

            //Image width and height
            if (ident[0] == 73 && ident[1] == 72)
            {
                GameAssets.pngWidth = GameAssets.readBigEndianInt(GameAssets.pngBuffer, offset + 0);
                GameAssets.pngHeight = GameAssets.readBigEndianInt(GameAssets.pngBuffer, offset + 4);
            }
            else if (ident[0] == 73 && ident[1] == 68 && ident[2] == 65 && ident[3] == 84)
            {
                if (GameAssets.pngIdatOffset == -1)
                {
                    GameAssets.pngIdatOffset = offset - 8;
                }
            }
            else if (ident[0] == 80 && ident[1] == 76 && ident[2] == 84 && ident[3] == 69)
            {
                if (GameAssets.pngPlteOffset == -1)
                {
                    GameAssets.pngPlteOffset = offset - 8;
                }
            }

            offset += chunkLength;
            offset += 4;
        }
        while (ident[0] != 73 || ident[1] != 69);
    }

    public static final void writeBigEndianInt(int data, byte[] outputData, int offset)
    {
        outputData[0 + offset] = (byte) (data >>> 24 & 255);
        outputData[offset + 1] = (byte) (data >>> 16 & 255);
        outputData[offset + 2] = (byte) (data >>> 8 & 255);
        outputData[offset + 3] = (byte) (data >>> 0 & 255);
    }

    public static final int readBigEndianInt(byte[] inputData, int offset)
    {
        return ((inputData[0 + offset] << 24) | (inputData[1 + offset] & 0xFF) << 16 | (inputData[2 + offset] & 0xFF) << 8 | inputData[3 + offset] & 0xFF);
    }

    public static final int crc32(byte[] data, int offset, int length)
    {
        int c = -1;
        int iLoop = offset;

        while (iLoop < offset + length)
        {
            c = crcTable[(c ^ data[iLoop]) & 255] ^ c >>> 8;
            ++iLoop;
        }

        return ~c;
    }

    public static final void yieldThread()
    {
        Thread.yield();
    }
    public static int languageCount = 1;
    public static byte currentLanguage = 127;
    public static String languageCodes[];
    public static String[] texts;
    private static String[] languageTable;
    public static int textCount = 0;

    /**
     * Reads the language codes from the /lang resource, then the demo message and URL for the current language.
     */
    public static final void loadLanguages()
    {
        try
        {
            DataInputStream dataInputStream;

            GameAssets.languageCodes = GMIDlet.readStringArray((dataInputStream = GameUtil.openResource("/lang")));
            GameAssets.languageCount = GameAssets.languageCodes.length;

            GameFlow.demoMode = false;

            try
            {
                int index = 0;
                if ((index = GameAssets.currentLanguage) == 127)
                {
                    index = 0;
                }

                final String demoMsgId = "demoMsg__".toString() + GameAssets.languageCodes[index].toLowerCase();
                final String demoUrlId = "demoURL__".toString() + GameAssets.languageCodes[index].toLowerCase();
                String dataKey = null;

                do
                {
                    dataKey = dataInputStream.readUTF();

                    if (demoMsgId.equals(dataKey))
                    {
                        GameFlow.demoMessage = dataInputStream.readUTF();

                        if (GameFlow.demoMessage != null && !GameFlow.demoMessage.equals(""))
                        {
                            GameFlow.demoMode = true;
                        }
                    }
                    else if (demoUrlId.equals(dataKey))
                    {
                        GameFlow.demoUrl = dataInputStream.readUTF();

                        if (GameFlow.demoUrl != null && !GameFlow.demoUrl.equals(""))
                        {
                            GameFlow.demoMode = true;
                        }
                    }
                }
                while (true);
            }
            catch (Exception exception)
            {
            }

            dataInputStream.close();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Loads a specified language.
     * @param langIndex Index of language to load as in languageCodes.
     * @see #languageCodes
     */
    public static final void loadText(int langIndex)
    {
        final String resourceName = "/text__".toString() + GameAssets.languageCodes[langIndex] + ".txt";

        GameAssets.currentLanguage = (byte) langIndex;

        try
        {
            String text = null;


            // Open resource.
            DataInputStream dataInputStream = GameUtil.openResource(resourceName);

            // Read string list.
            GameAssets.languageTable = GMIDlet.readStringArray(dataInputStream);

            // Read text screens.
            GameAssets.texts = null;
            GameAssets.textCount = dataInputStream.readShort();
            GameAssets.texts = new String[GameAssets.textCount];

            for (int iText = 0; iText < GameAssets.textCount; ++iText)
            {
                text = dataInputStream.readUTF();
                GameAssets.texts[iText] = text;
            }

            // Demo.
            if (GameFlow.demoMode)
            {
                GameAssets.texts[64] = "- DEMO -**" + GameAssets.texts[64];
            }

            // Close resource.
            dataInputStream.close();
            loadSpriteSheet();
        }
        catch (Exception exception)
        {
            if (langIndex != 0)
            {
                // Failed to load localization screens/strings.
                GameAssets.loadText(0);
            }
        }
    }

    public static final void loadSpriteSheet()
    {
        try
        {
            DataInputStream dataInputStream;
            byte[] buf = new byte[(dataInputStream = GameUtil.openResource("/sp__".toString() + GameAssets.languageCodes[(GameAssets.currentLanguage == 127)?0:GameAssets.currentLanguage])).readShort()];
            dataInputStream.readFully(buf);
            dataInputStream.close();
            GameAssets.images[2] = Image.createImage(buf, 0, buf.length);
            ++GameAssets.imageRefCounts[2];
        }
        catch (Exception e)
        {
        }
    }
    public static Image[] langImages;

    public static final void loadLanguageImages()
    {
        if (GameAssets.languageCount <= 1)
        {
            return;
        }

        GameAssets.langImages = new Image[GameAssets.languageCodes.length];

        try
        {
            for (int iLang = 0; iLang < GameAssets.langImages.length; ++iLang)
            {
                DataInputStream dataInputStream;
                byte[] buf = new byte[(dataInputStream = GameUtil.openResource("/lp__".toString() + GameAssets.languageCodes[iLang])).readShort()];
                dataInputStream.readFully(buf);
                dataInputStream.close();
                GameAssets.langImages[iLang] = Image.createImage(buf, 0, buf.length);
            }
        }
        catch (Exception e)
        {
        }
    }
}

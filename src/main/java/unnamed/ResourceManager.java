/*
 * Loads packed game resources, localized texts and save records, and offers small rectangle
 * helpers. loadIndex must run first: it reads /res/res.bin, sizes the parallel type, width, height
 * and cache arrays, and decodes each entry through readResource. Entries flagged 0x80 are read
 * later from their own file when loadResource first needs them. loadLanguage fills texts and keeps
 * the first 17 as templates that formatText fills and writes back into texts. Record stores need
 * setRecordStoreNames first; loadedMask and dirtyMask track each record index, and storeStatus
 * holds the last store outcome until takeStatus reads it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceManager
{
    public static final int MBOOSTER_MAX_INSTANCES = 0;

    /**
     * Indexed by resource index. Array resources take these values from their file header, and
     * images take them from the decoded image.
     */
    private static short[] widths;
    private static short[] heights;
    private static byte[] resourceTypes;
    private static Object[] resourceCache;
    /**
     * Holds resourceCount plus 16 extra slots, and sizes all four per-resource arrays.
     */
    private static int capacity;
    private static int resourceCount;
    /**
     * Doubles as the slot index while loadIndex runs, so an entry's index is its position in
     * res.bin. After a failed load it tells how many entries were read.
     */
    private static int loadedCount;
    /**
     * Matched by position against the language table in text.lng, so this order must follow the
     * file's order.
     */
    public static String[] languageCodes;
    public static String currentLanguage;
    public static int languageIndex;
    private static String[] texts;
    /**
     * Keeps the unfilled templates, so formatText can overwrite texts[index] and still format the
     * same index again later.
     */
    private static String[] formatStrings;
    private static String[] listItems;
    private static int listCount;
    /**
     * Created with 24 slots on first use, so valid indices run from 0 to 23.
     */
    private static String[] truncatedTexts;
    // 0 = ok, 1 = not found, 2 = store full, 3 = other error
    private static int storeStatus;
    /**
     * The position of a name in this array is the record index used by recordData and by both bit
     * masks.
     */
    private static String[] recordStoreNames;
    private static byte[][] recordData;
    /**
     * Bit i is set when recordData[i] holds the store's bytes or newer data. Because the mask is
     * an int, record indices run from 0 to 31.
     */
    private static int loadedMask;
    /**
     * Bit i marks data that saveRecord must write. isDirty also needs the loaded bit, so a dirty
     * record that was never loaded is not written.
     */
    private static int dirtyMask;
    /**
     * Shared by every clipRect call, so its contents only mean something during that call.
     */
    private static final int[] scratchRect;

    public static int getResourceCount() {
        return resourceCount;
    }
    
    public static int getLoadedCount() {
        return loadedCount;
    }
    
    /**
     * Returns null until a language is loaded, and for the index -1.
     */
    public static final String getText(int textIndex) {
        if (texts == null) {
            return null;
        }
        if (textIndex == -1) {
            return null;
        }
        // Any other negative index is taken as a byte value, so -56 becomes 200.
        if (textIndex < 0) {
            textIndex &= 0xFF;
        }
        if (TextRenderer.useTextTable() && hasResource(-1)) {
            final int tableIndex = findValue(-1, 0, textIndex, 1);
            if (tableIndex >= 0) {
                textIndex = tableIndex;
            }
        }
        return texts[textIndex];
    }
    
    public static final String getListItem(final int itemIndex) {
        if (itemIndex == -1) {
            return null;
        }
        return listItems[itemIndex];
    }
    
    public static final int getTextCount() {
        return texts.length;
    }
    
    /**
     * Indices below 17 return the unfilled template rather than the formatted text. For example,
     * after formatText(3, ...) this still gives the template for index 3.
     */
    public static final String getCommonText(int textIndex) {
        if (textIndex < 0) {
            textIndex &= 0xFF;
        }
        if (textIndex < 17) {
            return formatStrings[textIndex];
        }
        return texts[textIndex];
    }
    
    /**
     * Stores the text unchanged when it fits in width. Otherwise it keeps a prefix and adds three
     * dots, so the result fits within width.
     */
    public static final void storeTruncatedText(final String text, final int index, final int width, final Font font) {
        if (truncatedTexts == null) {
            truncatedTexts = new String[24];
        }
        String value;
        if (GameRandom.measureString(text, font) <= width) {
            value = text;
        }
        else {
            // Reserves room for the dots. With width 60 and a dot width of 4, the prefix must stay
            // under 48.
            final int targetWidth = width - GameRandom.charWidth('.', font) * 3;
            final int length = text.length();
            int visibleLength;
            // Stops at the first prefix length whose measured width reaches targetWidth, or at the
            // text length. The next line drops one more character to stay under the target.
            for (visibleLength = 0; visibleLength < length && TextRenderer.substringWidth(text, 0, visibleLength, font) < targetWidth; ++visibleLength) {}
            value = text.substring(0, visibleLength - 1) + "...";
        }
        truncatedTexts[index] = value;
    }
    
    public static final String getTruncatedText(final int index) {
        return truncatedTexts[index];
    }
    
    // Replaces "%1".."%9" markers with the matching values
    private static int fillPlaceholders(final StringBuffer template, final String[] values) {
        // Digit d selects values[d - 1]. The scan stops once it has replaced as many markers as
        // there are values, so with two values "Score %1 of %2" becomes "Score 5 of 9" and the
        // method returns 2.
        int replacedCount = 0;
        final int valueCount = values.length;
        for (int position = 0; position < template.length() - 1 && replacedCount < valueCount; ++position) {
            if (template.charAt(position) == '%' && Character.isDigit(template.charAt(position + 1))) {
                final int valueIndex = template.charAt(position + 1) - '0' - 1;
                template.deleteCharAt(position);
                template.deleteCharAt(position);
                // A null or empty value removes the marker and inserts nothing; the position then
                // steps back so the loop's step does not skip a marker that follows directly.
                if (values[valueIndex] != null && values[valueIndex].length() > 0) {
                    template.insert(position, values[valueIndex]);
                }
                else {
                    --position;
                }
                ++replacedCount;
            }
        }
        return replacedCount;
    }
    
    public static final void formatText(final int index, final String value0) {
        formatText(index, new String[] { value0 });
    }
    
    public static final void formatText(final int index, final String value0, final String value1) {
        formatText(index, new String[] { value0, value1 });
    }
    
    /**
     * Always starts from formatStrings, so index must be below 17. Repeated calls refill the
     * template instead of an already filled text.
     */
    public static final void formatText(final int index, final String[] values) {
        final StringBuffer buffer = new StringBuffer(formatStrings[index]);
        fillPlaceholders(buffer, values);
        setText(index, buffer.toString());
    }
    
    public static final void setText(final int index, final String value) {
        texts[index] = value;
    }
    
    /**
     * A size of zero or less leaves listItems null, so addListItem must not be called until a
     * positive size is given.
     */
    public static final void startListItems(final int maxItems) {
        listCount = 0;
        listItems = ((maxItems > 0) ? new String[maxItems] : null);
    }
    
    /**
     * Null and empty strings are skipped and give -1, which getListItem maps back to null.
     * Otherwise the slot index is returned and listCount moves on.
     */
    public static final int addListItem(final String value) {
        if (value == null || value.length() == 0) {
            return -1;
        }
        listItems[listCount] = value;
        return listCount++;
    }
    
    public static void setLanguage(final int languageIndex) {
        loadLanguage(languageCodes[languageIndex]);
    }
    
    /**
     * Does nothing when the code matches the loaded language. Any read error is swallowed, leaving
     * texts as far as it got.
     */
    public static void loadLanguage(final String languageCode) {
        if (currentLanguage != null && currentLanguage.equals(languageCode)) {
            return;
        }
        texts = null;
        formatStrings = null;
        final DataInputStream stream = openResourceStream("/res/text.lng");
        try {
            // Reads the header, then skips the leading short and byte: language count, then text
            // count.
            stream.readShort();
            stream.readByte();
            final int languageCount = stream.readUnsignedByte();
            final int textCount = stream.readShort();
            boolean found = false;
            int textOffset = 0;
            for (int i = 0; i < languageCount; ++i) {
                // The two bytes skipped here are followed by a 2-byte offset. The offset is read
                // unsigned for the matching language and skipped for the others.
                stream.readByte();
                stream.readByte();
                // A file that holds only one language matches any requested code.
                if (languageCode.equals(languageCodes[i]) || languageCount == 1) {
                    found = true;
                    languageIndex = i;
                    textOffset = (stream.readShort() & 0xFFFF);
                }
                else {
                    stream.read();
                    stream.read();
                }
            }
            if (found) {
                if (texts == null) {
                    texts = new String[textCount];
                }
                currentLanguage = languageCode;
                // The offset counts from the end of the language table, because the stream already
                // stands there.
                stream.skipBytes(textOffset);
                for (int j = 0; j < textCount; ++j) {
                    texts[j] = stream.readUTF();
                }
            }
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(stream);
        }
        // The first 17 texts become the format templates.
        formatStrings = new String[17];
        System.arraycopy(texts, 0, formatStrings, 0, 17);
    }
    
    public static final Image getImage(final int resourceIndex) {
        return (Image)loadResource(resourceIndex);
    }
    
    private static final Image createImage(final byte[] imageBytes) {
        Image image = null;
        image = Image.createImage(imageBytes, 0, imageBytes.length);
        return image;
    }
    
    public static final int getResourceType(final int resourceIndex) {
        // The low 6 bits give the kind. Bit 0x80 means the data lives in its own file, and bit
        // 0x40 means the entry carries no data.
        return resourceTypes[resourceIndex] & 0x3F;
    }
    
    public static final byte[] getByteArray(final int resourceIndex) {
        return (byte[])loadResource(resourceIndex);
    }
    
    public static final int[] getIntArray(final int resourceIndex) {
        return (int[])loadResource(resourceIndex);
    }
    
    public static final boolean hasResource(final int resourceIndex) {
        // True only for an index whose data is already in the cache, never for a negative index.
        return resourceIndex >= 0 && resourceCache != null && resourceCache[resourceIndex] != null;
    }
    
    // Resources flagged with 0x80 are stored in their own file and loaded on demand
    private static final Object loadResource(final int resourceIndex) {
        // An entry without the 0x80 flag returns whatever loadIndex put in the cache, possibly
        // null. A loaded file stays cached until releaseResource clears it.
        Object resource = resourceCache[resourceIndex];
        if (resource == null && (resourceTypes[resourceIndex] & 0x80) != 0x0) {
            final String resourcePath = getResourcePath(resourceIndex);
            loadResourceFile(resourcePath, resourceIndex);
            resource = resourceCache[resourceIndex];
        }
        return resource;
    }
    
    private static String getResourcePath(final int resourceIndex) {
        return buildResourcePath(resourceIndex, ".bin");
    }
    
    private static String buildResourcePath(final int resourceIndex, final String extension) {
        // Resource 12 maps to "/res/r12.bin", as a path inside the application JAR.
        return "/res/r" + resourceIndex + extension;
    }
    
    /**
     * Ignores negative indices. A flagged resource reloads from its file on next access, but an
     * unflagged one stays null until loadIndex runs again.
     */
    public static final void releaseResource(final int resourceIndex) {
        if (resourceIndex < 0) {
            return;
        }
        resourceCache[resourceIndex] = null;
        System.gc();
    }
    
    public static final int getWidth(final int resourceIndex) {
        return widths[resourceIndex] & 0xFFFF;
    }
    
    public static final int getHeight(final int resourceIndex) {
        return heights[resourceIndex] & 0xFFFF;
    }
    
    /**
     * Each entry is a type byte followed by its payload. Errors, including running out of memory,
     * stop the loop silently, and onLoadingFinished is still called afterwards.
     */
    public static final void loadIndex() {
        final DataInputStream stream = openResourceStream("/res/res.bin");
        try {
            resourceCount = stream.readShort();
            capacity = resourceCount + 16;
            resourceTypes = new byte[capacity];
            widths = new short[capacity];
            heights = new short[capacity];
            resourceCache = new Object[capacity];
            Game.setLoadingTotal(resourceCount);
            loadedCount = 0;
            for (int i = 0; i < resourceCount; ++i) {
                final byte resourceType = stream.readByte();
                readResource(stream, loadedCount, resourceType);
                Game.setLoadingProgress(++loadedCount);
            }
        }
        catch (OutOfMemoryError e) {}
        catch (Exception ex) {}
        finally {
            closeQuietly(stream);
        }
        System.gc();
        Game.onLoadingFinished();
    }
    
    /**
     * The file starts with its own type byte, decoded into the same slot that the index entry
     * reserved.
     */
    private static final void loadResourceFile(final String resourcePath, final int resourceIndex) {
        final DataInputStream stream = openResourceStream(resourcePath);
        try {
            final byte resourceType = stream.readByte();
            readResource(stream, resourceIndex, resourceType);
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(stream);
        }
    }
    
    public static final void preloadResource(final int resourceIndex) {
        loadResource(resourceIndex);
    }
    
    /**
     * Entries with 0x40, and entries with 0x80 from the index, read no payload and record only
     * their type. So a flagged index entry takes up just its type byte in res.bin.
     */
    private static final void readResource(final DataInputStream stream, final int resourceIndex, final byte resourceType) throws IOException {
        int width = 0;
        int height = 0;
        if ((resourceType & 0x40) != 0x0) {
            resourceTypes[resourceIndex] = resourceType;
            return;
        }
        if ((resourceType & 0x80) == 0x0) {
            // Type 1 is an image with an int length prefix. Types 2 and 9 are signed and unsigned
            // bytes, 3 and 15 are signed and unsigned shorts, 4 is ints, and 7 is the state
            // tables.
            if (resourceType == 1) {
                final byte[] imageBytes = new byte[stream.readInt()];
                readFully(stream, imageBytes);
                final Image image = createImage(imageBytes);
                width = image.getWidth();
                height = image.getHeight();
                resourceCache[resourceIndex] = image;
            }
            if (resourceType == 2 || resourceType == 9) {
                final byte[] data = new byte[readDimensions(stream, resourceIndex)];
                readFully(stream, data);
                resourceCache[resourceIndex] = data;
            }
            if (resourceType == 3 || resourceType == 15) {
                final short[] data2 = new short[readDimensions(stream, resourceIndex)];
                readShortArray(stream, data2);
                resourceCache[resourceIndex] = data2;
            }
            if (resourceType == 4) {
                final int[] data3 = new int[readDimensions(stream, resourceIndex)];
                readIntArray(stream, data3);
                resourceCache[resourceIndex] = data3;
            }
            if (resourceType == 7) {
                readTables(stream);
            }
        }
        // Type, width and height are only recorded while the slot is still zero. An index entry of
        // 0x81 therefore keeps 0x81 when its file later decodes as type 1, and the image size
        // fills the zero width and height.
        if (resourceTypes[resourceIndex] == 0) {
            resourceTypes[resourceIndex] = resourceType;
        }
        if (widths[resourceIndex] == 0) {
            widths[resourceIndex] = (short)width;
        }
        if (heights[resourceIndex] == 0) {
            heights[resourceIndex] = (short)height;
        }
    }
    
    /**
     * Overwrites the stored size directly and returns the element count to allocate.
     */
    private static final int readDimensions(final DataInputStream stream, final int resourceIndex) throws IOException {
        final short width = stream.readShort();
        final short height = stream.readShort();
        widths[resourceIndex] = width;
        heights[resourceIndex] = height;
        return computeSize(width, height);
    }
    
    // With the top bit of width set, both shorts form a 31-bit length instead of width * height
    private static final int computeSize(final short width, final short height) {
        if ((width & 0x8000) != 0x0) {
            // Width 0x8001 with height 0x0010 gives (1 << 16) | 16 = 65552 elements. Width 20 with
            // height 30 gives 600.
            return ((width & 0x7FFF) << 16) | (height & 0xFFFF);
        }
        return (width & 0xFFFF) * (height & 0xFFFF);
    }
    
    /**
     * Reads, in order: a count with 4-byte rows, a count with a byte block, a count with 2-byte
     * rows, a state count with 4-byte rows, and then, for each state, a transition count with
     * 5-byte rows.
     */
    private static void readTables(final DataInputStream stream) throws IOException {
        final byte[][] table0 = new byte[stream.readUnsignedByte()][4];
        for (int i = 0; i < table0.length; ++i) {
            readFully(stream, table0[i]);
        }
        final byte[] table2 = new byte[stream.readUnsignedByte()];
        // The byte block and the 2-byte rows are read only to advance the stream and are not kept.
        readFully(stream, table2);
        final byte[][] table3 = new byte[stream.readUnsignedByte()][2];
        for (int j = 0; j < table3.length; ++j) {
            readFully(stream, table3[j]);
        }
        final byte stateCount = stream.readByte();
        final byte[][] table4 = new byte[stateCount][4];
        for (int k = 0; k < stateCount; ++k) {
            readFully(stream, table4[k]);
        }
        final byte[][][] table5 = new byte[stateCount][][];
        for (int l = 0; l < stateCount; ++l) {
            final byte transitionCount = stream.readByte();
            table5[l] = new byte[transitionCount][5];
            for (int m = 0; m < transitionCount; ++m) {
                readFully(stream, table5[l][m]);
            }
        }
        // Only the first table resource to load installs its tables. Later ones are read but
        // discarded.
        if (Game.transitionTable == null) {
            GameRandom.menuData = table0;
            Game.stateTable = table4;
            Game.transitionTable = table5;
        }
    }
    
    public static final int readShortAt(final byte[] data, final int offset) {
        // Reads a big-endian signed value: bytes 0xFF, 0x10 give (-1 << 8) | 0x10 = -240.
        return (data[offset] << 8) | (data[offset + 1] & 0xFF);
    }
    
    /**
     * Keeps reading until the array is full or the stream ends, and returns the count reached. A
     * result below data.length means the stream ended early.
     */
    public static final int readFully(final DataInputStream stream, final byte[] data) throws IOException {
        return readFully(stream, data, 0, data.length);
    }
    
    private static int readFully(final DataInputStream stream, final byte[] data, int offset, final int length) throws IOException {
        int bytesRead = 0;
        while ((bytesRead = stream.read(data, offset, length - offset)) != -1 && (offset += bytesRead) < length) {}
        return offset;
    }
    
    private static void readIntArray(final DataInputStream stream, final int[] data) throws IOException {
        for (int length = data.length, i = 0; i < length; ++i) {
            data[i] = stream.readInt();
        }
    }
    
    private static void readShortArray(final DataInputStream stream, final short[] data) throws IOException {
        for (int length = data.length, i = 0; i < length; ++i) {
            data[i] = stream.readShort();
        }
    }
    
    private static DataInputStream openResourceStream(final String resourcePath) {
        // The lookup goes through the midlet's class, so paths beginning with "/" are taken from
        // the JAR root.
        final InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream(resourcePath);
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }
    
    /**
     * Type 16 is an Object[] whose slot 0 holds the element kind as a Byte and slot 2 holds one
     * array per row, indexed by column. Other kinds are row-major grids.
     */
    public static final int getPixel(final int resourceIndex, final int row, final int column) {
        final int resourceType = getResourceType(resourceIndex);
        if (resourceType == 16) {
            final Object[] atlas = (Object[])loadResource(resourceIndex);
            final int rowType = ((Byte)atlas[0]).byteValue();
            final Object rowData = ((Object[])atlas[2])[row];
            return readElement(rowType, rowData, column);
        }
        return readPixel(resourceType, loadResource(resourceIndex), getWidth(resourceIndex), row, column);
    }
    
    private static int readPixel(final int resourceType, final Object resourceData, final int width, final int row, final int column) {
        switch (resourceType) {
            case 3: {
                // Row-major offset: with width 20, row 2 and column 3, the offset is 43.
                return ((short[])resourceData)[row * width + column];
            }
            case 15: {
                return ((short[])resourceData)[row * width + column] & 0xFFFF;
            }
            case 4: {
                return ((int[])resourceData)[row * width + column];
            }
            case 2: {
                return ((byte[])resourceData)[row * width + column];
            }
            case 9: {
                return ((byte[])resourceData)[row * width + column] & 0xFF;
            }
            // Unknown kinds give 0 instead of failing.
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Same element kinds as readPixel, but with a flat offset instead of a row and column.
     */
    private static int readElement(final int resourceType, final Object data, final int offset) {
        switch (resourceType) {
            case 3: {
                return ((short[])data)[offset];
            }
            case 15: {
                return ((short[])data)[offset] & 0xFFFF;
            }
            case 4: {
                return ((int[])data)[offset];
            }
            case 2: {
                return ((byte[])data)[offset];
            }
            case 9: {
                return ((byte[])data)[offset] & 0xFF;
            }
            default: {
                return 0;
            }
        }
    }
    
    public static final int getElement(final int resourceIndex, final int offset) {
        return readElement(getResourceType(resourceIndex), loadResource(resourceIndex), offset);
    }
    
    // Looks up the row whose keyColumn holds value and returns that row's column
    public static final int findValue(final int resourceIndex, final int keyColumn, final int value, final int column) {
        // Scans rows from 0 up to the resource height and returns the first match. A negative
        // index or no match gives -1, which cannot be told apart from a stored -1.
        if (resourceIndex >= 0) {
            for (int rowCount = getHeight(resourceIndex), i = 0; i < rowCount; ++i) {
                if (value == getPixel(resourceIndex, i, keyColumn)) {
                    return getPixel(resourceIndex, i, column);
                }
            }
        }
        return -1;
    }
    
    public static final DataInputStream openByteStream(final byte[] data) {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        return new DataInputStream(byteStream);
    }
    
    /**
     * Close failures are ignored, so callers can use this in finally blocks.
     */
    public static final void closeQuietly(final InputStream stream) {
        try {
            stream.close();
        }
        catch (Exception ex) {}
    }
    
    public static final void closeQuietly(final OutputStream stream) {
        try {
            stream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Allocates a fresh data slot for each name but leaves loadedMask and dirtyMask as they are.
     */
    public static final void setRecordStoreNames(final String[] storeNames) {
        recordStoreNames = storeNames;
        recordData = new byte[recordStoreNames.length][];
    }
    
    public static final void markDirty(final int recordIndex) {
        dirtyMask |= 1 << recordIndex;
    }
    
    public static final int takeStatus() {
        // Returns the last store outcome and resets it to 0, so each failure is reported only
        // once.
        final int currentStatus = storeStatus;
        storeStatus = 0;
        return currentStatus;
    }
    
    /**
     * Reads the store only while the loaded bit is clear. A failed read leaves the bit clear, so
     * the next call retries. The dirty mark is set even when the read failed.
     */
    public static final byte[] getRecordData(final int recordIndex, final boolean markAsDirty) {
        final int recordMask = 1 << recordIndex;
        if ((loadedMask & recordMask) == 0x0) {
            recordData[recordIndex] = readRecordStore(recordStoreNames[recordIndex]);
            if (storeStatus == 0) {
                loadedMask |= recordMask;
            }
        }
        if (markAsDirty) {
            markDirty(recordIndex);
        }
        return recordData[recordIndex];
    }
    
    public static final int[] getIntRecord(final int recordIndex) {
        int[] intValues = null;
        final byte[] rawRecord = getRecordData(recordIndex, false);
        if (storeStatus == 0) {
            final DataInputStream stream = openByteStream(rawRecord);
            // Each 4 bytes give one int, so 12 bytes make 3 values and any trailing bytes are
            // ignored.
            intValues = new int[rawRecord.length >> 2];
            try {
                readIntArray(stream, intValues);
            }
            catch (Exception ex) {}
            finally {
                closeQuietly(stream);
            }
            // The raw bytes are dropped once decoded, and the loaded bit with them, so a later call
            // reads the store again.
            recordData[recordIndex] = null;
            loadedMask &= ~(1 << recordIndex);
        }
        return intValues;
    }
    
    /**
     * Marks the record dirty only when its content changes: null against non-null, a different
     * length, or any differing byte. The same 8 bytes leave it clean.
     */
    public static final void setRecordData(final int recordIndex, final byte[] data) {
        final int recordMask = 1 << recordIndex;
        boolean changed = false;
        if (recordData[recordIndex] == null && data != null) {
            changed = true;
        }
        if (recordData[recordIndex] != null && data == null) {
            changed = true;
        }
        if (recordData[recordIndex] != null && data != null && recordData[recordIndex].length != data.length) {
            changed = true;
        }
        if (!changed && recordData[recordIndex] != null && data != null && recordData[recordIndex].length == data.length) {
            for (int i = 0, length = data.length; i < length; ++i) {
                if (recordData[recordIndex][i] != data[i]) {
                    changed = true;
                    break;
                }
            }
        }
        recordData[recordIndex] = data;
        if (changed) {
            dirtyMask |= recordMask;
        }
        // Always counts as loaded, so later reads return this data instead of the store, and
        // saveRecord can write it.
        loadedMask |= recordMask;
    }
    
    public static final void setIntRecord(final int recordIndex, final int[] values) {
        setRecordData(recordIndex, intsToBytes(values));
    }
    
    /**
     * Writes each int big-endian, so {1} becomes 00 00 00 01.
     */
    private static byte[] intsToBytes(final int[] values) {
        final int valueCount = values.length;
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(valueCount << 2);
        final DataOutputStream data = new DataOutputStream(byteStream);
        try {
            for (int i = 0; i < valueCount; ++i) {
                data.writeInt(values[i]);
            }
        }
        catch (Exception ex) {}
        finally {
            closeQuietly(data);
        }
        return byteStream.toByteArray();
    }
    
    public static final void saveRecord(final int recordIndex) {
        // Clears the dirty bit only after a successful write, so a failed save is tried again on
        // the next call.
        if (isDirty(recordIndex)) {
            writeRecordStore(recordStoreNames[recordIndex], recordData[recordIndex]);
            if (storeStatus == 0) {
                dirtyMask &= ~(1 << recordIndex);
            }
        }
    }
    
    private static boolean isDirty(final int recordIndex) {
        return (dirtyMask & loadedMask & 1 << recordIndex) != 0x0;
    }
    
    /**
     * Null data writes nothing and leaves the status at 0. Each store holds a single record: the
     * first save adds it, and later saves overwrite it.
     */
    private static final void writeRecordStore(final String storeName, final byte[] data) {
        storeStatus = 0;
        RecordStore recordStore = null;
        if (data != null) {
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                }
                else {
                    final RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                    final int recordId = enumeration.nextRecordId();
                    enumeration.destroy();
                    recordStore.setRecord(recordId, data, 0, data.length);
                }
            }
            catch (RecordStoreFullException ex2) {
                storeStatus = 2;
            }
            catch (Exception ex3) {
                storeStatus = 3;
            }
            finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    }
                    catch (Exception ex4) {}
                }
            }
        }
    }
    
    /**
     * Opens without creating. An empty store counts as not found. Record id 1 is the id that RMS
     * gives the first record added to a new store.
     */
    private static final byte[] readRecordStore(final String storeName) {
        storeStatus = 0;
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            if (recordStore.getNumRecords() == 0) {
                storeStatus = 1;
            }
            else {
                data = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreNotFoundException ex) {
            storeStatus = 1;
        }
        catch (RecordStoreFullException ex2) {
            storeStatus = 2;
        }
        catch (Exception ex3) {
            storeStatus = 3;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ex4) {}
            }
        }
        return data;
    }
    
    /**
     * Failures are ignored, including a store that does not exist.
     */
    private static final void deleteRecordStore(final String storeName) {
        if (storeName != null) {
            try {
                RecordStore.deleteRecordStore(storeName);
            }
            catch (Exception ex) {}
        }
    }
    
    public static final void saveAll() {
        for (int i = 0, storeCount = recordStoreNames.length; i < storeCount; ++i) {
            saveRecord(i);
        }
    }
    
    /**
     * After this, the next getRecordData call reads the store again and gets status 1, because the
     * store was deleted.
     */
    public static final void clearRecord(final int recordIndex) {
        deleteRecordStore(recordStoreNames[recordIndex]);
        recordData[recordIndex] = null;
        final int recordMask = 1 << recordIndex;
        dirtyMask &= ~recordMask;
        loadedMask &= ~recordMask;
    }
    
    public static final void clearAll() {
        // Goes over every index in recordStoreNames, deleting each store.
        for (int i = 0, storeCount = recordStoreNames.length; i < storeCount; ++i) {
            clearRecord(i);
        }
    }
    
    // Rect layout: [left, top, right, bottom]
    public static final void setRect(final int[] rect, final int x, final int y, final int width, final int height) {
        // Stores edges rather than a size: x 10 with width 5 gives left 10 and right 15.
        rect[0] = x;
        rect[2] = x + width;
        rect[1] = y;
        rect[3] = y + height;
    }
    
    /**
     * Shrinks rect in place to its overlap with the given box.
     */
    public static final void clipRect(final int[] rect, final int x, final int y, final int width, final int height) {
        setRect(scratchRect, x, y, width, height);
        intersectRects(rect, scratchRect);
    }
    
    private static void intersectRects(final int[] dest, final int[] source) {
        // Clipping [0,0,10,10] against [5,5,20,20] gives [5,5,10,10]. Disjoint rectangles end with
        // right below left, which isEmpty detects.
        if (dest[0] < source[0]) {
            dest[0] = source[0];
        }
        if (dest[1] < source[1]) {
            dest[1] = source[1];
        }
        if (dest[2] > source[2]) {
            dest[2] = source[2];
        }
        if (dest[3] > source[3]) {
            dest[3] = source[3];
        }
    }
    
    public static final boolean isEmpty(final int[] rect) {
        // A zero width or height also counts as empty.
        return rect[2] <= rect[0] || rect[3] <= rect[1];
    }
    
    static {
        // setLanguage(1) loads "FR". Indices follow this order.
        ResourceManager.languageCodes = new String[] { "EN", "FR", "IT", "DE", "ES" };
        scratchRect = new int[4];
    }
}

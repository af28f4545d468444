/*
 * Holds groups of sprite-frame entries, each an (id, offsetX, offsetY) triple, with a span per
 * group and running span totals in cumulative. resolveIndex moves a packed state of position,
 * group index and direction by a delta and finds the group that covers the new position, using one
 * of three end modes: stop, wrap or bounce. drawLayer draws every entry of the state's group with
 * a Sprite. load reads the layout from a record located by GameCanvas.openRecordStream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {
    private short[] entries;
    private short[] cumulative;
    private int flags;
    public int totalSpan;

    public TileMap(int groupCount, int itemCount, int flags) {
        int size = itemCount * 3;
        // When groups can hold several entries, bit 16 is set and a tail of groupCount shorts
        // stores each group's last entry index; 2 groups and 5 entries need 15 + 2 shorts.
        if (groupCount != itemCount) {
            flags |= 16;
            size += groupCount;
        }
        entries = new short[size];
        cumulative = new short[groupCount];
        this.flags = flags;
    }

    public final void addEntry(int groupIndex, int entryIndex, int tileId, int span, int offsetX, int offsetY) {
        int base = entryIndex * 3;
        entries[base++] = (short) tileId;
        entries[base++] = (short) offsetX;
        entries[base] = (short) offsetY;
        if ((this.flags & 16) != 0) {
            int offset = entries.length - cumulative.length;
            // This is overwritten for each entry of the group, so it ends as the group's last
            // entry index.
            entries[offset + groupIndex] = (short) entryIndex;
        }
        // Each group's span is counted once, at its first entry; spans 10 and 5 give cumulative
        // {10, 15} and totalSpan 15.
        if (cumulative[groupIndex] == 0) {
            cumulative[groupIndex] = (short) ((groupIndex == 0) ? span : (cumulative[groupIndex - 1] + span));
            totalSpan += span;
        }
    }

    public final int resolveIndex(int state, int delta) {
        // Bits 0-1 hold the direction (1 forward, 2 backward, otherwise no movement), bits 2-15
        // the group index and bits 16-31 the position.
        int direction = state & 3;
        int index = (state & 0xFFFC) >>> 2;
        int position = (state & 0xFFFF0000) >>> 16;
        switch (direction) {
            case 1:
                position += delta;
                break;
            case 2:
                position -= delta;
                break;
        }
        // Bit 16 is ignored here. Mode 0 stops at either end and snaps to the last or first group;
        // mode 1 wraps forward past the end; mode 2 reverses direction at either end.
        switch (this.flags & 0xFFFFFFEF) {
            case 0:
                if (position >= this.totalSpan || position <= 0) {
                    if (direction == 1) {
                        index = cumulative.length - 1;
                    } else if (direction == 2) {
                        index = 0;
                    }
                    direction = 0;
                }
                break;
            case 1:
                if (position >= this.totalSpan) {
                    position -= this.totalSpan;
                    index = 0;
                }
                break;
            case 2:
                if (position < 0) {
                    position = 0;
                    direction = 1;
                    break;
                }
                if (position >= this.totalSpan) {
                    direction = 2;
                }
                break;
        }
        switch (direction) {
            case 1:
                // Advances while the position has reached the current group's end, stopping at the
                // last group; with cumulative {10, 15}, position 12 moves from group 0 to group 1.
                for (int max = cumulative.length - 1; index < max && position >= cumulative[index]; index++) {
                }
                break;
            case 2:
                while (index > 0 && position < cumulative[index - 1]) {
                    index--;
                }
                break;
        }
        return position << 16 | index << 2 | direction;
    }

    public final void drawLayer(int state, Sprite sprites, int x, int y, int mirror) {
        int index = (state & 0xFFFC) >>> 2;
        int start = index;
        int end = index;
        if ((this.flags & 0x10) != 0) {
            int offset = entries.length - cumulative.length + index;
            // The range runs from one past the previous group's last entry to this group's last
            // entry.
            if (start != 0) {
                start = entries[offset - 1] + 1;
            }
            end = entries[offset];
        }
        // Entry indices become offsets into the triples by multiplying by 3.
        start += start << 1;
        end += end << 1;
        if (mirror == 4) {
            // This branch uses frames offset by half the sprite's frameCount and places each entry
            // right of x by its offsetX, ending at that point.
            int offset = sprites.frameCount >> 1;


            while (start <= end) {
                int tile = entries[start] + offset;
                sprites.drawFrame(tile, x + entries[start + 1] - sprites.getFrameWidth(tile), y - entries[start + 2]);
                start += 3;
            }
        } else {
            while (start <= end) {
                sprites.drawFrame(entries[start], x - entries[start + 1], y - entries[start + 2]);
                start += 3;
            }
        }
    }

    public static TileMap load(int recordIndex, int flags) throws IOException {
        DataInputStream stream = GameCanvas.openRecordStream(recordIndex);
        // The leading boolean is read and discarded. Next come the group and entry counts, then
        // per group a short span, a count byte and that many (byte id, short x, short y) entries.
        stream.readBoolean();
        int groupCount = stream.readUnsignedByte();
        int entryCount = stream.readUnsignedByte();
        TileMap map = new TileMap(groupCount, entryCount, flags);
        int index = 0;
        for (int group = 0; group < groupCount; group++) {
            short span = stream.readShort();
            int count = stream.readUnsignedByte();
            for (int slot = 0; slot < count; slot++) {
                map.addEntry(group, index, stream.readUnsignedByte(), span, stream.readShort(), stream.readShort());
                index++;
            }
        }
        return map;
    }
}

/*
 * Builds binary resource packs from text sources. main takes every .pack file in the source
 * directory in sorted order and turns each non-blank, non-comment line into one blob chosen by its
 * first word. It writes the blobs into a container named after the pack. The helpers resolve
 * further files against the shared static src, so main must set src before any blob is built.
 * Sprites are parsed, checked and encoded once per name, and all multi-byte values are written
 * little-endian.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Builds the resource packs: java tools/PackTool.java SOURCE_DIR OUTPUT_DIR (see SOURCE_DIR/README.md). */
public class PackTool {
    /**
     * Source root shared by every helper that resolves a file name; main sets it once.
     */
    static Path src;
    /**
     * Encoded sprites by name, so a sprite named on several lines or in several packs is built
     * once and the same bytes are reused.
     */
    static final Map<String, byte[]> sprites = new HashMap<>();

    public static void main(String[] args) throws IOException {
        src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        List<Path> packs;
        try (Stream<Path> s = Files.list(src)) {
            // Sorting fixes the build order, so the printed lines and any failure come in path
            // order.
            packs = s.filter(p -> p.toString().endsWith(".pack")).sorted().toList();
        }
        for (Path p : packs) {
            String name = p.getFileName().toString().replace(".pack", "");
            List<byte[]> blobs = new ArrayList<>();
            for (String line : lines(p)) {
                // A failing line is reported with its pack and its zero-based blob index, which is
                // blobs.size() at that moment.
                try {
                    blobs.add(blob(line.split("\\s+")));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(p + ": blob " + blobs.size() + ": " + e.getMessage(), e);
                }
            }
            byte[] pack = container(blobs);
            Files.write(out.resolve(name), pack);
            System.out.println("pack " + name + ": " + blobs.size() + " blobs, " + pack.length + " bytes");
        }
    }

    /**
     * Drops everything from the first '#' on, trims, and skips lines left empty, so '  ints 1 2  #
     * x' becomes 'ints 1 2'.
     */
    static List<String> lines(Path p) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(p, StandardCharsets.US_ASCII)) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty()) result.add(line);
        }
        return result;
    }

    static byte[] blob(String[] t) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The first word picks the blob layout, and an unknown kind stops the build.
        switch (t[0]) {
            case "empty":
                break;
            case "bytes":
                for (int v : numbers(t, 1)) u8(b, v);
                break;
            case "ints":
                for (int v : numbers(t, 1)) i32(b, v);
                break;
            case "sprite":
                return sprites.computeIfAbsent(t[1], PackTool::sprite);
            case "text":
                // Each string is written as ASCII followed by a 0 byte.
                for (String s : strings(t[1])) {
                    b.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
                    b.write(0);
                }
                break;
            case "index": {
                // index pairs with text: a 16-bit count, then each string's end offset including
                // its terminator, e.g. "ab" and "c" give 2, 3, 5.
                List<String> list = strings(t[1]);
                u16(b, list.size());
                int end = 0;
                for (String s : list) u16(b, end += s.length() + 1);
                break;
            }
            // The three course kinds read the same course files and differ only in what course
            // writes.
            case "lies":
            case "holes":
            case "paths":
                course(b, t);
                break;
            default:
                throw new IllegalArgumentException("unknown blob kind " + t[0]);
        }
        return b.toByteArray();
    }

    /**
     * LIES[k] maps through LIE_CODES[k], so both must keep 18 entries in step: '.' gives 0 and 'W'
     * gives 4, while 't' and the digits give 1 and 'c' gives 2, like '=' and 'G'.
     */
    static final String LIES = ".=GBWTXtc123456789";
    static final int[] LIE_CODES = {0, 1, 2, 3, 4, 5, 6, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Course files hold holes as "hole PAR SLOPE_X SLOPE_Y" and a map of 16-px cells (see LIES). "lies" gives
     * every cell's lie code; "holes" 12 ints a hole: par, width, height, first cell in lies, tee x y, cup x y,
     * slope x y, first way-point in paths, way-point count; "paths" the way-points' x y (all in cells).
     */
    static void course(ByteArrayOutputStream b, String[] t) throws IOException {
        // cells and points run on across all holes of all files in argument order. This is why a
        // holes record's first-cell and first-way-point fields index into lies and paths blobs
        // built from the same file list.
        int cells = 0, points = 0;
        for (int f = 1; f < t.length; f++) {
            List<String> lines = lines(src.resolve(t[f]));
            for (int i = 0; i < lines.size(); ) {
                String[] head = lines.get(i++).split("\\s+");
                if (!head[0].equals("hole")) throw new IllegalArgumentException(t[f] + ": expected hole, got " + head[0]);
                List<String> map = new ArrayList<>();
                while (i < lines.size() && !lines.get(i).startsWith("hole")) map.add(lines.get(i++));
                // A hole's map is every line up to the next one that starts with 'hole'; its width
                // comes from the first row.
                int w = map.get(0).length(), h = map.size();
                int[] tee = null, cup = null;
                TreeMap<Character, int[]> path = new TreeMap<>();
                for (int y = 0; y < h; y++) {
                    if (map.get(y).length() != w) throw new IllegalArgumentException(t[f] + ": ragged map row " + map.get(y));
                    for (int x = 0; x < w; x++) {
                        char c = map.get(y).charAt(x);
                        // Every cell is checked against LIES even when its code isn't written, so
                        // all three kinds reject the same bad maps.
                        int k = LIES.indexOf(c);
                        if (k < 0) throw new IllegalArgumentException(t[f] + ": unknown map cell " + c);
                        if (t[0].equals("lies")) u8(b, LIE_CODES[k]);
                        // If a map has more than one 't' or 'c', the last in row-major order wins.
                        if (c == 't') tee = new int[] {x, y};
                        if (c == 'c') cup = new int[] {x, y};
                        // Way-points sit in a TreeMap keyed by digit, so they are emitted from '1'
                        // up whatever their place on the map; a repeated digit keeps its last cell
                        // and counts once.
                        if (c >= '1' && c <= '9') path.put(c, new int[] {x, y});
                    }
                }
                if (tee == null || cup == null) throw new IllegalArgumentException(t[f] + ": a hole needs a tee and a cup");
                if (t[0].equals("holes")) {
                    int[] record = {number(head[1]), w, h, cells, tee[0], tee[1], cup[0], cup[1], number(head[2]),
                        number(head[3]), points, path.size()};
                    for (int v : record) i32(b, v);
                }
                if (t[0].equals("paths")) for (int[] p : path.values()) { i32(b, p[0]); i32(b, p[1]); }
                cells += w * h;
                points += path.size();
            }
        }
    }

    /**
     * Writes the blob count plus one as u16, then that many i32 offsets starting at 0, each the
     * running end of a blob, then the blobs back to back. For example, blobs of 3 and 5 bytes give
     * 3, then offsets 0, 3, 8, then 8 bytes of data.
     */
    static byte[] container(List<byte[]> blobs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, blobs.size() + 1);
        int offset = 0;
        i32(b, 0);
        for (byte[] blob : blobs) i32(b, offset += blob.length);
        for (byte[] blob : blobs) b.writeBytes(blob);
        return b.toByteArray();
    }

    static List<Integer> numbers(String[] t, int from) throws IOException {
        List<Integer> result = new ArrayList<>();
        for (int i = from; i < t.length; i++) {
            String s = t[i];
            if (s.startsWith("@")) {
                for (String line : lines(src.resolve(s.substring(1)))) result.addAll(numbers(line.split("\\s+"), 0));
            } else if (s.contains("*")) {
                // The repeat count is plain decimal; only the repeated value goes through number.
                int n = Integer.parseInt(s.substring(0, s.indexOf('*')));
                int v = number(s.substring(s.indexOf('*') + 1));
                for (int k = 0; k < n; k++) result.add(v);
            } else if (s.contains("..")) {
                int[] r = range(s);
                for (int v = r[0]; v <= r[1]; v++) result.add(v);
            } else {
                result.add(number(s));
            }
        }
        return result;
    }

    /**
     * Long.decode accepts a sign and 0x, # or leading-0 octal forms; the cast keeps the low 32
     * bits, so 0xFFFFFFFF becomes -1 and 010 is 8.
     */
    static int number(String s) {
        return (int) (long) Long.decode(s);
    }

    /**
     * A token without '..' gives the same value twice, so a single index and a range are handled
     * alike.
     */
    static int[] range(String s) {
        int dots = s.indexOf("..");
        return dots < 0 ? new int[] {number(s), number(s)} : new int[] {number(s.substring(0, dots)), number(s.substring(dots + 2))};
    }

    /**
     * One string per line, with no '#' stripping, and blank lines kept as empty strings. A literal
     * backslash-n becomes a newline, and any other control or non-ASCII character fails with the
     * string's index.
     */
    static List<String> strings(String file) throws IOException {
        List<String> result = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(src.resolve(file), StandardCharsets.US_ASCII)) {
            String s = line.replace("\\n", "\n");
            for (char c : s.toCharArray()) {
                if ((c < 32 && c != '\n') || c > 126) throw new IllegalArgumentException(file + ": string " + n + ": not printable ASCII");
            }
            result.add(s);
            n++;
        }
        return result;
    }

    /** One parsed sprite source: every table is keyed by index and must be contiguous from 0. */
    static class Sprite {
        /**
         * Set only by a 'flags' line; each one adds a section in encode.
         */
        boolean rgba, quads;
        /**
         * Default colour indices for a piece's border and inside, changed by a 'draw' line and
         * used when a piece gives none.
         */
        int outline = 1, fill = 2;
        /**
         * Tables keyed by piece, palette or frame index; quad lines append to their frame's list,
         * while every other kind replaces its index.
         */
        TreeMap<Integer, int[]> pieces = new TreeMap<>(), palettes = new TreeMap<>(), rgbaOf = new TreeMap<>();
        TreeMap<Integer, List<int[]>> frames = new TreeMap<>(), quadsOf = new TreeMap<>(), seqs = new TreeMap<>();
    }

    static byte[] sprite(String name) {
        try {
            Sprite s = new Sprite();
            // Apart from flags and draw, each line is 'KIND RANGE ...', and the range in t[1]
            // repeats the line for each index. For example, 'frame 0..3 i' defines four frames,
            // each using the piece of its own index.
            for (String line : lines(src.resolve("sprites/" + name + ".txt"))) {
                String[] t = line.split("\\s+");
                if (t[0].equals("flags")) {
                    for (int k = 1; k < t.length; k++) {
                        if (t[k].equals("rgba")) s.rgba = true;
                        else if (t[k].equals("quads")) s.quads = true;
                        else throw new IllegalArgumentException("unknown flag " + t[k]);
                    }
                    continue;
                }
                if (t[0].equals("draw")) {
                    s.outline = number(t[1]);
                    s.fill = number(t[2]);
                    continue;
                }
                int[] r = range(t[1]);
                for (int i = r[0]; i <= r[1]; i++) {
                    switch (t[0]) {
                        case "piece":
                            // Four numbers after the range give width, height, outline and fill;
                            // two give width and height, with -1 marking the draw defaults.
                            s.pieces.put(i, t.length > 4
                                    ? new int[] {number(t[2]), number(t[3]), number(t[4]), number(t[5])}
                                    : new int[] {number(t[2]), number(t[3]), -1, -1});
                            break;
                        case "palette": {
                            int[] colours = new int[t.length - 2];
                            // Palette colours are parsed as hex with no prefix.
                            for (int k = 2; k < t.length; k++) colours[k - 2] = Integer.parseInt(t[k], 16);
                            s.palettes.put(i, colours);
                            break;
                        }
                        case "frame":
                            s.frames.put(i, items(t, i, false));
                            break;
                        case "seq":
                            s.seqs.put(i, items(t, i, true));
                            break;
                        case "rgba":
                            s.rgbaOf.put(i, new int[] {number(t[2]), number(t[3]), number(t[4]), number(t[5])});
                            break;
                        case "quad":
                            s.quadsOf.computeIfAbsent(i, k -> new ArrayList<>())
                                    .add(new int[] {number(t[2]), number(t[3]), number(t[4]), number(t[5])});
                            break;
                        default:
                            throw new IllegalArgumentException("unknown line " + line);
                    }
                }
            }
            return encode(s);
        } catch (IOException | RuntimeException e) {
            // Any failure is rethrown with the sprite's name, and main then adds the pack and
            // blob.
            throw new IllegalArgumentException("sprite " + name + ": " + e.getMessage(), e);
        }
    }

    /** Cells "[N*]P[@dx,dy][/flip]" or records "[N*]F:delay[@dx,dy][/flip]"; P or F may be "i" or "i%M". */
    static List<int[]> items(String[] t, int index, boolean record) {
        List<int[]> result = new ArrayList<>();
        for (int k = 2; k < t.length; k++) {
            String s = t[k];
            // Parts are cut off in a set order: repeat prefix, then flip, then offset, then delay.
            // For example, '2*i%4:5@1,-2' as a record for index 6 gives two {2, 1, -2, 0, 5}.
            int repeat = 1, flip = 0, dx = 0, dy = 0, delay = 0;
            if (s.contains("*")) {
                repeat = Integer.parseInt(s.substring(0, s.indexOf('*')));
                s = s.substring(s.indexOf('*') + 1);
            }
            if (s.contains("/")) {
                flip = number(s.substring(s.indexOf('/') + 1));
                s = s.substring(0, s.indexOf('/'));
            }
            if (s.contains("@")) {
                String[] xy = s.substring(s.indexOf('@') + 1).split(",");
                dx = number(xy[0]);
                dy = number(xy[1]);
                s = s.substring(0, s.indexOf('@'));
            }
            if (record) {
                delay = number(s.substring(s.indexOf(':') + 1));
                s = s.substring(0, s.indexOf(':'));
            }
            // 'i' stands for the line's own index and 'i%M' for that index mod M; anything else is
            // a literal number.
            int ref = s.startsWith("i") ? (s.contains("%") ? index % number(s.substring(2)) : index) : number(s);
            for (int n = 0; n < repeat; n++) result.add(new int[] {ref, dx, dy, flip, delay});
        }
        return result;
    }

    /**
     * Keys come sorted, so with distinct non-negative keys the map is contiguous from 0 exactly
     * when the last key is size - 1; keys 0, 1, 3 fail, since 3 is not 2.
     */
    static int count(TreeMap<Integer, ?> m, String what) {
        if (!m.isEmpty() && m.lastKey() != m.size() - 1) throw new IllegalArgumentException(what + " indices have gaps");
        return m.size();
    }

    /**
     * Writes the sections in a fixed order: header, piece sizes, cells, optional quads, frame
     * table, frame bounds, optional per-frame RGBA, sequence records and the sequence table.
     * Palettes and pixels follow unless there are no pieces.
     */
    static byte[] encode(Sprite s) {
        int pieceCount = count(s.pieces, "piece"), frameCount = count(s.frames, "frame");
        int seqCount = count(s.seqs, "seq"), paletteCount = count(s.palettes, "palette");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, 0);
        // The flag word gains one bit for rgba and one for quads.
        i32(b, 0x01000000 | (s.rgba ? 0x2000 : 0) | (s.quads ? 0x8000 : 0));
        u16(b, pieceCount);
        for (int[] p : s.pieces.values()) {
            if (p[0] * p[1] > 4096) throw new IllegalArgumentException("piece larger than 4096 pixels");
            u8(b, p[0]);
            u8(b, p[1]);
        }
        // Cells of all frames are flattened in frame order; the frame table later gives each frame
        // its first index and count in this list.
        List<int[]> cells = new ArrayList<>();
        s.frames.values().forEach(cells::addAll);
        u16(b, cells.size());
        for (int[] c : cells) {
            if (c[0] >= pieceCount) throw new IllegalArgumentException("cell uses missing piece " + c[0]);
            // u8 takes -128 to 255, so negative offsets go out as two's-complement bytes, e.g. -2
            // as 0xFE; a cell's delay field is not written.
            u8(b, c[0]);
            u8(b, c[1]);
            u8(b, c[2]);
            u8(b, c[3]);
        }
        if (s.quads) {
            List<int[]> quads = new ArrayList<>();
            for (int f = 0; f < frameCount; f++) quads.addAll(s.quadsOf.getOrDefault(f, List.of()));
            u16(b, quads.size());
            for (int[] q : quads) for (int v : q) u8(b, v);
        }
        u16(b, frameCount);
        // first runs over the flattened cells, e.g. frames of 2 and 3 cells get first 0 and 2.
        int first = 0;
        for (int f = 0; f < frameCount; f++) {
            int n = s.frames.get(f).size();
            u8(b, n);
            u8(b, 0);
            u16(b, first);
            first += n;
            if (s.quads) u8(b, s.quadsOf.getOrDefault(f, List.of()).size());
        }
        // Each frame's box is the union of its cells' piece rectangles. An 8x8 piece at (0,0) and
        // (-4,2) gives x0 -4, y0 0, width 12, height 10; an empty frame gives all zeros.
        for (List<int[]> frame : s.frames.values()) {
            int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
            for (int k = 0; k < frame.size(); k++) {
                int[] c = frame.get(k), p = s.pieces.get(c[0]);
                x0 = k == 0 ? c[1] : Math.min(x0, c[1]);
                y0 = k == 0 ? c[2] : Math.min(y0, c[2]);
                x1 = k == 0 ? c[1] + p[0] : Math.max(x1, c[1] + p[0]);
                y1 = k == 0 ? c[2] + p[1] : Math.max(y1, c[2] + p[1]);
            }
            u8(b, x0);
            u8(b, y0);
            u8(b, x1 - x0);
            u8(b, y1 - y0);
        }
        if (s.rgba && frameCount > 0) {
            // A frame with no rgba line gets four zero bytes.
            for (int f = 0; f < frameCount; f++) for (int v : s.rgbaOf.getOrDefault(f, new int[4])) u8(b, v);
        }
        List<int[]> records = new ArrayList<>();
        s.seqs.values().forEach(records::addAll);
        u16(b, records.size());
        // Records are written frame, delay, dx, dy, flip, an order unlike the cells'.
        for (int[] r : records) {
            if (r[0] >= frameCount) throw new IllegalArgumentException("record uses missing frame " + r[0]);
            u8(b, r[0]);
            u8(b, r[4]);
            u8(b, r[1]);
            u8(b, r[2]);
            u8(b, r[3]);
        }
        u16(b, seqCount);
        first = 0;
        for (List<int[]> seq : s.seqs.values()) {
            u8(b, seq.size());
            u8(b, 0);
            u16(b, first);
            first += seq.size();
        }
        // With no pieces the sprite ends here, so no palette is needed.
        if (pieceCount == 0) return b.toByteArray();
        if (paletteCount == 0) throw new IllegalArgumentException("no palette");
        // The first palette sets the colour count every palette must share; each colour is written
        // as 16 bits, so values above 0xFFFF are rejected.
        int colours = s.palettes.firstEntry().getValue().length;
        u16(b, 0x6505);
        u8(b, paletteCount);
        u8(b, colours);
        for (int[] palette : s.palettes.values()) {
            if (palette.length != colours) throw new IllegalArgumentException("palettes differ in size");
            for (int c : palette) u16(b, c);
        }
        u16(b, 0x1600);
        // Each piece becomes a box drawn from its outline and fill indices, which must fit both
        // the palette and a 4-bit nibble.
        for (int[] p : s.pieces.values()) {
            int outline = p[2] < 0 ? s.outline : p[2], fill = p[3] < 0 ? s.fill : p[3];
            if (Math.max(outline, fill) >= Math.min(colours, 16)) throw new IllegalArgumentException("colour index out of palette");
            int w = p[0], h = p[1], n = w * h;
            // Pixels are packed two to a byte, high nibble first, with a zero low nibble padding
            // an odd count. A 3x3 piece gives 5 bytes, with only pixel 4, the centre, taking fill.
            u16(b, (n + 1) / 2);
            for (int i = 0; i < n; i += 2) {
                int hi = box(i, w, h, outline, fill), lo = i + 1 < n ? box(i + 1, w, h, outline, fill) : 0;
                u8(b, hi << 4 | lo);
            }
        }
        return b.toByteArray();
    }

    /**
     * Pixel i is counted row-major, so x = i % w and y = i / w; a pixel on any edge row or column
     * takes the outline colour.
     */
    static int box(int i, int w, int h, int outline, int fill) {
        int x = i % w, y = i / w;
        return x == 0 || y == 0 || x == w - 1 || y == h - 1 ? outline : fill;
    }

    /**
     * Accepts both signed and unsigned byte values and writes the low 8 bits.
     */
    static void u8(ByteArrayOutputStream b, int v) {
        if (v < -128 || v > 255) throw new IllegalArgumentException("byte value out of range: " + v);
        b.write(v);
    }

    /**
     * Low byte first; the range allows both signed and unsigned 16-bit values.
     */
    static void u16(ByteArrayOutputStream b, int v) {
        if (v < -32768 || v > 65535) throw new IllegalArgumentException("16-bit value out of range: " + v);
        b.write(v);
        b.write(v >> 8);
    }

    /**
     * Little-endian with no range check, e.g. 0x01000000 goes out as 00 00 00 01.
     */
    static void i32(ByteArrayOutputStream b, int v) {
        for (int k = 0; k < 4; k++) b.write(v >> (8 * k));
    }
}

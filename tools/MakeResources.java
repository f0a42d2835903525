/*
 * Turns a section-based text description into binary resource files, all written big-endian
 * through DataOutputStream. main strips '#' comments and groups value lines under the bracketed
 * header before them. It then dispatches each section on its first header word: image sets, PNGs,
 * MIDI and texts are written at once under the name given in the header. "22" entries and palette
 * blocks accumulate and are written as files 22 and 16 after the last section. An unknown section
 * kind or table kind stops the run with an exception.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the numbered resource files 0..28 into src/main/resources from tools/resources.txt (data
 * tables, palettes, placeholder art and sounds) and tools/texts/*.txt (the texts of each
 * language). Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * Relative, so the tool must be run from the project root; existing files of the same name are
     * overwritten.
     */
    static final Path OUT = Path.of("src/main/resources");

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        List<String> lines = Files.readAllLines(Path.of("tools/resources.txt"), StandardCharsets.UTF_8);
        List<Section> sections = new ArrayList<>();
        for (String line : lines) {
            // Everything from the first '#' on is dropped, so no value can contain '#'.
            int comment = line.indexOf('#');
            String body = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (body.startsWith("[")) {
                // A header like [set 3 4] is split on whitespace: head[0] picks the kind and the
                // rest are its arguments; text after the first ']' is ignored.
                sections.add(new Section(body.substring(1, body.indexOf(']')).trim().split("\\s+")));
            } else if (!body.isEmpty()) {
                // A value line before the first header has no section, and get(-1) throws.
                sections.get(sections.size() - 1).lines.add(body.split("\\s+"));
            }
        }
        // Entries keep the order of their sections in resources.txt, which fixes their order in
        // file 22.
        List<byte[]> entries22 = new ArrayList<>();
        ByteArrayOutputStream palettes = new ByteArrayOutputStream();
        for (Section s : sections) {
            switch (s.head[0]) {
                case "22": entries22.add(tableEntry(s)); break;
                case "palette": palette(s, palettes); break;
                case "set": write(s.head[1], imageSet(s)); break;
                case "png": png(s.head[1], s.head[2], s.head[3]); break;
                case "midi": write(s.head[1], silentMidi()); break;
                case "texts": write(s.head[1], texts(s.head[2])); break;
                default: throw new IllegalArgumentException("unknown section " + s.head[0]);
            }
        }
        // Written only after the loop, since palette blocks from several sections go into one
        // stream.
        write("16", palettes.toByteArray());
        write("22", table22(entries22));
    }

    static class Section {
        /**
         * Header words including the kind, then each value line already split into tokens.
         */
        final String[] head;
        final List<String[]> lines = new ArrayList<>();

        Section(String[] head) {
            this.head = head;
        }
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    /** One entry of file 22: "ints" (short count, ints), "bytes" (short count, bytes) or "rows". */
    static byte[] tableEntry(Section s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> values = new ArrayList<>();
        // Line breaks carry no meaning for ints and bytes; all lines are flattened into one list.
        for (String[] line : s.lines) {
            values.addAll(List.of(line));
        }
        switch (s.head[1]) {
            case "ints":
                out.writeShort(values.size());
                for (String v : values) {
                    // Parsed as hex through long so values up to FFFFFFFF fit; the cast wraps
                    // them, so FFFFFFFF becomes -1.
                    out.writeInt((int) Long.parseLong(v, 16));
                }
                break;
            case "bytes":
                out.writeShort(values.size());
                for (String v : values) {
                    // writeByte keeps the low eight bits, so 200 is stored as 0xC8, which a signed
                    // byte read gives back as -56.
                    out.writeByte(Integer.parseInt(v));
                }
                break;
            case "rows":
                out.writeShort(s.lines.size());
                // The column count comes from the first line alone, while all values of all lines
                // follow, row by row.
                out.writeShort(s.lines.get(0).length);
                for (String v : values) {
                    out.writeByte(Integer.parseInt(v));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown table kind " + s.head[1]);
        }
        return bytes.toByteArray();
    }

    /** Seven self-relative offsets (entry i starts at 2i + S_i), then the entries. */
    static byte[] table22(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Data starts after one 2-byte offset per entry.
        int position = entries.size() * 2;
        for (int i = 0; i < entries.size(); i++) {
            // Each offset is relative to its own slot: with entries of 10 and 6 bytes, slot 0
            // holds 4 and slot 1 holds 14 - 2 = 12, both pointing at their entry.
            out.writeShort(position - 2 * i);
            position += entries.get(i).length;
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    /** A palette block at a fixed offset: frame size 16, frame count, ARGB4444 colours, 12 pad bytes. */
    static void palette(Section s, ByteArrayOutputStream palettes) throws IOException {
        // The first character of the argument is skipped and the rest is read as the byte offset
        // the block must start at.
        int offset = Integer.parseInt(s.head[1].substring(1));
        // Blocks must appear in offset order and back to back: each takes 4 + 32 per frame + 12
        // bytes, so after a one-frame block at 0 the next must say 48.
        if (palettes.size() != offset) {
            throw new IllegalStateException("palette block at " + palettes.size() + ", wanted " + offset);
        }
        DataOutputStream out = new DataOutputStream(palettes);
        out.writeShort(16);
        out.writeShort(s.lines.size());
        for (String[] frame : s.lines) {
            for (int i = 0; i < 16; i++) {
                // A frame with fewer than 16 hex colours is padded with 0; tokens past the
                // sixteenth are ignored.
                out.writeShort(i < frame.length ? Integer.parseInt(frame[i], 16) : 0);
            }
        }
        out.write(new byte[12]);
    }

    /**
     * An image set. Lines: "image count WxH x,y colour" (plain rectangles of one palette index),
     * "reuse count ref" (images that share an earlier one's data) and "anim count loop|once
     * image:duration..." (animation entries, one tile per image:duration).
     */
    static byte[] imageSet(Section s) throws IOException {
        // Bits per pixel, as the packing below uses it: 16 / encoding pixels go in each short.
        int encoding = Integer.parseInt(s.head[2]);
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        ByteArrayOutputStream anims = new ByteArrayOutputStream();
        DataOutputStream imageOut = new DataOutputStream(images);
        DataOutputStream animOut = new DataOutputStream(anims);
        int imageCount = 0;
        int animCount = 0;
        int tileCount = 0;
        for (String[] line : s.lines) {
            // The count repeats the line, so "image 3 ..." writes three identical images and
            // "reuse 2 ..." two references.
            int count = Integer.parseInt(line[1]);
            for (int n = 0; n < count; n++) {
                switch (line[0]) {
                    case "image": {
                        String[] size = line[2].split("x");
                        String[] at = line[3].split(",");
                        int width = Integer.parseInt(size[0]);
                        int height = Integer.parseInt(size[1]);
                        int colour = Integer.parseInt(line[4]);
                        int perShort = 16 / encoding;
                        int pixels = width * height;
                        // Rounded up: a 10x3 image at 4 bits is 30 pixels at 4 per short, so 8
                        // shorts, the last holding 2 pixels.
                        int shorts = (pixels + perShort - 1) / perShort;
                        imageOut.writeShort(shorts);
                        imageOut.writeShort(width);
                        imageOut.writeShort(height);
                        imageOut.writeShort(Integer.parseInt(at[0]));
                        imageOut.writeShort(Integer.parseInt(at[1]));
                        for (int k = 0; k < shorts; k++) {
                            int word = 0;
                            for (int j = 0; j < perShort && k * perShort + j < pixels; j++) {
                                // Pixel j of each short sits at bit encoding * j from the low end;
                                // the loop stops at the last pixel, so unused bits of the last
                                // short stay 0.
                                word |= colour << (encoding * j);
                            }
                            imageOut.writeShort(word);
                        }
                        imageCount++;
                        break;
                    }
                    case "reuse":
                        // Bit 14 marks a reference to an earlier image's index instead of pixel
                        // data; it still counts as an image.
                        imageOut.writeShort(0x4000 | Integer.parseInt(line[2]));
                        imageCount++;
                        break;
                    case "anim": {
                        // Tokens after "anim count mode" are the tiles.
                        int tiles = line.length - 3;
                        // Tile count in the high byte, 1 in the low byte for loop and 0 for once.
                        animOut.writeShort(tiles << 8 | (line[2].equals("loop") ? 1 : 0));
                        for (int t = 0; t < tiles; t++) {
                            String[] tile = line[3 + t].split(":");
                            animOut.writeShort(0);
                            // Each tile is a zero short, then image index in the high byte and
                            // duration in the low byte, so 3:10 is 0x030A.
                            animOut.writeShort(Integer.parseInt(tile[0]) << 8 | Integer.parseInt(tile[1]));
                        }
                        tileCount += tiles;
                        animCount++;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown image set line " + line[0]);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A header of four counts, then all image records, then all animation records; tileCount
        // is the total over every animation.
        out.writeShort(encoding);
        out.writeShort(animCount);
        out.writeShort(tileCount);
        out.writeShort(imageCount);
        out.write(images.toByteArray());
        out.write(anims.toByteArray());
        return bytes.toByteArray();
    }

    /** A plain single-colour PNG rectangle. */
    static void png(String name, String size, String rgb) throws IOException {
        String[] wh = size.split("x");
        // TYPE_INT_RGB has no alpha, so the rectangle is opaque.
        BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        // Colour as six hex digits, such as FF0000 for red.
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        write(name, bytes.toByteArray());
    }

    /** A valid Standard MIDI File (format 0, one track) with a tempo and no notes: one bar of silence. */
    static byte[] silentMidi() {
        // Each chunk tag is followed by a 4-byte length of what comes after it, 6 for the header
        // and 11 for the track, so changing the events means changing that count.
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11,
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0
        };
    }

    /** A text file: short count, then per text short (length + 1), Latin-1 bytes and a 0 byte. */
    static byte[] texts(String language) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("tools/texts/" + language + ".txt"), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.size());
        for (int id = 0; id < lines.size(); id++) {
            String line = lines.get(id);
            if (!line.startsWith(id + "=")) {
                throw new IllegalArgumentException(language + ": line " + (id + 1) + " is not text " + id);
            }
            // The two-character escapes \n and \t become a real newline and tab; other backslashes
            // stay as they are.
            String text = line.substring(line.indexOf('=') + 1).replace("\\n", "\n").replace("\\t", "\t");
            // Rejected here rather than left to getBytes, which would replace unmappable
            // characters with '?'.
            if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
                throw new IllegalArgumentException(language + ": text " + id + " is not Latin-1");
            }
            byte[] latin1 = text.getBytes(StandardCharsets.ISO_8859_1);
            // For "Play" this writes 5, the four letters and a 0 byte.
            out.writeShort(latin1.length + 1);
            out.write(latin1);
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }
}

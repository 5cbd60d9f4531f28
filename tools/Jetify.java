// Build step: unpacks Glide 3's jar into the class output with its references to the old support
// library's Fragment classes (android/support/v4/app/Fragment*) rewritten to androidx's
// (androidx/fragment/app/Fragment*), so that Glide 3 runs against androidx.fragment.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class Jetify {
    /**
     * FROM has no trailing separator, so every internal name that begins with it is renamed, such
     * as FragmentActivity and FragmentManager, including inside descriptors like
     * "Landroid/support/v4/app/Fragment;".
     */
    static final String FROM = "android/support/v4/app/Fragment", TO = "androidx/fragment/app/Fragment";

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[0]);
        // args[0] is the output directory and each later argument is a jar, unpacked in order, so
        // a later jar overwrites equal entry names.
        for (int i = 1; i < args.length; i++) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(args[i]))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    // readAllBytes on a ZipInputStream returns only the current entry's bytes.
                    byte[] data = zip.readAllBytes();
                    if (e.getName().endsWith(".class")) data = rewrite(data);
                    Path target = out.resolve(e.getName());
                    Files.createDirectories(target.getParent());
                    Files.write(target, data);
                }
            }
        }
    }

    static byte[] rewrite(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 256);
        DataOutputStream out = new DataOutputStream(bytes);
        // Copies the magic number and the minor and major versions unchanged.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Pool indices start at 1, so count - 1 slots follow.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                // readUTF and writeUTF use the class file's two-byte-length modified UTF-8, so the
                // length is rewritten to fit the longer name.
                case 1: out.writeUTF(in.readUTF().replace(FROM, TO)); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt()); break;
                // Long and double constants use two pool slots, hence the extra i++.
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                default: throw new IOException("constant pool tag " + tag);
            }
        }
        // Everything after the pool refers to constants by index, so it is copied byte for byte.
        in.transferTo(out);
        return bytes.toByteArray();
    }
}

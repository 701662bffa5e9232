/*
 * Maps resource numbers to paths and reads their bytes from the application's resources. A path
 * without ':' names a whole file, which is streamed directly. A path of the form name:n names
 * entry n inside an archive file, and that entry is cut out and served from memory. Every path
 * starts with '/', so it resolves from the resource root rather than from the package of the
 * String[] class.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

abstract class ResourceLoader {

    /**
     * Callers pass positions in this table, so reordering entries changes which resource each
     * number opens.
     */
    private static String[] resourcePaths = {
        "/a:10", "/a:11", "/b:0", "/b:1", "/b:2", "/c:0",
        "/c:1", "/c:2", "/d:0", "/d:1", "/e:0", "/e:7", "/f:0",
        "/f:1", "/f:3", "/f:4", "/f:5", "/f:6", "/f:7", "/f:8",
        "/f:9", "/f:10", "/f:2", "/g:9", "/g:0", "/g:1", "/g:2",
        "/g:3", "/g:4", "/g:5", "/g:6", "/g:7", "/g:8", "/g:10",
        "/a:6", "/a:9", "/a:3", "/a:2", "/h", "/a:1", "/d:4",
        "/d:6", "/d:5", "/d:7", "/e:2", "/e:3", "/e:1", "/a:0",
        "/e:4", "/e:5", "/e:6", "/d:2", "/d:3", "/i:10", "/i:11",
        "/i:12", "/i:0", "/i:2", "/i:3", "/i:4", "/i:5", "/i:6",
        "/i:7", "/i:8", "/i:9", "/i:1", "/i:13", "/j:2", "/j:4",
        "/j:5", "/j:1", "/j:0", "/j:3", "", "", "", "/k", "/l", "/m:0", "/m:1", "/m:2",
        "/n", "/o", "/p", "/q", "/r", "/a:7", "/a:8", "/a:4", "/a:5"
    };

    public static final String[] languages = {"English", "Deutsch", "Français", "Italiano", "Español"};

    public static final byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        int bytesRead;
        // Reads 256 bytes at a time until read returns 0 or -1.
        while ((bytesRead = input.read(chunk, 0, 256)) > 0) {
            buffer.write(chunk, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    public static final byte[] readAllWithPrefix(byte[] prefix, InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(prefix);

        byte[] chunk = new byte[256];
        int bytesRead;

        while ((bytesRead = input.read(chunk, 0, 256)) > 0) {
            buffer.write(chunk, 0, bytesRead);
        }

        return buffer.toByteArray();
    }

    public static final InputStream openResource(int resourceIndex) {
        String path;
        path = resourcePaths[resourceIndex];
        // 58 is the ':' character.
        if (path.indexOf(58) != -1) {
            return new ByteArrayInputStream(loadResource(resourceIndex));
        }
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    private static byte[] loadResource(int resourceIndex) {
        return readResourceBytes(resourcePaths[resourceIndex]);
    }

    // "datei:n" liest Eintrag n aus einer Archivdatei, deren Kopf je Eintrag
    // Offset und Laenge als vorzeichenlose Shorts enthaelt.
    private static byte[] readResourceBytes(String path) {
        byte[] data;
        String resource;
        try {
            if (path.indexOf(58) == -1) {
                resource = path;
                // The path has no ':' in this branch, so the stream always comes from
                // getResourceAsStream.
                InputStream input = resource.indexOf(58) != -1 ? new ByteArrayInputStream(readResourceBytes(resource)) : resourcePaths.getClass().getResourceAsStream(resource);
                data = readAll(input);
                input.close();
                return data;
            } else {
                resource = path.substring(0, path.indexOf(58));
                int index = Integer.parseInt(path.substring(path.indexOf(58) + 1));
                DataInputStream stream = new DataInputStream(resourcePaths.getClass().getResourceAsStream(resource));
                // Entry n's header sits at byte n*4. After reading it the stream is at n*4+4, so
                // the second skip reaches the absolute offset. For n = 2 and offset 100, it skips
                // 8, reads 4, skips 88 and then reads length bytes.
                stream.skip(index << 2);
                int offset = stream.readUnsignedShort();
                int length = stream.readUnsignedShort();
                stream.skip(offset - (index << 2) - 4);
                data = new byte[length];
                stream.readFully(data);
                stream.close();
                return data;
            }
        } catch (Exception e) {
            // Any failure, such as a missing resource or a bad entry number, yields null.
            data = null;
        }
        return data;
    }

    /**
     * Options 73, 74 and 75 open menus 34, 35 and 36. The first two pass resources 87 and 86,
     * option 75 passes 89 and 88, and any other option does nothing.
     */
    public static final void selectOption(int index, int option) {
        if (option == 73) {
            Game.openMenu(index, 34, -1, 0, loadResource(87), loadResource(86));
        } else if (option == 74) {
            Game.openMenu(index, 35, -1, 0, loadResource(87), loadResource(86));
        } else if (option == 75) {
            Game.openMenu(index, 36, 3, 0, loadResource(89), loadResource(88));
        }
    }
}

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Run by exec-maven-plugin (java single-file source launcher, JDK 11+) after
 * dependency:copy-dependencies put every AAR into AAR_ROOT/{compile,test}/.
 * Usage: java UnpackAars.java AAR_ROOT CLASSES_DIR TEST_CLASSES_DIR [DIR_TO_CREATE...]
 *  - unzips each X.aar into AAR_ROOT/scope/X/ (res/, AndroidManifest.xml, classes.jar ...)
 *  - extracts classes.jar and libs/*.jar of compile-scope AARs into CLASSES_DIR and of
 *    test-scope AARs (androidx.test:monitor ...) into TEST_CLASSES_DIR, so they are on
 *    javac's and surefire's class path.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]);
        scope(root.resolve("compile"), Paths.get(args[1]));
        scope(root.resolve("test"), Paths.get(args[2]));
        // Extra arguments only name folders to create, and they are made after both scopes are
        // unpacked.
        for (int i = 3; i < args.length; i++) Files.createDirectories(Paths.get(args[i]));
    }

    static void scope(Path dir, Path classes) throws IOException {
        // A missing scope folder is skipped, so a build with no test AARs still runs.
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path aar : aars) {
                String name = aar.getFileName().toString();
                // The "*.aar" glob ensures the suffix, so cutting 4 characters gives the folder
                // name: "core-1.0.aar" becomes "core-1.0".
                Path out = dir.resolve(name.substring(0, name.length() - 4));
                unzip(aar, out);
                Path classesJar = out.resolve("classes.jar");
                // Every AAR of a scope unpacks into the same classes folder. When two jars hold
                // the same entry, the one unpacked last wins, in the directory stream's
                // unspecified order.
                if (Files.exists(classesJar)) unzip(classesJar, classes);
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path jar : jars) unzip(jar, classes);
                    }
                }
            }
        }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                // Under META-INF only the service registrations are kept, so ServiceLoader still
                // finds the providers listed there.
                if (n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
                Path p = dest.resolve(n).normalize();
                // After normalize, an entry such as "../x" would land outside dest, so it is
                // refused instead of written.
                if (!p.startsWith(dest)) throw new IOException("bad entry " + n);
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                // Reading from the ZipInputStream stops at the end of the current entry, so only
                // this file's bytes are copied.
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
                // Keeps the entry's stored time, so the unpacked class files carry the time stored
                // in the archive.
                if (e.getLastModifiedTime() != null) Files.setLastModifiedTime(p, e.getLastModifiedTime());
            }
        }
    }
}

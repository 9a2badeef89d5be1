import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (JDK only): unpacks every AAR that Maven copied to target/aar, puts the classes of its
 * classes.jar and libs/*.jar into target/classes, and runs Debian's aapt on the app's res/ and the
 * AARs' res/ to make R.java and target/resources.ap_.
 */
public class PrepareAndroid {
    /**
     * Passed as -I so aapt can resolve references to framework resources and attributes; the file
     * must exist on the build machine.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        Path aars = target.resolve("aar");
        Path unpacked = target.resolve("aar-unpacked");
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        // -f overwrites existing outputs, and -m puts R.java into package folders under the -J
        // directory. --auto-add-overlay lets later -S folders add resources that the app's own res
        // does not declare, and --no-crunch skips PNG processing.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        File[] files = aars.toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        // Sorting fixes both the order of the -S folders and which AAR's class file wins when
        // names collide, so the same set of AARs always gives the same result.
        Arrays.sort(files);
        for (File aar : files) {
            // replace drops every ".aar" in the name, so "lib-1.0.aar" unpacks to
            // aar-unpacked/lib-1.0.
            Path dir = unpacked.resolve(aar.getName().replace(".aar", ""));
            // A null classesOnly extracts every entry, including res, the manifest and the jars
            // read below.
            unzip(aar.toPath(), dir, null);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) {
                // unzip replaces existing files, so a class of the same name from a later archive
                // overwrites an earlier one.
                unzip(jar, classes, classes);
            }
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(libs, "*.jar")) {
                    for (Path lib : stream) {
                        unzip(lib, classes, classes);
                    }
                }
            }
            Path res = dir.resolve("res");
            // A res tree with no regular file at any depth is not passed to aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixIdTags(res);
                command.add("-S");
                command.add(res.toString());
                String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8");
                // Only the first package attribute in the manifest text is taken; a manifest
                // without one still adds its res folder but no extra package.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        Path generated = target.resolve("generated-sources/aapt");
        Files.createDirectories(generated);
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            // aapt takes the list colon-separated, e.g. "a.b:c.d", and writes an R class for each
            // package besides the app's own.
            command.add(String.join(":", packages));
        }
        // -J receives the generated R.java sources and -F the packaged resource archive.
        command.addAll(Arrays.asList("-J", generated.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages to this process's console, and waitFor blocks until aapt
        // exits.
        Process process = new ProcessBuilder(command).inheritIO().start();
        int code = process.waitFor();
        if (code != 0) {
            throw new IllegalStateException("aapt failed with " + code);
        }
    }

    static boolean hasFiles(Path res) throws IOException {
        try (java.util.stream.Stream<Path> walk = Files.walk(res)) {
            return walk.anyMatch(Files::isRegularFile);
        }
    }

    /** aapt v1 rejects the <id name="x"/> shorthand in values files. */
    static void fixIdTags(Path res) throws IOException {
        try (java.util.stream.Stream<Path> walk = Files.walk(res)) {
            // Only XML files directly inside a folder whose name starts with "values" (values,
            // values-v21, ...) are read; layouts and drawables are not touched.
            for (Path file : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".xml")
                    && p.getParent().getFileName().toString().startsWith("values"))::iterator) {
                String text = new String(Files.readAllBytes(file), "UTF-8");
                // Turns <id name="foo"/> into <item type="id" name="foo"/>, and a file is written
                // back only when something changed.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) {
                    Files.write(file, fixed.getBytes("UTF-8"));
                }
            }
        }
    }

    /** Unzips an archive; with classesOnly set, only .class files outside META-INF. */
    static void unzip(Path archive, Path into, Path classesOnly) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Directory entries are skipped in both modes, because parent folders are created
                // per file; with classesOnly set, non-class entries and anything under META-INF
                // are skipped too.
                if (entry.isDirectory() || (classesOnly != null && (!name.endsWith(".class") || name.startsWith("META-INF")))) {
                    continue;
                }
                // Normalizing and checking the prefix keeps an entry named like "../x.class" from
                // being written outside the target directory.
                Path out = into.resolve(name).normalize();
                if (!out.startsWith(into)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Files.copy on a ZipInputStream reads only to the end of the current entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
